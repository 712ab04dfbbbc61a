/*
 * Shows and changes one on/off driver-assistance setting, "ADAS", for the device whose imei comes
 * in the intent. On creation it loads the current value, stores it in settingValue and shows it on
 * the check box. The check box listener keeps settingValue at 1 or 0. Save sends that value as
 * "ADAS_STATUS=" plus the digit. A successful save closes the screen, and an error leaves it open
 * for another try.
 */
package com.fennovel.app.modules.device;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.entitys.CarSettingStatusEntity;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

@ContentView(R.layout.activity_adas)
public class AdasActivity extends BaseActivity {

	private String imei;
	/**
	 * Starts at 0, so a failed load or an empty reply leaves the box unchecked.
	 */
	private int settingValue = 0;
	
	@ViewInject(R.id.save)
	private Button save;
	@ViewInject(R.id.adas_tv)
	private TextView adas_tv;
	@ViewInject(R.id.adas_cb)
	private CheckBox adas_cb;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		imei = getIntent().getStringExtra("imei");
		// Runs after imei is read, because the request needs it.
		getCarSettingStatus();
		
		adas_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Also fires when the response handlers call setChecked and the state changes, so
				// the field stays in step with the box.
				if(isChecked){
					settingValue = 1;
				}else{
					settingValue = 0;
				}
			}
		});
		
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The int becomes the string "0" or "1", so a checked box gives the body
				// "ADAS_STATUS=1".
				enabledCarSettingStatus(settingValue+"");
			}
		});
		save.setText(mLanguageUtil.getString("common_save_text"));
	}
	
	@Override
	public void initNavigationBar() {
		getNavigation().setShowBackButton(true);
		getNavigation().setNavTitle("ADAS");
	}

	private void getCarSettingStatus(){
		showProgressDialog(mLanguageUtil.getString("common_loading"), false);
		RequestApi.setting.getCarSettingStatus(this, imei, "ADAS", getCarSettingStatusHandler);
	}
	
	
	private void enabledCarSettingStatus(String enabledStatus){
		showProgressDialog(mLanguageUtil.getString("common_sending_request"));
		RequestApi.setting.enabledCarSettingStatus(this, imei, "ADAS", "ADAS_STATUS="+enabledStatus, enabledCarSettingStatusHandler);
	}
	
	ObjectHttpResponseHandler<PackageModel<List<CarSettingStatusEntity>>> getCarSettingStatusHandler = new ObjectHttpResponseHandler<PackageModel<List<CarSettingStatusEntity>>>() {
    	public void onSuccess(PackageModel<List<CarSettingStatusEntity>> data) {
    		closeProgressDialog();
    		// A code of 0 means success; any other code shows the server's msg and leaves the box
    		// alone.
    		if (data.code == 0) {
    			// An empty list keeps the current settingValue; only the first entry is read.
    			if (data.data.size()>0) {
    				// A value such as "1" gives 1; text that is not a decimal integer makes
    				// parseInt throw NumberFormatException.
    				settingValue = Integer.parseInt(data.data.get(0).settingValue);
				}
    			// Any nonzero value, for example 2, checks the box.
    			adas_cb.setChecked((settingValue!=0?true:false));
			}else{
    			showToast(data.msg);
    		}
    	};
    	public void onFailure(int statusCode, String message, Throwable error) {
    		showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
    		// Puts the box back to the value held before the request, which is 0 if nothing has
    		// loaded yet.
    		adas_cb.setChecked((settingValue==0?false:true));
    		closeProgressDialog();
    	};
	};
    
    /**
     * 设置
     */
    ObjectHttpResponseHandler<PackageModel<String>> enabledCarSettingStatusHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {
    	public void onSuccess(PackageModel<String> data) {
    		int status = data.code;
			String msg = data.msg;
			String body = data.data;
			Log.d("print", "onSuccess: "+ status + ";" + msg + ";" +body);
			Log.e("test", "onSuccess: "+ status + ";" + msg + ";" +body);
			// Only code 0 finishes the activity; otherwise the server message is shown and the
			// screen stays open.
			if (status == 0) {
				closeProgressDialog();
				showToast(mLanguageUtil.getString("settiing_success"));
				finish();
			}else{
				showToast(msg);
				closeProgressDialog();
			}
    	};
    	public void onFailure(int statusCode, String message, Throwable error) {
    		showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
    		closeProgressDialog();
    	};
	};
}

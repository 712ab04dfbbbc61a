/*
 * Switches remote assistance on or off for the device whose imei comes in the intent. The starting
 * state comes from openFlag on the static CarListActivity.mSelectCar, not from the server.
 * Checking the box opens a confirmation dialog, and its OK button sends "1". Unchecking sends "0"
 * at once, and Save sends the box's current state without asking. On success the new value is
 * written back to the selected car and the activity finishes. On a server error or failed request,
 * the box is set to the opposite of the value that was sent.
 */
package com.fennovel.app.modules.device;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.AlertDialog;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_assistance)
public class AssistanceActivity extends BaseActivity {

	private String imei;
	/**
	 * Holds "1" or "0". It stays null until the box or Save is clicked.
	 */
	private String settingValue;
	/**
	 * A copy taken at creation; the Cancel button restores the box from it.
	 */
	private String openFlag;
	
	@ViewInject(R.id.save)
	private Button save;
	@ViewInject(R.id.remote_assistance_tv)
	private TextView remote_assistance_tv;
	@ViewInject(R.id.remote_assistance_cb)
	private CheckBox remote_assistance_cb;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		imei = getIntent().getStringExtra("imei");
		
		// Requires CarListActivity.mSelectCar to be set before this screen opens.
		openFlag = CarListActivity.mSelectCar.openFlag;

		// Only the exact string "1" counts as on; null or any other value leaves the box
		// unchecked.
		if (openFlag!=null && openFlag.equals("1")) {
			remote_assistance_cb.setChecked(true);
		}else{
			remote_assistance_cb.setChecked(false);
		}
		
		save.setText(mLanguageUtil.getString("common_save_text"));
		remote_assistance_tv.setText(mLanguageUtil.getString("setting_car_remote_assistance"));
		
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Save skips the confirmation dialog and sends whatever the box shows.
				settingValue = remote_assistance_cb.isChecked() ? "1" : "0";
				enabledCarSettingStatus(settingValue+"");
			}
		});
		
		// One dialog is built here and reused by every click on the box; its message is set just
		// before it is shown.
		final AlertDialog mConfirmDialog = new AlertDialog(this).createDialog();
		remote_assistance_cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The click listener sees the state after the toggle, so true means the user has
				// just checked the box.
				if(remote_assistance_cb.isChecked()){
					mConfirmDialog.setMsg(mLanguageUtil.getString("setting_car_remote_assistance_alert"));
					// Set before showing the dialog, so OK sends "1".
					settingValue = "1";
					mConfirmDialog.show();
				}else{
					settingValue = "0";
					enabledCarSettingStatus(settingValue+"");
				}
			}
		});
		
		mConfirmDialog.setOkOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enabledCarSettingStatus(settingValue+"");
				mConfirmDialog.dismiss();
			}
		});
		mConfirmDialog.setCancelOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Restores the box from the opening flag; settingValue keeps "1" until the next
				// click.
				if (openFlag!=null && openFlag.equals("1")) {
					remote_assistance_cb.setChecked(true);
				}else{
					remote_assistance_cb.setChecked(false);
				}
				mConfirmDialog.dismiss();
			}
		});
		
	}
	
	
	@Override
	public void initNavigationBar() {
		getNavigation().setShowBackButton(true);
		getNavigation().setNavTitle(mLanguageUtil.getString("setting_car_remote_assistance"));
	}
	
	private void enabledCarSettingStatus(String enabledStatus){
		showProgressDialog(mLanguageUtil.getString("common_sending_request"));
		RequestApi.setting.enabledCarSettingStatus(this, imei, enabledStatus, enabledCarSettingStatusHandler);
	}
	
    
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
			if (status == 0) {
				// Writes back to the shared selected car, so the next opening of this screen
				// starts from the new value.
				CarListActivity.mSelectCar.openFlag = settingValue;
				if ("1".equals(settingValue)) {
					remote_assistance_cb.setChecked(true);
				}else {
					remote_assistance_cb.setChecked(false);
				}
				closeProgressDialog();
				showToast(mLanguageUtil.getString("settiing_success"));
				finish();
			}else{
				// The box goes to the opposite of the value sent: after sending "1" it is
				// unchecked, and after "0" it is checked.
				if ("1".equals(settingValue)) {
					remote_assistance_cb.setChecked(false);
				}else {
					remote_assistance_cb.setChecked(true);
				}
				showToast(msg);
				closeProgressDialog();
			}
    	};
    	public void onFailure(int statusCode, String message, Throwable error) {
    		showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
    		// The revert runs 100 ms later on the looper of the thread that calls this method,
    		// while the dialog closes at once.
    		new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if ("1".equals(settingValue)) {
						remote_assistance_cb.setChecked(false);
					}else {
						remote_assistance_cb.setChecked(true);
					}
				}
			}, 100);
    		closeProgressDialog();
    	};
	};
	
}

/*
 * Edits a car's plate number and device name, for the Car passed as the serializable "car" extra.
 * With "type" 1 the screen saves the edit directly; with type 2 it first binds the car's imei to
 * the current user, and the add handler then starts the edit. submit checks the fields and puts
 * the chosen values in vNo and vName, which editCarInfo reads later. A successful edit posts a
 * car-list refresh event, returns RESULT_OK and finishes. For type 2 it also requests the car
 * list, whose handler refreshes GlobalData.
 */
package com.fennovel.app.modules.device;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.CheckForm;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.EventBusModel;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.List;

@ContentView(R.layout.add_or_edit_activity)
public class AddOrEditCar extends BaseActivity{
	Car mCar;
	/**
	 * Defaults to 1, a plain edit, when the extra is missing; 2 means add-then-edit.
	 */
	int type = 1;
	/**
	 * Set in submit and read by editCarInfo, which may run only after the add request has
	 * returned.
	 */
	String vNo, vName;
	
	@ViewInject(R.id.No)
	TextView mNo;
	@ViewInject(R.id.name)
	TextView mName;
	@ViewInject(R.id.imei)
	TextView mImei;
	@ViewInject(R.id.done_btn)
	Button mDoneBtn;
	@ViewInject(R.id.car_no)
	TextView car_no;
	@ViewInject(R.id.device_imei)
	TextView device_imei;
	@ViewInject(R.id.device_name)
	TextView device_name;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("type", 1);
		mCar = (Car) getIntent().getSerializableExtra("car");
		initView();
	}
	
	private void initView(){
		car_no.setText(mLanguageUtil.getString("common_edit_car_text"));
		device_imei.setText(mLanguageUtil.getString("device_imei"));
		device_name.setText(mLanguageUtil.getString("common_device_text"));
		mNo.setHint(mLanguageUtil.getString("home_vehicle_input_plate_num"));
		mName.setHint(mLanguageUtil.getString("home_vehicle_input_device_name"));
		mDoneBtn.setText(mLanguageUtil.getString("public_completed"));
		// For type 2 the button reads "next" instead of "completed", since an edit follows the
		// binding.
		if (type == 2) {
			mDoneBtn.setText(mLanguageUtil.getString("login_next"));
		}
		// With no car, the fields stay empty and show their hints.
		if(mCar != null){
			mImei.setText(mCar.imei);
			mName.setText(mCar.deviceName);
			mNo.setText(mCar.plateNum);
		}		
	}
	
	@Override
	public void initNavigationBar() {
		getNavigation().setShowBackButton(true);
		getNavigation().setNavTitle(mLanguageUtil.getString("home_vehicle_editvehicle"));
	}
	
	@OnClick({R.id.done_btn})
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.done_btn:
			submit();
			break;
		default:
			break;
		}
	}

	private void submit(){
		// Goes on only when none of the three fields is empty and the isGreater check with 15 on
		// the name passes.
		if(!CheckForm.getInstance().isEmptys(mNo, mImei, mName)&&
				CheckForm.getInstance().isGreater(15, mName)){
			// If the field text matches the stored value, the stored string is reused; otherwise
			// the field text is used. In both cases the content equals the current field text.
			if (null!=mCar.plateNum&&null!=mCar.deviceName) {
				vNo = mCar.plateNum.equals(getText(mNo))?mCar.plateNum:getText(mNo);
				vName = mCar.deviceName.equals(getText(mName))?mCar.deviceName:getText(mName);
			}else {
				vNo = getText(mNo);
				vName = getText(mName);
			}
			
			showProgressDialog(mLanguageUtil.getString("common_sending_request"));
			if (type==2) {
				// Binds the car's imei with two empty strings; on code 0 the handler calls
				// editCarInfo while the progress dialog stays open.
				RequestApi.Device.addDeviceToUser(this, GlobalData.getUser().id, "", "", mCar.imei, mAddDeviceToUserHandler);
			}else if (type==1) {
				editCarInfo();
			}
		}		
		else if(CheckForm.getInstance().isEmptys(mNo)){
			// The plate is checked before the name, and other validation failures show no toast.
			showToast(mLanguageUtil.getString("home_vehicle_number_not_null"));
		}else if(CheckForm.getInstance().isEmptys(mName)){
			showToast(mLanguageUtil.getString("home_vehicle_device_not_null"));
		}

	}
	
	
	/**添加设备*/
	ObjectHttpResponseHandler<PackageModel>	mAddDeviceToUserHandler = new ObjectHttpResponseHandler<PackageModel>() {
		@Override
		public void onSuccess(PackageModel data) {
			// The dialog is not closed here, because editCarInfo continues the same request chain
			// and its handler closes it.
			if(data.code == 0){
				editCarInfo();	
			}else{
				closeProgressDialog();
				showToast(data.msg);
			}
		}
		
		@Override
		public void onFailure(int statusCode, String message, Throwable error) {
			// A failure only closes the dialog and gives no message.
			closeProgressDialog();
		}
	};

	
	private void editCarInfo(){
		// The imei comes from the text field, not from mCar, and the call uses the application
		// context.
		RequestApi.Device.editCarInfo(getApplicationContext(), GlobalData.getUser().id, "", vNo, getText(mImei), vName, mEditCarInfoHandler);
	}
	
	/***编辑车辆跟绑定车辆**/
	ObjectHttpResponseHandler<PackageModel>	mEditCarInfoHandler = new ObjectHttpResponseHandler<PackageModel>() {
		
		@Override
		public void onSuccess(PackageModel data) {
			closeProgressDialog();
			if(data.code == 0){
				// The list request is sent just before finish(); its handler stores the list and
				// selects this car.
				if (type==2) {
					RequestApi.Device.getCarList(getApplicationContext(), GlobalData.getUser().id, mGetCarListHandler);
				}
				// Posted for both types, so anything subscribed to TYPE_REF_CAR_LIST can reload.
				EventBus.getDefault().post(new EventBusModel<>(EventBusModel.TYPE_REF_CAR_LIST));
				showToast(mLanguageUtil.getString("common_save_success"));
				setResult(RESULT_OK);
				finish();
			}else{
				showToast(data.msg);
			}
		}
		
		@Override
		public void onFailure(int statusCode, String message, Throwable error) {
			closeProgressDialog();
		}
	};
	
	/**匹配或者全部设备**/
	ObjectHttpResponseHandler<PackageModel<List<Car>>> mGetCarListHandler = new ObjectHttpResponseHandler<PackageModel<List<Car>>>() {
		
		@Override
		public void onSuccess(PackageModel<List<Car>> data) {
			closeProgressDialog();
			if(data.code == 0){
				// Replaces the global list first, then passes the edited car's imei to setCar.
				GlobalData.setAllList(data.data);
				GlobalData.setCar(mCar.imei);
			}else{
				showToast(data.msg);
			}
		}
		
		@Override
		public void onFailure(int statusCode, String message, Throwable error) {
			closeProgressDialog();
		}
	};
}

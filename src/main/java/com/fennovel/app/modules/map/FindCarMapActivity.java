/*
 * Shows the current car on a map and plans a route to it from the phone's position. Once the map
 * is ready, or the activity resumes, a handler asks the server for the car's location and repeats
 * every 30 seconds until the activity pauses or finishes. Each reply is converted, copied into the
 * shared car object, and the camera follows it. When the car has moved, a phone location request
 * starts, and its result feeds a route plan from the phone to the car.
 */
package com.fennovel.app.modules.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.MapUtil;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.map.Map;
import com.fennovel.map.MyBitmapDescriptor;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyLocation;
import com.fennovel.map.listener.OnGetAddressCallback;
import com.fennovel.map.listener.OnLocationListener;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.fennovel.map.listener.OnMyRoutePlanCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 单车查找
 * 
 */
@ContentView(R.layout.map_findcar_activity)
public class FindCarMapActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback, OnGetAddressCallback, OnLocationListener{
	public View mMapView;
	private Map mMap;
	private Car mCar;
	/**
	 * Car position for which a phone location lookup was last started, so a lookup runs only when
	 * the car position differs from it.
	 */
	private MyLatLng mLatLng;
	private MyLocation myLocation;
	@ViewInject(R.id.opentmc)
	private Button mTmc;
	/**
	 * True means the next tap turns the traffic layer on.
	 */
	private boolean mIsOpenTmc = true;
	/**
	 * Last converted car position; null until the first successful reply, which decides whether
	 * the progress dialog appears and whether the camera zooms in.
	 */
	private MyLatLng mCarLatLng;
	private String imei;
	boolean isPause = false;
	boolean isFirst = false;
	int trackColor;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCar = GlobalData.getCar();
		mMap = new Map();
		mMapView = mMap.getMap(this, findViewById(R.id.map), savedInstanceState);
		mMap.setOnMapReadyCallback( this);
		myLocation = new MyLocation(this, this);
		initView();
	}
	
	@Override
	public void initNavigationBar() 
	{
		getNavigation().setShowBackButton(true);
		getNavigation().setNavTitle(R.string.findcar);
	}
	
	private void initView() {
		trackColor =activity.getResources().getColor(R.color.track);
	}
	
	/**
	 * Polling interval in milliseconds: 30 * 1000 = 30000, so one request every 30 seconds.
	 */
	int delayed = 30 * 1000;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Ends the polling loop; onResume sends a new message to restart it.
			if (isPause || isFinishing()) {
				return;
			}
			getLocation();
			// Clearing queued messages before rescheduling keeps at most one pending poll, even
			// when onResume and onMapReady each send one.
			removeMessages(0);
			sendEmptyMessageDelayed(0, delayed);
		}
	};
	
	private void getLocation() {
		if (mCarLatLng == null) {
			// The dialog appears only before the first position arrives, so later polls run
			// without blocking the screen.
			showProgressDialog(getString(R.string.obtaining_location));
		}
		imei = mCar.imei;
		RequestApi.User.getLocation(this, GlobalData.getUser().id, imei, getLocationObjectHttpResponseHandler);
	}
	
	private ObjectHttpResponseHandler<PackageModel<Car>> getLocationObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel<Car>>() {
		@Override
		public void onSuccess(PackageModel<Car> result) {
			if(isFinishing()) {
				return;
			}
			// A non-zero code is a server error: the dialog is closed and the server's message
			// shown.
			if(result.code != 0){
				closeProgressDialog();
				showToast(result.msg);
				return;
			}
			mCar.acc = result.data.acc;
			mCar.time = result.data.time;
			if((result.data.addres != null) && (result.data.addres.length() > 0))
				mCar.addres = result.data.addres;
			mCar.status = result.data.status;
			mCar.gpsSpeed = result.data.gpsSpeed ;
			mCar.direction = result.data.direction;
			MyLatLng myLatLng = new MyLatLng(result.data.lat, result.data.lng);
			// Raw coordinates are converted before use, so the car's lat and lng fields hold
			// converted values.
			myLatLng = myLatLng.gpsConversion(myLatLng);
			mCar.lat = myLatLng.latitude;
			mCar.lng = myLatLng.longitude;
			// An unchanged position leaves the camera and route as they are.
			if(mCarLatLng != null && mCarLatLng.latitude == myLatLng.latitude && mCarLatLng.longitude == myLatLng.longitude){
				return;
			}
			isFirst = mCarLatLng == null ? true : false;
			mCarLatLng = myLatLng;
			MyCameraUpdate update = new MyCameraUpdate().zoomTo(4);
			// The first fix zooms to two levels below the map's maximum, for example 18 when the
			// maximum is 20; later fixes only recenter at the current zoom.
			update = isFirst ? update.newLatLngZoom(mCarLatLng, mMap.getMaxZoomLevel()-2) : update.newLatLng(mCarLatLng);
			mMap.moveCamera(update);
			if(mLatLng != null && mCarLatLng.latitude == mLatLng.latitude && mCarLatLng.longitude == mLatLng.longitude){
				
			}else{
				// Requests the phone's position, passing the stored flag, the address parse option
				// and the Google key; the result arrives in onLocationResult.
				myLocation.onLocation(new SPUtil(FindCarMapActivity.this).getString("FLAG",""), SharedPre.getInstance(FindCarMapActivity.this).getParseaddressoption(), SharedPre.getInstance(FindCarMapActivity.this).getGoogleKey());
				mLatLng = myLatLng;
			}
			if(result.data.addres != null && result.data.addres.length() != 0)
				mCar.addres = result.data.addres;
		}
		
		@Override
		public void onFailure(int error_code, String msg, Throwable t) {
			closeProgressDialog();
		}
		
	};

	@OnClick({
		R.id.changeMapType,
		R.id.nav_back_btn,
		R.id.opentmc
    })
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		
		case R.id.nav_back_btn:
			doFinish();
			break;
		case R.id.changeMapType:
			if(mMap.getMainMap() != null){
				MapUtil.changeMapType(mMap, findViewById(R.id.changeMapType));
			}
			break;
		case R.id.opentmc:
			// Swaps the button image and traffic layer together so they stay in step with the
			// flag.
			if(mIsOpenTmc){
				mTmc.setBackgroundResource(R.drawable.tmc_open);
				mMap.openTmc();
				mIsOpenTmc = false;
			}else{
				mTmc.setBackgroundResource(R.drawable.tmc_close);
				mMap.closeTmc();
				mIsOpenTmc = true;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onPause() {
		isPause = true;
		// Drops the pending poll so no request runs while paused.
		mHandler.removeMessages(0);
		mMap.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		isPause = false;
		mMap.onResume();
		if (mCar != null) {
			// Polls at once instead of waiting a full interval.
			sendMessage(mHandler, 0);
		}
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		isPause = true;
		mHandler.removeMessages(0);
		// Turns the phone marker display back on before destroying the map, reversing the setting
		// made in onMapReady.
		mMap.setIsShowPhone(true);
		mMap.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		mMap.onLowMemory();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMap.onSaveInstanceState(outState);
	}
	
	MyBitmapDescriptor record_online;
	MyBitmapDescriptor record_offline;
	MyBitmapDescriptor mobile;
	@Override
	public void onMapReady() {
		record_online = new MyBitmapDescriptor(R.drawable.record_location);
		record_offline = new MyBitmapDescriptor(R.drawable.track_offline);
		mobile = new MyBitmapDescriptor(R.drawable.mobile);
		// Starts the first poll once the map can draw.
		if (mCar != null) {
			sendMessage(mHandler, 0);
		}
		mMap.location(GlobalData.getLatLng());
		// Hides the phone marker while this screen is shown.
		mMap.setIsShowPhone(false);
		mMap.myLocation();
	}

	@Override
	public void onGetAddress(String address) {
	}

	@Override
	public void onLocationResult(MyLatLng location, String city) {
		closeProgressDialog();
		// A null position or exactly 0,0 counts as a failed fix.
		if(location == null || (location.latitude == 0 && location.longitude == 0)){
			showToast(R.string.location_fail);
			return;
		}
		mMobileLatLng = location;
		showProgressDialog(R.string.routeplan);
		// Plans a route from the phone to the last car position, with the mobile icon at the start
		// and the car icon at the end.
		mMap.routePlan(mMobileLatLng, mCarLatLng, R.drawable.mobile, R.drawable.record_location, 2, new OnMyRoutePlanCallback() {
			@Override
			public void onSuccess() {
				mMap.clear();
				closeProgressDialog();
			}
			
			@Override
			public void onFailure() {
				closeProgressDialog();
				showToast(R.string.routeplan_fail);
			}
		});
	}
	
	/**
	 * Phone position from the latest successful location result, used as the route start.
	 */
	MyLatLng mMobileLatLng;

}

/*
 * Shows the details of the car currently held in GlobalData. xUtils annotations set the layout,
 * inject the TextViews and route clicks to onClick. onCreate reads the car and fills the value
 * fields, and initNavigationBar sets the title and each label text through mLanguageUtil string
 * keys. Both back buttons simply finish the activity.
 */
package com.fennovel.app.modules.map;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.modules.BaseActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.map_cardetail_activity)
public class CarDetailsActivity  extends BaseActivity{

    /**
     * Read once in onCreate, so a later change to the car in GlobalData does not appear until the
     * activity is created again.
     */
    private Car mCar;
    @ViewInject(R.id.name)
    TextView mName;
    @ViewInject(R.id.No)
    TextView mNo;
    @ViewInject(R.id.imei)
    TextView mImei;
    @ViewInject(R.id.time)
    TextView mTime;
    @ViewInject(R.id.state)
    TextView mState;
    @ViewInject(R.id.acc)
    TextView mACC;
    @ViewInject(R.id.Communicationtime)
    TextView mCommunicationtimeTime;
    @ViewInject(R.id.address)
    TextView mAddress;
    /**
     * The fields from here on are label views; initNavigationBar fills them from mLanguageUtil
     * instead of leaving the layout's text.
     */
    @ViewInject(R.id.device_name)
    TextView device_name;
    @ViewInject(R.id.car_no)
    TextView car_no;
    @ViewInject(R.id.status)
    TextView status;
    @ViewInject(R.id.engine)
    TextView engine;
    @ViewInject(R.id.time_tv)
    TextView time_tv;
    @ViewInject(R.id.last_time)
    TextView last_time;
    @ViewInject(R.id.address_tv)
    TextView address_tv;
    @ViewInject(R.id.device_imei)
    TextView device_imei;
    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("truck_car_detail"));
        device_name.setText(mLanguageUtil.getString("common_device_text"));
        car_no.setText(mLanguageUtil.getString("common_edit_car_text"));
        status.setText(mLanguageUtil.getString("common_state_text"));
        engine.setText(mLanguageUtil.getString("engine"));
        time_tv.setText(mLanguageUtil.getString("home_detail_position_time"));
        last_time.setText(mLanguageUtil.getString("last_time"));
        address_tv.setText(mLanguageUtil.getString("device_detail_address_text"));
        device_imei.setText(mLanguageUtil.getString("device_imei"));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no car set, initView changes nothing and every value field keeps the layout's text.
        mCar = GlobalData.getCar();
        initView();

    }

    private void initView() {
        if(mCar != null){
            mImei.setText(mCar.imei);
            // The name falls back to the IMEI when the device name is null or empty.
            if(mCar.deviceName == null || "".equals(mCar.deviceName)){
                mName.setText(mCar.imei);}
            else {
                mName.setText(mCar.deviceName);
            }
            mNo.setText(mCar.plateNum);
            // Only status 0 reads as offline, and any other value, such as 2, reads as online; in
            // the same way acc 0 means engine off and anything else means engine on.
            mState.setText(mCar.status == 0 ? mLanguageUtil.getString("main_device_status_offline") : mLanguageUtil.getString("common_online"));

            mACC.setText(mCar.acc == 0 ? mLanguageUtil.getString("engine_off") : mLanguageUtil.getString("engine_on"));

            mTime.setText(mCar.time);

            mCommunicationtimeTime.setText(mCar.lastTime);
            mAddress.setText(mCar.addres);
        }

    }


    @OnClick({R.id.nav_back_btn, R.id.back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nav_back_btn:
            case R.id.back:
                finish();
                break;

        }
    }

}

/*
 * Shows the settings menu for one vehicle and opens the matching setting screen, passing on the
 * IMEI from the launching intent. onCreate gives each row the same click listener and sets the
 * localized row labels. It also hides the ADAS row when GlobalData's current car has isAdas "0",
 * hides the remote assistance row, and turns the arrows around for right-to-left languages.
 * onClick builds one intent that carries the IMEI and picks its target class from the id of the
 * clicked row.
 */
package com.fennovel.app.modules.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.setting.FenceSettingActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_car_setting)
public class CarSettingActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.over_speed_layout)
    private View over_speed_layout;
    @ViewInject(R.id.drive_behavior_layout)
    private View drive_behavior_layout;
    @ViewInject(R.id.vibration_layout)
    private View vibration_layout;
    @ViewInject(R.id.led_light_layout)
    private View led_light_layout;
    @ViewInject(R.id.sound_layout)
    private View sound_layout;
    @ViewInject(R.id.adas_layout)
    private View adas_layout;
    @ViewInject(R.id.sos_layout)
    private View sos_layout;
    @ViewInject(R.id.crash_layout)
    private View crash_layout;
    @ViewInject(R.id.geofence_layout)
    private View geofence_layout;
    @ViewInject(R.id.remote_assistance_layou)
    private View remote_assistance_layou;
    @ViewInject(R.id.arrow1)
    private ImageView arrow1;
    @ViewInject(R.id.arrow2)
    private ImageView arrow2;
    @ViewInject(R.id.arrow3)
    private ImageView arrow3;
    @ViewInject(R.id.arrow4)
    private ImageView arrow4;
    @ViewInject(R.id.arrow5)
    private ImageView arrow5;
    @ViewInject(R.id.arrow6)
    private ImageView arrow6;
    @ViewInject(R.id.arrow7)
    private ImageView arrow7;
    @ViewInject(R.id.arrow8)
    private ImageView arrow8;
    @ViewInject(R.id.arrow9)
    private ImageView arrow9;
    @ViewInject(R.id.arrow10)
    private ImageView arrow10;
    @ViewInject(R.id.alarm_over_speed_tv)
    private TextView alarm_over_speed_tv;
    @ViewInject(R.id.alarm_drive_behavior_tv)
    private TextView alarm_drive_behavior_tv;
    @ViewInject(R.id.vibration_behavior_tv)
    private TextView vibration_behavior_tv;
    @ViewInject(R.id.led_light_tv)
    private TextView led_light_tv;
    @ViewInject(R.id.sound_tv)
    private TextView sound_tv;
    @ViewInject(R.id.sos_tv)
    private TextView sos_tv;
    @ViewInject(R.id.crash_tv)
    private TextView crash_tv;
    @ViewInject(R.id.geofence_tv)
    private TextView geofence_tv;
    @ViewInject(R.id.remote_assistance_tv)
    private TextView remote_assistance_tv;

    /**
     * IMEI from the caller's "imei" extra; it is forwarded unchanged to whichever setting screen
     * is opened.
     */
    private String imei;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imei=getIntent().getStringExtra("imei");
        over_speed_layout.setOnClickListener(this);
        drive_behavior_layout.setOnClickListener(this);
        vibration_layout.setOnClickListener(this);
        led_light_layout.setOnClickListener(this);
        sound_layout.setOnClickListener(this);
        adas_layout.setOnClickListener(this);
        sos_layout.setOnClickListener(this);
        crash_layout.setOnClickListener(this);
        geofence_layout.setOnClickListener(this);
        remote_assistance_layou.setOnClickListener(this);


        alarm_over_speed_tv.setText(mLanguageUtil.getString("setting_overspeed_alert"));
        alarm_drive_behavior_tv.setText(mLanguageUtil.getString("setting_drive_text"));
        vibration_behavior_tv.setText(mLanguageUtil.getString("setting_vibration_alarm"));
        led_light_tv.setText(mLanguageUtil.getString("setting_led_text"));
        sound_tv.setText(mLanguageUtil.getString("setting_voice_text"));
        crash_tv.setText(mLanguageUtil.getString("setting_collision_text"));
        remote_assistance_tv.setText(mLanguageUtil.getString("setting_car_remote_assistance"));

        // Checks GlobalData's current car, not the car named by imei, so a current car must be set
        // before this screen opens.
        if(GlobalData.getCar().isAdas.equals("0")){
            adas_layout.setVisibility(View.GONE);
        }
        // Hidden in every case, so its click branch cannot be reached from the screen.
        remote_assistance_layou.setVisibility(View.GONE);

        //从右到左的语言（阿拉伯语、波斯语、希伯来语）时翻转箭头
        if(new SPUtil(this).getString("FLAG","").equals("ar")||new SPUtil(this).getString("FLAG","").equals("fa")||new SPUtil(this).getString("FLAG","").equals("iw")){
            // A 180-degree rotation turns each row arrow to point the other way; any other FLAG
            // value leaves the arrows as laid out.
            arrow1.setRotation(180);
            arrow2.setRotation(180);
            arrow3.setRotation(180);
            arrow4.setRotation(180);
            arrow5.setRotation(180);
            arrow6.setRotation(180);
            arrow7.setRotation(180);
            arrow8.setRotation(180);
            arrow9.setRotation(180);
            arrow10.setRotation(180);
        }

    }

    @Override
    public void initNavigationBar() {
       getNavigation().setShowBackButton(true);
       getNavigation().setNavTitle(mLanguageUtil.getString("setting_car"));
    }

    @Override
    public void onClick(View v) {
        // The IMEI extra is added before the switch, so every target screen receives it; the class
        // set in the matching case decides which screen opens.
        Intent intent=new Intent();
        intent.putExtra("imei",imei);
        switch (v.getId()){
            case R.id.over_speed_layout:
                intent.setClass(CarSettingActivity.this,OverSpeedActivity.class);
                break;
            case R.id.drive_behavior_layout:
                intent.setClass(CarSettingActivity.this,DriveBehaviorActivity.class);
                break;
            case R.id.vibration_layout:
                intent.setClass(CarSettingActivity.this,VibrationAlertActivity.class);
                break;
            case R.id.led_light_layout:
                intent.setClass(CarSettingActivity.this,LEDLightActivity.class);
                break;
            case R.id.sound_layout:
                intent.setClass(CarSettingActivity.this,SoundActivity.class);
                break;
            case R.id.adas_layout:
                intent.setClass(CarSettingActivity.this,AdasActivity.class);
                break;
            case R.id.sos_layout:
                intent.setClass(CarSettingActivity.this,SOSActivity.class);
                break;
            case R.id.crash_layout:
                intent.setClass(CarSettingActivity.this,CrashActivity.class);
                break;
            case R.id.geofence_layout:
                // Geofence opens FenceSettingActivity from the setting module, with the same imei
                // extra as the other rows.
                intent.setClass(CarSettingActivity.this,FenceSettingActivity.class);
                break;
            case R.id.remote_assistance_layou:
                intent.setClass(CarSettingActivity.this,AssistanceActivity.class);
                break;
        }
        startActivity(intent);
    }
}

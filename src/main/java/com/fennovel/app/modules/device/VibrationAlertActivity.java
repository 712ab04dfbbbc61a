/*
 * Edits the "SHOCK" alarm settings for the device whose imei arrives as an intent extra: a
 * sensitivity level from 1 to 3, a video length from 3 to 10 seconds, and which camera records,
 * internal, external or both. onCreate configures the two seek bars, requests the stored settings
 * and wires the save button. The load handler matches each returned entry by its settingProperty
 * and updates the matching bar or check boxes, while settingValue1 and settingValue2 keep the last
 * known bar values for the failure path. Saving needs at least one camera checked and closes the
 * screen once the server replies with code 0.
 */
package com.fennovel.app.modules.device;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.entitys.CarSettingStatusEntity;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.seekbar.SignSeekBar;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 震动报警界面
 */
@ContentView(R.layout.activity_vibration_alert)
public class VibrationAlertActivity extends BaseActivity implements SignSeekBar.OnProgressChangedListener {

    @ViewInject(R.id.seekbar1)
    private SignSeekBar signSeekBar1;
    @ViewInject(R.id.seekbar2)
    private SignSeekBar signSeekBar2;
    @ViewInject(R.id.save)
    private Button save;

    @ViewInject(R.id.sensitivity)
    private TextView sensitivity;
    @ViewInject(R.id.vibration__video_length)
    private TextView vibration__video_length;
    @ViewInject(R.id.vibration__video_camera)
    private TextView vibration__video_camera;
    @ViewInject(R.id.vibration_alert_video_tv)
    private TextView vibration_alert_video_tv;
    @ViewInject(R.id.external_camera)
    CheckBox external_camera;

    @ViewInject(R.id.internal_camera)
    CheckBox internal_camera;

    private String imei;
    /**
     * Labels for the sensitivity stops 1, 2 and 3, read from mLanguageUtil when the field is
     * initialized.
     */
    private String[] arry = new String[]{
            mLanguageUtil.getString("setting_low_text"),
            mLanguageUtil.getString("setting_medium_text"),
            mLanguageUtil.getString("setting_high_text")
    };

    /**
     * One label per second for the video length bar, so the label at index i belongs to progress i
     * + 3; "3s" is index 0 and "10s" index 7.
     */
    private String[] arry2 = new String[]{
            "3s",
            "4s",
            "5s",
            "6s",
            "7s",
            "8s",
            "9s",
            "10s"
    };

    /**
     * Last known sensitivity and video length; the defaults 2 and 5 equal the progress the
     * builders set, and the failure handler restores the bars to these.
     */
    private int settingValue1 = 2;
    private int settingValue2 = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imei = getIntent().getStringExtra("imei");

        signSeekBar1.getConfigBuilder()
                .min(1)
                .max(3)
                .progress(2)
                .sectionCount(2)
                .thumbColor(ContextCompat.getColor(this, R.color.color_60))
                .sectionTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .sectionTextSize(16)
                .setUnit("")
                .bottomSidesLabels(arry)
                .sectionTextPosition(2)
                .build();

        // A range of 3 to 10 split into seven sections gives eight stops, one per label in arry2,
        // so the progress is the length in seconds.
        signSeekBar2.getConfigBuilder()
                .min(3)
                .max(10)
                .progress(5)
                .sectionCount(7)
                .thumbColor(ContextCompat.getColor(this, R.color.color_60))
                .sectionTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .sectionTextSize(16)
                .setUnit("")
                .bottomSidesLabels(arry2)
                .sectionTextPosition(2)
                .build();


        // The activity serves as listener for both bars but keeps no state in the callbacks; save
        // reads getProgress from each bar at click time.
        signSeekBar1.setOnProgressChangedListener(this);
        signSeekBar2.setOnProgressChangedListener(this);
        getCarSettingStatus();

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without this check the camera code below would fall through to "out" even though
                // neither box is ticked.
                if (!internal_camera.isChecked() && !external_camera.isChecked()) {
                    showToast(mLanguageUtil.getString("fence_setting_selecte_camera"));
                    return;
                }
                // The camera code is "inout" when both boxes are ticked, "in" for internal only
                // and "out" otherwise; for example high sensitivity, 6s and internal only sends
                // ("3", "6", "in").
                enabledCarSettingStatus(signSeekBar1.getProgress() + "", signSeekBar2.getProgress() + "", internal_camera.isChecked() &&
                        external_camera.isChecked() ? "inout" : internal_camera.isChecked() ?
                        "in" : "out");
            }
        });

        sensitivity.setText(mLanguageUtil.getString("setting_vibration_sensitivity"));
        vibration__video_length.setText(mLanguageUtil.getString("setting_vibration_video_length"));
        save.setText(mLanguageUtil.getString("common_save_text"));
        internal_camera.setText(mLanguageUtil.getString("remote_video_internal_camera"));
        external_camera.setText(mLanguageUtil.getString("remote_video_external_camera"));
        vibration__video_camera.setText(mLanguageUtil.getString("setting_video_camera_text"));


    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("setting_vibration_alarm"));
    }

    private void getCarSettingStatus() {
        showProgressDialog(mLanguageUtil.getString("common_loading"), false);
        RequestApi.setting.getCarSettingStatus(this, imei, "SHOCK", getCarSettingStatusHandler);
    }

    private void enabledCarSettingStatus(String cmd1, String cmd2, String cmd3) {
        showProgressDialog(mLanguageUtil.getString("common_sending_request"));
        // The two bar values travel as one comma-joined string, for example
        // "SHOCK_SEN=3,SHOCK_LEN=6", and the camera code goes as a separate argument.
        RequestApi.setting.enabledCarSettingStatus(this, imei, "SHOCK", "SHOCK_SEN=" + cmd1 + "," + "SHOCK_LEN=" + cmd2, cmd3, enabledCarSettingStatusHandler);
    }

    @Override
    public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
        signSeekBar.getId();
    }

    @Override
    public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {

    }

    @Override
    public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
    }


//--------------------------------------------------接口回调处理-------------------------------------------------

    /**
     * 获取车辆设置状态
     */
    ObjectHttpResponseHandler getCarSettingStatusHandler = new ObjectHttpResponseHandler<PackageModel<List<CarSettingStatusEntity>>>() {

        @Override
        public void onSuccess(PackageModel<List<CarSettingStatusEntity>> response) {
            closeProgressDialog();
            if (response.code == 0) {
                if (response.data.size() > 0) {
                    // Entries may come in any order; each is matched by settingProperty,
                    // properties other than the three known ones are skipped, and a repeated
                    // property takes its last value.
                    for (int i = 0; i < response.data.size(); i++) {
                        if (response.data.get(i).settingProperty.equals("SHOCK_SEN")) {
                            settingValue1 = Integer.parseInt(response.data.get(i).settingValue);
                            signSeekBar1.setProgress(settingValue1);
                        } else if (response.data.get(i).settingProperty.equals("SHOCK_LEN")) {
                            settingValue2 = Integer.parseInt(response.data.get(i).settingValue);
                            signSeekBar2.setProgress(settingValue2);
                        } else if (response.data.get(i).settingProperty.equals("CAMERA_TYPE")) {
                            // Only "inout" and "out" are recognised by name; any other camera
                            // value ticks the internal box. Boxes are only ticked in this loop,
                            // never cleared.
                            if (response.data.get(i).settingValue.equals("inout")) {
                                internal_camera.setChecked(true);
                                external_camera.setChecked(true);
                            } else if (response.data.get(i).settingValue.equals("out")) {
                                external_camera.setChecked(true);
                            } else {
                                internal_camera.setChecked(true);
                            }
                        }
                    }
                }

            } else {
                // On a nonzero code the bars keep their defaults and both cameras are ticked, so a
                // save right after still passes the camera check.
                showToast(response.msg);
                internal_camera.setChecked(true);
                external_camera.setChecked(true);
            }
        }

        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
            showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            // A failed load puts both bars back to the last known values and ticks both cameras,
            // like the nonzero-code branch.
            signSeekBar1.setProgress(settingValue1);
            signSeekBar2.setProgress(settingValue2);
            internal_camera.setChecked(true);
            external_camera.setChecked(true);
            closeProgressDialog();
        }

    };

    /**
     * 设置车辆设置
     */
    ObjectHttpResponseHandler enabledCarSettingStatusHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> response) {
            int code = response.code;
            String msg = response.msg;
            String data = response.data;
            Log.d("print", "onSuccess: " + code + ";" + msg + ";" + data);
            Log.e("test", "onSuccess: " + code + ";" + msg + ";" + data);
            // Only code 0 closes the screen; otherwise the message is shown and the user can
            // change the values and save again.
            if (code == 0) {
                closeProgressDialog();
                showToast(mLanguageUtil.getString("settiing_success"));
                finish();
            } else {
                showToast(msg);
                closeProgressDialog();
            }
        }

        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
            showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            closeProgressDialog();
        }

    };

}

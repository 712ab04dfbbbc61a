/*
 * Lets the user view and change a device's collision recording settings: the recorded video
 * length, picked on a 3 to 10 second seek bar, and which cameras record. onCreate reads the "imei"
 * extra, configures the seek bar, requests the current settings of group "CRASH", wires the save
 * button and fills in localized labels. getCarSettingStatusHandler copies the CRASH_LEN and
 * CRASH_CAMERA values it receives onto the seek bar and checkboxes, or checks both cameras when
 * the request fails. Saving requires at least one camera, sends both values back under the same
 * group, and closes the screen once the server answers with code 0.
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

@ContentView(R.layout.activity_crash)
public class CrashActivity extends BaseActivity implements SignSeekBar.OnProgressChangedListener {
    @ViewInject(R.id.sensitivity)
    private TextView sensitivity;
    @ViewInject(R.id.save)
    private Button save;
    @ViewInject(R.id.seekbar2)
    private SignSeekBar signSeekBar2;
    @ViewInject(R.id.vibration__video_length)
    private TextView vibration__video_length;

    @ViewInject(R.id.internal_camera)
    CheckBox internal_camera;

    @ViewInject(R.id.external_camera)
    CheckBox external_camera;
    @ViewInject(R.id.vibration__video_camera)
    private TextView vibration__video_camera;

    private String imei;

    /**
     * This array is built during construction, before onCreate, so mLanguageUtil must already be
     * usable when this field is initialized.
     */
    private String[] arry = {mLanguageUtil.getString("setting_low_text"), mLanguageUtil.getString("setting_medium_text"), mLanguageUtil.getString("setting_high_text")};
    /**
     * Eight labels, one for each whole second from 3 to 10, drawn under the seek bar's marks.
     */
    private String[] arry2 = {"3s", "4s", "5s", "6s", "7s", "8s", "9s", "10s"};
    @ViewInject(R.id.vibration_alert_video_tv)
    private TextView vibration_alert_video_tv;

    private int settingValue1 = 2;
    /**
     * Last known video length in seconds. It starts at the seek bar's default of 5 and is put back
     * on the bar when loading fails.
     */
    private int settingValue2 = 5;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imei = getIntent().getStringExtra("imei");
        // With min 3, max 10 and sectionCount 7, each section spans (10 - 3) / 7 = 1 second, which
        // gives eight marks that match arry2.
        signSeekBar2.getConfigBuilder()
                .min(3)
                .max(10)
                .progress(5)
                .sectionCount(7)
                .thumbColor(ContextCompat.getColor(this, R.color.color_60))
                .sectionTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .sectionTextSize(16)
                .setUnit("")//设置单位
                .bottomSidesLabels(arry2)
                .sectionTextPosition(2)//设置底部文字显示方式
                .build();
        signSeekBar2.setOnProgressChangedListener(this);
        getCarSettingStatus();
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one camera must be selected before anything is sent.
                if (!internal_camera.isChecked() && !external_camera.isChecked()) {
                    showToast(mLanguageUtil.getString("fence_setting_selecte_camera"));
                } else {
                    // The bar's integer progress becomes the length string, for example "7" for
                    // seven seconds.
                    String varStatus = "" + (signSeekBar2.getProgress());
                    // Both boxes map to "inout" and only the internal one maps to "in". The
                    // remaining case can only be the external box alone, since both unchecked was
                    // rejected above, so it maps to "out".
                    String setCrash = (internal_camera.isChecked() && external_camera.isChecked()) ? "inout" : ((internal_camera.isChecked() && !external_camera.isChecked()) ? "in" : "out");
                    enabledCarSettingStatus(varStatus, setCrash);
                }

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
        getNavigation().setNavTitle(mLanguageUtil.getString("setting_collision_text"));
    }


    ObjectHttpResponseHandler getCarSettingStatusHandler = new ObjectHttpResponseHandler<PackageModel<List<CarSettingStatusEntity>>>() {

        @Override
        public void onSuccess(PackageModel<List<CarSettingStatusEntity>> listPackageModel) {
            closeProgressDialog();
            // Code 0 means the request succeeded. An empty list leaves the bar at its default and
            // the checkboxes as the layout set them.
            if (listPackageModel.code == 0) {
                if (listPackageModel.data.size() > 0) {
                    for (int i = 0; i < listPackageModel.data.size(); i++) {
                        //碰撞录像时长
                        if (listPackageModel.data.get(i).settingProperty.equals("CRASH_LEN")) {
                            // The value must be an integer string, since parseInt throws on
                            // anything else. For example, "6" moves the bar to 6 seconds.
                            settingValue2 = Integer.parseInt(listPackageModel.data.get(i).settingValue);
                            signSeekBar2.setProgress(settingValue2);
                        } else if ((listPackageModel.data.get(i).settingProperty.equals("CRASH_CAMERA"))) {
                            // "inout" checks both boxes, "out" only the external one, and any
                            // other value, "in" included, only the internal one. Boxes are only
                            // ever checked here, never cleared.
                            if (listPackageModel.data.get(i).settingValue.equals("inout")) {
                                internal_camera.setChecked(true);
                                external_camera.setChecked(true);
                            } else if (listPackageModel.data.get(i).settingValue.equals("out")) {
                                external_camera.setChecked(true);
                            } else {
                                internal_camera.setChecked(true);
                            }
                        }
                    }
                }
            } else {
                // On a non-zero code the server's message is shown and both cameras are checked as
                // a fallback.
                showToast(listPackageModel.msg);
                internal_camera.setChecked(true);
                external_camera.setChecked(true);
            }
        }

        @Override
        public void onFailure(int i, String s, Throwable throwable) {
            showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            // Puts back the last known length, which is 5 unless a CRASH_LEN value was parsed
            // earlier.
            signSeekBar2.setProgress(settingValue2);
            internal_camera.setChecked(true);
            external_camera.setChecked(true);
            closeProgressDialog();
        }
    };
    ObjectHttpResponseHandler enabledCarSettingStatusHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> stringPackageModel) {
            int code = stringPackageModel.code;
            String msg = stringPackageModel.msg;
            String data = stringPackageModel.data;
            Log.d("print", "onSuccess: " + code + ";" + msg + ";" + data);
            Log.e("test", "onSuccess: " + code + ";" + msg + ";" + data);
            // Only code 0 closes the screen. Any other code shows the server's message and leaves
            // the user here to retry.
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
        public void onFailure(int i, String s, Throwable throwable) {
            showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            closeProgressDialog();
        }
    };

    private void getCarSettingStatus() {

        showProgressDialog(mLanguageUtil.getString("common_loading"), false);
        // Asks for the settings of the "CRASH" group for this imei. The reply is handled by
        // getCarSettingStatusHandler.
        RequestApi.setting.getCarSettingStatus(CrashActivity.this, imei, "CRASH", getCarSettingStatusHandler);
    }

    /**
     * 设置接口
     *
     * @param arry          录像时长
     * @param settingOption 摄像头选项
     */
    private void enabledCarSettingStatus(String arry, String settingOption) {
        showProgressDialog(mLanguageUtil.getString("common_sending_request"));
        // Both values travel in one comma-separated string, for example camera "in" and length "5"
        // give "CRASH_CAMERA=in,CRASH_LEN=5". The camera option is also passed on its own.
        RequestApi.setting.enabledCarSettingStatus(CrashActivity.this, imei, "CRASH", "CRASH_CAMERA=" + settingOption + "," + "CRASH_LEN=" + arry, settingOption, enabledCarSettingStatusHandler);
    }



    @Override
    public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
        int id = signSeekBar.getId();
    }

    @Override
    public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {

    }

    @Override
    public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {

    }
}

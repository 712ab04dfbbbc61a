/*
 * Edits three alarm settings for the current car: the shake alarm, the fence alarm and video
 * upload with photos. The current values are loaded from the server into "0"/"1" string flags and
 * checkboxes. Checkbox changes update the flags, and the Complete button sends all three at once.
 * Video upload can only be switched while the shake alarm is on, and turning the shake alarm off
 * forces it off.
 */
package com.fennovel.app.modules.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.entitys.AlarmSettingStatusEntity;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.device.DeviceOrSIMAdd;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

@ContentView(R.layout.inland_alarm_activity)
public class InlandAlarmActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    @ViewInject(R.id.shake_alert_cb)
    CheckBox shake_alert_cb;

    @ViewInject(R.id.fence_alert_cb)
    CheckBox fence_alert_cb;

    /**
     * Despite its name, this is the video-upload checkbox, and mFenceFLayout is the row that holds
     * it. The row is grayed whenever the option is unavailable.
     */
    @ViewInject(R.id.upload_video_cb)//开启拍照同时上传视频
    CheckBox mFenceAlertCb;

    @ViewInject(R.id.upload_video)
    FrameLayout mFenceFLayout;


    /**
     * The flags are sent to the server exactly as these strings. They are written both by the load
     * handler and by onCheckedChanged.
     */
    private String alarmType = "0";
    private String geozoneType = "0";
    private String isUploadVideo = "0"; //是否上传视频

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        // The video option starts disabled until loading shows the shake alarm is on. Listeners
        // are attached before the load, so setChecked calls in the load handler also run
        // onCheckedChanged.
        mFenceAlertCb.setEnabled(false);
        mFenceFLayout.setBackgroundResource(R.color.common_gray);
        fence_alert_cb.setOnCheckedChangeListener(this);
        shake_alert_cb.setOnCheckedChangeListener(this);
        mFenceAlertCb.setOnCheckedChangeListener(this);
        getAlarmAndVideoStatus();

    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(R.string.alert);
        getNavigation().setShowBackButton(true);
        getNavigation().setShowRightButton(true);
        getNavigation().getRightButton().setText(R.string.complete);
        getNavigation().getRightButton().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        enabledAlarmOrVideo(alarmType, geozoneType);
                    }
                });
    }

    private ObjectHttpResponseHandler<PackageModel<AlarmSettingStatusEntity>> getAlarmHandler = new ObjectHttpResponseHandler<PackageModel<AlarmSettingStatusEntity>>() {
        @Override
        public void onSuccess(PackageModel<AlarmSettingStatusEntity> model) {
            closeProgressDialog();
            // Code 5015 is handled the same as success and is expected to carry data. For example,
            // a rearview mirror alarm value of 1 checks the shake box, whose listener sets
            // alarmType to "1" and enables the video option.
            if (model.code == 0 || model.code == 5015) {
                int orientationAlarm = model.data.getRearviewMirrorAlarm();
                int geozoneAlarm = model.data.getGeozoneAlarm();
                int uploadVideo = model.data.getUploadVideo();
                alarmType = "" + orientationAlarm;
                geozoneType = "" + geozoneAlarm;
                isUploadVideo = "" + uploadVideo;
                fence_alert_cb.setChecked(geozoneAlarm == 0 ? false : true);
                shake_alert_cb.setChecked(orientationAlarm == 0 ? false : true);
                mFenceAlertCb.setChecked(uploadVideo == 0 ? false : true);
                // With the shake alarm off, video upload is forced off and grayed, whatever the
                // server reported.
                if (orientationAlarm == 0) {
                    mFenceAlertCb.setEnabled(false);
                    mFenceFLayout.setBackgroundResource(R.color.common_gray);
                    mFenceAlertCb.setChecked(false);
                }
            } else {
                showToast(model.msg);
            }
        }

        @Override
        public void onFailure(int code, String error_msg, Throwable t) {
            // On failure every option is shown off and the video row is grayed.
            closeProgressDialog();
            showToast(R.string.check_no_network);
            fence_alert_cb.setChecked(false);
            shake_alert_cb.setChecked(false);
            mFenceAlertCb.setChecked(false);
            mFenceAlertCb.setEnabled(false);
            mFenceFLayout.setBackgroundResource(R.color.common_gray);
        }
    };


    /**
     * 获取报警与视频上传的状态
     */

    private void getAlarmAndVideoStatus() {
        // Without a car, no request is sent and the flags keep their defaults of "0".
        if (GlobalData.getCar() == null) {
            return;
        }
        showProgressDialog(R.string.loading_data);
        RequestApi.setting.getAlarmAndVideoStatus(InlandAlarmActivity.this,
                GlobalData.getCar().imei, getAlarmHandler);
    }


    /**
     * The parameters receive the alarmType and geozoneType fields from the Complete button, and
     * isUploadVideo is read from its field. If no car is selected, the user is sent to add a
     * device and this screen closes.
     */
    private void enabledAlarmOrVideo(
            final String alertType, final String geozoneType) {

        if (GlobalData.getCar() == null) {
            Intent intent = new Intent(InlandAlarmActivity.this,
                    DeviceOrSIMAdd.class);
            startActivity(intent);
            finish();
        } else {
            RequestApi.setting.enabledAlarmOrVideo2(InlandAlarmActivity.this,
                    GlobalData.getCar().imei,
                    alertType, geozoneType, isUploadVideo, enabledAlarmHandler);
        }

    }

    private ObjectHttpResponseHandler<PackageModel<AlarmSettingStatusEntity>> enabledAlarmHandler = new ObjectHttpResponseHandler<PackageModel<AlarmSettingStatusEntity>>() {

        @Override
        public void onSuccess(PackageModel<AlarmSettingStatusEntity> model) {
            int code = model.code;
            // Only success closes the screen. Any other code leaves it open so the user can try
            // again, and 5017 gets its own message.
            if (code == 0) {
                showToast(R.string.settiing_success);
                finish();
            } else if (code == 5017) {
                showToast(R.string.ret_code_5017);
            } else {
                showToast(R.string.settiing_fail);
            }
        }

        @Override
        public void onFailure(int code, String error_msg, Throwable t) {
            showToast(error_msg);
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        int id = buttonView.getId();
        // Turning the shake alarm off also clears the video flag and unchecks, disables and grays
        // the video box. Turning it on re-enables the box but leaves it unchecked.
        if (id == R.id.shake_alert_cb)//震动报警
        {
            if (isChecked) {
                alarmType = "1";
                mFenceFLayout.setBackgroundResource(R.color.common_white);
            } else {
                alarmType = "0";
                isUploadVideo = "0";
                mFenceAlertCb.setChecked(false);
                mFenceFLayout.setBackgroundResource(R.color.common_gray);
            }
            mFenceAlertCb.setEnabled(isChecked);
        } else if (id == R.id.fence_alert_cb)//围栏报警
        {
            if (isChecked) {
                geozoneType = "1";
            } else {
                geozoneType = "0";
            }
        } else if (id == R.id.upload_video_cb)//开启拍照同时上传视频
        {
            if (isChecked) {
                isUploadVideo = "1";
            } else {
                isUploadVideo = "0";
            }
        }
    }
}

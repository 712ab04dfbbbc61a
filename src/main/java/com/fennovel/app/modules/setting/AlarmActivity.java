/*
 * Manages the alarm settings of the current car from GlobalData.getCar(). Three checkboxes control
 * the geofence alarm, the mirror-shake alarm and video upload. Their state is loaded from the
 * server once at start, each user toggle sends one request, and the screen reverts a toggle when
 * the server rejects it or the request fails. Video upload can only be used while the shake alarm
 * is on. The isFirst and isSucceed flags stop the setChecked calls made in code from sending
 * requests. A second part keeps a list of alarm-receive entries in step with the server through
 * GetAppSet and SetAppSet. The master checkbox mAlarmCB is checked when any entry is enabled.
 */
package com.fennovel.app.modules.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.RetCode;
import com.fennovel.app.entitys.AlarmReceiveEntity;
import com.fennovel.app.entitys.AlarmSettingStatusEntity;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.device.CommandActivity;
import com.fennovel.app.modules.device.DeviceOrSIMAdd;
import com.fennovel.app.modules.setting.adapter.AlarmReceiveSettingAdapter;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

@ContentView(R.layout.setting_alarm_oversea)
public class AlarmActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        LoadingView.onNetworkRetryListener {
    @ViewInject(R.id.fence_alert_cb)
    private CheckBox mFenceAlertCb;
    @ViewInject(R.id.shake_alert_cb)
    private CheckBox mShakeAlertCb;
    @ViewInject(R.id.upload_video_cb)
    private CheckBox mUploadVideoCb;
    @ViewInject(R.id.upload_video)
    private View mUploadVideo;
    @ViewInject(R.id.conmmand_layout)
    private View mOtherLayout;
    @ViewInject(R.id.alarm_layout)
    private View alarm_layout;
    @ViewInject(R.id.common_loadingview)
    LoadingView mLoadingView;
    @ViewInject(R.id.common_listview)
    PullToRefreshListView mRefreshListView;
    @ViewInject(R.id.alarm_receive_setting_item_cb)
    CheckBox mAlarmCB;

    /**
     * Stays true until the status load ends, whether it succeeds or fails. While it is true,
     * onCheckedChanged sends nothing, so applying the server state does not echo requests back.
     */
    private boolean isFirst = true;
    /**
     * A failed request sets this to false. The next onCheckedChanged, which the revert triggers,
     * only resets it to true, so the revert does not send a request of its own.
     */
    private boolean isSucceed = true;
    /**
     * The id of the checkbox toggled last; ReturnCheckBox reads it to know which checkbox to
     * revert.
     */
    private int mButtonId;
    private Handler mHandler;


    @ViewInject(R.id.alarm_receive_setting_item_tv)
    TextView tvSettingsItem;
    @ViewInject(R.id.tv_alert_notify)
    TextView tvAlertNotify;
    @ViewInject(R.id.alarm_receive_setting_layout)
    View layoutView;

    private AlarmReceiveSettingAdapter mAdapter;
    private ArrayList<AlarmReceiveEntity> mList;
    /**
     * The index of the list entry being changed; SetAppSetHandler uses it to update mList and the
     * adapter.
     */
    private int currentPosition = -1;
    private String mConfigId;
    private AlarmReceiveEntity mEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        initview();

    }

    private void initview() {

        mFenceAlertCb.setOnCheckedChangeListener(this);
        mShakeAlertCb.setOnCheckedChangeListener(this);
        mUploadVideoCb.setOnCheckedChangeListener(this);
        mOtherLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("imei", GlobalData.getCar().imei);
                startActivity(CommandActivity.class, b);
            }
        });
        alarm_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlarmActivity.this, AlarmReceiveSettingActivity.class);
                startActivity(intent);
            }
        });

        getAlarmAndVideoStatus();


    }

    private void getNetData() {
        RequestApi.setting.GetAppSet(this, GetAppSetHandler);
    }

    /**
     * Only the first configure id is cached while mConfigId is null; after that, a successful
     * SetAppSet response replaces it.
     */
    private void setAppSet(AlarmReceiveEntity entity) {

        if (mConfigId == null)
            mConfigId = entity.getConfigureId();

        RequestApi.setting.SetAppSet(this, entity.getId(), entity.getParentId(),
                entity.getConfigureId(), SetAppSetHandler);
    }

    /**
     * 设置失败时，把刚操作的开关恢复原状
     */
    private void ReturnCheckBox() {
        // The revert runs 100 ms later. Flipping the box fires onCheckedChanged while isSucceed is
        // false, which only resets the flag. For the shake box, this step also sets the video
        // row's clickability and colour again.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                switch (mButtonId) {
                    case R.id.fence_alert_cb:
                        mFenceAlertCb.setChecked(!mFenceAlertCb.isChecked());
                        break;
                    case R.id.shake_alert_cb:
                        mShakeAlertCb.setChecked(!mShakeAlertCb.isChecked());
                        if (mShakeAlertCb.isChecked()) {
                            mUploadVideoCb.setClickable(true);
                            mUploadVideo.setBackgroundColor(getResources().getColor(R.color.common_white));
                        } else {
                            mUploadVideoCb.setClickable(false);
                            mUploadVideo.setBackgroundColor(getResources().getColor(R.color.common_gray));
                        }

                        break;
                    case R.id.upload_video_cb:
                        if (mShakeAlertCb.isChecked()) {
                            mUploadVideoCb.setChecked(!mUploadVideoCb.isChecked());
                            mUploadVideoCb.setClickable(true);
                            mUploadVideo.setBackgroundColor(getResources().getColor(R.color.common_white));
                        } else {
                            // If the box is already unchecked, setChecked(false) fires no
                            // listener, so isSucceed has to be reset here by hand.
                            mUploadVideoCb.setChecked(false);
                            isSucceed = true;
                            mUploadVideoCb.setClickable(false);
                            mUploadVideo.setBackgroundColor(getResources().getColor(R.color.common_gray));
                        }
                        break;

                }

            }
        }, 100);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mButtonId = buttonView.getId();
        if (isSucceed) {
            if (!isFirst)
                switch (mButtonId) {
                    case R.id.fence_alert_cb:
                        if (isChecked) {
                            enabledAlarmOrVideo("geozoneAlarm", "1");
                        } else {
                            enabledAlarmOrVideo("geozoneAlarm", "0");
                        }
                        break;
                    case R.id.shake_alert_cb:
                        if (isChecked) {
                            mUploadVideoCb.setClickable(true);
                            mUploadVideo.setBackgroundColor(getResources().getColor(R.color.common_white));
                            enabledAlarmOrVideo("rearviewMirrorAlarm", "1");
                        } else {
                            enabledAlarmOrVideo("rearviewMirrorAlarm", "0");
                            // After 200 ms, turning shake off also unchecks video upload. That
                            // change goes through this listener, so it sends its own uploadVideo
                            // "0" request if isSucceed is true at that moment. It also greys out
                            // the video row.
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (mUploadVideoCb.isChecked()) {
                                        mUploadVideoCb.setChecked(false);
                                    }

                                    if (!mShakeAlertCb.isChecked()) {
                                        mUploadVideoCb.setClickable(false);
                                        mUploadVideo.setBackgroundColor(getResources().getColor(R.color.common_gray));
                                    }
                                }
                            }, 200);
                        }
                        break;
                    case R.id.upload_video_cb:
                        if (isChecked) {
                            enabledAlarmOrVideo("uploadVideo", "1");
                        } else {
                            enabledAlarmOrVideo("uploadVideo", "0");
                        }
                        break;

                }
        } else {
            isSucceed = true;
        }

    }

    /**
     * 设置车辆是否开启报警，或者上传视频
     *
     * @param type   geozoneAlarm(电子围栏) rearviewMirrorAlarm(后视镜震动报警) uploadVideo(上传视频)
     * @param status 0 关闭 1 启用
     */
    private void enabledAlarmOrVideo(String type, final String status) {
        // Without a selected car no request is sent; the device-add screen opens and this screen
        // closes.
        if (GlobalData.getCar() == null) {
            startActivity(new Intent(this, DeviceOrSIMAdd.class));
            finish();
        } else
            RequestApi.setting.enabledAlarmOrVideo(this, GlobalData.getCar().imei, type, status, enabledAlarmHandler);

    }

    ObjectHttpResponseHandler enabledAlarmHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> data) {
            int code = data.code;
            String msg = data.msg;
            String rs = data.data;
            Log.d("print", "onSuccess: " + code + ";" + msg + ";" + rs);
            // Code 0 confirms the change. Any other code marks the request failed, shows either
            // the 5021 message or the server message, and reverts the box.
            if (code == 0) {
                showToast(R.string.settiing_success);
                isSucceed = true;
            } else {
                isSucceed = false;
                if (code == 5021) {//设置失败，请确认设备入网情况
                    showToast(R.string.ret_code_5021);
                } else {
                    showToast(msg);
                }

                ReturnCheckBox();
            }
        }

        @Override
        public void onFailure(int statusCode, String msg, Throwable throwable) {
            isSucceed = false;
            ReturnCheckBox();
        }
    };

    /**
     * Without a car nothing is loaded and isFirst stays true, so later toggles send no requests.
     */
    private void getAlarmAndVideoStatus() {
        if (GlobalData.getCar() == null) {
            return;
        }
        RequestApi.setting.getAlarmAndVideoStatus(this, GlobalData.getCar().imei, getAlarmHandler);
    }

    ObjectHttpResponseHandler getAlarmHandler = new ObjectHttpResponseHandler<PackageModel<AlarmSettingStatusEntity>>() {

        @Override
        public void onSuccess(PackageModel<AlarmSettingStatusEntity> data) {
            // A non-zero code or missing data goes to onFailure, so both cases reset the boxes the
            // same way.
            if (data.code != 0 || data.data == null) {
                onFailure(data.code, data.msg, null);
                return;
            }
            int geoAlarm = data.data.getGeozoneAlarm();    //电子围栏
            int rearAlarm = data.data.getRearviewMirrorAlarm();//后视镜震动报警
            int uploadVideo = data.data.getUploadVideo(); //上传视频
            // Any non-zero value counts as on, e.g. 2 checks the box just as 1 does.
            mFenceAlertCb.setChecked(geoAlarm != 0 ? true : false);
            mShakeAlertCb.setChecked(rearAlarm != 0 ? true : false);
            mUploadVideoCb.setChecked(uploadVideo != 0 ? true : false);
            // While the shake alarm is off, video upload is forced off and locked, whatever value
            // the server sent.
            if (!mShakeAlertCb.isChecked()) {
                mUploadVideoCb.setClickable(false);
                mUploadVideoCb.setChecked(false);
                mUploadVideo.setBackgroundColor(getResources().getColor(R.color.common_gray));
            }
            // Cleared only after all the setChecked calls above, so those calls sent no requests.
            isFirst = false;
        }

        @Override
        public void onFailure(int statusCode, String msg, Throwable throwable) {
            showToast(R.string.check_no_network);

            // On failure all boxes are unchecked and video is locked. isFirst becomes false, so
            // toggles made after this do send requests.
            mFenceAlertCb.setChecked(false);
            mShakeAlertCb.setChecked(false);
            mUploadVideoCb.setChecked(false);
            mUploadVideoCb.setClickable(false);
            mUploadVideo.setBackgroundColor(getResources().getColor(R.color.common_gray));
            isFirst = false;
        }
    };


    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(R.string.alert);
        getNavigation().setShowBackButton(true);
    }

    @Override
    public void onNetworkRetryEvent() {
        // The retry button of the loading view reloads the alarm-receive list.
        getNetData();
    }

    ObjectHttpResponseHandler GetAppSetHandler = new ObjectHttpResponseHandler<PackageModel<ArrayList<AlarmReceiveEntity>>>() {

        @Override
        public void onSuccess(PackageModel<ArrayList<AlarmReceiveEntity>> arg0) {
            // Code 0 replaces mList, hands it to the adapter, updates the master checkbox and
            // shows the list. Other codes show the no-result view instead of the list.
            if (arg0.code == 0) {
                mList = arg0.data;
                mAdapter.setData(mList);
                changeMCB();
                mLoadingView.setVisibility(View.GONE);
                layoutView.setVisibility(View.VISIBLE);
            } else {
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.showNoResultData();
                layoutView.setVisibility(View.GONE);
            }
            closeProgressDialog();
        }

        @Override
        public void onFailure(int statusCode, String arg1, Throwable arg2) {
            showToast(R.string.check_no_network);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.showNetworkError();
            layoutView.setVisibility(View.GONE);
        }
    };

    public void onAlarmClick(AlarmReceiveEntity entity, int position, CheckBox cb) {
        currentPosition = position;
        if (this.currentPosition != position) {
            mConfigId = null;

        }
        // The flag sent to the server follows the checkbox state: "1" when checked and "0" when
        // unchecked. The entity is kept in mEntity so the response handler can store it.
        if (cb.isChecked()) {
            entity.setFlag("1");
        } else {
            entity.setFlag("0");
        }

        this.mEntity = entity;
        setAppSet(entity);
    }

    ObjectHttpResponseHandler SetAppSetHandler = new ObjectHttpResponseHandler<PackageModel>() {

        @Override
        public void onSuccess(PackageModel arg0) {
            // On success the entity is stored at currentPosition, the adapter's appConfig is
            // toggled ("0" becomes "1", anything else becomes "0"), the returned data becomes the
            // entry's configure id and the master checkbox is recomputed. On an error code,
            // resetClick redraws the list from mList.
            if (arg0.code == 0) {
                mList.set(currentPosition, mEntity);
                if ("0".equals(mEntity.getAppConfig())) {
                    mAdapter.setAppconfig(currentPosition, "1");
                } else {
                    mAdapter.setAppconfig(currentPosition, "0");
                }
                mConfigId = arg0.data.toString();
                AlarmReceiveEntity entity = (AlarmReceiveEntity) mAdapter.getItem(currentPosition);
                entity.setConfigureId(mConfigId);
                changeMCB();
            } else {
                showToast(RetCode.getCodeMsg(AlarmActivity.this, arg0.code));
                resetClick();
            }

            closeProgressDialog();
        }

        @Override
        public void onFailure(int statusCode, String arg1, Throwable arg2) {
            showToast(R.string.check_no_network);
            resetClick();
            closeProgressDialog();
        }
    };

    /**
     * 总开关设置的回调
     */
    ObjectHttpResponseHandler SetAppSetAllHandler = new ObjectHttpResponseHandler<PackageModel>() {

        @Override
        public void onSuccess(PackageModel arg0) {
            if (arg0.code == 0) {
                getNetData();
            } else {
                showToast(RetCode.getCodeMsg(AlarmActivity.this, arg0.code));
                resetAll();
            }
            closeProgressDialog();
        }

        @Override
        public void onFailure(int statusCode, String arg1, Throwable arg2) {
            showToast(R.string.check_no_network);
            closeProgressDialog();
            resetAll();
        }
    };


    /**
     * Checks mAlarmCB if any entry has appConfig "1". For appConfig values ["0","1","0"] the loop
     * checks the box at i=1 and stops; for ["0","0"] it unchecks the box at the last index. An
     * empty list leaves the box as it is.
     */
    private void changeMCB() {

        for (int i = 0; i < mList.size(); i++) {
            if ("1".equals(mList.get(i).getAppConfig())) {
                mAlarmCB.setChecked(true);
                break;
            }
            if (i == mList.size() - 1) {
                mAlarmCB.setChecked(false);
            }
        }
    }




    /**
     * Hands the unchanged mList back to the adapter, so the rows again show the last state the
     * server confirmed.
     */
    public void resetClick() {
        mAdapter.setData(mList);
    }

    /**
     * Flips the master checkbox back to its state before the failed change.
     */
    public void resetAll() {
        if (mAlarmCB.isChecked()) {
            mAlarmCB.setChecked(false);
        } else {
            mAlarmCB.setChecked(true);
        }
    }
}

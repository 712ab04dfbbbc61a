/*
 * Lets the user set which notifications the current car's account receives: a list of per-item
 * alarm switches, a master switch for all of them, and two device switches for video upload and
 * geozone alarms. On start it sends two requests: getAlarmAndVideoStatus fills the two device
 * boxes, and getNetData loads the item list into AlarmReceiveSettingAdapter. A tapped row comes
 * back through onAlarmClick, which sends a SetAppSet request. SetAppSetHandler then updates that
 * row using the shared currentPosition and mEntity fields. Each device box keeps its latest
 * checked state in ischecked or ischecked2, and its click listener sends that state to the server.
 */
package com.fennovel.app.modules.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.RetCode;
import com.fennovel.app.entitys.AlarmReceiveEntity;
import com.fennovel.app.entitys.AlarmSettingStatusEntity;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.setting.adapter.AlarmReceiveSettingAdapter;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.LoadingView;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

@ContentView(R.layout.activity_alarm_receive_setting)
public class AlarmReceiveSettingActivity extends BaseActivity
        implements
        CompoundButton.OnCheckedChangeListener,
        LoadingView.onNetworkRetryListener {
    private int mButtonId;
    /**
     * Entity whose flag was last sent. SetAppSetHandler writes it back into mList at
     * currentPosition.
     */
    private AlarmReceiveEntity mEntity;
    @ViewInject(R.id.alarm_receive_setting_item_cb)
    CheckBox mAlarmCB;
    @ViewInject(R.id.tv_alert_notify)
    TextView tvAlertNotify;
    @ViewInject(R.id.alarm_receive_setting_item_tv)
    TextView tvSettingsItem;
    @ViewInject(R.id.common_loadingview)
    LoadingView mLoadingView;

    @ViewInject(R.id.alarm_receive_setting_layout)
    View layoutView;

    @ViewInject(R.id.common_listview)
    ListView mRefreshListView;
    private AlarmReceiveSettingAdapter mAdapter;
    private ArrayList<AlarmReceiveEntity> mList;
    /**
     * Row index for SetAppSetHandler. It is -1 until a row is tapped, and it indexes both mList
     * and the adapter.
     */
    private int currentPosition = -1;
    /**
     * Configure id. It is seeded from the entity only while null, then replaced by the server's
     * reply after each successful SetAppSet.
     */
    private String mConfigId;

    @ViewInject(R.id.upload_video_cb)
    private CheckBox mUploadVideoCb;
    @ViewInject(R.id.fence_alert_cb)
    private CheckBox mFenceAlertCb;
    /**
     * Cleared once the status request is answered, whether it succeeded or failed.
     */
    private boolean isFirst = true;
    private boolean isSucceed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initview();
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle("Notification Setting");
        getNavigation().setShowBackButton(true);
    }

    /**
     * The status request goes out before the listeners are set, and the adapter is attached before
     * getNetData so GetAppSetHandler has something to fill. A tap on a CompoundButton toggles it
     * first, which runs onCheckedChanged. Only then does the click listener run, so ischecked and
     * ischecked2 already hold the new state.
     */
    private void initview() {


        getAlarmAndVideoStatus();
        mUploadVideoCb.setOnCheckedChangeListener(this);
        // Keeps ischecked2 in step with the fence box for its click listener.
        mFenceAlertCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ischecked2 = isChecked;
            }
        });
        // Sends "1" or "0" under the key "uploadVideo". The box is then set to whatever
        // enabledAlarmHandler reports back.
        mUploadVideoCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ischecked) {
                    enabledAlarmOrVideo("uploadVideo", "1");
                    Log.e("test", "66666");
                } else {
                    enabledAlarmOrVideo("uploadVideo", "0");
                    Log.e("test", "77777");
                }
            }
        });
        // Goes through enabledAlarmOrVideo2 so the reply reaches enabledAlarmHandler2, which
        // drives the fence box and not the video box.
        mFenceAlertCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ischecked2) {
                    enabledAlarmOrVideo2("geozoneAlarm", "1");
                    Log.e("test", "66666");
                } else {
                    enabledAlarmOrVideo2("geozoneAlarm", "0");
                    Log.e("test", "77777");
                }
            }
        });
        mAdapter = new AlarmReceiveSettingAdapter(this);
        mRefreshListView.setAdapter(mAdapter);
        // The loading view stays up until GetAppSetHandler hides it or switches it to the
        // no-result or network-error view. Its retry button calls onNetworkRetryEvent.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.showLoadingView();
        mLoadingView.setNetworkRetryListener(this);
        getNetData();
        // The master box sends its new state for all items. On success the list is fetched again
        // so every row shows the server's values; on failure resetAll flips the box back.
        mAlarmCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String isChecked;
                isChecked = mAlarmCB.isChecked() ? "1" : "0";
                RequestApi.setting.SetAppSetAll(AlarmReceiveSettingActivity.this, isChecked, SetAppSetAllHandler);
            }
        });
    }
    private void getAlarmAndVideoStatus() {
        // Asks for the device switches of the current car, identified by its imei.
        RequestApi.setting.getAlarmAndVideoStatus(this, GlobalData.getCar().imei, getAlarmHandler);

    }
    private void enabledAlarmOrVideo(final String uploadVideo, String s) {

        // Sends one setting key with "1" or "0". The reply goes to enabledAlarmHandler, which only
        // touches the video box.
        RequestApi.setting.enabledAlarmOrVideo(this, GlobalData.getCar().imei, uploadVideo, s, enabledAlarmHandler);
    }
    private void enabledAlarmOrVideo2(final String uploadVideo, String s) {

        RequestApi.setting.enabledAlarmOrVideo(this, GlobalData.getCar().imei, uploadVideo, s, enabledAlarmHandler2);
    }

    /**
     * A non-zero code or a null payload is routed to onFailure. Any non-zero flag counts as on, so
     * an uploadVideo of 2 checks the box.
     */
    ObjectHttpResponseHandler getAlarmHandler = new ObjectHttpResponseHandler<PackageModel<AlarmSettingStatusEntity>>() {

        @Override
        public void onSuccess(PackageModel<AlarmSettingStatusEntity> response) {
            if (response.code != 0 || response.data == null) {
                onFailure(response.code, response.msg, null);
                return;
            }

            int geozoneAlarm = response.data.getGeozoneAlarm();
            response.data.getRearviewMirrorAlarm();
            int uploadVideo = response.data.getUploadVideo();
            // setChecked calls the registered change listeners, so ischecked and ischecked2 pick
            // up the server values as well.
            mUploadVideoCb.setChecked(uploadVideo != 0);
            mFenceAlertCb.setChecked(geozoneAlarm != 0);


            isFirst = false;

        }


        // Used for network errors and for bad status replies. The video box stops accepting taps
        // and the fence box is cleared.
        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
            showToast(R.string.check_no_network);
            mUploadVideoCb.setClickable(false);
            mFenceAlertCb.setChecked(false);
            isFirst = false;
        }
    };
    /**
     * With code 0 the video box follows data: "1" checks it and any other value clears it. With
     * any other code the box is cleared and a toast is shown. 5021 and 5017 use their own string
     * resources; other codes show the server's msg.
     */
    ObjectHttpResponseHandler enabledAlarmHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> bean) {
            int code = bean.code;
            String msg = bean.msg;
            String data = bean.data;
            Log.d("print", "onSuccess: "+code+";"+ msg+";"+data);
            Log.e("test", "onSuccess: "+code+";"+ msg+";"+data);
            if (code == 0) {
                if (data.equals("1")) {
                    mUploadVideoCb.setChecked(true);
                } else {
                    mUploadVideoCb.setChecked(false);
                }
            } else {
                mUploadVideoCb.setChecked(false);
                if (code == 5021) {
                    showToast(R.string.ret_code_5021);
                } else if (code == 5017) {
                    showToast(getString(R.string.msg));
                } else {
                    showToast(msg);
                }
            }

        }

        // A network failure only clears the box and shows no message.
        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
            mUploadVideoCb.setChecked(false);
        }
    };
    /**
     * Same flow as enabledAlarmHandler but for the fence box. Only 5021 gets its own string here.
     */
    ObjectHttpResponseHandler enabledAlarmHandler2 = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> bean) {
            int code = bean.code;
            String msg = bean.msg;
            String data = bean.data;
            Log.d("print", "onSuccess: "+code+";"+ msg+";"+data);
            Log.e("test", "onSuccess: "+code+";"+ msg+";"+data);
            if (code == 0) {
                if (data.equals("1")) {
                    mFenceAlertCb.setChecked(true);
                } else {
                    mFenceAlertCb.setChecked(false);
                }
            } else {
                mFenceAlertCb.setChecked(false);
                if (code == 5021) {
                    showToast(R.string.ret_code_5021);
                } else {
                    showToast(msg);
                }
            }

        }

        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
            mFenceAlertCb.setChecked(false);
        }
    };
    private void getNetData() {
        // Fetches the full item list; GetAppSetHandler handles the reply.
        RequestApi.setting.GetAppSet(this, GetAppSetHandler);


    }

    /**
     * The row index and entity are captured when the request is sent and written back into the
     * fields just before SetAppSetHandler runs. That way the handler updates the row this request
     * was for, even if another row was tapped before the reply arrived.
     */
    private void setAppSet(AlarmReceiveEntity entity) {
        if (mConfigId == null) {
            mConfigId = entity.getConfigureId();
        }
        final int position = currentPosition;
        final AlarmReceiveEntity requested = entity;
        RequestApi.setting.SetAppSet(this, entity.getId(), entity.getParentId(), entity.getFlag(), new ObjectHttpResponseHandler<PackageModel>() {
            @Override
            public void onSuccess(PackageModel bean) {
                currentPosition = position;
                mEntity = requested;
                SetAppSetHandler.onSuccess(bean);
            }

            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
                currentPosition = position;
                mEntity = requested;
                SetAppSetHandler.onFailure(statusCode, content, error);
            }
        });
    }

    @Override
    public void onNetworkRetryEvent() {
        // A retry only reloads the item list, not the device switches.
        getNetData();
    }

    /**
     * Called with the tapped row and its checkbox. The flag is taken from the box's new state:
     * checked gives "1", unchecked gives "0".
     */
    public void onAlarmClick(AlarmReceiveEntity entity, int position, CheckBox cb) {
        currentPosition = position;

        if (currentPosition != position) {
            mConfigId = null;
        }

        if (cb.isChecked()) {
            entity.setFlag("1");
        } else {
            entity.setFlag("0");
        }
        mEntity = entity;
        setAppSet(entity);
    }

    /**
     * Latest checked state of the video box and the fence box. The change listeners write these
     * values and the click listeners read them.
     */
    boolean ischecked, ischecked2;


    /**
     * On code 0 the list is reloaded, and GetAppSetHandler then recomputes the master box through
     * changeMCB. On any other code the code's message is shown and resetAll undoes the master box
     * tap.
     */
    ObjectHttpResponseHandler SetAppSetAllHandler = new ObjectHttpResponseHandler<PackageModel>() {

        @Override
        public void onSuccess(PackageModel bean) {

            if (bean.code == 0) {
                getNetData();
            } else {
                showToast(RetCode.getCodeMsg(AlarmReceiveSettingActivity.this, bean.code));
                resetAll();
            }
            closeProgressDialog();
        }

        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
            showToast(R.string.check_no_network);
            closeProgressDialog();
            resetAll();

        }
    };
    /**
     * On code 0 it stores the list, hands it to the adapter, derives the master box and shows the
     * content. On any other code it shows the no-result view. On a network failure it shows the
     * error view, from which onNetworkRetryEvent can retry.
     */
    ObjectHttpResponseHandler GetAppSetHandler = new ObjectHttpResponseHandler<PackageModel<ArrayList<AlarmReceiveEntity>>>() {

        @Override
        public void onSuccess(PackageModel<ArrayList<AlarmReceiveEntity>> bean) {

            if (bean.code == 0) {
                mList = bean.data;

                /**
                 * 判断全选这个按钮选中与否
                 */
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
        public void onFailure(int statusCode, String content, Throwable error) {
            showToast(R.string.check_no_network);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.showNetworkError();
            layoutView.setVisibility(View.GONE);
        }
    };
    /**
     * Relies on currentPosition and mEntity having been restored by setAppSet's wrapper. On
     * success the entity is stored and the row's appConfig is inverted: an entity with "0" sets
     * the row to "1", and anything else sets it to "0". The configure id then comes from the reply
     * and the master box is recomputed. On failure the list is redrawn from mList.
     */
    ObjectHttpResponseHandler SetAppSetHandler = new ObjectHttpResponseHandler<PackageModel>() {

        @Override
        public void onSuccess(PackageModel bean) {

            if (bean.code == 0) {
                mList.set(currentPosition, mEntity);
                if ("0".equals(mEntity.getAppConfig())) {
                    mAdapter.setAppconfig(currentPosition, "1");
                } else {
                    mAdapter.setAppconfig(currentPosition, "0");
                }
                // The server returns the configure id as data, and it is copied into the adapter's
                // row.
                mConfigId = bean.data.toString();
                ((AlarmReceiveEntity) mAdapter.getItem(currentPosition)).setConfigureId(mConfigId);
                changeMCB();
            } else {
                showToast(RetCode.getCodeMsg(AlarmReceiveSettingActivity.this, bean.code));
                resetClick();
            }
            closeProgressDialog();
        }

        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
            showToast(R.string.check_no_network);
            resetClick();
            closeProgressDialog();
        }
    };

    /**
     * The master box is checked as soon as any entry's appConfig is "1". It is cleared only when
     * the last index is reached without a match. For ["0","1","0"] it is checked at i=1 and the
     * loop stops. For an empty list the loop never runs, so the box keeps its state.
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

    public void resetClick() {
        // Rebinds the adapter to mList, so a row whose change was refused shows its stored state
        // again.
        mAdapter.setData(mList);

    }

    /**
     * The tap has already toggled the master box, so flipping it once more restores the state it
     * had before.
     */
    public void resetAll() {

        if (mAlarmCB.isChecked()) {
            mAlarmCB.setChecked(false);
        } else {
            mAlarmCB.setChecked(true);
        }

    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ischecked = isChecked;


    }
}

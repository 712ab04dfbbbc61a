/*
 * Shows whether the fence alarm is on for the default device, and switches it when the checkbox is
 * toggled. The current state is loaded first, and the change listener is attached only after a
 * code-0 load. Every time the code sets the box itself, the listener is detached, so only user
 * toggles send a request. A second button opens the map screen for setting up the fence alert.
 */
package com.fennovel.app.modules.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.map.SetFenceAlertMapActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.setting_fence_alert)
public class FenceSettingActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.set_open_fend)
    CheckBox mBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // Set before loading, so the caller gets result code 12 however this screen closes,
        // including the early finish in getData.
        setResult(12);
        getData();
    }

    private void initView() {
        mBox.setOnClickListener(this);
    }

    private void getData() {
        showProgressDialog(getString(R.string.on_loading));
        String imei = "";
        if (GlobalData.getDefCarIMEI() != null) {
            imei = GlobalData.getDefCarIMEI();
        } else {
            // Without a default device IMEI, no request is sent and the screen closes.
            showToast(R.string.no_fence_device);
            closeProgressDialog();
            finish();
            return;
        }
        RequestApi.setting.getGeozoneAlarmStatus(this,
                imei, mAlarmStatusRequest);
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(R.string.fence_alarm);
        getNavigation().setShowBackButton(true);

    }

    /**
     * Sends enable as 1 or 0. If the server rejects the change, or the request fails, the box is
     * set back to the opposite of what was asked, for example unchecked after a refused enable of
     * 1. The box is enabled again in both cases, because the change listener disabled it while the
     * request was in flight.
     */
    public void setFenceAlert(final int enable) {

        RequestApi.setting.enabledGeozone(this,
                GlobalData.getDefCarIMEI(), enable,
                new ObjectHttpResponseHandler<PackageModel>() {

                    @Override
                    public void onSuccess(PackageModel model) {
                        mBox.setEnabled(true);
                        if (model.code != 0) {
                            // revert the checkbox without triggering the listener again
                            showToast(model.msg);
                            mBox.setOnCheckedChangeListener(null);
                            mBox.setChecked(enable == 1 ? false : true);
                            mBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                        }
                    }

                    @Override
                    public void onFailure(int code, String error_msg,
                                          Throwable arg3) {
                        mBox.setEnabled(true);
                        mBox.setOnCheckedChangeListener(null);
                        mBox.setChecked(enable == 1 ? false : true);
                        mBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                    }

                });

    }

    /**
     * A value of 1 checks the box and 0 clears it, while any other value leaves it as it is.
     * Because the listener is attached only inside the code-0 branch, toggles after a failed load
     * send nothing.
     */
    private ObjectHttpResponseHandler<PackageModel<Integer>> mAlarmStatusRequest = new ObjectHttpResponseHandler<PackageModel<Integer>>() {

        @Override
        public void onSuccess(PackageModel<Integer> model) {
            closeProgressDialog();
            if (model.code == 0) {
                mBox.setOnCheckedChangeListener(null);
                if (model.data == 1) {
                    mBox.setChecked(true);
                } else if (model.data == 0) {
                    mBox.setChecked(false);
                }
                mBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
            }
        }

        @Override
        public void onFailure(int code, String error_msg,
                              Throwable arg3) {
            closeProgressDialog();
        }

    };

    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Blocks further taps until setFenceAlert gets a response.
            mBox.setEnabled(false);
            setFenceAlert(isChecked ? 1 : 0);

        }
    };

    @OnClick(R.id.set_fence_alert)
    @Override
    public void onClick(View v) {

        // The checkbox also routes its clicks here, but only the set_fence_alert view acts, and
        // only if a car is selected.
        if (v.getId() == R.id.set_fence_alert) {
            if (null == GlobalData.getCar()) {
                showToast(R.string.please_select_car);
                return;
            }
            startActivity(SetFenceAlertMapActivity.class);
        }
    }

}

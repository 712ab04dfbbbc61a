/*
 * Lets the user switch one device's LED setting on or off; the device comes from the "imei" intent
 * extra. On creation it requests the current "LED" settings and sets the checkbox from the first
 * returned value. Ticking or unticking the box keeps settingValue at 1 or 0, and save sends that
 * value. A successful save closes the screen, while an error shows a message and keeps it open.
 */
package com.fennovel.app.modules.device;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.entitys.CarSettingStatusEntity;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

@ContentView(R.layout.activity_ledlight)
public class LEDLightActivity extends BaseActivity {
    @ViewInject(R.id.led_cb)
    private CheckBox led_cb;
    @ViewInject(R.id.save)
    private Button save;
    @ViewInject(R.id.led_tv)
    private TextView led_tv;
    private String imei;
    /**
     * Value sent on save: 1 when the box is checked, 0 when it is not; it starts at 0.
     */
    private int settingValue=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        imei = getIntent().getStringExtra("imei");
        getCarSettingStatus();
        // Runs only when the check state changes, so the fetch reply's setChecked call also
        // rewrites settingValue whenever it flips the box.
        led_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    settingValue = 1;
                } else {
                    settingValue = 0;
                }

            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enabledCarSettingStatus(settingValue+"");
            }
        });
        led_tv.setText(mLanguageUtil.getString("setting_led_text"));
        save.setText(mLanguageUtil.getString("common_save_text"));
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("setting_led_text"));
    }
    private void getCarSettingStatus() {
        showProgressDialog(mLanguageUtil.getString("common_loading"), false);
        RequestApi.setting.getCarSettingStatus(this, imei, "LED", getCarSettingStatusHandler);
    }
    private void enabledCarSettingStatus(String result) {
        showProgressDialog(mLanguageUtil.getString("common_sending_request"));
        // The whole setting is sent as LED_ALL= plus the value, e.g. LED_ALL=1 for a checked box.
        RequestApi.setting.enabledCarSettingStatus(this, imei, "LED","LED_ALL="+result, enabledCarSettingStatusHandler);
    }
    /**
     * Reads only the first entry, and an empty list keeps the current value. Any nonzero value
     * checks the box; if that flips the box, the listener rewrites settingValue to 1, so a stored
     * 2 would be saved back as 1. parseInt throws NumberFormatException for a value that is not an
     * integer.
     */
    ObjectHttpResponseHandler getCarSettingStatusHandler = new ObjectHttpResponseHandler<PackageModel<List<CarSettingStatusEntity>>>() {
        @Override
        public void onSuccess(PackageModel<List<CarSettingStatusEntity>> object) {
            closeProgressDialog();
            if (object.code == 0) {
                if (object.data.size() > 0) {
                    settingValue = Integer.parseInt(object.data.get(0).settingValue);
                }
                led_cb.setChecked(settingValue==0?false:true);
            } else {
                showToast(object.msg);
            }
        }

        @Override
        public void onFailure(int statusCode, String error_msg, Throwable t) {
            showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            // On failure the box is set from settingValue, so the box and the value that save will
            // send agree.
            led_cb.setChecked(settingValue==0?false:true);
            closeProgressDialog();
        }
    };
    /**
     * Only reply code 0 counts as saved: the success text is shown and the screen closes. Other
     * codes show the server's message and leave the screen open.
     */
    ObjectHttpResponseHandler enabledCarSettingStatusHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {
        @Override
        public void onSuccess(PackageModel<String> object) {
            int code = object.code;
            String msg = object.msg;
            String data = object.data;
            Log.d("print", "onSuccess: " + code + ";" + msg + ";" + data);
            Log.e("test", "onSuccess: " + code + ";" + msg + ";" + data);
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
        public void onFailure(int statusCode, String error_msg, Throwable t) {
            showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            closeProgressDialog();
        }
    };
}

/*
 * Lets the user set three driving-behaviour levels for one device: rapid acceleration, sharp
 * slowdown and sharp turns. onCreate configures three identical three-step seek bars, then asks
 * the server for the current "DRIVE" settings; the reply handler moves the bars to the stored
 * values. Pressing save sends the bars' positions back as one key=value string, and a successful
 * reply closes the screen. The settingValue fields carry the last known levels between the fetch
 * reply and its failure path.
 */
package com.fennovel.app.modules.device;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

@ContentView(R.layout.activity_drive_behavior)
public class DriveBehaviorActivity extends BaseActivity implements SignSeekBar.OnProgressChangedListener {
    /**
     * Device identifier read from the "imei" intent extra; both the fetch and the save request are
     * scoped to it, and a missing extra leaves it null.
     */
    private String imei;
    @ViewInject(R.id.seekbar1)
    private SignSeekBar signSeekBar1;
    @ViewInject(R.id.seekbar2)
    private SignSeekBar signSeekBar2;
    @ViewInject(R.id.seekbar3)
    private SignSeekBar signSeekBar3;
    @ViewInject(R.id.save)
    private Button save;
    @ViewInject(R.id.rapidly_accelerate)
    private TextView rapidly_accelerate;
    @ViewInject(R.id.sharp_slowdown)
    private TextView sharp_slowdown;
    @ViewInject(R.id.sharp_bend)
    private TextView sharp_ben;
    /**
     * Labels for the three bar positions, from the low, medium and high text keys in that order.
     * The array is built when the instance is constructed, before onCreate runs, so mLanguageUtil
     * must already be usable at that point.
     */
    private String[] arry = {mLanguageUtil.getString("setting_low_text"), mLanguageUtil.getString("setting_medium_text"), mLanguageUtil.getString("setting_high_text")};
    /**
     * Last known level for each bar, defaulting to the middle step 2. Only a successful fetch
     * overwrites them, and they are re-applied to the bars if the fetch fails.
     */
    private int settingValue1 = 2, settingValue2 = 2, settingValue3 = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imei = getIntent().getStringExtra("imei");
        // Each bar runs from 1 to 3 with sectionCount 2, which gives exactly three stops (1, 2 and
        // 3) to match the three labels. Progress 2 starts it on the middle stop, and the other two
        // bars use the same configuration.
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
        signSeekBar2.getConfigBuilder()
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
        signSeekBar3.getConfigBuilder()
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
        signSeekBar1.setOnProgressChangedListener(this);
        signSeekBar2.setOnProgressChangedListener(this);
        signSeekBar3.setOnProgressChangedListener(this);
        // The fetch starts only after the bars are built, so the setProgress calls in the reply
        // act on configured bars.
        getCarSettingStatus();
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The current integer positions are sent as strings in the order acceleration,
                // slowdown, turn. For bars at 1, 2 and 3 the payload becomes
                // DRIVE_UP=1,DRIVE_DOWN=2,DRIVE_SWERVE=3.
                enabledCarSettingStatus(signSeekBar1.getProgress() + "", signSeekBar2.getProgress() + "", signSeekBar3.getProgress() + "");
            }
        });

        rapidly_accelerate.setText(mLanguageUtil.getString("setting_drive_up"));
        sharp_slowdown.setText(mLanguageUtil.getString("setting_drive_down"));
        sharp_ben.setText(mLanguageUtil.getString("setting_drive_turn"));
        save.setText(mLanguageUtil.getString("common_save_text"));

    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("setting_drive_text"));
    }

    @Override
    public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch) {
        switch (signSeekBar.getId()) {
            case R.id.seekbar1:
                break;
            case R.id.seekbar2:
                break;
            case R.id.seekbar3:
                break;
        }
    }

    @Override
    public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {
    }

    @Override
    public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch) {

    }

    /**
     * Requests the stored values for the "DRIVE" category; the progress dialog stays up until one
     * of the handler's callbacks closes it.
     */
    private void getCarSettingStatus() {
        showProgressDialog(mLanguageUtil.getString("common_loading"), false);
        RequestApi.setting.getCarSettingStatus(this, imei, "DRIVE", getCarSettingStatusHandler);
    }

    /**
     * Sends all three levels in one request as comma-separated KEY=value pairs;
     * enabledCarSettingStatusHandler closes the dialog.
     */
    private void enabledCarSettingStatus(String up, String down, String swerve) {
        showProgressDialog(mLanguageUtil.getString("common_sending_request"));
        RequestApi.setting.enabledCarSettingStatus(this, imei, "DRIVE","DRIVE_UP="+up+",DRIVE_DOWN="+down+",DRIVE_SWERVE="+swerve, enabledCarSettingStatusHandler);
    }

    /**
     * Maps reply entries to bars by position only: entry 0 to acceleration, 1 to slowdown, 2 to
     * turn. A list shorter than three leaves the missing levels at their previous values; on a
     * fresh screen, one entry with value "3" gives bars 3, 2, 2. Integer.parseInt throws
     * NumberFormatException if a settingValue is not a decimal integer.
     */
    ObjectHttpResponseHandler getCarSettingStatusHandler = new ObjectHttpResponseHandler<PackageModel<List<CarSettingStatusEntity>>>() {
        @Override
        public void onSuccess(PackageModel<List<CarSettingStatusEntity>> object) {
            closeProgressDialog();
            if (object.code == 0) {
                if (object.data.size() > 0) {
                    settingValue1 = Integer.parseInt(object.data.get(0).settingValue);
                }
                if (object.data.size() > 1) {
                    settingValue2= Integer.parseInt(object.data.get(1).settingValue);
                }
                if (object.data.size() > 2) {
                    settingValue3= Integer.parseInt(object.data.get(2).settingValue);
                }
                signSeekBar1.setProgress(settingValue1);
                signSeekBar2.setProgress(settingValue2);
                signSeekBar3.setProgress(settingValue3);
            } else {
                showToast(object.msg);
            }
        }

        @Override
        public void onFailure(int statusCode, String error_msg, Throwable t) {
            showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            // On failure the bars are reset to the last known levels, which are 2 each when
            // nothing has loaded.
            signSeekBar1.setProgress(settingValue1);
            signSeekBar2.setProgress(settingValue2);
            signSeekBar3.setProgress(settingValue3);
            closeProgressDialog();
        }
    };
    /**
     * Only reply code 0 counts as saved: the success text is shown and the screen finishes. Any
     * other code shows the server's message and keeps the screen open for another try.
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

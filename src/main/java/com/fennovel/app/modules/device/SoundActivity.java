/*
 * Lets the user pick a sound level of 1, 2 or 3 (labelled low, medium, high) for the device whose
 * imei arrives as an intent extra. onCreate sets up a three-stop seek bar, then requests the
 * current "SOUND" setting. The load handler moves the bar to the first returned value, or to
 * settingValue when nothing usable comes back. Tapping save sends the bar's current progress as
 * "SOUND_SIZE=<n>" under the same "SOUND" group, and a successful reply closes the screen. Both
 * requests show a progress dialog that each handler branch closes.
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
import java.util.Locale;

/**
 * 声音设置界面
 */
@ContentView(R.layout.activity_sound)
public class SoundActivity extends BaseActivity {

    @ViewInject(R.id.seekbar)
    private SignSeekBar signSeekBar;
    @ViewInject(R.id.save)
    private Button save;

    @ViewInject(R.id.sound)
    private TextView sound;


    private String imei;

    /**
     * Labels for the three bar stops in order low, medium, high; they are fetched from
     * mLanguageUtil when the field is initialized, before onCreate runs.
     */
    private String[] arry = new String[]{
            mLanguageUtil.getString("setting_low_text"),
            mLanguageUtil.getString("setting_medium_text"),
            mLanguageUtil.getString("setting_high_text")
    };
    /**
     * Last known level, starting at 2 to match the bar's initial progress; the load handler
     * overwrites it, and the failure handler puts the bar back to it.
     */
    private int settingValue = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imei = getIntent().getStringExtra("imei");
        // With min 1, max 3 and two sections the bar has three stops, 1, 2 and 3, one for each
        // label in arry, so the progress is the level sent on save.
        signSeekBar.getConfigBuilder()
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
        // These callbacks only build a text string; the saved value is read from getProgress when
        // save is tapped, so nothing here needs to stay in sync.
        signSeekBar.setOnProgressChangedListener(new SignSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                String text = String.format(Locale.CHINA, "onChanged int:%d, float:%.1f", progress, progressFloat);
            }

            @Override
            public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {
                String text = String.format(Locale.CHINA, "onActionUp int:%d, float:%.1f", progress, progressFloat);

            }

            @Override
            public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                String text = String.format(Locale.CHINA, "onFinally int:%d, float:%.1f", progress, progressFloat);
            }
        });

        getCarSettingStatus();
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress becomes a string by concatenation, so the high stop is sent as "3".
                enabledCarSettingStatus(signSeekBar.getProgress() + "");
            }
        });

        sound.setText(mLanguageUtil.getString("setting_voice_text"));
        save.setText(mLanguageUtil.getString("common_save_text"));
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("setting_voice_text"));
    }

    private void getCarSettingStatus() {
        showProgressDialog(mLanguageUtil.getString("common_loading"), false);
        RequestApi.setting.getCarSettingStatus(this, imei, "SOUND", getCarSettingStatusHandler);
    }

    private void enabledCarSettingStatus(String size) {
        showProgressDialog(mLanguageUtil.getString("common_sending_request"));
        // The server receives a key=value pair, for example "SOUND_SIZE=2" for the middle stop.
        RequestApi.setting.enabledCarSettingStatus(this, imei, "SOUND", "SOUND_SIZE="+size, enabledCarSettingStatusHandler);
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
                // Only the first entry is read; an empty list leaves settingValue unchanged, so
                // the bar is still set, to 2 on a first load.
                if (response.data.size()>0){
                    settingValue=Integer.parseInt(response.data.get(0).settingValue);
                }
                signSeekBar.setProgress(settingValue);
            } else {
                // On a nonzero code the server message is shown and the bar keeps its current
                // position.
                showToast(response.msg);
            }
        }

        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
            showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            // A failed request puts the bar back to the last known level.
            signSeekBar.setProgress(settingValue);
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
            if (code == 0) {
                // Only a code of 0 closes the screen; on any other code or a failed request the
                // user stays here and can save again.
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

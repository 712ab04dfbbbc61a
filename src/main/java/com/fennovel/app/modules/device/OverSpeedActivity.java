/*
 * Lets the user view and change a device's overspeed alert: a duration, a speed limit, and whether
 * alerts go to the platform only or also by SMS. onCreate loads the current values for the IMEI
 * passed in the intent, and the load handler fills the fields, falling back to the field defaults
 * when entries are missing or the request fails. Speeds are shown in the unit stored under the
 * "unit" preference but sent converted to km/h, so showDurationAndSpeed converts from km/h and
 * enabledCarSettingStatus converts back. Saving checks the fields first and closes the screen once
 * the server answers with code 0.
 */
package com.fennovel.app.modules.device;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.SPUtil;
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

@ContentView(R.layout.activity_over_speed)
public class OverSpeedActivity extends BaseActivity {
    /**
     * Device IMEI taken from the launching intent; both the load and the save request are keyed by
     * it.
     */
    private String imei;
    @ViewInject(R.id.seekbar)
    private SignSeekBar signSeekBar;
    @ViewInject(R.id.time)
    private EditText time;
    @ViewInject(R.id.speed)
    private EditText speed;
    @ViewInject(R.id.save)
    private Button save;
    @ViewInject(R.id.sensitivity)
    private TextView sensitivity;
    @ViewInject(R.id.platform)
    RadioButton platform_rb;
    @ViewInject(R.id.platform_mess)
    RadioButton platform_mess_rb;
    @ViewInject(R.id.data_RG)
    RadioGroup mDataRG;
    /**
     * Labels for the seek bar's three stops (1 to 3), resolved once when the activity object is
     * created.
     */
    private String[] arry = {mLanguageUtil.getString("setting_low_text"), mLanguageUtil.getString("setting_medium_text"), mLanguageUtil.getString("setting_high_text")};
    @ViewInject(R.id.time_of_duration)
    TextView time_of_duration;
    @ViewInject(R.id.kms)
    TextView kms;
    @ViewInject(R.id.over_speed)
    TextView over_speed;
    @ViewInject(R.id.report_the_way)
    TextView report_the_way;
    /**
     * Values shown if loading fails: duration 20 and speed 100 (km/h). reportMode is the report
     * mode: "0" for platform only, "1" for platform and SMS.
     */
    private String overSpeedDuration = "20";
    private String overSpeedLimit = "100";
    private String reportMode = "0";
    /**
     * Highest speed accepted on save, in the display unit: 255 for km/h, 255 × 0.621 = 158.355
     * rounded to 158 for mph, or 255 × 0.54 = 137.7 rounded to 138 for knots.
     */
    int maxspeed;
    /**
     * Speed in km/h as it goes into the save request, filled by enabledCarSettingStatus.
     */
    String speedx;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        imei = getIntent().getStringExtra( "imei" );
        // Three-stop scale from 1 to 3 in two sections, starting in the middle, with the low,
        // medium and high labels under it.
        signSeekBar.getConfigBuilder()
                .min( 1 )
                .max( 3 )
                .progress( 2 )
                .sectionCount( 2 )
                .thumbColor( ContextCompat.getColor(this,R.color.color_60) )
                .sectionTextColor( ContextCompat.getColor(this,R.color.colorPrimary) )
                .sectionTextSize( 16 )
                .setUnit("")
                .bottomSidesLabels(arry)
                .sectionTextPosition( 2 )
                .build();
        signSeekBar.setOnProgressChangedListener(new SignSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch) {
                String text = String.format(Locale.CHINA, "onChanged int:%d, float:%.1f", progress, progressFloat);

            }
            @Override
            public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {
                String text = String.format(Locale.CHINA, "onActionUp int:%d, float:%.1f", progress, progressFloat);
            }
            @Override
            public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch) {
                String text = String.format(Locale.CHINA, "onFinally int:%d, float:%.1f", progress, progressFloat);
            }
        });
        // Requests the stored settings; its handler fills the text fields and picks the
        // report-mode radio button.
        getCarSettingStatus();
        mDataRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Resets both labels to black, then whitens the checked one, and keeps
                // reportMode in step with the selection.
                platform_rb.setTextColor(Color.BLACK);
                platform_mess_rb.setTextColor(Color.BLACK);
                switch (group.getCheckedRadioButtonId()){
                    case R.id.platform:
                        platform_rb.setTextColor(Color.WHITE);
                        reportMode = "0";
                        break;
                    case R.id.platform_mess:
                        platform_mess_rb.setTextColor(Color.WHITE);
                        reportMode = "1";
                        break;
                }
            }
        });
        // Checked after the listener is attached so that the listener runs, whitens this label and
        // sets reportMode to "0"; a loaded setting can then switch the selection.
        platform_rb.setChecked(true);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: the duration must be present
                // and within 5 to 600, and the speed must be present and between 1 and maxspeed in
                // the display unit.
                if (time.getText().toString().equals("")){
                    showToast(mLanguageUtil.getString("duration_not_empty"));
                    return;
                }
                if (Integer.parseInt(time.getText().toString())<5){
                    showToast(mLanguageUtil.getString("duration_not_less_than_5"));
                    return;
                }
                if (Integer.parseInt(time.getText().toString())>600){
                    showToast(mLanguageUtil.getString("duration_not_exceed_600"));
                    return;
                }
                if (speed.getText().toString().equals("")){
                    showToast(mLanguageUtil.getString("speed_not_empty"));
                    return;
                }
                if (Integer.parseInt(speed.getText().toString())<1){
                    showToast(mLanguageUtil.getString("speed_not_less_than"));
                    return;
                }
                if (Integer.parseInt(speed.getText().toString())>maxspeed){
                    // The message text carries the km/h limit 255, so it is swapped for the unit's
                    // rounded limit, for example "158" for mph or "138" for knots.
                    if (new SPUtil(MainActivity.instance).getString("unit", "").equals("mi,mph")) {
                        showToast(mLanguageUtil.getString("speed_not_exceed_255").replace("255", String.format("%.0f", 158.355)));
                    }else if (new SPUtil(MainActivity.instance).getString("unit", "").equals("nmi,knot")){
                        showToast(mLanguageUtil.getString("speed_not_exceed_255").replace("255", String.format("%.0f", 137.70000000000002)));
                    }else {
                        showToast(mLanguageUtil.getString("speed_not_exceed_255"));
                    }
                    return;
                }
                enabledCarSettingStatus();
            }
        });
        time_of_duration.setText(mLanguageUtil.getString("setting_overspeed_alert_duration"));
        over_speed.setText(mLanguageUtil.getString("setting_overspeed_alert_overpeed"));
        report_the_way.setText(mLanguageUtil.getString("setting_overspeed_alert_report"));
        platform_rb.setText(mLanguageUtil.getString("setting_overspeed_alert_report_platform"));
        platform_mess_rb.setText(mLanguageUtil.getString("setting_overspeed_alert_report_platform_sms"));
        time.setHint(mLanguageUtil.getString("please_input"));
        speed.setHint(mLanguageUtil.getString("please_input"));
        save.setText(mLanguageUtil.getString("common_save_text"));
        // "mi,mph" and "nmi,knot" select those units, and any other value, including the empty
        // default, means km/h. The label's lower bound 0.621 or 0.54 rounds to 1, so mph shows
        // "mph(1~158)".
        if (new SPUtil(this).getString("unit", "").equals("mi,mph")) {
            kms.setText("mph("+String.format("%.0f", 0.621)+"~" + String.format("%.0f", 158.355) + ")");
            maxspeed=Integer.parseInt(String.format("%.0f", 158.355));

        }else if (new SPUtil(this).getString("unit", "").equals("nmi,knot")) {
            kms.setText("knot("+String.format("%.0f", 0.54)+"~" + String.format("%.0f", 137.70000000000002) + ")");
            maxspeed=Integer.parseInt(String.format("%.0f", 137.70000000000002));

        }
        else{
            kms.setText("km/h(1~255)");
            maxspeed=255;
        }
    }
    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("setting_overspeed_alert"));
    }
    /**
     * Shows a loading dialog and asks for the "OVERSPEED" settings of this IMEI;
     * getCarSettingStatusHandler closes the dialog in both outcomes.
     */
    private void getCarSettingStatus(){
        showProgressDialog(mLanguageUtil.getString("common_loading"),false);
        RequestApi.setting.getCarSettingStatus(this,imei, "OVERSPEED",getCarSettingStatusHandler);
    }
    private void enabledCarSettingStatus(){
        showProgressDialog(mLanguageUtil.getString("common_sending_request"));
        // The device expects km/h, so convert back from the display unit
        if (new SPUtil(MainActivity.instance).getString("unit", "").equals("mi,mph")){
            // Example: 100 mph gives 100 / 0.621 = 161.03, sent as "161"; 100 knots gives 100 /
            // 0.54 = 185.19, sent as "185".
            speedx=String.format("%.0f", Integer.parseInt(speed.getText().toString()) / 0.621);
        }else if (new SPUtil(MainActivity.instance).getString("unit", "").equals("nmi,knot")){
            speedx=String.format("%.0f", Integer.parseInt(speed.getText().toString()) / 0.54);
        }else{
            speedx=speed.getText().toString();
        }
        // Rounding can carry the km/h value past 255: 138 knots is 138 / 0.54 = 255.6, which
        // rounds to 256. Any value of 255 or more is therefore clamped to "255".
        if (Integer.parseInt(speedx)>=255){
            speedx="255";
        }
        // Payload example for duration 30, 100 mph and platform plus SMS:
        // "OVERSPEED_TI=30,OVERSPEED_SP=161,OVERSPEED_TYPE=1". The duration is sent exactly as
        // typed.
        RequestApi.setting.enabledCarSettingStatus(this,imei, "OVERSPEED","OVERSPEED_TI="+time.getText()+",OVERSPEED_SP="+speedx+",OVERSPEED_TYPE="+reportMode,enabledCarSettingStatusHandler);
    }

    /**
     * Shows the duration and the speed limit, the speed converted from the server's km/h to the
     * chosen unit. For example, 100 × 0.621 = 62.1 shows as "62".
     */
    private void showDurationAndSpeed() {
        time.setText(overSpeedDuration);
        if (new SPUtil(MainActivity.instance).getString("unit", "").equals("mi,mph")){
            speed.setText(String.format("%.0f", Double.parseDouble(overSpeedLimit)*0.621));
        }else if (new SPUtil(MainActivity.instance).getString("unit", "").equals("nmi,knot")){
            speed.setText(String.format("%.0f", Double.parseDouble(overSpeedLimit)*0.54));
        }else{
            // km/h, or any unrecognised unit value, is shown exactly as received.
            speed.setText(overSpeedLimit);
        }
    }

    /**
     * Reads the settings by position, not by property name: entry 0 is the duration, entry 1 is
     * the speed limit in km/h and entry 2 is the report mode. Entries the list lacks keep their
     * current values, so a two-entry list leaves reportMode as it was.
     */
    ObjectHttpResponseHandler getCarSettingStatusHandler = new ObjectHttpResponseHandler<PackageModel<List<CarSettingStatusEntity>>>() {
        @Override
        public void onSuccess(PackageModel<List<CarSettingStatusEntity>> listPackageModel) {
            closeProgressDialog();
            if (listPackageModel.code==0){
                if (listPackageModel.data.size()>0){
                    overSpeedDuration = listPackageModel.data.get(0).settingValue;
                }
                if (listPackageModel.data.size()>1){
                    overSpeedLimit = listPackageModel.data.get(1).settingValue;
                }
                if (listPackageModel.data.size()>2){
                    reportMode = listPackageModel.data.get(2).settingValue;
                }
                showDurationAndSpeed();
                // Any value other than "0" selects platform plus SMS. The radio listener rewrites
                // reportMode whenever the selection changes.
                if (reportMode.equals("0")){
                    platform_rb.setChecked(true);
                }else {
                    platform_mess_rb.setChecked(true);
                }
            }else {
                // On a non-zero code only the server message is shown; the text fields and the
                // radio selection stay as they were.
                showToast(listPackageModel.msg);
            }
        }

        @Override
        public void onFailure(int statusCode, String error_msg, Throwable t) {
            showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            // On a failed request the field values, which are the defaults unless changed, are
            // shown, and platform-only is selected, which the radio listener turns into reportMode
            // "0".
            showDurationAndSpeed();
            platform_rb.setChecked(true);
            closeProgressDialog();
        }
    };
    /**
     * Save result: code 0 shows a success message and closes the screen; any other code shows the
     * server message and leaves the form open for another try.
     */
    ObjectHttpResponseHandler enabledCarSettingStatusHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {
        @Override
        public void onSuccess(PackageModel<String> listPackageModel) {
            int code=listPackageModel.code;
            String msg=listPackageModel.msg;
            String data=listPackageModel.data;
            Log.d("print", "onSuccess: "+code+";"+msg+";"+data);
            Log.e("test", "onSuccess: "+code+";"+msg+";"+data);
            if (code==0){
                closeProgressDialog();
                showToast(mLanguageUtil.getString("settiing_success"));
                finish();
            }else {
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

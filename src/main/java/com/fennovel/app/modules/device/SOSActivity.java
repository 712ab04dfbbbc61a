/*
 * Lets the user view and change a device's SOS recording settings: a video length of 3 to 10
 * seconds on a seek bar, and which cameras record (internal, external or both). onCreate asks for
 * the stored "SOS" settings of the IMEI from the intent, and the load handler sets the seek bar
 * and check boxes by matching each entry's property name. Saving requires at least one camera,
 * sends the chosen length and camera choice, and closes the screen when the server answers with
 * code 0. The activity itself is the seek bar's progress listener.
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

@ContentView(R.layout.activity_sos)
public class SOSActivity extends BaseActivity implements SignSeekBar.OnProgressChangedListener{
    /**
     * Device IMEI from the launching intent; both the load and the save request use it.
     */
    private String imei;
    @ViewInject(R.id.seekbar2)
    private SignSeekBar signSeekBar2;
    @ViewInject(R.id.save)
    private Button save;
    @ViewInject(R.id.sensitivity)
    private TextView sensitivity;
    @ViewInject(R.id.vibration__video_length)
    private TextView vibration__video_length;
    @ViewInject(R.id.internal_camera)
    CheckBox internal_camera;
    @ViewInject(R.id.external_camera)
    CheckBox external_camera;
    private String[] arry = {mLanguageUtil.getString("setting_low_text"), mLanguageUtil.getString("setting_medium_text"), mLanguageUtil.getString("setting_high_text")};
    @ViewInject(R.id.vibration__video_camera)
    private TextView vibration__video_camera;
    /**
     * Labels for the eight whole-second stops from 3 to 10, matching the seek bar's seven
     * sections.
     */
    private String[] arry2 = {"3s", "4s", "5s", "6s", "7s", "8s", "9s", "10s"};
    private int settingValue1 = 2;
    /**
     * Fallback video length in seconds. The load handler overwrites it with a parsed SOS_LEN
     * value, and onFailure puts whichever value it holds back on the seek bar.
     */
    private int settingValue2 = 5;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        imei = getIntent().getStringExtra( "imei" );

        // A range of 3 to 10 in seven sections gives one stop per second, starting at 5.
        signSeekBar2.getConfigBuilder()
                .min( 3 )
                .max( 10 )
                .progress( 5 )
                .sectionCount( 7 )
                .thumbColor( ContextCompat.getColor(this,R.color.color_60) )
                .sectionTextColor( ContextCompat.getColor(this,R.color.colorPrimary) )
                .sectionTextSize( 16 )
                .setUnit("")
                .bottomSidesLabels(arry2)
                .sectionTextPosition( 2 )
                .build();
        signSeekBar2.setOnProgressChangedListener(this);
        getCarSettingStatus();
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one camera must be chosen, otherwise nothing is sent.
                if (!internal_camera.isChecked()&&!external_camera.isChecked()){
                    showToast(mLanguageUtil.getString("fence_setting_selecte_camera"));
                    return;
                }
                // The camera choice maps to "inout" when both boxes are checked, "in" for internal
                // only and "out" for external only. The length is the seek bar's integer progress
                // as text, for example "5".
                enabledCarSettingStatus(signSeekBar2.getProgress()+"",(internal_camera.isChecked()&&external_camera.isChecked())?"inout":(internal_camera.isChecked()?"in":"out"));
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
        getNavigation().setNavTitle("SOS");
    }
    /**
     * Shows a loading dialog and asks for the "SOS" settings; getCarSettingStatusHandler closes it
     * in both outcomes.
     */
    private void getCarSettingStatus(){
        showProgressDialog(mLanguageUtil.getString("common_loading"),false);
        RequestApi.setting.getCarSettingStatus(this,imei, "SOS",getCarSettingStatusHandler);
    }
    private void enabledCarSettingStatus(String len,String fence_type){
        showProgressDialog(mLanguageUtil.getString("common_sending_request"));
        // Example for 5 seconds on both cameras: the payload is "SOS_CAMERA=inout,SOS_LEN=5", and
        // "inout" is also passed on its own as the next argument.
        RequestApi.setting.enabledCarSettingStatus(this,imei, "SOS","SOS_CAMERA="+fence_type+",SOS_LEN="+len,fence_type,enabledCarSettingStatusHandler);
    }
    @Override
    public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch) {

        switch (signSeekBar.getId()){
            case R.id.seekbar2:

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
     * Matches entries by settingProperty, so their order does not matter and other properties are
     * ignored. A camera value other than "inout" or "out" checks the internal camera. Boxes are
     * only ever checked here, never cleared.
     */
    ObjectHttpResponseHandler getCarSettingStatusHandler = new ObjectHttpResponseHandler<PackageModel<List<CarSettingStatusEntity>>>() {
        @Override
        public void onSuccess(PackageModel<List<CarSettingStatusEntity>> listPackageModel) {
            closeProgressDialog();
            if (listPackageModel.code==0){
                if (listPackageModel.data.size()>0){
                    for (int i=0;i<listPackageModel.data.size();i++){
                        if (listPackageModel.data.get(i).settingProperty.equals("SOS_LEN")){
                            // The parsed length is kept in settingValue2 and shown on the seek
                            // bar.
                            settingValue2 =Integer.parseInt(listPackageModel.data.get(i).settingValue) ;
                            signSeekBar2.setProgress(settingValue2);
                        }else if (listPackageModel.data.get(i).settingProperty.equals("SOS_CAMERA")){
                            if (listPackageModel.data.get(i).settingValue.equals("inout")){
                                internal_camera.setChecked(true);external_camera.setChecked(true);
                            }else if (listPackageModel.data.get(i).settingValue.equals("out")){
                                external_camera.setChecked(true);
                            }else{
                                internal_camera.setChecked(true);
                            }
                        }
                    }

                }
            }else {
                showToast(listPackageModel.msg);
                // A non-zero code shows the server message and selects both cameras.
                internal_camera.setChecked(true);external_camera.setChecked(true);
            }
        }

        @Override
        public void onFailure(int statusCode, String error_msg, Throwable t) {
            showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            // A failed request resets the seek bar to settingValue2, which is 5 unless a length
            // was loaded, and selects both cameras.
            signSeekBar2.setProgress(settingValue2);
            closeProgressDialog();
            internal_camera.setChecked(true);external_camera.setChecked(true);
        }
    };
    /**
     * Save result: code 0 shows success and closes the screen; any other code shows the server
     * message and keeps the form open.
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

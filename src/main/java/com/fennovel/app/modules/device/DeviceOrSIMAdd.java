/*
 * Runs three flows chosen by the "type" extra: adding a device (1), binding a SIM number to the
 * current car (2), and adding the first device right after registration (3). The user either scans
 * a QR code, whose result returns under request code 1, or opens InputActivity for manual entry.
 * For type 1 a scanned code is validated as an IMEI. For type 2 it is checked as a digit-only SIM
 * number and bound. For type 3 it first triggers a login with the DES-encrypted saved account and
 * password, then validation. A validated device opens AddOrEditCar under request code 2, whose OK
 * result ends the flow. mCode and mImei carry the scanned value from each request to its response
 * handler.
 */
package com.fennovel.app.modules.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.Des;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.EventBusModel;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.entitys.UserInfo;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.user.LoginActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.ning.app.zxing.MipcaActivityCapture;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ContentView(R.layout.device_device_or_sim_add)
public class DeviceOrSIMAdd extends BaseActivity {
    @ViewInject(R.id.device_add_img)
    private ImageView mAddDevice;//扫一扫
    @ViewInject(R.id.scan_hint)
    private TextView mScanHint;//扫码提示
    @ViewInject(R.id.device_input_imei)
    private TextView mImeiInput;//imei输入框
    @ViewInject(R.id.device_regist_suc_add)
    private TextView mRegistAddDevice;//注册成功后添加设备
    @ViewInject(R.id.device_adddevice)
    private Button device_adddevice;//添加设备
    private Des mDes;
    private String mImei;
    

    /**
     * 1 adds a device, 2 binds a SIM card and 3 is the post-registration flow. The value decides
     * titles, back behaviour and how results are handled.
     */
    private int mType = 1;//是绑定sim卡，还是添加设备

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Read before initNavigationBar is called on the next line, because the titles and hints
        // it sets depend on the type.
        mType = getIntent().getIntExtra("type", 1);
        initNavigationBar();
        device_adddevice.setText(mLanguageUtil.getString("item_text_scan"));
    }

    @Override
    public void initNavigationBar() {
        // Any type other than 1, 2 or 3 keeps the layout's default texts but still gets the back
        // button below.
        switch (mType){
            case 1://添加设备
                getNavigation().setNavTitle(mLanguageUtil.getString("device_add"));
                mScanHint.setText(mLanguageUtil.getString("login_scan_device_qr_add"));
                mImeiInput.setText(mLanguageUtil.getString("add_device_input_imei_manually"));
                break;
            case 3://注册
                getNavigation().setNavTitle(mLanguageUtil.getString("device_add_device"));
                mScanHint.setText(mLanguageUtil.getString("scan_sim_in_package"));
                mImeiInput.setText(mLanguageUtil.getString("input_sim_by_self"));
                mAddDevice.setVisibility(View.GONE);
                mRegistAddDevice.setVisibility(View.VISIBLE);
                break;
            case 2://绑定sim卡
                getNavigation().setNavTitle(mLanguageUtil.getString("bundle_sim"));
                mScanHint.setText(mLanguageUtil.getString("scan_sim_in_package"));
                mImeiInput.setText( mLanguageUtil.getString("input_sim_by_self"));
                break;
        }
        getNavigation().setShowBackButton(true);
        getNavigation().setOnBackClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // In the registration flow, going back does not return to the previous screen. It
                // starts LoginActivity with NEW_TASK and CLEAR_TASK, so the existing task is
                // cleared first.
                if(mType == 3){
                    Intent intent = new Intent(DeviceOrSIMAdd.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    DeviceOrSIMAdd.this.startActivity(intent);
                }else {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the navigation back button for the hardware back key. Returning true consumes
        // the key, so the default back handling does not run.
        if(keyCode == KeyEvent.KEYCODE_BACK && mType == 3){
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @OnClick({R.id.device_adddevice, R.id.device_input_imei})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.device_adddevice:
                //打开二维码扫描
                Intent it = new Intent();
                it.putExtra("back", mLanguageUtil.getString("back"));
                it.putExtra("title", mLanguageUtil.getString("item_text_scan"));
                it.putExtra("light_off", mLanguageUtil.getString("light_off"));
                it.putExtra("light_on", mLanguageUtil.getString("light_on"));
                it.setClass(DeviceOrSIMAdd.this, MipcaActivityCapture.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 marks a scan result, handled in onActivityResult.
                startActivityForResult(it, 1);
                break;
            case R.id.device_input_imei: //输入imei或者sim卡号码
                Bundle bundle = new Bundle();
                // Passes the current type so the input screen knows which flow it serves.
                bundle.putInt("type", mType);
                startActivity(InputActivity.class, bundle, 1);//传入type，注册后添加设备
                break;

        }
    }

    /**
     * Raw scan result kept for the response handlers. The login handler validates it and the SIM
     * handler stores it as the car's number.
     */
    private String mCode;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            mCode = data.getStringExtra("result");
            // A result that is only whitespace counts as empty and gets the data error toast.
            if (mCode.trim().length() > 0) {//有二维码数据
                switch (mType) {
                    case 1://添加设备
                        validateDevice(mCode.trim());
                        break;
                    case 2://绑定sim
                        // Unlike the other cases, the code is not trimmed here, so surrounding
                        // spaces make the digit check in bundleDevice fail.
                        bundleDevice(mCode);
                        break;
                    case 3://注册时添加第一个设备，登录，然后添加设备
                        SharedPre mSp = SharedPre.getInstance(getApplicationContext());
                        String name = "";
                        String pswd = "";
                        try {
                            // If encryption throws, name and pswd stay empty strings and the login
                            // request is still sent with them.
                            mDes = new Des(Constant.DES_KEY);
                            name = mDes.encrypt(mSp.getAccount());
                            pswd = mDes.encrypt(mSp.getUserPswd());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        showProgressDialog(mLanguageUtil.getString("logining"));
                        RequestApi.User.login(getApplicationContext(), name, pswd, mLoginHandler);
                        break;
                    default:
                        break;
                }
            } else {
                showToast(mLanguageUtil.getString("protocol_data_error"));
            }
            log(mCode);
        }
        // Request code 2 is the reply from AddOrEditCar. Type 1 simply closes, type 3 shows the
        // registration success screen, and type 2 does nothing here.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            switch (mType) {
                case 1:
                    finish();
                    break;
                case 3:
                    //添加设备成功后跳转
                    startActivity(RegistAddDeviceSuc.class);
                    finish();
                    break;
            }
        }
    }

    private ObjectHttpResponseHandler<PackageModel<UserInfo>> mLoginHandler = new ObjectHttpResponseHandler<PackageModel<UserInfo>>() {

        @Override
        public void onSuccess(PackageModel<UserInfo> userInfoPackageModel) {
            closeProgressDialog();
            // The user is stored before validation because validateDevice reads
            // GlobalData.getUser().id. Without data, or with a non-zero code, the user is sent to
            // the login screen.
            if (userInfoPackageModel.data != null && userInfoPackageModel.code == 0) {//给GlobalData赋值
                GlobalData.setUser(userInfoPackageModel.data);
                //验证设备
                validateDevice(mCode.trim());
            } else {
                showToast(userInfoPackageModel.msg);
                toLogin();
            }
        }

        @Override
        public void onFailure(int i, String s, Throwable throwable) {
            showToast(s);
            // 登陆失败 跳转到登陆界面
            closeProgressDialog();
            toLogin();
        }
    };

    private void validateDevice(String code) {
        //处理二维码携带的数据
        if (code.contains("#")) {
            // Only the text before the first '#' is kept as the IMEI, for example "12345#abc"
            // gives "12345". A code without '#' is used whole.
            mImei = code.substring(0, code.indexOf("#"));
        } else {
            mImei = code;
        }
        showProgressDialog(mLanguageUtil.getString("device_adding"));
        RequestApi.Device.validateDevice(this, GlobalData.getUser().id, mImei, mValidateDeviceHandler);
    }

    private void toLogin() {
        startActivity(LoginActivity.class);
        finish();
    }

    ObjectHttpResponseHandler mValidateDeviceHandler = new ObjectHttpResponseHandler<PackageModel>() {
        @Override
        public void onSuccess(PackageModel packageModel) {
            closeProgressDialog();
            if (packageModel.code == 0) {
                //验证成功进入设置界面
                Car car = new Car();
                // A new Car carrying only the validated IMEI is handed to AddOrEditCar with type
                // 2, and its result comes back under request code 2.
                car.imei = mImei;
                Bundle bundle = new Bundle();
                bundle.putSerializable("car", car);
                bundle.putInt("type", 2);
                startActivity(AddOrEditCar.class, bundle, 2);
            } else
                showToast(packageModel.msg);
        }

        @Override
        public void onFailure(int i, String s, Throwable throwable) {
            // A failed request only closes the dialog; no message is shown.
            closeProgressDialog();
        }
    };

    /**
     * 绑定sim卡
     *
     * @param code sim卡号
     */
    private void bundleDevice(String code) {
        // Numbers longer than 20 characters are rejected before the format check.
        if (code.length() > 20 && mType == 2) {
            showToast(mLanguageUtil.getString("sim_is_too_long"));
            return;
        }

        // matches() requires the whole string to consist of digits, so a letter or space anywhere
        // rejects it.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher matcher = pattern.matcher(code);
        if (!matcher.matches()) {
            showToast(mLanguageUtil.getString("check_your_number"));
            return;
        }
        showProgressDialog("");
        // The SIM is bound to the IMEI of the car currently held in GlobalData, not to any scanned
        // IMEI.
        RequestApi.Mall.bundleDeviceSim(this, GlobalData.getCar().imei, code, mBundleDeviceSimHandler);
    }

    ObjectHttpResponseHandler mBundleDeviceSimHandler = new ObjectHttpResponseHandler<PackageModel>() {

        @Override
        public void onSuccess(PackageModel packageModel) {
            closeProgressDialog();
            if (packageModel.code == 0) {
                showToast(mLanguageUtil.getString("sim_bundle_success"));
                //更新当前车辆的sim卡号
                GlobalData.getCar().sim = mCode;
                // Hands the bound number back to the caller through the "sim" extra, after the
                // in-memory car was updated above.
                Intent intent = new Intent();
                intent.putExtra("sim", mCode);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                showToast(packageModel.msg);
            }

        }

        @Override
        public void onFailure(int i, String s, Throwable throwable) {
            closeProgressDialog();
        }
    };

    public void onEventMainThread(EventBusModel model) {
        // A car list refresh closes this screen in every flow except registration, where
        // onActivityResult and the back handling decide where to go.
        if (model.type == EventBusModel.TYPE_REF_CAR_LIST && mType != 3)
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so no events reach a destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}

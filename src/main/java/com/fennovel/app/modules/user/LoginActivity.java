/*
 * Signs the user in and loads their car list before opening the main screen. onCreate first reads
 * SharedPre: in the just-installed state it hands off to GuideActivity, otherwise it fills the
 * saved account, and when auto-login is on and a password is stored it calls login itself. login
 * checks both fields, DES-encrypts them and posts them; on code 0 it stores the user and token in
 * GlobalData, saves the credentials and sets the push tag, then chains loadCars, which stores the
 * list, selects the default car and starts MainActivity. One progress dialog stays open across
 * both requests.
 */
package com.fennovel.app.modules.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.GuideActivity;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.CheckForm;
import com.fennovel.app.common.Des;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.entitys.UserInfo;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/**
 * 登录：首次安装先显示引导页；保存了密码时自动登录
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    @ViewInject(R.id.edit_account)
    private EditText mAccount;
    @ViewInject(R.id.edit_password)
    private EditText mPassword;

    /**
     * Preference store used by onCreate and by both request callbacks; it is assigned first thing
     * in onCreate, before any use.
     */
    private SharedPre mSp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSp = SharedPre.getInstance(this);
        if (mSp.getJustInstall()) {
            startActivity(GuideActivity.class);
            // Finishing and returning here means the login form is neither filled nor
            // auto-submitted while the guide is shown.
            finish();
            return;
        }
        mAccount.setText(mSp.getAccount());
        // Auto-login needs both the flag and a non-empty saved password; login(null) takes the
        // same path as a tap on the button, since the View argument is not read.
        if (mSp.getAutoLogin() && !mSp.getUserPswd().equals("")) {
            mPassword.setText(mSp.getUserPswd());
            login(null);
        }
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(R.string.login);
        getNavigation().setHiddenSysLeftButton();
    }

    @OnClick(R.id.btn_login)
    public void login(View v) {
        if (CheckForm.getInstance().isEmpty(mAccount)) {
            showToast(mLanguageUtil.getString("user_input_account"));
            return;
        }
        if (CheckForm.getInstance().isEmpty(mPassword)) {
            showToast(R.string.login_password_empty);
            return;
        }
        // The account is trimmed but the password is kept exactly as typed, so leading or trailing
        // spaces count as part of it.
        final String account = mAccount.getText().toString().trim();
        final String pswd = mPassword.getText().toString();
        String name = "";
        String pwd = "";
        try {
            Des des = new Des(Constant.DES_KEY);
            name = des.encrypt(account);
            pwd = des.encrypt(pswd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closed by whichever callback ends the chain: the failure branches here, or loadCars'
        // callbacks after a successful login.
        showProgressDialog(mLanguageUtil.getString("logining"), false);
        RequestApi.User.login(getApplicationContext(), name, pwd, new ObjectHttpResponseHandler<PackageModel<UserInfo>>() {
            @Override
            public void onSuccess(PackageModel<UserInfo> model) {
                // A code-0 reply with null data is treated like an error and shows model.msg.
                if (model.code == 0 && model.data != null) {
                    GlobalData.setUser(model.data);
                    GlobalData.setToken(model.data.loginToken);
                    // The plain account and password are saved, not the encrypted ones, because
                    // onCreate puts them back into the fields for auto-login.
                    mSp.saveAccount(account);
                    mSp.saveUserPswd(pswd);
                    mSp.saveAutoLogin(true);
                    mSp.saveUserID(model.data.id);
                    // Replaces the device's JPush tag set with a single tag, the user id.
                    JPushInterface.setTags(getApplicationContext(), Collections.singleton(model.data.id), null);
                    // The dialog is left open here; loadCars closes it in both of its callbacks.
                    loadCars();
                } else {
                    closeProgressDialog();
                    showToast(model.msg);
                }
            }

            @Override
            public void onFailure(int code, String msg, Throwable t) {
                closeProgressDialog();
                showToast(msg);
            }
        });
    }

    @OnClick({R.id.text_forget, R.id.text_register})
    public void onLinkClick(View v) {
        // Any click that is not the forget link is the register link, which opens the code screen
        // with dofunction 1, the value PasswordSettingActivity treats as registration.
        if (v.getId() == R.id.text_forget) {
            startActivity(EnterAccountActivity.class);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("dofunction", 1);
            startActivity(VerificationCodeGetActivity.class, bundle);
        }
    }

    /**
     * Reads GlobalData.getUser().id, so it may only run after login has stored the user.
     */
    private void loadCars() {
        RequestApi.Device.getCarList(this, GlobalData.getUser().id, new ObjectHttpResponseHandler<PackageModel<List<Car>>>() {
            @Override
            public void onSuccess(PackageModel<List<Car>> model) {
                closeProgressDialog();
                if (model.code == 0) {
                    GlobalData.setAllList(model.data);
                    // The saved default IMEI is passed to GlobalData.setCar once the fetched list
                    // has been stored.
                    GlobalData.setCar(mSp.getDefCarIMEI());
                    startActivity(MainActivity.class);
                    finish();
                } else {
                    // On a non-zero code the user stays on this screen, although the login itself
                    // succeeded and the credentials are already saved.
                    showToast(model.msg);
                }
            }

            @Override
            public void onFailure(int code, String msg, Throwable t) {
                closeProgressDialog();
                showToast(msg);
            }
        });
    }
}

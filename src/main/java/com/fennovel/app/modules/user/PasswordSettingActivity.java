/*
 * Final step of registration, password recovery and password change: the user enters a new
 * password twice, and it is sent DES-encrypted together with the account and code taken from the
 * Intent. mIntentFrom holds dofunction and decides the title, the endpoint (register for 1,
 * resetPassword otherwise) and what done does after success. The static helpers newPassword,
 * encrypt and reply are shared with UpdatePwdActivity, which uses the same validation, encryption
 * and reply handling.
 */
package com.fennovel.app.modules.user;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fennovel.app.Constant;
import com.fennovel.app.R;
import com.fennovel.app.common.CheckForm;
import com.fennovel.app.common.Des;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.device.DeviceOrSIMAdd;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 设置密码：dofunction 1 注册，2 忘记密码，3 修改密码（账号 phone 与验证码 validCode 由验证码界面传入）
 */
@ContentView(R.layout.user_password_setting)
public class PasswordSettingActivity extends BaseActivity {
    @ViewInject(R.id.edit_password)
    private EditText mPassword;
    @ViewInject(R.id.edit_password_confirm)
    private EditText mConfirm;

    /**
     * dofunction from the Intent: 1 registers, 2 resets a forgotten password, and any other value
     * is handled as a change by a signed-in user; only initNavigationBar assigns it.
     */
    private int mIntentFrom;

    @Override
    public void initNavigationBar() {
        // A missing extra defaults to 1, registration.
        mIntentFrom = getIntent().getIntExtra("dofunction", 1);
        getNavigation().setShowBackButton(true);
        if (mIntentFrom == 1) {
            getNavigation().setNavTitle(mLanguageUtil.getString("user_register_password"));
        } else {
            getNavigation().setNavTitle(mLanguageUtil.getString("common_modify_pwd"));
        }
    }

    /** 新密码：为空或两次输入不一致时提示并返回 null */
    static String newPassword(BaseActivity activity, EditText password, EditText confirm) {
        if (CheckForm.getInstance().isEmpty(password)) {
            activity.showToast(R.string.login_password_empty);
            return null;
        }
        // Only the first field is checked for emptiness; an empty confirm field then fails the
        // equality test instead, e.g. "abc" against "" shows password_not_same.
        String pswd = password.getText().toString();
        if (!pswd.equals(confirm.getText().toString())) {
            activity.showToast(R.string.password_not_same);
            return null;
        }
        return pswd;
    }

    /** 密码用 Des(Constant.DES_KEY) 加密后上传 */
    static String encrypt(String pswd) {
        try {
            return new Des(Constant.DES_KEY).encrypt(pswd);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** 服务器回复：成功时执行 onDone，否则提示服务器信息 */
    static ObjectHttpResponseHandler<PackageModel> reply(final BaseActivity activity, final Runnable onDone) {
        // Both callbacks close the progress dialog, so a caller must show one before sending the
        // request.
        return new ObjectHttpResponseHandler<PackageModel>() {
            @Override
            public void onSuccess(PackageModel model) {
                activity.closeProgressDialog();
                // A non-zero code shows the server's msg and leaves the screen open for another
                // try.
                if (model.code == 0) {
                    onDone.run();
                } else {
                    activity.showToast(model.msg);
                }
            }

            @Override
            public void onFailure(int code, String msg, Throwable t) {
                activity.closeProgressDialog();
                activity.showToast(msg);
            }
        };
    }

    @OnClick(R.id.btn_ok)
    public void onOk(View v) {
        final String pswd = newPassword(this, mPassword, mConfirm);
        if (pswd == null) {
            return;
        }
        // The account comes from the phone extra and is trimmed, like the login field.
        final String account = getIntent().getStringExtra("phone").trim();
        String code = getIntent().getStringExtra("validCode");
        showProgressDialog(mLanguageUtil.getString("login_modifying"));
        // One handler serves both endpoints; only done branches on the mode afterwards.
        ObjectHttpResponseHandler<PackageModel> handler = reply(this, new Runnable() {
            @Override
            public void run() {
                done(account, pswd);
            }
        });
        // Only mode 1 registers; modes 2 and 3 both go to resetPassword with the code.
        if (mIntentFrom == 1) {
            RequestApi.User.register(this, account, encrypt(pswd), code, handler);
        } else {
            RequestApi.User.resetPassword(this, account, encrypt(pswd), code, handler);
        }
    }

    /**
     * Runs only after a code-0 reply, and every branch ends by finishing this screen.
     */
    private void done(String account, String pswd) {
        SharedPre sp = SharedPre.getInstance(getApplicationContext());
        if (mIntentFrom == 1) {
            // 注册成功：保存账号密码，添加设备界面（type 3）用它们登录
            sp.saveAccount(account);
            sp.saveUserPswd(pswd);
            Intent intent = new Intent(this, DeviceOrSIMAdd.class);
            intent.putExtra("type", 3);
            startActivity(intent);
        } else if (mIntentFrom == 2) {
            // 找回密码成功：回到登录界面
            showToast(R.string.password_reset_ok);
            Intent intent = new Intent(this, LoginActivity.class);
            // CLEAR_TOP reuses a LoginActivity already in the task and closes the screens above
            // it, instead of stacking a new login screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // 已登录时修改：自动登录用新密码
            sp.saveUserPswd(pswd);
            showToast(mLanguageUtil.getString("revision_OK"));
        }
        finish();
    }
}

/*
 * Changes the password of a signed-in user. It reuses the password-setting layout with the
 * old-password field made visible, and borrows PasswordSettingActivity's validation, encryption
 * and reply handling. This class checks only the old password for emptiness; newPassword checks
 * the new one and its confirmation. The request carries no account, so the user is identified only
 * by the token that RequestApi.post appends.
 */
package com.fennovel.app.modules.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fennovel.app.R;
import com.fennovel.app.common.CheckForm;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 修改密码：旧密码 + 新密码
 */
@ContentView(R.layout.user_password_setting)
public class UpdatePwdActivity extends BaseActivity {
    @ViewInject(R.id.edit_old_password)
    private EditText mOldPassword;
    @ViewInject(R.id.edit_password)
    private EditText mPassword;
    @ViewInject(R.id.edit_password_confirm)
    private EditText mConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PasswordSettingActivity uses the same layout and never touches this field; here it is
        // made visible.
        mOldPassword.setVisibility(View.VISIBLE);
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("common_modify_pwd"));
    }

    @OnClick(R.id.btn_ok)
    public void onOk(View v) {
        if (CheckForm.getInstance().isEmpty(mOldPassword)) {
            showToast(R.string.login_password_empty);
            return;
        }
        final String pswd = PasswordSettingActivity.newPassword(this, mPassword, mConfirm);
        if (pswd == null) {
            return;
        }
        showProgressDialog(mLanguageUtil.getString("login_modifying"));
        // Both the old and the new password are DES-encrypted before they are sent.
        String oldPwd = PasswordSettingActivity.encrypt(mOldPassword.getText().toString());
        RequestApi.User.updatePassword(this, oldPwd, PasswordSettingActivity.encrypt(pswd), PasswordSettingActivity.reply(this, new Runnable() {
            @Override
            public void run() {
                // 自动登录用新密码
                SharedPre.getInstance(getApplicationContext()).saveUserPswd(pswd);
                // Runs inside reply's success path, after the dialog has already been closed.
                showToast(mLanguageUtil.getString("revision_OK"));
                finish();
            }
        }));
    }
}

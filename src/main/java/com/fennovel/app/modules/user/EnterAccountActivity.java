/*
 * Collects an account name for the forgotten-password flow and asks the server for the email tied
 * to it. On success it opens the verification-code screen with that email and dofunction 2. The
 * next button stays disabled while a request is in flight.
 */
package com.fennovel.app.modules.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fennovel.app.R;
import com.fennovel.app.common.CheckForm;
import com.fennovel.app.entitys.AccountInfo;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 输入账号界面
 */
@ContentView(R.layout.activity_enter_account)
public class EnterAccountActivity extends BaseActivity {
    @ViewInject(R.id.edit_input_account)
    EditText account;
    @ViewInject(R.id.btn_next)
    Button btn_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
    private void initViews(){
        account.setHint(mLanguageUtil.getString("user_input_account"));
        btn_next.setText(mLanguageUtil.getString("login_next"));
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        // Both the full-width and the ASCII question mark are removed, so a title such as "Forgot
        // password?" becomes "Forgot password".
        getNavigation().setNavTitle(mLanguageUtil.getString("user_forget_passwords").replace("？","").replace("?",""));
    }

    @OnClick(R.id.btn_next)
    public void OnClick(View view){
        final String accountName = account.getText().toString();
        // Disabled before the check, so quick repeated taps cannot start a second request; every
        // path below turns it back on.
        btn_next.setClickable(false);
        // An empty field re-enables the button and sends nothing.
        if (CheckForm.getInstance().isEmpty(account)){
            btn_next.setClickable(true);
            return;
        }
        showProgressDialog(mLanguageUtil.getString("hint_message"));
        RequestApi.User.checkEmail(this, accountName, new ObjectHttpResponseHandler<PackageModel<AccountInfo>>() {
            @Override
            public void onSuccess(PackageModel<AccountInfo> model) {
                // Re-enabled on any reply, so the user can submit again after an error or after
                // coming back from the next screen.
                btn_next.setClickable(true);
                if (model.code == 0){
                    String email = model.data.getEmail();
                    Intent intent = new Intent(EnterAccountActivity.this, VerificationCodeGetActivity.class);
                    // SINGLE_TOP reuses the verification screen if it is already on top instead of
                    // stacking another copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("dofunction", 2);
                    intent.putExtra("email",email);
                    startActivity(intent);
                }else {
                    // For a non-zero code the server's own message is shown and the user stays on
                    // this screen.
                    showToast(model.msg);
                }
                closeProgressDialog();
            }

            @Override
            public void onFailure(int code, String message, Throwable throwable) {
                btn_next.setClickable(true);
                closeProgressDialog();
                showToast(message);
            }
        });
    }
}

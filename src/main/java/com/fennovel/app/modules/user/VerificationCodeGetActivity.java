/*
 * Drives the verification-code step shared by the registration, forgotten-password and
 * change-password flows, chosen by the "dofunction" extra (1, 2 or 3, default 1). Button clicks
 * become messages on mHandler, which runs getCode or nextTask on the main thread. getCode checks
 * the phone or email field, starts a 60-second countdown that keeps the get-code button disabled,
 * and sends the request; the request's callback stops the countdown on failure. nextTask checks
 * the fields and then either asks the server to check the code or, for flow 3, goes straight to
 * PasswordSettingActivity with the account and code in a Bundle.
 */
package com.fennovel.app.modules.user;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.LogUtil;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Desc 忘记密码找回 activity
 */
@ContentView(R.layout.user_get_validcode)
public class VerificationCodeGetActivity extends BaseActivity implements View.OnClickListener {
    // 正在获取验证码MSG
    private static final int MSG_GET_CODE = 0x0200;
    // 下一步MSG
    private static final int MSG_NEXT_TASK = 0x0100;

    // 输入电话号码输入框
    @ViewInject(R.id.edit_register_phone) EditText mCountTextView;
    // 输入验证码输入框
    @ViewInject(R.id.edit_identifying_code) EditText mCodeTextView;
    // 获取验证码按钮
    @ViewInject(R.id.btn_get_code) private Button mBtnGetCode;
    // 下一步按钮
    @ViewInject(R.id.btn_next) private Button mNextButton;
    /**
     * Bound to the same layout id as mCountTextView, so both fields name one phone/email input;
     * getCode and nextTask read it through this field, and checkVerifyCode reads it through the
     * other.
     */
    @ViewInject(R.id.edit_register_phone) private EditText mEtRegisterPhone;
    /**
     * Shares its layout id with mCodeTextView; nextTask and the password-setting Bundles read the
     * typed code through this field.
     */
    @ViewInject(R.id.edit_identifying_code) private EditText mEtRegisterCode;
    @ViewInject(R.id.btn_clear_count) private Button mBtnClearCount;
    @ViewInject(R.id.btn_clear_indentify) private Button mBtnClearIdentify;
    @ViewInject(R.id.tv_phone) TextView tv_phone;
    @ViewInject(R.id.tv_code) TextView tv_code;

    /**
     * Countdown task for the latest get-code request; each getCode call replaces it, and it is
     * cancelled when the count reaches zero or by stopTimeTask.
     */
    private TimerTask mTask;
    /**
     * One Timer runs every countdown, because cancelling a TimerTask leaves the Timer usable for
     * the next schedule; only onDestroy cancels the Timer itself.
     */
    private Timer timer = new Timer();
    /**
     * Seconds left on the get-code countdown; each UI-thread tick shows it and then decrements it,
     * and both the zero branch and stopTimeTask set it back to 60.
     */
    private int time = 60;
    // 页面来源
    private int mIntentFrom;
    // 判断是否是正确的验证码
    private boolean isCorrect = false;
    /**
     * 获取手机/邮箱验证码回调
     */
    private ObjectHttpResponseHandler<PackageModel> mGetCodeForgetHandler = new ObjectHttpResponseHandler<PackageModel>() {
        // A code of 0 means the server sent the code; any other code shows the server message and
        // ends the countdown, so the user can ask again at once.
        @Override
        public void onSuccess(PackageModel model)
        {
            LogUtil.log(model.msg);
            if (model.code == 0)
            {
                showToast(mLanguageUtil.getString("phoneOrEamil_send_ok_check_msg"));
                isCorrect = true;
            } else
            {
                // 如果失败就取消发送验证码的1分钟等待时间
                stopTimeTask();
                showToast(model.msg);
            }
        }
        // On a network or parse failure the countdown is cancelled without a message, which
        // re-enables the button.
        @Override
        public void onFailure(int errorNo, String strMsg, Throwable t)
        {
            // 如果失败就取消发送验证码的1分钟等待时间
            stopTimeTask();
        }
    };

    /**
     * 获取注册验证码回调
     */
    private ObjectHttpResponseHandler<PackageModel> mGetCodeRegisterHandler = new ObjectHttpResponseHandler<PackageModel>() {
        // Handled the same way as the forgot-password callback, except that a successful send
        // shows the "login_next" string.
        @Override
        public void onSuccess(PackageModel model)
        {
            if (model.code == 0)
            {
                showToast(mLanguageUtil.getString("login_next"));
                isCorrect = true;
            } else
            {
                // 如果失败就取消发送验证码的1分钟等待时间
                stopTimeTask();
                showToast(model.msg);
            }
        }
        @Override
        public void onFailure(int errorNo, String strMsg, Throwable t)
        {
            // 如果失败就取消发送验证码的1分钟等待时间
            stopTimeTask();
        }
    };

    /**
     * 验证验证码回调
     */
    private ObjectHttpResponseHandler<PackageModel> mCheckVerifyCodeHandler = new ObjectHttpResponseHandler<PackageModel>() {
        // Closes the verifying dialog opened by checkVerifyCode first; on code 0 it passes the
        // flow type, account and typed code to PasswordSettingActivity, and otherwise it shows the
        // server message and stays here.
        @Override
        public void onSuccess(PackageModel model)
        {
            closeProgressDialog();
            if (model.code == 0)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("dofunction", mIntentFrom);
                bundle.putString("phone", mEtRegisterPhone.getText().toString());
                bundle.putString("validCode", mEtRegisterCode.getText().toString());
                startActivity(PasswordSettingActivity.class, bundle);
            } else
            {
                showToast(model.msg);
            }
        }
        // A failure only closes the dialog and leaves the user on this screen.
        @Override
        public void onFailure(int errorNo, String strMsg, Throwable t)
        {
            closeProgressDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 获取页面来源
        mIntentFrom = getIntent().getIntExtra("dofunction", 1);
        // On google builds the field shows the email passed in by the caller, greyed to mark it as
        // supplied.
        if (Constant.MAP_TYPE.equalsIgnoreCase("google"))
        {
            String email = getIntent().getStringExtra("email");
            mCountTextView.setText(email);
            mCountTextView.setTextColor(Color.GRAY);
        }
        // These run after mIntentFrom is read, because the title, field locking and prefill all
        // depend on it.
        initEvent();
        initNavigationBar();
        initViews();

        // Arabic, Persian and Hebrew language flags switch the account field to right-to-left
        // text; any other or missing flag gives left-to-right.
        boolean isRTL = new SPUtil(this).getString("FLAG", "").equals("ar")
                || new SPUtil(this).getString("FLAG", "").equals("fa")
                || new SPUtil(this).getString("FLAG", "").equals("iw");

        if (isRTL)
        {
            mEtRegisterPhone.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else
        {
            mEtRegisterPhone.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
    }

    /**
     * 初始化界面文字
     */
    private void initViews()
    {
        tv_phone.setText(mLanguageUtil.getString("login_email"));
        tv_code.setText(mLanguageUtil.getString("login_verify_code"));
        mBtnGetCode.setText(mLanguageUtil.getString("user_get_valid_code"));
        mNextButton.setText(mLanguageUtil.getString("login_next"));
    }

    /**
     * 初始化界面事件
     */
    private void initEvent()
    {
        // Gives the code field a phone keypad for entering digits.
        mCodeTextView.setInputType(InputType.TYPE_CLASS_PHONE);
        mEtRegisterPhone.setOnClickListener(this);
        mEtRegisterCode.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mBtnGetCode.setOnClickListener(this);
        mBtnClearCount.setOnClickListener(this);
        mBtnClearIdentify.setOnClickListener(this);
    }

    /**
     * Clicks are posted to mHandler rather than run inline, so getCode and nextTask execute later
     * from the main looper.
     */
    @Override public void onClick(View v)
    {
        switch (v.getId())
        {
            // 下一步按钮
            case R.id.btn_next:
                mHandler.obtainMessage(MSG_NEXT_TASK).sendToTarget();
                break;
            //  获取验证码按钮
            case R.id.btn_get_code:
                mHandler.obtainMessage(MSG_GET_CODE).sendToTarget();
                break;
            case R.id.btn_clear_count: //清除帐号编辑框
                mEtRegisterPhone.setText("");
                break;
            case R.id.btn_clear_indentify:
                mEtRegisterCode.setText("");
                break;
        }
    }

    /**
     * 初始化导航栏
     */
    @Override
    public void initNavigationBar()
    {
        // Flow 1 is registration, 2 forgotten password and 3 change password; any other value only
        // sets the back button.
        switch (mIntentFrom)
        {
            case 1:
                getNavigation().setNavTitle(mLanguageUtil.getString("user_register_password"));
                break;
            case 2:
                // Both full-width and ASCII question marks are removed, so a title ending in "？"
                // or "?" loses it.
                getNavigation().setNavTitle(mLanguageUtil.getString("user_forget_passwords").replace("？", "").replace("?", ""));
                if (Constant.MAP_TYPE.equalsIgnoreCase("google"))
                {
                    // 谷歌版屏蔽清空账户按钮
                    mBtnClearCount.setVisibility(View.GONE);
                    mCountTextView.setFocusable(false);
                }
                break;
            case 3:
                getNavigation().setNavTitle(mLanguageUtil.getString("common_modify_pwd"));
                if (Constant.MAP_TYPE.equalsIgnoreCase("google"))
                {
                    // Flow 3 fills the account from the logged-in user (email on google builds,
                    // phone otherwise) and disables the field so it can't be changed.
                    mEtRegisterPhone.setText(GlobalData.getUser().email);
                } else
                {
                    mEtRegisterPhone.setText(GlobalData.getUser().phone);
                }
                mEtRegisterPhone.setEnabled(false);
                mBtnClearCount.setVisibility(View.GONE);
                break;
        }
        getNavigation().setShowBackButton(true);
    }

    /**
     * 获取验证码请求
     */
    private void getCode()
    {
        // Empty or badly formatted input returns before the button is disabled or the countdown
        // starts.
        if (mEtRegisterPhone.getText().toString().equals(""))
        {
            showToast(mLanguageUtil.getString("user_phone_numb_not_null"));
            return;
        }

        if (!AppUtil.checkEmailAndPhone(mEtRegisterPhone.getText().toString()))
        {
            showToast(mLanguageUtil.getString("phoneOrEamil_error_format"));
            return;
        }
        // 点击获取验证码后设置为false，在timetask执行完后改为ture，使获取验证码的按钮在60s内不可用
        mBtnGetCode.setEnabled(false);
        // 设置获取验证码按钮的可用性
        mTask = new TimerTask() {
            // Runs on the Timer's thread, so the button update is posted to the UI thread, and
            // time is read and changed there.
            @Override
            public void run()
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Trace: the first tick fires at once and shows 60, then 59 down to 1 one
                        // second apart; the tick that finds 0 restores the button, cancels this
                        // task and resets time to 60, about 60 seconds after the click.
                        if (time <= 0)
                        {
                            mBtnGetCode.setEnabled(true);
                            mBtnGetCode.setText(mLanguageUtil.getString("user_get_valid_code"));
                            mTask.cancel();
                            time = 60;
                            return;
                        } else
                        {
                            mBtnGetCode.setText(time + mLanguageUtil.getString("seconds"));
                        }
                        time--;
                    }
                });
            }
        };
        // A delay of 0 and a period of 1000 ms give one tick per second, starting immediately.
        timer.schedule(mTask, 0, 1000);
        // Flow 1 uses the registration endpoint and its handler, and flows 2 and 3 share the
        // forgot-password endpoint; any other value sends nothing while the countdown still runs.
        switch (mIntentFrom)
        {
            case 1:
                RequestApi.User.getRegisterVerify(this, mEtRegisterPhone.getText().toString(), mGetCodeRegisterHandler);
                break;
            case 2:
            case 3:
                RequestApi.User.sendEmailOrPhoneVaidCode(this, mEtRegisterPhone.getText().toString(), mGetCodeForgetHandler);
                break;
        }
    }

    /**
     * 下一步数据检测
     */
    private void nextTask()
    {
        isCorrect = true;
        // 检查用户输入的电话号码格式是否正确
        if (mEtRegisterPhone.getText().toString().equals(""))
        {
            showToast(mLanguageUtil.getString("user_phone_numb_not_null"));
            return;
        }

        if (!AppUtil.checkEmailAndPhone(mEtRegisterPhone.getText().toString()))
        {
            showToast(mLanguageUtil.getString("phoneOrEamil_error_format"));
            return;
        }

        if (mEtRegisterCode.getText().toString().equals(""))
        {
            showToast(mLanguageUtil.getString("user_valid_code_not_null"));
            return;
        }
        if (isCorrect)
        {
            // Flows 1 and 2 ask the server to check the code before moving on; flow 3 goes to
            // password setting without a server check and carries the typed code along.
            switch (mIntentFrom)
            {
                case 1:
                    checkVerifyCode();
                    break;
                case 2:
                    checkVerifyCode();
                    break;
                case 3:
                    goSetPassword();
                    break;
            }
        } else
        {
            showToast(mLanguageUtil.getString("verification_code_error"));
        }
    }

    /**
     * 跳转设置密码界面
     */
    private void goSetPassword()
    {
        // Forwards the extras this activity was started with, plus the flow type, account and
        // code; it relies on the starting intent having extras, because the returned bundle is
        // written to directly.
        Bundle bundle = getIntent().getExtras();
        bundle.putInt("dofunction", mIntentFrom);
        bundle.putString("phone", mEtRegisterPhone.getText().toString());
        bundle.putString("validCode", mEtRegisterCode.getText().toString());
        startActivity(PasswordSettingActivity.class, bundle);
    }

    /**
     * 验证验证码
     */
    private void checkVerifyCode()
    {
        // 验证中
        showProgressDialog(mLanguageUtil.getString("login_verifying"));
        // The account is trimmed here, but the code is sent as typed; the reply arrives in
        // mCheckVerifyCodeHandler.
        RequestApi.User.checkVerifyCode(this, mCountTextView.getText().toString().trim(), mCodeTextView.getText().toString(), mCheckVerifyCodeHandler);
    }

    /**
     * Main-thread handler that turns the two click messages into getCode and nextTask calls; it
     * ignores any other message code.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_NEXT_TASK:
                    nextTask();
                    break;
                case MSG_GET_CODE:
                    getCode();
                    break;
            }
        }
    };

    /**
     * 获取资源字符串
     */
    public String getResourcesString(int id)
    {
        return activity.getResources().getString(id);
    }

    /**
     * 当发送验证码失败时停止计时
     */
    private void stopTimeTask()
    {
        // Both request callbacks call this on failure: resetting time to 60 lets the next
        // countdown start full, and the null check covers a call made before any task exists.
        time = 60;
        mBtnGetCode.setEnabled(true);
        mBtnGetCode.setText(mLanguageUtil.getString("user_get_valid_code"));
        if (mTask != null)
        {
            mTask.cancel();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        // Cancels the timer together with any countdown still scheduled, so no tick touches the
        // button after destruction.
        timer.cancel();
        isCorrect = false;
    }
}

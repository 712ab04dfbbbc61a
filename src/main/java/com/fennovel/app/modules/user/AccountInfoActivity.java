/*
 * Shows the signed-in user's name and account and offers three actions: renaming, changing the
 * password and logging out. A tap on the name posts a message to mHandler, which opens a rename
 * dialog. That dialog sends the new name to the server and, on success, updates the global user
 * and the label. Logout clears the push tags and then finishes through realLogOut, which runs once
 * whether the push callback or a 7-second timeout comes first. It then saves the login
 * preferences, clears notifications, closes the main screen and opens the login screen.
 */
package com.fennovel.app.modules.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.CheckForm;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.LogUtil;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.AlertDialog;
import com.fennovel.app.views.ContainsEmojiEditText;
import com.fennovel.app.views.CustomDialog;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 *个人信息
 */
@ContentView(R.layout.user_account_info)
public class AccountInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * mNikname shows the user's name and takes taps, while tv_nickname holds the localized label
	 * beside it.
	 */
	@ViewInject(R.id.text_nickname)
	private TextView mNikname;
	@ViewInject(R.id.text_account)
	private TextView mAccount;
	@ViewInject(R.id.btn_account_exit)
	private Button mEexit;
	@ViewInject(R.id.tv_account_update_password)
	private TextView mUpdatePsw;
	private String mNewName;
	AlertDialog mAlertDialog;
	private static final int MSG_CHANGE_USERNAME = 256;
	@ViewInject(R.id.tv_nickname)
	private TextView tv_nickname;
	@ViewInject(R.id.tv_account)
	private TextView tv_account;
	@ViewInject(R.id.tv_account_update_password)
	private TextView tv_account_update_password;
	@ViewInject(R.id.btn_account_exit)
	private Button btn_account_exit;

	/**
	 * Delivers MSG_CHANGE_USERNAME to changeUserName on the thread that built this activity, so
	 * the rename dialog opens after the current click has returned.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == MSG_CHANGE_USERNAME)
				changeUserName();
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		// Default result for the caller; any server reply to a rename replaces it with 1101.
		setResult(15);
		setViewClickListener();
		initViews();
		// right-to-left languages get the mirrored arrow
		if(new SPUtil(AccountInfoActivity.this).getString("FLAG","").equals("ar")||new SPUtil(AccountInfoActivity.this).getString("FLAG","").equals("fa")||new SPUtil(AccountInfoActivity.this).getString("FLAG","").equals("iw")){
			Drawable img_back= getResources().getDrawable(R.drawable.menu_arrow_2);
			img_back.setBounds(0, 0, img_back.getIntrinsicWidth(), img_back.getIntrinsicHeight());
			tv_account_update_password.setCompoundDrawablesRelative(null, null, img_back, null);
		}
	}

	private static Bitmap rotateBitmap(Bitmap origin, float alpha) {
		if (origin == null) {
			return null;
		}
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(alpha);
		return  Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);

	}



	private void initViews() {
		tv_nickname.setText(mLanguageUtil.getString("user_name"));
		tv_account.setText(mLanguageUtil.getString("common_account"));
	    tv_account_update_password.setText(mLanguageUtil.getString("common_modify_pwd"));
		btn_account_exit.setText(mLanguageUtil.getString("common_exit_text"));
	}

	private void initView() {
		// When no user is stored, both fields keep their layout text.
		if (GlobalData.getUser() != null) {
			mNikname.setText(GlobalData.getUser().name);
			mAccount.setText(GlobalData.getUser().account);
		}
	}

	private void setViewClickListener() {
		mEexit.setOnClickListener(this);
		mUpdatePsw.setOnClickListener(this);
		mNikname.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// This is the OK button of the logout dialog, whose listener is this activity. It
			// resets the unit preference to km and km/h before logging out.
			case R.id.ok:
				new SPUtil(AccountInfoActivity.this).putString("unit","km,km/h");
				mAlertDialog.dismiss();
				LoginOut(this);
				break;
			case R.id.btn_account_exit:
				// The dialog is built once and reused on later taps.
				if (mAlertDialog == null) {
					mAlertDialog = new AlertDialog(this).createDialog();
					mAlertDialog.setMsg(mLanguageUtil.getString("is_exit_current_account"));
					mAlertDialog.setOkOnClickListener(this);
				}
				mAlertDialog.show();
				break;
			case R.id.text_nickname:
				mHandler.obtainMessage(MSG_CHANGE_USERNAME).sendToTarget();
				break;
			case R.id.tv_account_update_password:
				Bundle bundle = new Bundle();
				bundle.putInt("dofunction", 3);
				// The bundle with dofunction 3 goes only to the verification-code screen. With
				// other map types, test accounts are refused and all other accounts open
				// UpdatePwdActivity.
				if(Constant.MAP_TYPE.equals("baidu")){
					startActivity(VerificationCodeGetActivity.class, bundle);
				}else if(Functions.isTasteAccount(AccountInfoActivity.this)){
					showToast(mLanguageUtil.getString("protocol_test_account_no_right"));
				}else{
					startActivity(UpdatePwdActivity.class);
				}
				break;
		}

	}

	private void changeUserName() {
		// The current name fills the dialog message.
		mNewName = mNikname.getText().toString();
	    CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder.setTitle(mLanguageUtil.getString("modify_name")).setMessage(mNewName).setNegativeButton(mLanguageUtil.getString("common_cancel_text"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		}).setPositiveButton(mLanguageUtil.getString("common_ok"), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				showProgressDialog(mLanguageUtil.getString("login_modifying"));

		ContainsEmojiEditText message = (ContainsEmojiEditText) customBuilder.layout.findViewById(R.id.message);
		// An empty name closes only the progress dialog and leaves the rename dialog open for
		// another try.
		if (CheckForm.getInstance().isEmpty(message)) {
			showToast(mLanguageUtil.getString("username_not_null"));
			closeProgressDialog();
			return;
		}

		mNewName = message.getText().toString();
		RequestApi.User.setUserInfo(AccountInfoActivity.this, mNewName, null, null , new ObjectHttpResponseHandler<PackageModel>() {
			@Override
			public void onSuccess(PackageModel model) {
				closeProgressDialog();
				// This is set on any server reply, whatever its code, so the caller gets 1101 even
				// after a rejected name.
				setResult(1101);
				// Only code 0 counts as a rename. The new name then goes to the global user and
				// the label, while any other code shows a generic error.
				if (model.code == 0) {
					GlobalData.getUser().name = mNewName;
					mNikname.setText(mNewName);
					GlobalData.getUser().name = mNewName;
					showToast(mLanguageUtil.getString("revision_OK"));
					dialog.dismiss();
				} else {
					showToast(mLanguageUtil.getString("ret_code_213"));
					dialog.dismiss();
				}

			}

			@Override
			public void onFailure(int code, String message, Throwable throwable) {
				// A failed request closes both dialogs without a message and keeps the old name.
				closeProgressDialog();
				dialog.dismiss();
			}
		});
				}
		});

		customBuilder.create().show();
	}

	public String getResourcesString(int id) {
		String result = getResources().getString(id);
		return result;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initNavigationBar() {
		getNavigation().setNavTitle(mLanguageUtil.getString("account_info"));
		getNavigation().setShowBackButton(true);
	}

	private LogoutTimeoutRunnable logoutTimeoutRunnable;
	/**
	 * Used only for the logout timeout, so realLogOut can cancel it by clearing all of this
	 * handler's callbacks.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * The timeout sets this so a push callback arriving later does nothing.
	 */
	private boolean isLogoutTimeout = false;


	public void LoginOut(final Activity activty) {
		showProgressDialog(mLanguageUtil.getString("public_loading"), false);
		// Reset on each logout attempt; a fresh runnable replaces any earlier one.
		isLogoutTimeout = false;
		logoutTimeoutRunnable = new LogoutTimeoutRunnable(activty);
		// log out anyway if clearing the push tags takes too long
		handler.postDelayed(logoutTimeoutRunnable,7000);
		LinkedHashSet<String> mTags = new LinkedHashSet<String>();
		// An empty tag set removes the device's push tags. The callback then stops push and
		// finishes the logout, unless the timeout has already done so.
		JPushInterface.setTags(getApplicationContext(), mTags, new TagAliasCallback() {

			@Override
			public void gotResult(int arg0, String arg1, Set<String> arg2) {
				LogUtil.e("test", "arg0="+arg1+"    arg1="+arg2);
				if (isLogoutTimeout){
					return;
				}
				JPushInterface.stopPush(getApplicationContext());
				realLogOut(activty);
			}
			});


		

	}


	
	private void realLogOut(Activity activty){
		// Drops the pending timeout so it cannot fire after this run.
		handler.removeCallbacksAndMessages(null);
		// runs only once, whichever of timeout and push callback comes first
		if (logoutTimeoutRunnable != null){
			// The runnable gives up its activity reference, and nulling the field next makes any
			// second call return at this check.
			logoutTimeoutRunnable.activty = null;
		}else{
			return;
		}

		logoutTimeoutRunnable = null;
		if (MainActivity.hasUnreadMessages) {
			MainActivity.hasUnreadMessages = false;
		}
		// The password is cleared and auto-login is turned off, while the shown account text is
		// saved.
		SharedPre.getInstance(this).saveUserPswd("");
		SharedPre.getInstance(this).saveAccount(mAccount.getText().toString());
		SharedPre.getInstance(this).saveAutoLogin(false);
		SharedPre.getInstance(this).setShowpanorama(true);
		NotificationManager manager = (NotificationManager)this.activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		// MainActivity.instance must still be set here, because its push is torn down and it is
		// finished before the login screen opens.
		MainActivity.instance.destroyJPush();
		MainActivity.instance.finish();
		closeProgressDialog();

		Intent intent = new Intent(AccountInfoActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * LoginOut posts this with a 7-second delay. It holds the activity passed there until
	 * realLogOut clears it.
	 */
	private class LogoutTimeoutRunnable implements Runnable {

		private Activity activty;

		public LogoutTimeoutRunnable(Activity activty) {
			super();
			this.activty = activty;
		}


		@Override
		public void run() {
			// Marks the timeout first, so a push callback arriving afterwards returns early.
			isLogoutTimeout = true;
			realLogOut(activty);
		}

	}
}

/*
 * Supplies the shared setup and helpers for the app's fragments. When the host activity is
 * created, it restores the saved user and car into GlobalData, injects views, caches the host
 * MainActivity and its drag menu, and lets the subclass set up its navigation bar before default
 * menu and back handlers are attached. State travels through GlobalData: onSaveInstanceState
 * writes the user and car into the bundle, and both onActivityCreated and onViewStateRestored read
 * them back. The remaining helpers wrap toasts, one progress dialog at a time, activity launches
 * and Handler messages, all tied to the cached activity.
 */
package com.fennovel.app.modules;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.LogUtil;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.common.ToastUtil;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.UserInfo;
import com.fennovel.app.views.NavigationView;
import com.fennovel.app.views.WaitProgressDialog;
import com.fennovel.app.views.drag_left_menu.DragLayout;
import com.lidroid.xutils.ViewUtils;

public abstract class BaseFragment extends Fragment {
	protected MainActivity mRootActivity;
	protected NavigationView mNavigation;
	protected DragLayout mLeftMenu;
	protected WaitProgressDialog mProgressDialog = null;
	/**
	 * Shared LanguageUtil instance, used here to look up the default text for the progress dialog.
	 */
	protected LanguageUtil mLanguageUtil = LanguageUtil.getInstance();

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		classLog("onActivityCreated");
		//恢复保存的用户和车辆数据.
		if (savedInstanceState != null) {
			GlobalData.setUser((UserInfo) savedInstanceState.getSerializable("userinfos"));
			// The saved car is read back whenever the bundle holds one.
			if(savedInstanceState.containsKey("car")){
				GlobalData.setCar((Car) savedInstanceState.getSerializable("car"));
			}
		}
		// Injection needs the inflated view, so it cannot happen any earlier than the view's
		// creation.
		ViewUtils.inject(this, getView());
		mRootActivity = (MainActivity) getActivity();
		mLeftMenu = mRootActivity.getDragLayout();
		// The bar is looked up by the R.id.nav_bar id, and initNavigationBar runs only after this.
		// A subclass whose layout lacks that id must assign mNavigation itself, or the check below
		// throws.
		mNavigation = (NavigationView) Functions.findViewById(getView(), R.id.nav_bar);

		initNavigationBar();
		if (mNavigation == null) {
			throw new RuntimeException("is not initial navigation bar! mNavigation == NULL");
		}
		// Default handlers are added only where the subclass left a listener unset, so a listener
		// set in initNavigationBar is kept. By default the menu button opens the drag menu and the
		// back button pops the current fragment.
		if (getNavigation().checkMenuClickListenerIsNull()) {
			getNavigation().setOnMenuClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getLeftMenu().open(true);
				}
			});
		}
		if (getNavigation().checkBackClickListenerIsNull()) {
			getNavigation().setOnBackClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getMainActivity().popFragment();
				}
			});
		}

		// A saved "FLAG" value of "ar", "fa" or "iw" switches the whole window to right-to-left
		// and turns the menu button 180 degrees. Any other value, including an empty one, sets
		// left-to-right.
		if(new SPUtil(getActivity()).getString("FLAG", "").equals("ar") || new SPUtil(getActivity()).getString("FLAG", "").equals("fa") || new SPUtil(getActivity()).getString("FLAG", "").equals("iw")){
			getActivity().getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			getNavigation().mMenuBtn.setRotation(180f);
		}else{
			getActivity().getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
	}

	public abstract void initNavigationBar();

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		classLog("onHiddenChanged");
	}

	@Override
	public void onResume() {
		super.onResume();
		classLog("onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		classLog("onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from staying up after the fragment is gone.
		closeProgressDialog();
		classLog("onDestroy");
	}

	public void showToast(String msg, int duration) {
		// The toast shows only while the fragment is resumed, so calls made during a pause or
		// after detaching are dropped.
		if (isResumed()) {
			ToastUtil.showToast(mRootActivity, msg, duration);
		}
	}

	public void showToast(int resId, int duration) {
		if (isResumed()&&isAdded()) {
			ToastUtil.showToast(mRootActivity, resId, duration);
		}
	}

	public void showToast(String msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}

	public void showToast(int resId) {
		if (!isAdded()) return;
		// The value 1000 is passed on to ToastUtil as the duration. It is not one of the Toast
		// constants.
		showToast(resId, 1000);
	}

	public void log(String msg) {
		LogUtil.e(msg);
	}

	public void log(String tag, String msg) {
		LogUtil.e(tag, msg);
	}

	public void classLog(String msg) {
		LogUtil.e(getClass().getSimpleName(), msg);
	}

	public NavigationView getNavigation() {
		return mNavigation;
	}

	public DragLayout getLeftMenu() {
		return mLeftMenu;
	}

	public MainActivity getMainActivity() {
		return mRootActivity;
	}

	public ImageHelper getImageLoad() {
		return getMainActivity().getImageLoader();
	}

	public void showProgressDialog(String msg, boolean cancelable) {
		// Any dialog already open is dismissed first, so mProgressDialog refers to at most one
		// dialog.
		closeProgressDialog();
		if (msg.equals("")) {
			msg = mLanguageUtil.getString("common_sending_request");
		}
		mProgressDialog = new WaitProgressDialog();
		mProgressDialog.show(mRootActivity, msg, cancelable);
	}

	public void showProgressDialog(String msg) {
		showProgressDialog(msg, true);
	}

	public void showProgressDialog(int resId) {
		showProgressDialog(getString(resId), true);
	}

	public void showProgressDialog(int resId, boolean cancelable) {
		// getString needs an attached fragment, so this call does nothing when the fragment is not
		// added.
		if (isAdded()) {
			showProgressDialog(getString(resId), cancelable);
		}
	}

	public void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public void startActivity(Class<?> cls) {
		startActivity(cls, null, -1);
	}

	public void startActivity(Class<?> cls, Bundle bundle) {
		startActivity(cls, bundle, -1);
	}

	public void startActivity(Class<?> cls, int requestCode) {
		startActivity(cls, null, requestCode);
	}

	/**
	 * Returns false unless a subclass overrides it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public LayoutInflater getLayout() {
		return (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getLayout(int resId) {
		// Inflates with no parent, so the layout's own root layout parameters are not applied.
		return getLayout().inflate(resId, null);
	}

	/**
	 * 启动Activity, requestCode >= 0 时等待返回结果
	 */
	public void startActivity(Class<?> cls, Bundle bundle, int requestCode) {
		Intent intent = new Intent(mRootActivity, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// The overloads pass -1 to mean no result is wanted. For example, a requestCode of 0
		// starts the activity for a result, while -1 starts it normally.
		if (requestCode >= 0) {
			startActivityForResult(intent, requestCode);
		} else {
			startActivity(intent);
		}
	}

	public View findViewById(int resId) {
		return getView().findViewById(resId);
	}

	public void sendMessage(Handler handler, int what) {
		sendMessage(handler, what, null);
	}


	public void sendMessage(Handler handler, int what, Object obj) {
		// Each call builds a new Message carrying only what and obj. The delayed variants below do
		// the same.
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	public void sendMessageDelayed(Handler handler, int what, long delayMillis) {
		sendMessageDelayed(handler, what, null, delayMillis);
	}

	public void sendMessageDelayed(Handler handler, int what, Object obj, long delayMillis) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessageDelayed(msg, delayMillis);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		System.out.println("BaseActivity.onSaveInstanceState()");
		classLog("BaseActivity.onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		outState.putSerializable("userinfos", GlobalData.getUser());
		// The car is written only when one is set, which is why the restore code checks
		// containsKey before reading it.
		if(GlobalData.getCar() != null){
			outState.putSerializable("car", GlobalData.getCar());
		}
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		System.out.println("BaseFragment.onViewStateRestored()");
		classLog("BaseFragment.onViewStateRestored()");
		// This repeats the restore done in onActivityCreated, so GlobalData is refilled from the
		// bundle at this stage as well.
		if (savedInstanceState != null) {
			GlobalData.setUser((UserInfo) savedInstanceState.getSerializable("userinfos"));
			if(savedInstanceState.containsKey("car")){
				GlobalData.setCar((Car) savedInstanceState.getSerializable("car"));
			}
		}
	}

	public String getText(TextView tx_name) {
		return tx_name.getText().toString();
	}
}

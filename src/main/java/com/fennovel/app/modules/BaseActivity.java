/*
 * Abstract base for screens built on the plain platform Activity. onCreate copies the user and car
 * from a saved-state bundle into GlobalData, injects views, registers with MainApplication, looks
 * up nav_bar, calls initNavigationBar and sets layout direction from the stored FLAG.
 * onSaveInstanceState writes the same two objects back, and onDestroy closes any progress dialog
 * and unregisters. The other methods are shortcuts for toasts, Handler messages, one progress
 * dialog, starting activities and dp conversion.
 */
package com.fennovel.app.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.MainApplication;
import com.fennovel.app.R;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.LogUtil;
import com.fennovel.app.common.NetUtil;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.common.ToastUtil;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.UserInfo;
import com.fennovel.app.views.NavigationView;
import com.fennovel.app.views.WaitProgressDialog;
import com.lidroid.xutils.ViewUtils;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity {
    protected LanguageUtil mLanguageUtil;
    /**
     * Assigned to this in onCreate; doFinish relies on it.
     */
    protected Activity activity;
    protected ImageHelper mImageHelper;
    protected NavigationView mNavigation;
    /**
     * Holds at most the latest dialog; showProgressDialog replaces it and closeProgressDialog
     * clears it to null.
     */
    protected WaitProgressDialog mProgressDialog = null;

    /* 生命周期统计 */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        classLog("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        classLog("onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog that is still showing from outliving this activity.
        closeProgressDialog();
        classLog("onDestroy");
        // Undoes the addActivity call made in onCreate.
        MainApplication.getInstance().removeActivity(this);
    }

    public BaseActivity() {
        mLanguageUtil = LanguageUtil.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is non-null only when the activity is recreated; restoring GlobalData this
        // early lets injection, initNavigationBar and subclass code read the user and car.
        if (savedInstanceState != null) {
            GlobalData.setUser((UserInfo) savedInstanceState.getSerializable("userinfos"));
            GlobalData.setCar((Car) savedInstanceState.getSerializable("car"));
        }
        ViewUtils.inject(this);
        activity = this;
        MainApplication.getInstance().addActivity(this);
        classLog("onCreate");
        mImageHelper = new ImageHelper(this);
        // Null when the layout has no nav_bar view. initNavigationBar is still called, so
        // overrides must allow for that; the back listener below is set only when the bar exists.
        mNavigation = (NavigationView) Functions.findViewById(this, R.id.nav_bar);
        initNavigationBar();
        if(mNavigation != null) {
            getNavigation().setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        finish();
                }
            });
        }
        // Flags ar, fa and iw give right-to-left. Anything else, including the "" default when
        // nothing is stored, gives left-to-right. Each check reads the flag through a new SPUtil.
        if (new SPUtil(this).getString("FLAG","").equals("ar")||new SPUtil(this).getString("FLAG","").equals("fa")||new SPUtil(this).getString("FLAG","").equals("iw")){
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }else {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        System.out.println("BaseActivity.onSaveInstanceState()");
        classLog("BaseActivity.onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        // Both objects are added after super so they sit beside the view state; UserInfo and Car
        // implement Serializable, which putSerializable needs.
        outState.putSerializable("userinfos", GlobalData.getUser());
        outState.putSerializable("car", GlobalData.getCar());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        System.out.println("BaseActivity.onRestoreInstanceState()");
        classLog("BaseActivity.onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            GlobalData.setUser((UserInfo) savedInstanceState.getSerializable("userinfos"));
            GlobalData.setCar((Car) savedInstanceState.getSerializable("car"));
        }
    }

    /**
     * Runs inside onCreate after mNavigation is looked up and before the default back listener is
     * attached.
     */
    public abstract void initNavigationBar();

    public ImageHelper getImageLoaderHelper(){
        return mImageHelper;
    }

    public void showToast(String msg,int length){
        ToastUtil.showToast(this,msg,length);
    }

    public void showToast(int strId, int length) {
        ToastUtil.showToast(this,strId,length);
    }

    public void showToast(String msg){
        showToast(msg,1000);
    }

    public void showToast(int strId) {
        showToast(strId,1000);
    }

    public void log(String msg){
        LogUtil.e(msg);
    }

    public void log(String tag, String msg) {
        LogUtil.e(tag,msg);
    }

    public void classLog(String msg) {
        LogUtil.e(getClass().getSimpleName(),msg);
    }

    public NavigationView getNavigation() {
        return mNavigation;
    }

    public void sendMessage(Handler handler,int what){
        sendMessage(handler,what,null);
    }

    /**
     * Builds a fresh Message instead of taking one from the pool; obj may be null and handler must
     * not be.
     */
    public void sendMessage(Handler handler,int what,Object obj){
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    public void sendMessageDelayed(Handler handler,int what,long time){
        sendMessageDelayed(handler,what,null,time);
    }

    public void sendMessageDelayed(Handler handler,int what,Object obj,long time){
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessageDelayed(msg,time);
    }

    /**
     * msg must be non-null because equals is called on it; an empty string becomes the
     * sending_request text. Closing first means a repeat call never leaves an earlier dialog
     * referenced.
     */
    public void showProgressDialog(String msg, boolean isCancel) {
        closeProgressDialog();
        if (msg.equals("")) {
            msg = getString(R.string.sending_request);
        }
        mProgressDialog = new WaitProgressDialog();
        mProgressDialog.show(this, msg, isCancel);
    }

    public void showProgressDialog(String msg) {
        showProgressDialog(msg, true);
    }

    public void showProgressDialog(int strId) {
        showProgressDialog(getString(strId), true);
    }

    public void showProgressDialog(int strId, boolean isCancel) {
        showProgressDialog(getString(strId), isCancel);
    }

    public void doFinish(){
        activity.finish();
    }

    /**
     * With no dialog held this does nothing, so it can be called repeatedly, as onDestroy does.
     */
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
     * A requestCode of 0 or more starts for a result; any negative value, such as the -1 the
     * shorter overloads pass, starts normally. A null bundle adds no extras.
     */
    public void startActivity(Class<?> cls,Bundle bundle,int requestCode) {
        Intent intent = new Intent(this, cls);
        if(bundle != null) {
            intent.putExtras(bundle);
        }
        if(requestCode >= 0) {
            startActivityForResult(intent,requestCode);
        } else {
            startActivity(intent);
        }
    }

    public LayoutInflater getLayout() {
        return (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getLayout(int layoutId) {
        return getLayout().inflate(layoutId, null);
    }

    /**
     * True only when NetUtil reports Functions.NETWORN_NONE.
     */
    public boolean isNetworkDisable() {
        return NetUtil.getNetworkState(this) == Functions.NETWORN_NONE;
    }

    public String getText(TextView editText) {
        return editText.getText().toString();
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, which is cast
     * to 21.
     */
    public int dip2px(float dipValue) {
        final float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

}

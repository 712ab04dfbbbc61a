/*
 * AppCompatActivity counterpart of BaseActivity, with the same helpers and the same save and
 * restore of GlobalData's user and car under "userinfos" and "car". onCreate restores those
 * objects, injects views, registers with MainApplication, finds nav_bar, calls initNavigationBar,
 * wires the back button to finish and picks layout direction from the stored FLAG. Its onDestroy
 * only closes the progress dialog and logs; it makes no removeActivity call.
 */
package com.fennovel.app.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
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

public abstract class BaseActivity2 extends AppCompatActivity {
    /**
     * Fetched from LanguageUtil.getInstance() in the constructor, ahead of onCreate.
     */
    protected LanguageUtil mLanguageUtil;
    protected Activity activity;
    protected ImageHelper mImageHelper;
    /**
     * Stays null when the inflated layout has no nav_bar.
     */
    protected NavigationView mNavigation;
    /**
     * Only the most recent dialog is kept; see showProgressDialog and closeProgressDialog.
     */
    protected WaitProgressDialog mProgressDialog = null;

    /* 生命周期统计 */
    @Override
    protected void onResume() {
        super.onResume();
        // Reports the session resume to Umeng analytics; onPause sends the matching pause.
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
        // A dialog left open is dismissed before the activity goes away.
        closeProgressDialog();
        classLog("onDestroy");
    }

    public BaseActivity2() {
        mLanguageUtil = LanguageUtil.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Present only on recreation; GlobalData is refilled before anything below, including
        // subclass setup, reads the user or car.
        if (savedInstanceState != null) {
            GlobalData.setUser((UserInfo) savedInstanceState.getSerializable("userinfos"));
            GlobalData.setCar((Car) savedInstanceState.getSerializable("car"));
        }
        ViewUtils.inject(this);
        activity = this;
        MainApplication.getInstance().addActivity(this);
        classLog("onCreate");
        mImageHelper = new ImageHelper(this);
        mNavigation = (NavigationView) Functions.findViewById(this, R.id.nav_bar);
        // Called whether or not mNavigation was found, so overrides must tolerate null; it runs
        // before the default back handler is attached.
        initNavigationBar();
        if(mNavigation != null) {
            getNavigation().setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        finish();
                }
            });
        }
        // The ar, fa and iw flags mirror the window to right-to-left; other values and an unset
        // flag, read as "", keep left-to-right.
        if (new SPUtil(this).getString("FLAG","").equals("ar")||new SPUtil(this).getString("FLAG","").equals("fa")
                ||new SPUtil(this).getString("FLAG","").equals("iw")){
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
        // Added after super's own state; UserInfo and Car are Serializable, as putSerializable
        // requires, and onCreate or onRestoreInstanceState read them back.
        outState.putSerializable("userinfos", GlobalData.getUser());
        outState.putSerializable("car", GlobalData.getCar());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        System.out.println("BaseActivity.onRestoreInstanceState()");
        classLog("BaseActivity.onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        // Repeats the onCreate restore, so GlobalData holds the bundled objects after this
        // callback too.
        if (savedInstanceState != null) {
            GlobalData.setUser((UserInfo) savedInstanceState.getSerializable("userinfos"));
            GlobalData.setCar((Car) savedInstanceState.getSerializable("car"));
        }
    }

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

    /**
     * The default length 1000 is passed through to ToastUtil unchanged.
     */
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
     * Creates a new Message on each call; what and obj are copied in, and the handler must be
     * non-null.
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

    /**
     * Same as sendMessage, but the message is delivered after time milliseconds.
     */
    public void sendMessageDelayed(Handler handler,int what,Object obj,long time){
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessageDelayed(msg,time);
    }

    /**
     * Throws on a null msg because equals is called on it; "" falls back to the sending_request
     * string. Any earlier dialog is closed first.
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

    /**
     * Finishes through the activity field, which onCreate sets to this.
     */
    public void doFinish(){
        activity.finish();
    }

    /**
     * Clearing the field after dismiss turns any further call into a no-op.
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
     * A negative requestCode, such as the -1 from the other overloads, means a plain start; 0 and
     * up use startActivityForResult. Extras are added only for a non-null bundle.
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
     * True only when NetUtil's state equals Functions.NETWORN_NONE.
     */
    public boolean isNetworkDisable() {
        return NetUtil.getNetworkState(this) == Functions.NETWORN_NONE;
    }

    public String getText(TextView editText) {
        return editText.getText().toString();
    }

    public int dip2px(float dipValue) {
        final float scale = this.getResources().getDisplayMetrics().density;
        // Example: density 1.5 and 7 dp give 10.5 + 0.5 = 11.0, so 11 pixels.
        return (int) (dipValue * scale + 0.5f);
    }

}

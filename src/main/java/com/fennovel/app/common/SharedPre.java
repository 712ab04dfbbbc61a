/*
 * Wraps one private SharedPreferences file with typed getters and setters for login, device,
 * language and display settings. getInstance(Context) must run before any instance method, because
 * only it opens the static file handle; later calls reuse the first handle and ignore their
 * context. Every setter commits, so the value is written when it returns. Some keys are built at
 * call time from the stored user id or the map type, so those values belong to the current user or
 * map.
 */
package com.fennovel.app.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennovel.app.Constant;

public class SharedPre {

    /**
     * Public and assigned lazily, so it stays null until getInstance has been called.
     */
    public static SharedPre          mSharedPre;
    private static SharedPreferences share      = null;
    public static final String       PET_SHERED_FILE     = "police_shared_file";
    public static final String       USER_ID   = "userid";
    public static final String       USER_ACCOUNT  = "account";
    public static final String       USER_PSWD = "password";
    public static final String       GET_VERIFY_CODE="code";
    public static final String       SP_USER_ACCOUNT = "user_account";
    public static final String       AUTOLOGIN  = "autologin";
    public static final String       SHOWPANORAMAING  = "IsShowPanoramaing";
    public static final String       LANGUAGE         = "language";
    public static final String       JUST_INSTALL = "justinstall";
    public static final String       DEVICE_DEFCARIMEI="imei";
    public static final String       DEVICE_DEFCARSIM="sim";

    public static final String       SHOWMAPONWEBVIEW  = "isshowmaponwebview";

    private SharedPre() {
    }
    /**
     * 获取单例，首次调用时打开共享文件
     */
    public static SharedPre getInstance(Context context) {
        if (share == null)
            share = context.getSharedPreferences(PET_SHERED_FILE, Context.MODE_PRIVATE);// 共享文件
        if (mSharedPre == null) {
            mSharedPre = new SharedPre();
        }
        return mSharedPre;
    }
    /**
     * 设置全局
     */
    public void putString(String key,String value){
        // commit writes on the calling thread and blocks until the write is done.
        share.edit().putString(key, value).commit();
    }
    public String  getString(String key,String defaultValue){
        return share.getString(key, defaultValue);
    }
    // 保存UserID
    public void saveUserID(String userid) {
        share.edit().putString(USER_ID, userid).commit();
    }

    public String getUserID(){
        // Empty string when no id has been saved; the user-based keys below depend on this value.
        return share.getString(USER_ID, "");
    }

    public void saveAccount(String account) {
        share.edit().putString(USER_ACCOUNT, account).commit();
    }
    public String getAccount(){
        return share.getString(USER_ACCOUNT, "");
    }
    //保存验证码
    public void saveVerifyCode(String pass) {
        share.edit().putString(GET_VERIFY_CODE, pass).commit();
    }
    public String getVerifyCode() {
        return share.getString(GET_VERIFY_CODE, "");
    }

    // 保存User密码
    public void saveUserPswd(String pass) {
        share.edit().putString(USER_PSWD, pass).commit();
    }
    public String getUserPswd() {
        return share.getString(USER_PSWD, "");
    }

    //获取账户名
    public String getUserAccount(){
        return share.getString(SP_USER_ACCOUNT, "");
    }

    public void saveAutoLogin(boolean b){
        share.edit().putBoolean(AUTOLOGIN ,b ).commit();
    }
    public boolean getAutoLogin(){
        return share.getBoolean(AUTOLOGIN, false);
    }

    public void setShowpanorama(boolean isShow){
        share.edit().putBoolean(SHOWPANORAMAING ,isShow ).commit();
    }
    public boolean getShowpanorama(){
        return share.getBoolean(SHOWPANORAMAING, true);
    }

    public void setLanguage(String language){
        share.edit().putString(LANGUAGE ,language ).commit();
    }
    public String getLanguage() {
        return share.getString(LANGUAGE, "zh");
    }
    public void saveJustInstall(boolean justinstall) {
        share.edit().putBoolean(JUST_INSTALL, justinstall).commit();
    }
    public boolean getJustInstall(){
        // Reads true until saveJustInstall(false) has been called.
        return share.getBoolean(JUST_INSTALL, true);
    }
    //存用户默认设备IMEI
    public void saveDefCarIMEI(String imei) {
        share.edit().putString(DEVICE_DEFCARIMEI, imei).commit();
    }
    public String getDefCarIMEI() {
        return share.getString(DEVICE_DEFCARIMEI, "");
    }

    //存用户默认设备SIM
    public void saveDefSIM(String sim) {
        share.edit().putString(DEVICE_DEFCARSIM, sim).commit();
    }
    public String getDefSIM(){
        return share.getString(DEVICE_DEFCARSIM, "");
    }

    // 存每个用户的默认设备
    public void setCurUserDefCar(String userid,String imei) {
        // The user id itself is the key, so user 42 maps key 42 to the device IMEI.
        share.edit().putString(userid, imei).commit();
    }
    public String getCurUserDefCar(String userid) {
        return share.getString(userid, "");
    }

    public void setUseWebview(boolean isUseWebview){
        // The key carries Constant.MAP_TYPE as a suffix, so each map type keeps its own flag.
        share.edit().putBoolean(SHOWMAPONWEBVIEW + Constant.MAP_TYPE, isUseWebview).commit();
    }
    public boolean getUseWebview(){
        return share.getBoolean(SHOWMAPONWEBVIEW + Constant.MAP_TYPE, false);
    }

    // 地址的解析方式
    public void saveParseaddressoption(int parse) {
        // The key is parseaddress plus the stored user id, as in parseaddress42; with no saved id
        // it is plain parseaddress.
        share.edit().putInt("parseaddress" + getUserID(), parse).commit();
    }

    public int getParseaddressoption() {
        // Defaults to 1 when this user has no saved option.
        return share.getInt("parseaddress" + getUserID(), 1);
    }

    public void saveGoogleKey(String key) {
        // Stored under the stored user id itself and read back by getGoogleKey.
        share.edit().putString(getUserID(), key).commit();
    }

    public String getGoogleKey() {
        return share.getString(getUserID(), "");
    }
}

/*
 * Keeps update-module values in one SharedPreferences file behind a lazily created singleton. They
 * are the skipped version code used by UpdateManager and a download id.
 */
package com.fennovel.version.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 只限于更新模块的SharedPreferences
 * 用来存取更新所用的数据
 */

public class UpdateShare {

    public static final String UPDATE_SHARE_FILE = "update_shared_file";
    private static SharedPreferences share;
    private static final String VERSION_CODE = "version_code";

    public static UpdateShare mSharedPre;

    private static final String DOWNLOAD_ID = "download_id";

    private UpdateShare(){}

    public static UpdateShare getInstance(Context mContext){
        // The preferences object is fetched once from the first context given and reused by later
        // calls.
        if(share == null){
            share = mContext.getSharedPreferences(UPDATE_SHARE_FILE, Context.MODE_ENABLE_WRITE_AHEAD_LOGGING);
        }
        if(mSharedPre == null){
            mSharedPre = new UpdateShare();
        }
        return mSharedPre;
    }

    /**
     * 存储版本号
     * @param versionCode
     */
    public void saveVersionCode(int versionCode){
        // commit() writes synchronously, so the skipped code is stored before the cancel button
        // dismisses the dialog.
        share.edit().putInt(VERSION_CODE, versionCode).commit();
    }

    /**
     * 获取版本号
     */
    public int getVersionCode(){
        // Returns 1 when nothing has been saved.
        return share.getInt(VERSION_CODE, 1);
    }


    public void saveDownloadId(long downloadId){
        share.edit().putLong(DOWNLOAD_ID, downloadId).commit();
    }

    public long getDownloadId(){
        return share.getLong(DOWNLOAD_ID, 1314520);
    }

}

/*
 * Thin wrapper that reads and writes string settings through the SharedPre instance obtained for
 * the given context; each call is passed straight through to it.
 */
package com.fennovel.app.common;

import android.content.Context;

/**
 * 设置项读写（语言 FLAG、单位 unit），存于 SharedPre 的同一文件
 */
public class SPUtil {
    private SharedPre mSharedPre;

    public SPUtil(Context context) {
        mSharedPre = SharedPre.getInstance(context);
    }

    public String getString(String key, String defaultValue) {
        return mSharedPre.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        mSharedPre.putString(key, value);
    }
}

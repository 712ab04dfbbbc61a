/*
 * Encodes bytes as one Base64 line, because the NO_WRAP flag adds no line breaks.
 */
package com.fennovel.app.common.base64;

import android.util.Base64;

/**
 * Base64 编码（不换行）
 */
public class Base64Utils {
    public static String encode(byte[] data) throws Exception {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}

/*
 * Encodes a string's UTF-8 bytes as single-line Base64 using Android's codec.
 */
package com.fennovel.app.common;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 字符串的Base64编码（UTF-8，不换行），用于记录仪的RTSP地址
 */
public class Base64Util {
    public static String getBase64(String str) {
        return Base64.encodeToString(str.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}

/*
 * Single-method callback receiving an HTTP request's success flag, a code, headers and response
 * text.
 */
package com.fennovel.map.protocol;

import cz.msebera.android.httpclient.Header;

public interface HttpResultCallback {
    /**
     * 网络请求结果回调
     */
   void getResult(boolean isSuccessful, int code, Header[] headers, String response);
}

// Stand-in for the camera QR scanner screen (plain stand-in: no camera; returns what its starting intent carries).
package com.ning.app.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Returns at once. When the starting intent carries the scanned text under "result", the result is
 * RESULT_OK with the intent's extras; otherwise nothing was scanned and the result is RESULT_CANCELED.
 */
public class MipcaActivityCapture extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        if (in != null && in.getStringExtra("result") != null) {
            Intent out = new Intent();
            out.putExtras(in);
            setResult(RESULT_OK, out);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

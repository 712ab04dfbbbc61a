package com.fennovel.app.common;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static Toast toast;


    /**
     * @param ctx
     * @param msg      内容
     * @param duration 显示时间
     */
    public static void showToast(Context ctx, String msg, int duration) {
        if (toast == null) {
            toast = Toast.makeText(ctx.getApplicationContext(), msg, duration);
        }
        toast.setDuration(duration);
        toast.setText(msg);
        toast.show();
    }
    /**
     * @param ctx
     * @param msgid    内容
     * @param duration 显示时间
     */
    public static void showToast(Context ctx, int msgid, int duration) {
        if (toast == null) {
            toast = Toast.makeText(ctx.getApplicationContext(), msgid, duration);
        }
        toast.setDuration(duration);
        toast.setText(msgid);
        toast.show();
    }
    /**
     * @param ctx
     * @param msg 内容
     */
    public static void showToast(Context ctx, String msg) {
        if (msg != null && !msg.equals("")) {
            showToast(ctx, msg, 1000);
        }
    }
    /**
     * @param ctx
     * @param msgid 内容
     */
    public static void showToast(Context ctx, int msgid) {
        showToast(ctx, msgid, 1000);
    }

}

package com.fennovel.app.modules.message.jpush;

import cn.jpush.android.service.JPushMessageReceiver;

/**
 * Extends JPush's JPushMessageReceiver unchanged, keeping its default callbacks.
 */
public class MyJPushMessageReceiver extends JPushMessageReceiver {
}

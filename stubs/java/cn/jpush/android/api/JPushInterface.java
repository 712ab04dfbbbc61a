// Stand-in for the JPush push service (plain stand-in: keeps its state here, nothing leaves the machine).
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Records what the app asks of the push service and answers tag requests with success (0) on the
 * main looper. A push reaches the app as a broadcast with the actions and extras below, which are
 * the ones its receiver (JPushReceiver) handles.
 */
public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static boolean sInited;
    private static boolean sDebug;
    private static boolean sStopped;
    private static Set<String> sTags = new LinkedHashSet<String>();

    public static synchronized void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static synchronized void init(Context context) {
        sInited = true;
    }

    public static synchronized void stopPush(Context context) {
        sStopped = true;
    }

    public static synchronized void resumePush(Context context) {
        sStopped = false;
    }

    public static synchronized boolean isPushStopped(Context context) {
        return sStopped;
    }

    /** Replaces the tags of this device (an empty set clears them) and answers 0 on the main looper. */
    public static void setTags(Context context, Set<String> tags, final TagAliasCallback callback) {
        final Set<String> kept;
        synchronized (JPushInterface.class) {
            sTags = new LinkedHashSet<String>(tags == null ? Collections.<String>emptySet() : tags);
            kept = Collections.unmodifiableSet(new LinkedHashSet<String>(sTags));
        }
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, null, kept);
            }
        });
    }
}

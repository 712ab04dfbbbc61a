/*
 * Handles JPush broadcasts by action. Registration, notification-received, rich push and
 * connection events are logged. A tapped notification's extras are forwarded to MainActivity. A
 * custom message, while a non-empty account is stored, is parsed from its JSON extras into a
 * NotifiPushModel. An info-centre event is then posted on EventBus and a system notification is
 * shown that opens MainActivity. onReceive stores the context and builds the intents that
 * processCustomMessage and notifys then read, so those must run inside the same onReceive call.
 */
package com.fennovel.app.modules.message.jpush;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.fennovel.app.Constant;
import com.fennovel.app.MainActivity;
import com.fennovel.app.MainApplication;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.LogUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.EventBusModel;
import com.fennovel.app.entitys.NotifiPushModel;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JPushReceiver extends BroadcastReceiver {
    public static final String JPUSH_MODEL = "msg_model";
    public static final String JPUSH_CLICK = "msg_click";
    public static final String MSG_RECIVER_ACTION = "com.fennovel.app.modules.message.MSG_RECIVER_ACTION";
    private static final String TAG = "JPush";
    /**
     * Rebuilt on every broadcast; used only when a notification is opened.
     */
    private Intent mIntent;
    /**
     * Created only on the custom-message path, just before processCustomMessage; notifys relies on
     * it being set.
     */
    private Intent mAlarmIntent;
    private final String PACKAGENAME_CARMATRIX="com.fennovel.carmatrix";
    private static final String ALARM_TYPE = "alarm";          // 警告消息
    private static final String NOTICE_TYPE = "notice";       // 通告消息
    private static final String SHOP_TYPE = "shop";
    private static final String CHANNEL_ID = "jpush_custom_message";

    /**
     * Set first in onReceive so formatTime can read the language preference.
     */
    private Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
      this.context=context;
        mIntent = new Intent(context, MainActivity.class);
        Bundle bundle = intent.getExtras();
        Log.i(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            Log.i(TAG, "[MyReceiver] 接收Registration Id : " + regId);

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
            String account = SharedPre.getInstance(MainApplication.getInstance()).getAccount();
            // Custom messages are dropped unless a non-empty account is stored.
            if (!account.equalsIgnoreCase("")) {
                mAlarmIntent = new Intent();
                mAlarmIntent.putExtra("type",1);
                processCustomMessage(context, bundle);
            }
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.i(TAG, "[MyReceiver] 接收到推送下来的通知");
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.i(TAG, "[MyReceiver] 用户点击打开了通知");
            // All JPush extras are copied over. NEW_TASK is required to start an activity from a
            // receiver context. CLEAR_TOP brings an existing MainActivity forward and clears any
            // activities above it.
            mIntent.putExtras(bundle);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
            Log.i(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
            Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Log.i(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // The notification id and connection flag are read with their own typed getters, because
        // getString returns null for a non-String value.
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private void processCustomMessage(Context context, Bundle bundle) {
        String message = bundle.getString("cn.jpush.android.MESSAGE");
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        LogUtil.i("lun", "push msg=" + message);
        LogUtil.i("lun", "push extras=" + extras);
        try {
            // Any failure is caught here, including a parse error or a null model from empty
            // extras, or an exception from notifys, so a bad message is dropped without failing
            // the receiver. The EventBus post comes before notifys, so listeners are told even if
            // building the notification fails.
            NotifiPushModel model = new Gson().fromJson(extras, NotifiPushModel.class);
            model.message = message;
            EventBus.getDefault().post(new EventBusModel(EventBusModel.TYPE_INFO_CENTER));
            notifys(context, model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void notifys(Context context, NotifiPushModel model) {
            mAlarmIntent.setClass(context, MainActivity.class);
            mAlarmIntent.putExtra(JPUSH_CLICK, true);
            mAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT means all alarm notifications share one
            // PendingIntent. Tapping an older one delivers the latest extras. Android 12+ needs
            // FLAG_IMMUTABLE (or MUTABLE) stated.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Current millis cut to int give each message its own notification id, so a new alert
            // does not replace the previous one.
            int id = (int) System.currentTimeMillis();
            String appName = context.getString(R.string.app_name);
            formatTime(model.pushTime);
            String disTime = LanguageUtil.getInstance().getString("alarm_content");
            // Fills the localized template with statusName and devName, or imei when devName is
            // empty.
            String disStatus = String.format(disTime, model.statusName, model.devName.length() > 0 ? model.devName : model.imei);
            // Newlines become tabs so the text reads on one line in the collapsed notification.
            String ticker = disStatus.replaceAll("\n", "\t"); //格式化替换
            Log.e("test",ticker+"****"+model.statusName);
            // Input and output patterns match, so only the zone changes; a device at UTC+8 shows a
            // pushed 10:00:00 as 18:00:00.
            String utcTime = utc2Local(model.pushTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;
            // The small_icon resource is used only for the google map type in one specific
            // package; every other build uses the launcher icon.
            if (Constant.MAP_TYPE.equalsIgnoreCase("google")&&context.getPackageName().equals(PACKAGENAME_CARMATRIX)){
                if (Build.VERSION.SDK_INT >= 26) {//Android 8.0及以上需要NotificationChannel
                            // All messages share one channel. It must exist before the builder
                            // uses its id on API 26+.
                            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,appName, NotificationManager.IMPORTANCE_HIGH); //通道的相关信息
                            mNotificationManager.createNotificationChannel(channel); //把该渠道添加到通知管理器中
                            notification = new Notification.Builder(context,CHANNEL_ID)
                                    .setSmallIcon(R.drawable.small_icon)
                                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                                    .setTicker(appName)
                                    .setContentTitle(appName)
                                    .setContentText(ticker)
                                    .setContentInfo(utcTime)
                                    .setWhen(System.currentTimeMillis())
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .build();

                } else {
                    // Before API 26 there are no channels; auto-cancel for this builder is added
                    // later through flags.
                    notification = new Notification.Builder(context)
                            .setSmallIcon(R.drawable.small_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                            .setTicker(appName)
                            .setContentTitle(appName)
                            .setContentText(ticker)
                            .setContentInfo(utcTime)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pendingIntent)
                            .build();
                }
            }else{
                if (Build.VERSION.SDK_INT >= 26) {//Android 8.0及以上需要NotificationChannel
                            // Recreating the channel on each message is harmless, since creating a
                            // channel whose id already exists keeps the existing one.
                            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,appName, NotificationManager.IMPORTANCE_HIGH); //通道的相关信息
                            mNotificationManager.createNotificationChannel(channel); //把该渠道添加到通知管理器中
                            notification = new Notification.Builder(context,CHANNEL_ID)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                                    .setTicker(appName)
                                    .setContentTitle(appName)
                                    .setContentText(ticker)
                                    .setContentInfo(utcTime)
                                    .setWhen(System.currentTimeMillis())
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .build();

                } else {
                    notification = new Notification.Builder(context)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                            .setTicker(appName)
                            .setContentTitle(appName)
                            .setContentText(ticker)
                            .setContentInfo(utcTime)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pendingIntent)
                            .build();
                }
            }

            // Adds auto-cancel for the pre-26 builders, which do not set it. DEFAULT_ALL asks for
            // default sound, vibration and lights, which on API 26+ are governed by the channel
            // instead.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_ALL;

            mNotificationManager.notify(id, notification);
    }

    /**
     * Expects "yyyy-MM-dd HH:mm..." with fixed positions and at least 16 characters. Unless the
     * language is "zh", it returns "HH:mm" plus AM/PM, then day, month name and year. Hour 14,
     * minute 30, day 05, month 07 gives "14:30PM,05 July,"+year; the hour stays in 24-hour form.
     */
    private String formatTime(String pushTime) {
        String vLanguage = SharedPre.getInstance(context).getLanguage();
        Log.e("yzy", "formatTime---vLanguage: " + vLanguage);

        // For Chinese the input is returned unchanged.
        if ("zh".equalsIgnoreCase(vLanguage)) {
            return pushTime;
        }
        StringBuffer target = new StringBuffer();
        String year = pushTime.substring(0, 4);
        String month = pushTime.substring(5, 7);
        String day = pushTime.substring(8, 10);
        String hour = pushTime.substring(11, 13);
        target.append(hour + ":" + pushTime.substring(14, 16));
        int vHour = Integer.parseInt(hour);
        if (vHour >= 12) {
            target.append("PM,");
        } else {
            target.append("AM,");
        }

        target.append(day+" ");
        // A month outside 01-12 keeps its two digits with no comma.
        switch (month) {
            case "01":
                month = "Jan,";
                break;
            case "02":
                month = "Feb,";
                break;
            case "03":
                month = "Mar,";
                break;
            case "04":
                month = "Apr,";
                break;
            case "05":
                month = "May,";
                break;
            case "06":
                month = "June,";
                break;
            case "07":
                month = "July,";
                break;
            case "08":
                month = "Aug,";
                break;
            case "09":
                month = "Sept,";
                break;
            case "10":
                month = "Oct,";
                break;
            case "11":
                month = "Nov,";
                break;
            case "12":
                month = "Dec,";
                break;

        }
        target.append(month+year);
        Log.e("yzy", "formatTime: "+target.toString() );
        return target.toString();
    }

    /*
       UTC时间转本地时间
       */
    public static String utc2Local(String dateStr, String inputPattern, String outputPattern) {
        // The text is read as UTC and written in the device's default zone, so the same instant is
        // shown in local time.
        SimpleDateFormat sdf = new SimpleDateFormat(inputPattern);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat sdf2 = new SimpleDateFormat(outputPattern);
        sdf2.setTimeZone(TimeZone.getDefault());
        dateStr = sdf2.format(date.getTime());

        return dateStr;
    }
}

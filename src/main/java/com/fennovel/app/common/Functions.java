/*
 * Static helpers shared across the app: null-safe string checks, relative-time and date formatting
 * built on SimpleDateFormat, vibration, app version lookup, JPEG compression with downscaling,
 * screen and soft-keyboard access, unit conversions, list de-duplication, network-type detection
 * and click throttling. The date helpers chain together: DateStr1ToDateStr2 parses with
 * DateStr2Date and, on success, reformats with Date2Str. The only mutable state is lastClickTime,
 * which is read and written by isFastDoubleClick. The NETWORN_* constants are the codes that
 * HttpRequest compares against before sending requests.
 */
package com.fennovel.app.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Functions {

    /**
     * Patterns passed to SimpleDateFormat. Format 1 gives the day only, format 2 adds the time to
     * the second, and format 3 gives the same fields as format 2 as a 14-digit run with no
     * separators.
     */
    static final String DATE_FORMAT_1 = "yyyy-MM-dd";
    static final String DATE_FORMAT_2 = "yyyy-MM-dd HH:mm:ss";
    static final String DATE_FORMAT_3 = "yyyyMMddHHmmss";

    /*
     * 判断一个字符串是否有效 有效的字符串必须是不为null，去掉所有空格回车符等之后，字符串长度不为空
     */
    public static boolean isEmpty(String value) {

        // trim() drops leading and trailing characters up to and including space. So null, "" and
        // "  \n" all count as empty, while " a " does not.
        return value == null ? true : value.trim().isEmpty();

    }

    /**
     * Null-safe equality: two nulls are equal, and null against a non-null string is not.
     */
    public static boolean isEquals(String a, String b) {

        if (a == null) {
            return b == null;
        } else {
            return a.equals(b);
        }

    }

    /*
     *
     * 获取获取时间距离当前时间的 时间描述.
     * 以millis为单位
     */
    public static String distanceCurTimeDes(long millis) {
        // Picks the coarsest unit that fits the elapsed time and truncates with integer division.
        // For example, a time 90,000 ms ago falls in the minute branch, and 90000 / 60000 = 1
        // gives "1分钟前".
        StringBuffer strDes = new StringBuffer();
        long distance = 0;
        //传入的时间和当前时间 的距离
        distance = System.currentTimeMillis() - millis;
        // Anything from 24 h up to 48 h ago reads "昨天" whatever the calendar day. Anything older
        // falls through to a yyyy-MM-dd date.
        if (distance > 0) {
            if (distance < DateUtils.MINUTE_IN_MILLIS) {
                strDes.append(distance / 1000);
                strDes.append("秒前");
            } else if (distance < DateUtils.HOUR_IN_MILLIS) {
                strDes.append(distance / DateUtils.MINUTE_IN_MILLIS);
                strDes.append("分钟前");
            } else if (distance < DateUtils.DAY_IN_MILLIS) {
                strDes.append(distance / DateUtils.HOUR_IN_MILLIS);
                strDes.append("小时前");
            } else if (distance < DateUtils.DAY_IN_MILLIS * 2) {
                strDes.append("昨天");
            } else {
                /*
                 *昨天之前
                 */
                strDes.append(formatLongToStr(millis, DATE_FORMAT_1));
            }
        } else {
            // Times equal to now or in the future, including a skewed device clock, all collapse
            // to zero seconds.
            strDes.append("0秒前");
        }
        return strDes.toString();

    }

    /**
     * T is inferred from the variable the caller assigns to. A mismatched view type fails with
     * ClassCastException at the assignment, not inside this method.
     */
    public static <T extends View> T findViewById(View container, int viewId) {

        return container.findViewById(viewId);

    }

    public static <T extends View> T findViewById(Activity context, int viewId) {
        return context.findViewById(viewId);

    }

    /**
     * 将毫秒转为字符串
     *
     * @param time   单位是毫秒
     * @param format 时间的格式
     * @return
     */
    public static String formatLongToStr(long time, String format) {
        // A new SimpleDateFormat is built on each call, so there is no shared formatter between
        // threads. It uses the device's default locale and time zone.
        Date date = new Date(time);//单位是毫秒
        SimpleDateFormat sdf1 = new SimpleDateFormat(format);
        String date1 = sdf1.format(date);
        return date1;
    }

    /**
     * 返回时间格式为 "yyyy-MM-dd HH:mm:ss" 大小为时分
     *
     * @param date
     * @return
     */
    public static String strToHourAndMinStr1(String date) {
        // Input must match yyyy-MM-dd HH:mm:ss. The seconds are dropped in the output, and input
        // that does not parse is returned unchanged.
        return DateStr1ToDateStr2(date, DATE_FORMAT_2, "yyyy-MM-dd HH:mm");
    }

    /**
     * 将字符串按照一个日期格式，转为另一个日期的字符串
     *
     * @param dateSource
     * @param format1
     * @param format2
     * @return
     */
    public static String DateStr1ToDateStr2(String dateSource, String format1, String format2) {
        Date date = Functions.DateStr2Date(dateSource, format1);
        // A null from DateStr2Date means the parse failed, so the source text is passed back
        // instead of throwing.
        return date == null ? dateSource : Functions.Date2Str(date, format2);
    }

    /**
     * 参数是毫秒
     *
     * @param time
     * @return
     */
    public static String longToDateFormat1(long time) {
        return formatLongToStr(time, DATE_FORMAT_1);
    }

    /**
     * 参数是毫秒
     *
     * @param time
     * @return
     */
    public static String longToDateFormat2(long time) {
        return formatLongToStr(time, DATE_FORMAT_2);
    }

    /**
     * 参数是毫秒
     *
     * @param time
     * @return
     */
    public static String longToDateFormat3(long time) {
        return formatLongToStr(time, DATE_FORMAT_3);
    }


    /**
     * 将Date转为某格式的字符串
     *
     * @param date   日期
     * @param format SimpleDateFormat可以识别的格式
     * @return
     */
    public static String Date2Str(Date date, String format) {
        SimpleDateFormat sdf1 = new SimpleDateFormat(format);
        String date1 = sdf1.format(date);
        return date1.replaceAll("'", "");
    }

    public static Date DateStr2Date(String date, String format) {
        SimpleDateFormat sdformat = new SimpleDateFormat(format);
        try {
            // parse() reads from the start of the string and may leave trailing text unread. Input
            // that fails throws ParseException, which is turned into a null return below.
            return sdformat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 震动
     *
     * @param ctx
     * @param time
     */
    public static void Vibrate(Context ctx, long time) {
        Vibrator viber = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        viber.vibrate(time);
    }

    /**
     * 震动
     *
     * @param ctx
     * @param milliseconds 震动的循环模式 {0,1000} 结果 为0时立即震动1s, [0,1000,1000,2000] 先0一秒，立刻震动1秒，再暂时1秒，立刻震动2秒
     *                     再暂时1秒
     * @param flag
     */
    public static void Vibrate(Context ctx, long[] milliseconds, boolean flag) {
        Vibrator viber = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // With flag true, the pattern repeats from array index 1 until cancelled. With flag false
        // (-1), it plays once.
        viber.vibrate(milliseconds, flag ? 1 : -1);
    }

    public static String getAppVersion(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        // "1.0" is returned only if the app's own package cannot be looked up.
        String ver = "1.0";
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            ver = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }

    public static boolean compressImageToJpg(String pathin, String pathout) {
        try {

            BitmapFactory.Options option = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel with no alpha, which halves decode memory compared
            // with ARGB_8888.
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(pathin, option);
            if (bitmap == null) return false;
            Bitmap bitmap2 = bitmap;
            int current = bitmap.getWidth() * bitmap.getHeight();
            // The cap is a pixel count (640,000), not an edge length. So a 900×700 image (630,000
            // px) passes through unscaled with a 900 px edge.
            int max = 800 * 800;
            if (current > max) {
                // 按最长边缩放到800
                int maxEdge = Math.max(bitmap.getWidth(), bitmap.getHeight());
                // Scales so the longest edge becomes 800, keeping the aspect ratio. For example,
                // 1600×1200 gives 1,920,000 px > 640,000; scale = 1600 / 800 = 2.0, giving
                // 800×600.
                float scale = (float) maxEdge / 800;
                int newWidth = (int) (bitmap.getWidth() / scale);
                int newHeight = (int) (bitmap.getHeight() / scale);
                bitmap2 = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

            }

            FileOutputStream outputstream = new FileOutputStream(pathout); // 将要保存图像的路径
            // Writes JPEG at quality 90 regardless of the source format.
            bitmap2.compress(Bitmap.CompressFormat.JPEG, 90, outputstream);
            outputstream.flush();
            outputstream.close();
            bitmap.recycle();
            // When no scaling happened, bitmap2 is the same object as bitmap and is already
            // recycled, so this check avoids a second recycle.
            if (!bitmap2.isRecycled())
                bitmap2.recycle();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int getScreenWidth(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // 得到屏幕宽度
        return wm.getDefaultDisplay().getWidth();
    }


    public static int getScreenHeight(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // 得到屏幕高度
        return wm.getDefaultDisplay().getHeight();
    }

    /*
     * 关闭输入键盘
     */
    public static void closeIMM(Activity ctx, View view) {
        InputMethodManager mInputMethodManager = (InputMethodManager) ctx.getSystemService(ctx.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow is only called when the input method reports itself active.
        if (mInputMethodManager.isActive()) {
            mInputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /*
     * 关闭或者打开键盘的切换
     */
    public static void toggleSoftIMM(Activity ctx, View view) {
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(view.getWindowToken(), 0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static double decimals2(double value) {
        // new BigDecimal(double) keeps the exact binary value before rounding half-up to 2 places.
        // So 1.005, stored as 1.00499999…, becomes 1.0.
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 秒转换时分秒
     *
     * @param seconds
     * @return
     */
    public static String secToTime(int seconds, Context ctx) {
        // Splits seconds into units with integer math. For example, 3725 gives minute = 62, which
        // is ≥ 60, so hour = 1, minute = 2, second = 3725 − 3600 − 120 = 5. The unit words come
        // from string resources.
        int time = seconds;
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0)
            return "0" + ctx.getString(R.string.minute) + "0" + ctx.getString(R.string.seconds);
        else if (time < 60)
            return time + ctx.getString(R.string.seconds);
        else {
            minute = time / 60;
            if (minute < 60) {
                second = time % 60;
                timeStr = (unitFormat(minute) + ctx.getString(R.string.minute) + unitFormat(second) + ctx.getString(R.string.seconds));
            } else {
                hour = minute / 60;
                //将超过99小时的数据筛选出来 返回固定的数据  99:59:59
                if (hour > 99) {
                    return "99:59:59";
                }
                minute = minute % 60;
                second = time - hour * 3600 - minute * 60;
                timeStr = (unitFormat(hour) + ctx.getString(R.string.hour) + unitFormat(minute) + ctx.getString(R.string.minute) + unitFormat(second) + ctx.getString(R.string.seconds));
            }
        }
        return timeStr;
    }

    /**
     * Both branches give plain decimal digits with no padding, so 5 becomes "5" and 12 becomes
     * "12".
     */
    public static String unitFormat(int num) {
        String retStr = null;
        if (num >= 0 && num < 10)
            retStr = Integer.toString(num);
        else
            retStr = "" + num;
        return retStr;
    }

    /**
     * 返回当前系统语言
     */
    public static String getLanguage(Context mContext) {

        String language = "";

        // Reads the language of the configuration's primary locale as an ISO 639 code such as "zh"
        // or "en".
        language = mContext.getResources().getConfiguration().locale.getLanguage();

        return language;
    }

    /**
     * 返回时区
     *
     * @return
     */
    public static String getTimeZone() {
        String currentTimeZone = TimeZoneUtil.getCurrentTimeZone();
        LogUtil.log("timeZone=" + currentTimeZone);
        // The current zone is logged before its hour offset is converted to a string.
        return TimeZoneUtil.offsetHours(currentTimeZone) + "";
    }

    public static int dp2px(Context ctx, float dp) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds non-negative results to the nearest pixel. For
        // example, 10 dp at density 2.75 is 27.5, which becomes 28.
        return (int) (dp * scale + 0.5f);
    }


    /**
     * description：去除list中重复的数据
     *
     * @return ArrayList
     */
    public static ArrayList getList(List list) {
        // Keeps the first occurrence of each element, compared with equals(), in the original
        // order. Each contains() scans temp, so the cost grows quadratically with list size.
        ArrayList temp = new ArrayList();

        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object appPointMsgComment = it.next();
            if (!temp.contains(appPointMsgComment)) {
                temp.add(appPointMsgComment);
            }
        }

        return temp;

    }

    //检查当前网络状态
    public static int getNetworkState(Context ctx) {
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
        // 获取代表联网状态的NetWorkInfo对象
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi is checked first, so it wins when both Wi-Fi and mobile are up. A CONNECTING state
        // already counts as available.
        if (wifiInfo != null) {
            NetworkInfo.State wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
                return NETWORN_WIFI;
        }
        NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null) {
            NetworkInfo.State mobile = mobileInfo.getState();
            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
                return NETWORN_MOBILE;
            else
                return NETWORN_NONE;
        }
        return NETWORN_NONE;
    }

    /**
     * Codes returned by getNetworkState. HttpRequest compares NetUtil's result against
     * NETWORN_NONE to fail requests early.
     */
    public static final int NETWORN_NONE = 0;
    public static final int NETWORN_WIFI = 1;
    public static final int NETWORN_MOBILE = 2;

    public static int dip2px(Context ctx, float dip) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }

    /**
     * description：判断是是否为体验账号
     *
     * @return boolean
     */
    public static boolean isTasteAccount(Context ctx) {
        // A missing user, or a user whose type is null, always counts as a trial account.
        // Otherwise, both the stored account must equal the fixed literal and isExperience must be
        // "1".
        if (GlobalData.getUser() == null || GlobalData.getUser().type == null) return true;
        return SharedPre.getInstance(ctx).getAccount().equals("test123") && GlobalData.getUser().isExperience.equals("1");
    }

    /**
     * Static, so one timestamp is shared by every caller in the process. A quick tap on one view
     * suppresses a tap on any other view.
     */
    private static long lastClickTime;  //上次点击的时间

    /**
     * description：是否快速点击
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A fast click returns true without updating lastClickTime, so the 1000 ms window runs
        // from the last accepted click. A non-positive difference, such as after the clock moves
        // back, counts as accepted.
        if (0 < timeD && timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

}

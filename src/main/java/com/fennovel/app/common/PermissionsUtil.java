/*
 * Checks a fixed set of runtime permissions against an activity and asks the system for every one
 * still missing. Before asking, it may show a non-cancelable dialog that either opens the app's
 * settings page or exits. The dialog appears only when the first missing permission needs no
 * rationale and the app is past its first run. Results reach the activity under request code 1,
 * and a return from settings arrives under code 2.
 */
package com.fennovel.app.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {

    /**
     * Order matters: only the first missing entry decides whether the dialog appears.
     */
    private static String[] PERMISSIONS_GROUP = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,            
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            android.Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Passed to requestPermissions, so the activity's permission-result callback receives this
     * value.
     */
    private static final int REQUEST_STATUS_CODE = 1;
    private static final int REQUEST_PERMISSION_SETTING = 2;


    /**
     * 检测所申请的动态权限是否获取
     */
    public static void checkAndRequestPermissions(final Activity activity) {
        List<String> needRequestList = new ArrayList<>();
        for (String permission : PERMISSIONS_GROUP) {
            if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(activity, permission)) {
                needRequestList.add(permission);
            }
        }
        String[] deniedPermissions = needRequestList.toArray(new String[needRequestList.size()]);
        if (deniedPermissions.length > 0) {
            // 只检查第一个未授予的权限
            if (!showRationaleUI(activity, needRequestList.get(0)) && !isAppFirstRun(activity)) {//是否应该显示UI 如果应该显示 返回true
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(LanguageUtil.getInstance().getString("set_permission")).setTitle(LanguageUtil.getInstance().getString("warning")).setIcon(R.drawable.logo)
                        .setPositiveButton(LanguageUtil.getInstance().getString("toseting"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                            }
                        })
                        .setNegativeButton(LanguageUtil.getInstance().getString("common_text_exit"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Exit clears the global user and all of the app's notifications
                                // before closing the activity.
                                GlobalData.setUser(null);
                                ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                                activity.finish();
                            }
                        });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            // Runs whether or not the dialog was shown, so the dialog and the system prompt can
            // both appear.
            requestPermissions(activity, deniedPermissions);
        }
    }

    /**
     * 是否应该显示UI提示
     */
    public static boolean showRationaleUI(Activity activity, String deniedPermission) {
        // Android returns false both before any request and after the user chose not to be asked
        // again.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, deniedPermission);
    }


    /**
     * 执行权限申请
     */
    public static void requestPermissions(Activity activity, String[] deniedPermissions) {
        ActivityCompat.requestPermissions(activity, deniedPermissions, REQUEST_STATUS_CODE);
    }

    public static boolean isAppFirstRun(Activity activity){
        // Every call writes false, so true comes back only once, until the config preferences are
        // cleared.
        SharedPreferences sp = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        boolean firstRun = sp.getBoolean("first_run", true);
        if (firstRun){
            editor.putBoolean("first_run", false);
            editor.commit();
            return true;
        }
        editor.putBoolean("first_run", false);
        editor.commit();
        return false;
    }
}

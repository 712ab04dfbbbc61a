/*
 * Checks a server for a newer app version and, if one applies, shows an update dialog that can
 * start DownloadAppService. checkUpdate fetches JSON with Volley and stores the version details in
 * fields. isUpdate then compares the remote version code with the installed one and with a skipped
 * code kept in UpdateShare. showNoticeDialog builds the dialog from those fields. Its install
 * button starts the download, and its cancel button can record the version as skipped.
 */
package com.fennovel.version.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *手动进行版本检测更新
 */
public class UpdateManager {
    private static final String TAG = "version";
    /**
     * 相关属性
     */
    private String mVersionName, mVersionCode, mCreationTime, mContent, mVersionNo, mVersionUrl;
    /**
     * Installed versionCode; it keeps its previous value (0 at first) if the package lookup fails.
     */
    private int localVersion;
    /**
     * Result of the last isUpdate decision; returned unchanged when no version code has been
     * received.
     */
    private boolean isUpdateVersion = false; //是否更新
    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 升级对话框
     */
    private Dialog mDialog;
    /**
     * 文件名
     */
    private String mFileName;
    /**
     * 选择忽略版本
     */
    private int mIgnoreVersionCode;
    /**
     * 是否忽略此次版本
     */
    private CheckBox cbIgnore;
    private Button btnCancel;

    /**
     * Optional; its stopDialog is called as soon as either Volley callback runs, before any
     * parsing.
     */
    private IStopDialog mIStop;

    /**
     * 构造函数
     *
     * @param context
     */
    public UpdateManager(Context context) {
        this.mContext = context;
    }
    public UpdateManager(Context context, IStopDialog iStopDialog) {
        this.mContext = context;
        this.mIStop = iStopDialog;
    }

    public void setStopDialog(IStopDialog iStopDialog){
        this.mIStop = iStopDialog;
    }
    /**
     * Set by checkUpdate and read by isUpdate for its toast, so isUpdate relies on checkUpdate
     * running first.
     */
    String version_is_latest;

    /**
     * All user-facing text is passed in: the latest-version toast, the failure toast, the
     * version-line format string and both button labels. Flag 1 adds toasts for failures and
     * up-to-date results and hides the skip checkbox.
     */
    public void checkUpdate(String route, final int flag,String version_is_latest, final String version_operation_failed, final String versionApp_version,
                            final String versionUpdateNow,final String versionNotNow) {
        Log.e("UpdateManager","--url--: " + route);

        this.version_is_latest = version_is_latest;
        // A fresh queue for each call; both callbacks stop it once the single request completes.
        final RequestQueue mRequestQueue = Volley.newRequestQueue(mContext);
        // A null request body makes this a GET request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(route, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mRequestQueue.stop();
                if(mIStop != null){
                    mIStop.stopDialog();
                }
                Log.e("UpdateManager","--response--: " + response.toString());
                try {
                    int errorCode = response.getInt("code");
                    // Code 0 carries version data, and 1003 only shows a toast when flag is
                    // nonzero. For any other code the fields keep values from an earlier
                    // successful check, and the update decision below still runs.
                    if(errorCode == 0){
                        JSONObject jsonObject =  response.getJSONObject("data");
                        mVersionName = jsonObject.getString("appName");
                        mCreationTime = jsonObject.getString("updateDate");
                        mFileName = jsonObject.getString("fileName");
                        mVersionNo = jsonObject.getString("versionNo");
                        mVersionCode = jsonObject.getString("versionCode");
                        mVersionUrl = jsonObject.getString("downUrl");
                        mContent = jsonObject.optString("content", null);
                        Log.e("UpdateManager","--mVersionUrl--: " + mVersionUrl);
                    }else if(flag != 0  && errorCode == 1003){
                        Toast.makeText(mContext, version_is_latest, Toast.LENGTH_SHORT).show();
                    }
                    // This app's own package name, which isUpdate needs to read the installed
                    // versionCode; it stays null if the lookup fails.
                    String packageName = null;
                    try {
                        packageName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).packageName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if(isUpdate(packageName, flag)){
                        showNoticeDialog(flag, versionApp_version, versionUpdateNow, versionNotNow);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mRequestQueue.stop();
                if(mIStop != null){
                    mIStop.stopDialog();
                }
                Log.d("version", "onErrorResponse: " + error.toString());
                // Only flag 1 reports request failures to the user.
                if(flag == 1){
                    Toast.makeText(mContext, version_operation_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Decides whether to offer an update. With remote 12 and local 10, the result is true for any
     * flag unless 12 is the skipped code. If 12 was skipped, flag 1 still returns true while other
     * flags return false. With remote 10 and local 10, flag 1 returns false and shows the
     * latest-version toast. The skipped code defaults to 1 when none was saved.
     */
    protected boolean isUpdate(String packageName, int flag) {
        if(mVersionCode != null){
            int remoteVersion = Integer.parseInt(mVersionCode);

            try {
                localVersion = mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            mIgnoreVersionCode = UpdateShare.getInstance(mContext).getVersionCode();
            if(remoteVersion > localVersion && remoteVersion != mIgnoreVersionCode){
                isUpdateVersion = true;
            }else if(flag == 1){
                if(localVersion >= remoteVersion){
                    isUpdateVersion = false;
                    Toast.makeText(mContext, version_is_latest, Toast.LENGTH_SHORT).show();
                }else{
                    isUpdateVersion = true;
                }
            }else{
                isUpdateVersion = false;
            }
        }
        return isUpdateVersion;
    }

    protected void showNoticeDialog(final int flag, String versionApp_version,
                                    String versionUpdateNow,String versionNotNow) {
        RelativeLayout layout = (RelativeLayout) LayoutInflater
                .from(mContext).inflate(R.layout.version_update_dialog, null);
        ImageView wifiFlag = (ImageView) layout.findViewById(R.id.version_update_wifi_indicator);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = cm == null ? null : cm.getActiveNetworkInfo();
        // The Wi-Fi indicator is shown when there is no active network or the active one is not
        // Wi-Fi.
        if (activeInfo == null || activeInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            wifiFlag.setVisibility(View.VISIBLE);
        }

        Button btnInstall = (Button) layout.findViewById(R.id.version_update_id_ok);
        btnInstall.setText(versionUpdateNow);
        btnCancel = (Button) layout.findViewById(R.id.version_update_id_cancel);
        btnCancel.setText(versionNotNow);
        cbIgnore = (CheckBox) layout.findViewById(R.id.version_update_id_check);
        TextView tvContent = (TextView) layout.findViewById(R.id.version_update_content);
        TextView tvVersion = (TextView) layout.findViewById(R.id.version);

        mDialog = new AlertDialog.Builder(mContext).create();
        // show() must come before setContentView on the window, because showing an AlertDialog
        // installs its own layout, which would replace the custom one.
        mDialog.show();
        mDialog.getWindow().setContentView(layout);
        // Tapping outside does not dismiss it; the buttons do.
        mDialog.setCanceledOnTouchOutside(false);

        // With flag 1 the skip checkbox is hidden, so the version cannot be skipped from this
        // dialog.
        if(flag == 1){
            cbIgnore.setVisibility(View.GONE);
        }

        if (mVersionNo != null && mCreationTime != null) {
            // The format string receives the version number and then the update date.
            tvVersion.setText(String.format(versionApp_version, mVersionNo, mCreationTime));
        }
        if (mContent != null) {
            tvContent.setText(Html.fromHtml(mContent));
        }

        btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Dismisses first, then starts DownloadAppService with the URL, file name and app
                // name from the last check.
                mDialog.dismiss();
                toDownloadService();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When checked, the remote versionCode is saved, so later isUpdate calls with a
                // flag other than 1 treat it as skipped; the dialog closes either way.
                if(cbIgnore.isChecked()){
                    mIgnoreVersionCode = Integer.parseInt(mVersionCode);
                    UpdateShare.getInstance(mContext).saveVersionCode(mIgnoreVersionCode);
                    Log.d(TAG, "onClick: " + cbIgnore.isChecked());
                    mDialog.dismiss();
                }
                mDialog.dismiss();
            }
        });
    }


    private void toDownloadService(){
        Intent intent = new Intent(mContext, DownloadAppService.class);
        intent.putExtra(DownloadAppService.DOWNLOAD_URL, mVersionUrl);
        intent.putExtra(DownloadAppService.DOWNLOAD_FILE_NAME, mFileName);
        intent.putExtra(DownloadAppService.DOWNLOAD_APP_NAME, getApkName());
        mContext.startService(intent);
    }

    //获得应用程序的名称
    public String getApkName(){
        // Used as the DownloadManager notification title.
        String apkName = mContext.getString(R.string.app_name);
        return apkName;
    }
}

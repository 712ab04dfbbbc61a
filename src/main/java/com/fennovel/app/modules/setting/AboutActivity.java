/*
 * Shows the about screen: the app name and version, rows that open the new-features,
 * privacy-policy and contact screens, and a row that checks for an app update. onCreate fills in
 * localized labels, wires the row clicks through initView, reads the version from PackageManager,
 * mirrors the arrows for right-to-left languages and sets whether the update row is visible.
 * Tapping the update row checks for a network connection, opens a progress dialog and then calls
 * versionUpdate, which passes a request URL and localized messages to UpdateManager. The activity
 * registers itself as IStopDialog, and stopDialog closes that progress dialog.
 */
package com.fennovel.app.modules.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.Constant;
import com.fennovel.app.MainApplication;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.NetUtil;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.version.update.IStopDialog;
import com.fennovel.version.update.UpdateManager;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

@ContentView(R.layout.setting_about)
public class AboutActivity extends BaseActivity implements View.OnClickListener, IStopDialog {

    @ViewInject(R.id.tv_now_version)
    TextView mVersion;
    @ViewInject(R.id.rel_reach)
    View rel_reach;
    @ViewInject(R.id.rel_second)
    View mCheckUpdate;
    @ViewInject(R.id.rel_three)
    View mNewFunction;
    @ViewInject(R.id.rel_four)
    View mPolicy;
    @ViewInject(R.id.tv_copyright)
    View mCopyRight;
    @ViewInject(R.id.arrow1)
    ImageView arrow1;
    @ViewInject(R.id.arrow2)
    ImageView arrow2;
    @ViewInject(R.id.arrow3)
    ImageView arrow3;
    @ViewInject(R.id.tv_version_update_text)
    TextView tv_version_update_text;
    @ViewInject(R.id.tv_privacy_policy)
    TextView tv_privacy_policy;

    private int versionCode;

    /**
     * Compared with getPackageName() in onCreate; only this package name can make the update-check
     * row visible.
     */
    private final String PACKAGENAME_CARMATRIX = "com.fennovel.carmatrix";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Labels are looked up by key in LanguageUtil, so they follow the app's own language
        // setting.
        tv_version_update_text.setText(mLanguageUtil.getString("version_update"));
        tv_privacy_policy.setText(mLanguageUtil.getString("privacy_policy_text"));
        initView();
        getAppVersion();
        // right-to-left languages: mirror the arrows
        if (new SPUtil(this).getString("FLAG", "").equals("ar")
                || new SPUtil(this).getString("FLAG", "").equals("fa")
                || new SPUtil(this).getString("FLAG", "").equals("iw")) {
            arrow1.setRotation(180);
            arrow2.setRotation(180);
            arrow3.setRotation(180);

        }
        // The update-check row is shown only when the map type is "google" and the running package
        // is "com.fennovel.carmatrix"; every other combination hides it, whatever the layout sets.
        if (Constant.MAP_TYPE.equalsIgnoreCase("google")
                && getPackageName().equals(PACKAGENAME_CARMATRIX)) {
            mCheckUpdate.setVisibility(View.VISIBLE);
        } else {
            mCheckUpdate.setVisibility(View.GONE);
        }
    }

    private void initView() {
        if ("76".equalsIgnoreCase("5")) {
            mCopyRight.setVisibility(View.GONE);
        }
        // For any other map type the privacy-policy row keeps the visibility set in the layout.
        if (Constant.MAP_TYPE.equalsIgnoreCase("google")) {
            mPolicy.setVisibility(View.VISIBLE);
        }
        mCheckUpdate.setOnClickListener(this);
        mNewFunction.setOnClickListener(this);
        mPolicy.setOnClickListener(this);
        rel_reach.setOnClickListener(this);
    }

    /**
     * Shows the app name, a space and the versionName of the running package, e.g. versionName
     * "3.4.0" gives "<app_name> 3.4.0". If the package lookup throws NameNotFoundException, the
     * label keeps its layout text.
     */
    private void getAppVersion() {
        PackageManager manager = MainApplication.getInstance().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    MainApplication.getInstance().getPackageName(), 0);
            mVersion.setText(getString(R.string.app_name) + " " + info.versionName);


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initNavigationBar() {
        // The title comes from LanguageUtil by key, like the other labels on this screen.
        getNavigation().setNavTitle(mLanguageUtil.getString("setting_about_text"));
        getNavigation().setShowBackButton(true);
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.rel_second:

                // When there is no network the method returns before the progress dialog is shown,
                // so no dialog is left open.
                if (NetUtil.getNetworkState(this) == Functions.NETWORN_NONE) {

                    showToast(mLanguageUtil.getString("check_no_network"));
                    return;

                }
                showProgressDialog(mLanguageUtil.getString("version_update"));
                versionUpdate();


                break;
            case R.id.rel_three:
                startActivity(NewFunctionActivity.class);

                break;
            case R.id.rel_four:
                startActivity(PrivacyPolicyActivity.class);
                break;
            case R.id.rel_reach:
                startActivity(ReachUsActivity.class);
                break;
        }


    }

    private void versionUpdate() {

        String packageName = null;
        try {
            PackageManager manager = MainApplication.getInstance().getPackageManager();
            PackageInfo info = null;
            info = manager.getPackageInfo(getPackageName(), 0);
            packageName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String urlResquest = "";

        urlResquest = "http://download.vendor.example//check?" + "&appName=" + packageName
                + "&plat=android";

        UpdateManager update = new UpdateManager(this, this);
        update.setStopDialog(this);
        // checkUpdate receives this value: a request to API_HOST with a fixed appName and
        // plat=android. The five strings after it are localized texts looked up by key.
        urlResquest = Constant.API_HOST + "/maintain/checkAppVersion?" + "appName=carMartrix" + "&plat=android";
        update.checkUpdate(urlResquest, 1,
                LanguageUtil.getInstance().getString("version_is_latest"), LanguageUtil.getInstance().getString("version_operation_failed"),
                LanguageUtil.getInstance().getString("app_version_cm"),
                LanguageUtil.getInstance().getString("versionUpdateNow"), LanguageUtil.getInstance().getString("versionNotNow")

        );


    }

    @Override
    public void stopDialog() {

        // UpdateManager receives this activity through setStopDialog; this method closes the
        // progress dialog opened in onClick.
        closeProgressDialog();
    }
}

/*
 * Shows in a WebView the feature notes the server returns for the installed build. onCreate reads
 * the version code and package name from PackageManager, then sends them with getNewFunction.
 * mNewFunctionHandler turns the returned escaped markup into HTML and loads it into the page.
 * Leaving the screen clears the WebView cache and history and removes session cookies.
 */
package com.fennovel.app.modules.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fennovel.app.MainApplication;
import com.fennovel.app.R;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 最新功能界面
 *
 */
@ContentView(R.layout.set_new_function)
public class NewFunctionActivity extends BaseActivity {
    @ViewInject(R.id.help_web)
    WebView mWebView;
    private String mHtmlPath;
    private int mVersionCode;
    private String mAppName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getAppVersion();
        // Must follow getAppVersion, because the request sends the fields that call sets.
        getNewFunctionAtVersion();
    }

    /**
     * 获取APP 版本信息
     */
    private void getAppVersion() {
        PackageManager manager = MainApplication.getInstance().getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(MainApplication.getInstance().getPackageName(), 0);
            // If the lookup throws, mVersionCode stays 0 and mAppName stays null, and the request
            // is still sent with those values.
            mVersionCode = info.versionCode;// 版本号
            mAppName = info.packageName;//包名
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取APP 版本号对应的最新功能
     */
    private void getNewFunctionAtVersion() {
        showProgressDialog(R.string.loading_data);
        RequestApi.setting.getNewFunction(this, mVersionCode,mAppName,mNewFunctionHandler);
    }

    ObjectHttpResponseHandler mNewFunctionHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> response) {
            closeProgressDialog();
            // Code 0 means success; any other code shows response.msg and leaves the page empty.
            if (response.code == 0) {
                mHtmlPath = response.data;
                WebSettings settings = mWebView.getSettings();
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                // Prepends a style that caps images at 345px wide so that wide pictures fit the
                // narrow-column layout.
                mHtmlPath = "<head><style>img{max-width:345px !important;}</style></head>" + mHtmlPath;
                // "&amp;" is deleted rather than turned into "&", and this step runs before the
                // other replacements.
                mHtmlPath = mHtmlPath.replaceAll("&amp;", "");
                // The escaped markup is turned back into HTML; for example "&lt;p&gt;" becomes
                // "<p>". The patterns contain no regex metacharacters, so replaceAll matches them
                // literally.
                mHtmlPath = mHtmlPath.replaceAll("&quot;", "\"");
                mHtmlPath = mHtmlPath.replaceAll("&lt;", "<");
                mHtmlPath = mHtmlPath.replaceAll("&gt;", ">");
                // Passes a null base URL and a null history URL, and gives the text as UTF-8 HTML.
                mWebView.loadDataWithBaseURL(null, mHtmlPath, "text/html", "utf-8", null);
            } else {
                showToast(response.msg);
            }
        }

        @Override
        public void onFailure(int code, String content, Throwable error) {
            // A failed request only closes the dialog; no message is shown.
            closeProgressDialog();
        }

    };

    private void loadWebView(String url){
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(R.string.version_update_content);
        getNavigation().setShowBackButton(true);
    }


    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, while mWebView is still usable.
        clearWebViewCache();
        super.onDestroy();
    }

    public void clearWebViewCache(){
        // createInstance has to come before getInstance, which needs an existing instance;
        // clearCache(true) also removes the cache files on disk.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        mWebView.clearCache(true);
        mWebView.clearHistory();
    }

}

/*
 * Opens a server-hosted instruction page for one device inside a WebView. onCreate hands off to
 * initWebView, which enables JavaScript, DOM storage and databases with caching off, builds a
 * query URL and loads it. The URL is made from the intent's "imei", the saved account, the current
 * user's id and the saved language flag. The attached WebViewClient keeps every followed link
 * inside the same view and shows a loading dialog from the start to the finish of each page, with
 * a send-failure toast when a load error is reported.
 */
package com.fennovel.app.modules.device;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.modules.BaseActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_command)
public class CommandActivity extends BaseActivity {
    @ViewInject(R.id.device_command_webview)
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initWebView();
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(mLanguageUtil.getString("main_list_commond"));
        getNavigation().setShowBackButton(true);
    }

    private void initWebView(){
        //WebView加载web资源
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);

        String imei = getIntent().getStringExtra("imei");
        String account = SharedPre.getInstance(this).getAccount();
        // An empty saved account is replaced by a fixed account name, so the loginUserAccount
        // parameter is never blank.
        if(account.equals("")){
            account = "test123";
        }
        // Values are concatenated without URL encoding, so a missing "imei" extra becomes the
        // literal text "null". The language comes from the "FLAG" key, with an empty default.
        String url = Constant.API_HOST + "/insPage?ver=2&method=queryInstruction&imei="+imei+"&loginUserId="+ GlobalData.getUser().id+"&loginUserAccount="+account+"&language="+ new SPUtil(this).getString("FLAG","")+"&vehIcon=automobile";
        Log.e("test", url);
        mWebView.loadUrl(url);
        Log.e("yzy","url====: "+ url);

        mWebView.setWebChromeClient(new WebChromeClient());

        // 应用也可以处理页面导航等各种通知事件，
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps navigation inside this WebView
                // instead of passing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Closes the dialog that onPageStarted opened for the same page.
                closeProgressDialog();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgressDialog(mLanguageUtil.getString("common_loading"));
                super.onPageStarted(view, url, favicon);
            }

        });
    }
}

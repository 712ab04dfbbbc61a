/*
 * Displays a bundled HTML help page in a WebView, chosen by the language flag stored in
 * preferences.
 */
package com.fennovel.app.modules.setting;

import android.os.Bundle;
import android.webkit.WebView;

import com.fennovel.app.R;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.modules.BaseActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

@ContentView(R.layout.setting_help)
public class HelpActivity extends BaseActivity {

    @ViewInject(R.id.help_web)
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadWebView();
    }

    private void loadWebView() {
        // JavaScript is turned on before loading, so scripts in the help pages can run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The asset is chosen by the stored FLAG value. A value starting with "zh" loads
        // help.html, one ending in "ru" loads help_ru.html, and one ending in "tr" loads
        // help_tr.html. Anything else, including a missing key, falls back to help_en.html.
        String url = new SPUtil(HelpActivity.this).getString("FLAG", "")
                .startsWith("zh") ? "file:///android_asset/help.html"
                : (new SPUtil(HelpActivity.this).getString("FLAG", "")
                .endsWith("ru") ? "file:///android_asset/help_ru.html"
                : (new SPUtil(HelpActivity.this).getString("FLAG", "")
                .endsWith("tr") ? "file:///android_asset/help_tr.html"
                : "file:///android_asset/help_en.html"));
        mWebView.loadUrl(url);
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(mLanguageUtil.getString("setting_help"));
        getNavigation().setShowBackButton(true);
    }
}

/*
 * Shows the privacy policy page bundled in the app's assets inside the help layout's WebView,
 * under a localized title with a back button. getPage supplies the asset URL, so subclasses such
 * as ReachUsActivity reuse this screen with another page.
 */
package com.fennovel.app.modules.setting;

import android.os.Bundle;
import android.webkit.WebView;

import com.fennovel.app.R;
import com.fennovel.app.modules.BaseActivity;
import com.lidroid.xutils.view.annotation.ContentView;

/**
 * 隐私政策：显示随应用发布的页面
 */
@ContentView(R.layout.setting_help)
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((WebView) findViewById(R.id.help_web)).loadUrl(getPage());
    }

    protected String getPage() {
        return "file:///android_asset/privacy_policy.html";
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(mLanguageUtil.getString("privacy_policy_text"));
        getNavigation().setShowBackButton(true);
    }
}

/*
 * Reuses the privacy screen for the bundled contact page: getPage swaps the asset URL, and the
 * title is replaced after the parent has set it and its back button.
 */
package com.fennovel.app.modules.setting;

import com.fennovel.app.R;
import com.lidroid.xutils.view.annotation.ContentView;

/**
 * 联系我们：显示随应用发布的页面
 */
@ContentView(R.layout.setting_help)
public class ReachUsActivity extends PrivacyPolicyActivity {

    @Override
    protected String getPage() {
        return "file:///android_asset/reach_us.html";
    }

    @Override
    public void initNavigationBar() {
        super.initNavigationBar();
        getNavigation().setNavTitle(R.string.reach_us);
    }
}

/*
 * Shows the setting_alarm layout, injected through @ContentView, under a navigation bar with the
 * fence title and a back button. It adds no behaviour of its own.
 */
package com.fennovel.app.modules.setting;

import android.os.Bundle;

import com.fennovel.app.R;
import com.fennovel.app.modules.BaseActivity;
import com.lidroid.xutils.view.annotation.ContentView;

@ContentView(R.layout.setting_alarm)
public class AlarmSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(R.string.fence);
        getNavigation().setShowBackButton(true);

    }
}

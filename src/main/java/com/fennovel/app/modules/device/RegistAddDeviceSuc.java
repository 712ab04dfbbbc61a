/*
 * Final screen after a device is added: the title comes from the device_active string, and the
 * done button goes back to the main activity.
 */
package com.fennovel.app.modules.device;

import android.os.Bundle;
import android.view.View;

import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.modules.BaseActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.device_regist_add_device_suc)
public class RegistAddDeviceSuc extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void initNavigationBar() {

        getNavigation().setNavTitle(R.string.device_active);
        getNavigation().setShowBackButton(true);
    }

    @OnClick({R.id.done_btn})
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.done_btn:
                // Opens MainActivity, then finishes this screen so it is removed from the back
                // stack.
                startActivity(MainActivity.class);
                finish();
                break;
            default:
                break;
        }
    }
}

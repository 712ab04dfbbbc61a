/*
 * Home screen fragment that fills four fixed menu tiles with icons and labels and puts an exit
 * button in the navigation bar. It registers with EventBus in onActivityCreated and unregisters in
 * onDestroy. Exiting clears the session, removes the saved credentials and returns to the login
 * screen.
 */
package com.fennovel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.EventBusModel;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.modules.user.LoginActivity;

import de.greenrobot.event.EventBus;

public class MainMenuFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_fragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
        initView();
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(getString(R.string.home));
        getNavigation().setShowRightButton(true);
        getNavigation().getRightButton().setText(R.string.common_text_exit);
        getNavigation().getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    private void initView() {
        // The three arrays are parallel: index i of items, icons and nameIds describes one tile.
        // The loop is bounded by nameIds.length, so all three must hold the same count, four here.
        int[] items = {R.id.item_scan, R.id.item_find_car, R.id.item_alarm,
                R.id.item_info_center};
        int[] icons = {R.drawable.ic_scan, R.drawable.ic_find_car,
                R.drawable.ic_alarm, R.drawable.ic_info_center};
        int[] nameIds = {R.string.item_text_scan, R.string.item_text_find_car,
                R.string.item_text_alarm, R.string.item_text_info_center};
        for (int i = 0; i < nameIds.length; i++) {
            View item = findViewById(items[i]);
            final ImageView ic_logo = (ImageView) item
                    .findViewById(R.id.item_icon);
            TextView name = (TextView) item.findViewById(R.id.item_name);
            // The red-dot view is looked up but not changed, so it keeps whatever its layout sets.
            item.findViewById(R.id.item_red_dot);
            ic_logo.setImageResource(icons[i]);
            name.setText(nameIds[i]);
        }
    }

    /**
     * EventBus delivers posted EventBusModel events here on the main thread, matched by this
     * method name. The body does nothing with them.
     */
    public void onEventMainThread(EventBusModel ebm) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 退出登录
     */
    private void logout() {
        // Order of exit: clear the in-memory user, then unregister push through MainActivity's
        // static instance, which must be non-null. Next, turn off auto-login and blank the stored
        // password so the next launch asks for credentials. Finally call the application's exit
        // and open LoginActivity.
        GlobalData.logout();
        MainActivity.instance.destroyJPush();// 退出应用，注销推送
        SharedPre.getInstance(getMainActivity()).saveAutoLogin(false);// 注销则不保持登录
        SharedPre.getInstance(getMainActivity()).saveUserPswd("");
        MainApplication.getInstance().exit();

        startActivity(LoginActivity.class);
    }
}

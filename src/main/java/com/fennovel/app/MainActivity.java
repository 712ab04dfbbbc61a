/*
 * Runs the main screen: a drag-out left menu whose rows either switch between cached root pages in
 * one content container or start separate activities. selectMenu picks or builds the root for a
 * row, and showRoot hides the previous root and shows or adds the new one after clearing every
 * pushed sub-page. pushFragment and popFragment stack sub-pages on the fragment back stack above
 * whichever fragment is visible, and onKeyDown unwinds that stack before default handling.
 * Notification intents choose the first page in onCreate and re-route in onNewIntent. The static
 * instance and unread flag are shared with other code, and EventBus registration spans onCreate to
 * onDestroy.
 */
package com.fennovel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.EventBusModel;
import com.fennovel.app.modules.BaseActivity2;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.modules.LeftMenuAdapter;
import com.fennovel.app.modules.mall.FlowQueryFragment;
import com.fennovel.app.modules.mall.RechargeFragment;
import com.fennovel.app.modules.mall.XCZSMallFragment;
import com.fennovel.app.modules.map.FenceManagerActivity;
import com.fennovel.app.modules.map.MainFragment;
import com.fennovel.app.modules.message.AlarmMessageFragment;
import com.fennovel.app.modules.message.jpush.JPushReceiver;
import com.fennovel.app.modules.remote.MediaSync;
import com.fennovel.app.modules.webmap.MainWebFragment;
import com.fennovel.app.modules.setting.SettingFragment;
import com.fennovel.app.modules.remote.RemoteControl;
import com.fennovel.app.modules.remote.RemoteMediaFragment;
import com.fennovel.app.modules.remote.RemotePhotograph;
import com.fennovel.app.modules.remote.RemoteVideo;
import com.fennovel.app.modules.user.AccountInfoActivity;
import com.fennovel.app.modules.device.CarListActivity;
import com.fennovel.app.modules.device.EmergencyRescueFragment;
import com.fennovel.app.views.drag_left_menu.DragLayout;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import de.greenrobot.event.EventBus;

/**
 * 主界面：左侧菜单，根页面之间用 hide/show 切换，子页面用 pushFragment/popFragment
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity2 {
    /**
     * Set in onCreate; onDestroy clears it only while it still points at this activity, so an
     * older activity's teardown cannot null a newer one.
     */
    public static MainActivity instance;
    /** 有未读报警消息 */
    public static boolean hasUnreadMessages;

    /**
     * Views injected from R.layout.activity_main through the xUtils annotations; onCreate touches
     * them only after super.onCreate has returned.
     */
    @ViewInject(R.id.drag_layout)
    public DragLayout mDragMenu;
    @ViewInject(R.id.menu_list)
    private ListView mMenuList;
    @ViewInject(R.id.menu_user_name)
    private TextView mUserName;

    /**
     * WeChat API handle created in onCreate with a null app id and exposed publicly for other
     * screens.
     */
    public IWXAPI msgApi;
    private LeftMenuAdapter mMenuAdapter;
    /**
     * Root pages keyed by menu row. An entry means the fragment has already been added to
     * main_content, which is how showRoot tells a first show (add) from a later one (show).
     */
    private Map<Integer, BaseFragment> mRoots = new HashMap<Integer, BaseFragment>();
    /**
     * Root currently visible; showRoot hides it before showing another, and getTopFragment falls
     * back to it.
     */
    private BaseFragment mCurRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        msgApi = WXAPIFactory.createWXAPI(this, null);
        mMenuAdapter = new LeftMenuAdapter(this);
        mMenuList.setAdapter(mMenuAdapter);
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed before switching, so the chosen page is not left behind the
                // open menu.
                mDragMenu.close(true);
                selectMenu(position);
            }
        });
        // Registered before any page is selected, so info-center events reach onEventMainThread
        // from the start; onDestroy undoes this.
        EventBus.getDefault().register(this);
        // A notification intent decides the first page; otherwise row 0 (the map page) is shown.
        if (!openPushedMessage(getIntent())) {
            selectMenu(0);
        }
        showUserName();
        mUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code is checked in onActivityResult, which refreshes the name after
                // the account screen closes.
                startActivityForResult(new Intent(MainActivity.this, AccountInfoActivity.class), GlobalData.REQUESTCODE_ACCOUNT);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The return value is ignored here, so an intent that matches no notification type leaves
        // the current page as it is.
        openPushedMessage(intent);
    }

    /** 点击报警通知进入消息中心；固件下载完成后（type 2）进入记录仪同步 */
    private boolean openPushedMessage(Intent intent) {
        // Type 1 or the JPush click flag opens row 7 (alarm messages). Type 2 opens row 6 and then
        // pushes MediaSync on top; that order matters because showRoot pops the back stack, which
        // would drop MediaSync if it were pushed first. Returning false lets onCreate fall back to
        // row 0.
        if (intent.getIntExtra("type", 0) == 1 || intent.getBooleanExtra(JPushReceiver.JPUSH_CLICK, false)) {
            selectMenu(7);
        } else if (intent.getIntExtra("type", 0) == 2) {
            selectMenu(6);
            pushFragment(new MediaSync());
        } else {
            return false;
        }
        return true;
    }

    /** 菜单顶部的用户名，点击进入个人信息 */
    private void showUserName() {
        // With no logged-in user, the label is blanked rather than left showing a stale name.
        mUserName.setText(GlobalData.getUser() == null ? "" : GlobalData.getUser().name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GlobalData.REQUESTCODE_ACCOUNT) {
            showUserName();
        }
    }

    @Override
    public void initNavigationBar() {
    }

    /** 左侧菜单的第 position 行 */
    public void selectMenu(int position) {
        // A cached root is reused as is. For row 0, the choice between the web map and the native
        // map is therefore made once per activity, and a later change of that setting does not
        // replace the cached page. Rows 1, 2, 4 and 5 start activities and return without touching
        // mRoots or mCurRoot, so each tap starts a new activity. Any other unknown row does
        // nothing.
        BaseFragment root = mRoots.get(position);
        if (root == null) {
            switch (position) {
                case 0:
                    root = SharedPre.getInstance(this).getUseWebview() ? new MainWebFragment() : new MainFragment();
                    break;
                case 1:
                    startActivity(new Intent(this, CarListActivity.class).putExtra("tag", "MainActivity"));
                    return;
                case 2:
                    startActivity(new Intent(this, FenceManagerActivity.class));
                    return;
                case 7:
                    root = new AlarmMessageFragment();
                    break;
                case 8:
                    root = new SettingFragment();
                    break;
                case 3:
                    root = new RemoteControl();
                    break;
                case 4:
                    startActivity(RemotePhotograph.class);
                    return;
                case 5:
                    startActivity(RemoteVideo.class);
                    return;
                case 6:
                    root = new RemoteMediaFragment();
                    break;
                case 9:
                    root = new EmergencyRescueFragment();
                    break;
                case 10:
                    root = new FlowQueryFragment();
                    break;
                case 11:
                    root = new RechargeFragment();
                    break;
                case 12:
                    root = new XCZSMallFragment();
                    break;
                case 13:
                    root = new MainMenuFragment();
                    break;
                default:
                    return;
            }
        }
        showRoot(position, root);
    }

    private void showRoot(int position, BaseFragment root) {
        // Popping inclusively with a null name clears the whole back stack, so every sub-page
        // pushed over the old root is discarded. Doing it immediately means the pops have finished
        // before the new transaction begins.
        getSupportFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (mCurRoot != null) {
            ft.hide(mCurRoot);
        }
        if (mRoots.containsKey(position)) {
            ft.show(root);
        } else {
            mRoots.put(position, root);
            ft.add(R.id.main_content, root);
        }
        // commitNow applies the change synchronously, so a pushFragment issued right after (as
        // openPushedMessage does) already finds the new root among the visible fragments.
        ft.commitNow();
        mCurRoot = root;
    }

    public void pushFragment(BaseFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Hiding the current top and adding the new page in one back-stack transaction lets a
        // single pop both remove the page and re-show the one beneath. commit is asynchronous, so
        // the page appears on a later frame.
        ft.hide(getTopFragment());
        ft.add(R.id.main_content, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void popFragment() {
        // Reverses the most recent pushFragment asynchronously; with an empty back stack it does
        // nothing.
        getSupportFragmentManager().popBackStack();
    }

    private Fragment getTopFragment() {
        // Returns the last fragment in the manager's list that is added and not hidden. Pushed
        // pages are added after the root, so this is the newest sub-page; when no fragment
        // matches, it falls back to mCurRoot.
        Fragment top = mCurRoot;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (!f.isHidden() && f.isAdded()) {
                top = f;
            }
        }
        return top;
    }

    public DragLayout getDragLayout() {
        return mDragMenu;
    }

    public ImageHelper getImageLoader() {
        return mImageHelper;
    }

    public void destroyJPush() {
        JPushInterface.stopPush(getApplicationContext());
    }

    public void onEventMainThread(EventBusModel ebm) {
        // Only info-center events are handled. They set the shared unread flag and redraw the menu
        // so its adapter can reflect it; the flag is not cleared here.
        if (ebm.type == EventBusModel.TYPE_INFO_CENTER) {
            hasUnreadMessages = true;
            mMenuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment top = getTopFragment();
        // The visible page gets the key first. Then Back pops one sub-page while any remain, and
        // otherwise the key goes to the default handling.
        if (top instanceof BaseFragment && ((BaseFragment) top).onKeyDown(keyCode, event)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            popFragment();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (instance == this) {
            instance = null;
        }
    }
}

/*
 * Shows the home map as a web page in a WebView, with the logged-in user's token and id and the
 * car currently selected in GlobalData in its address. onAttach takes the drag menu from
 * MainActivity. Each time the fragment is shown, onHiddenChanged reloads the page, records the
 * selected car and puts the WebView in the menu's ignored views, and it takes the WebView out
 * again when the fragment is hidden. Buttons open the car list, tracking, trip history or
 * device-adding screens; a result of 100 from the list or add screen reloads the page only when
 * the selected car has changed.
 */
package com.fennovel.app.modules.webmap;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.Util;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.modules.device.CarListActivity;
import com.fennovel.app.modules.device.DeviceOrSIMAdd;
import com.fennovel.app.modules.map.CarDetailsActivity;
import com.fennovel.app.modules.map.TrackHistoryActivity;
import com.fennovel.app.views.drag_left_menu.DragLayout;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 首页地图Fragment webMap 实现
 */
public class MainWebFragment extends BaseFragment implements android.view.View.OnClickListener {
    /**
     * Set only when the host is MainActivity; otherwise it and mDragMenu stay null and every
     * drag-menu call is skipped.
     */
    private MainActivity mainActivity;
    private DragLayout mDragMenu;
    private WebView mWebMap;
    private Button mTraceBtn;
    /**
     * The car recorded when the page was last shown; onActivityResult compares it with
     * GlobalData's car to decide whether to reload.
     */
    private Car mCar; // 选中车

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof MainActivity)
        {
            mainActivity = (MainActivity) activity;
            mDragMenu = mainActivity.mDragMenu;
        }
    }

    /**
     * 初始化导航栏
     */
    @Override
    public void initNavigationBar()
    {
        getNavigation().setNavTitle(getString(R.string.home));
        getNavigation().setShowRightButton(true);
        getNavigation().getRightButton().setText(R.string.truck_title_right_btn);
        getNavigation().getRightButton().setOnClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.map_web_home, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (mDragMenu != null && mWebMap != null)
        {
            mDragMenu.addIgnoredView(mWebMap);
        }
        initView();
        // Runs the shown-state path once initView has bound mWebMap, which loads the first page
        // and registers the WebView with the drag menu.
        onHiddenChanged(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Each show reloads the page and refreshes mCar, so the map follows whichever car
        // GlobalData holds now.
        if (hidden == false)
        {
            loadWebViewbyUrl();
            if (mDragMenu != null && mWebMap != null)
            {
                mDragMenu.addIgnoredView(mWebMap);
            }
            mCar = GlobalData.getCar();
        } else
        {
            // 隐藏时移除之前添加的WebView滑动事件处理
            if (mDragMenu != null && mWebMap != null)
            {
                mDragMenu.removeIgnoredView(mWebMap);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the WebView's cache and history when the fragment is destroyed.
        clearWebViewCache();
    }

    private void initView()
    {
        // Both views come from the inflated map layout; initView must run before any method that
        // uses mWebMap.
        mTraceBtn = (Button) findViewById(R.id.trace_btn);
        mWebMap = (WebView) findViewById(R.id.map_web);
        mTraceBtn.setOnClickListener(this);
        setWebSettings();
    }

    /**
     * 设置WebView进行设置
     * (1) 启用支持javascript
     * (2) WebView 支持缩放
     */
    @TargetApi(11)
    private void setWebSettings()
    {
        WebSettings settings = mWebMap.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);//手动开启双击缩放
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(true);
        // LOAD_NO_CACHE makes every load fetch the page from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebMap.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // A progress dialog covers each page load and is closed when the page finishes.
                showProgressDialog(getResources().getString(R.string.on_loading), true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                closeProgressDialog();
                super.onPageFinished(view, url);
            }
        });
    }

    public void loadWebViewbyUrl()
    {
        // With no selected car there is nothing to locate, so the WebView keeps whatever it showed
        // before.
        if (!isHasDevice())
        {
            return;
        }
        // Example: with host H the URL is
        // H/locationIndex?token=…&userId=…&imei=…&deviceName=…&appType=1&ver=2, with each user and
        // car value URL-encoded.
        StringBuffer sb = new StringBuffer(Constant.API_HOST);
        sb.append("/locationIndex?");
        sb.append("token=");
        sb.append(Util.urlEncode(GlobalData.getUser().loginToken));
        sb.append("&userId=");
        sb.append(Util.urlEncode(GlobalData.getUser().id));
        sb.append("&imei=");
        sb.append(Util.urlEncode(GlobalData.getCar().imei));
        sb.append("&deviceName=");
        sb.append(Util.urlEncode(GlobalData.getCar().deviceName));
        sb.append("&appType=1");
        sb.append("&ver=");
        sb.append("2");
        mWebMap.loadUrl(sb.toString());
    }

    @OnClick({R.id.trace_btn, R.id.nav_right_btn, R.id.track_btn})
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Request code 1 routes the list's result back to onActivityResult.
            case R.id.nav_right_btn:
                // 车列表
                startActivity(CarListActivity.class, 1);
                break;
            case R.id.trace_btn:
                // 追踪
                if (isHasDevice())
                {
                    // With a selected car this opens web tracking; without one it opens the
                    // device-adding screen with type 1 and request code 1, whose result also
                    // returns to onActivityResult.
                    startActivity(TrackWebActivity.class);
                } else
                {
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 1);
                    startActivity(DeviceOrSIMAdd.class, bundle, 1);
                }
                break;
            case R.id.track_btn:
                // 行程
                if (mCar != null)
                {
                    // Trip history needs the car recorded when the page was last shown; if there
                    // is none, a toast is shown.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("car", mCar);
                    startActivity(TrackHistoryActivity.class, bundle);
                } else
                {
                    showToast(R.string.none_car_position); // 暂无法获取车位置
                }
                break;
            case R.id.window_ll:
                // 查看车详情页面
                Bundle bundle = new Bundle();
                bundle.putSerializable("car", mCar);
                startActivity(CarDetailsActivity.class, bundle);
                break;
        }
    }

    /**
     * 是否有设备
     *
     * @return true 有设备
     */
    private boolean isHasDevice()
    {
        return GlobalData.getCar() != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 1 and result code 100 are handled.
        if (requestCode == 1 && resultCode == 100)
        {
            // 选中设备变化时重新加载
            if (mCar == null && GlobalData.getCar() != null)
            {
                onHiddenChanged(false);
            }
            // Reloads when a car is chosen for the first time, or when the chosen car's imei
            // differs: mCar with imei A and GlobalData with imei B reloads, while the same imei
            // leaves the page as it is.
            if (mCar != null && GlobalData.getCar() != null && mCar.imei.equals(GlobalData.getCar().imei) == false)
            {
                onHiddenChanged(false);
            }
        }
    }

    /**
     * 清除webView的缓存
     */
    public void clearWebViewCache()
    {
        // Passing true also deletes the WebView's cached files on disk, not just the copies in
        // memory.
        mWebMap.clearCache(true);
        mWebMap.clearHistory();
    }
}

/*
 * Shows a mall web page in a WebView and passes the signed-in user and the selected car to that
 * page as one encrypted URL parameter. onActivityCreated shows a loading dialog, finds the
 * WebView, applies its settings and loads the page. Each time the fragment is shown again it
 * reloads the page, and hiding or destroying the fragment clears the WebView cache and history.
 * loadWebViewbyUrl reads user, car and phone location from GlobalData, builds a JSON string,
 * RSA-encrypts it, Base64- and URL-encodes it and appends it to Constant.XCZS_MALL_H5_URL. The
 * WebViewClient opens and closes the loading dialog around each page load, and the back key walks
 * back through the page history first.
 */
package com.fennovel.app.modules.mall;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.LogUtil;
import com.fennovel.app.common.base64.Base64Utils;
import com.fennovel.app.common.base64.RSAUtils;
import com.fennovel.app.modules.BaseFragment;

import java.net.URLEncoder;

public class XCZSMallFragment extends BaseFragment {

    /**
     * Set only when the host is a MainActivity; onCreateView and onDestroyView use it to add and
     * remove this fragment's root view in the drag menu's ignored views.
     */
    private MainActivity mMainActivity;
    private WebView mWeb;
    public boolean isRoot = true;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mMainActivity = (MainActivity) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xczs_mall_fragment, container, false);
        // Registers the root view as ignored by the drag menu; onDestroyView removes the same view
        // again.
        mMainActivity.mDragMenu.addIgnoredView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog is opened before the first load, and onPageFinished in the WebViewClient
        // closes it.
        showProgressDialog(getResources().getString(R.string.on_loading),true);
        initView();
        initNavigationBar();
    }

    /**
     * fragment间切换显示隐藏判断处理
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On every show the title and refresh button are set again and the page is rebuilt from
        // the current GlobalData values; on every hide the cache and history are cleared.
        if (!hidden) {
            initNavigationBar();
            loadWebViewbyUrl();

        } else {
            clearWebViewCache();
        }

    }

    /**
     * 初始化导航条
     */
    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(R.string.xczs_mall);
        // The right button is hidden but still gets a refresh icon and a listener that reloads the
        // page, so showing it later needs only setShowRightButton(true).
        getNavigation().setShowRightButton(false);
        getNavigation().getRightButton().setBackgroundResource(R.drawable.refresh);
        getNavigation().getRightButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadWebViewbyUrl();
            }
        });

    }

    @TargetApi(11)
    private void initView() {
        mWeb = (WebView) findViewById(R.id.id_web);
        setWebSettings();
        loadWebViewbyUrl();
    }

    @TargetApi(11)
    private void setWebSettings() {
        WebSettings ws = mWeb.getSettings();
        // 启用JavaScript
        ws.setJavaScriptEnabled(true);
        ws.setUseWideViewPort(true);//设置此属性，可任意比例缩放
        ws.setSupportZoom(true);//设置是否支持缩放
        ws.setBuiltInZoomControls(true);//设置是否支持使用内置的缩放
        ws.setDisplayZoomControls(true);// 显示缩放按钮
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存

        mWeb.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This fires for each navigation inside the page, not just the first load, so
                // every link the user follows shows the dialog again until onPageFinished closes
                // it.
                showProgressDialog(getResources().getString(R.string.on_loading),true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                closeProgressDialog();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A failed load is only logged; nothing is retried or shown to the user here.
                log("HTML5页面加载失败！");
            }

        });
    }

    public void loadWebViewbyUrl() {

        String vId = "";
        String vImei = "";
        String phone = "";//手机号码
        String OnerName = "";//车主名称名称
        String plateNum = "";//车牌号码
        String vc_longitude = "";//车的位置经度
        String vc_latitude = "";//车的位置纬度
        String p_longitude = "";//手机位置经度
        String p_latitude = "";//手机位置纬度
        // Every field stays an empty string unless both a car and a user are set; a car longitude
        // or latitude of exactly 0 is also sent as empty, while 113.25 becomes "113.25".
        if (GlobalData.getCar() != null && GlobalData.getUser()!=null) {
            vId = GlobalData.getUser().account;
            vImei = (GlobalData.getCar().imei == null) ? "" : GlobalData.getCar().imei;
            phone = (GlobalData.getUser().phone == null) ? "" : GlobalData.getUser().phone;
            OnerName = (GlobalData.getUser().name == null) ? "" : GlobalData.getUser().name;
            plateNum = (GlobalData.getCar().plateNum == null) ? "" : GlobalData.getCar().plateNum;
            vc_longitude = (GlobalData.getCar().lng == 0) ? "" : "" + GlobalData.getCar().lng;
            vc_latitude = (GlobalData.getCar().lat == 0) ? "" : "" + GlobalData.getCar().lat;
            p_longitude = GlobalData.getLatLng().longitude + "";
            p_latitude = GlobalData.getLatLng().latitude + "";
        }
        // Each value is wrapped in quotes, so numbers such as coordinates reach the page as JSON
        // strings.
        String szIn = "{" + "\"extenalId \":" + "\"" + vId + "\",\"imei\":\"" + vImei + "\",\"cellPhone\":\""
                +phone+"\",\"ownerName\":\""+OnerName+"\",\"vehicleLicencePlateNo\":\""+plateNum
                +"\",\"vehicle_longitude\":\""+vc_longitude+"\",\"vehicle_latitude\":\""+vc_latitude+"\",\"phone_longitude\":\""+
                p_longitude+"\",\"phone_latitude\":\""+p_latitude+"\"}";

        String url = "";
        try {

            LogUtil.e("xczs_mall: " + Constant.XCZS_MALL_H5_URL);

            // The UTF-8 bytes of the JSON are encrypted with the given RSA public key, then
            // Base64-encoded and URL-encoded, because Base64 text can contain '+', '/' and '='
            // characters that have meaning inside a URL.
            byte[] encryptByte = RSAUtils.encryptByPublicKey(szIn.getBytes("UTF-8"), "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCk3oe3IHcDOcDGVtk3CHhIPzX7s3azgvd69SzOoQlqhyUZQveWqTiTWRwmDltWNz952VWFZic+3xB+v7g9ZQKyNmVDsm8bkRgH85yGN2E5SSmlAEqUTtsIUw3qU6SxmWwZri4r1i9cTO1PeP1SomWM66B1YdGrRP4J5QlWy7OemQIDAQAB");
            url =  Constant.XCZS_MALL_H5_URL + URLEncoder.encode(Base64Utils.encode(encryptByte),"UTF-8");
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (mWeb != null) {
            mWeb.loadUrl(url);
        } else {
            setWebSettings();
            mWeb.loadUrl(url);
        }

    }

    @Override
    public void onDestroyView() {
        // Removes the same root view that onCreateView added to the drag menu's ignored views.
        mMainActivity.mDragMenu.removeIgnoredView(getView());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        clearWebViewCache();
        super.onDestroy();
    }

    public void clearWebViewCache() {
        // Passing true also deletes the disk cache files, not only the in-memory cache.
        mWeb.clearCache(true);
        mWeb.clearHistory();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first navigates within the page history; once none is left, or after
        // clearWebViewCache has emptied it, the base fragment handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWeb.canGoBack()) {
            mWeb.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

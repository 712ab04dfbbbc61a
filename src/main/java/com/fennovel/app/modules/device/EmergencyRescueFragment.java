/*
 * Shows an emergency-rescue web page in a WebView and passes it the user's details, the car's
 * position and the phone's GPS position in one encrypted query parameter. On first display it
 * loads the page at once with whatever data is available, then asks the server for the car's
 * location. When that reply arrives, the coordinates are converted and the page is reloaded with
 * them. Showing the fragment again, or pressing the refresh button, repeats the location request;
 * hiding or destroying the fragment clears the WebView's cache and history. The host must be
 * MainActivity, whose drag menu is told to ignore this view while the view exists.
 */
package com.fennovel.app.modules.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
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
import com.fennovel.app.common.base64.Base64Utils;
import com.fennovel.app.common.base64.RSAUtils;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.map.MyLatLng;

import java.net.URLEncoder;

/**
 * 功能:紧急救援
 */
public class EmergencyRescueFragment extends BaseFragment {
    /**
     * 首页
     */
    private MainActivity mMainActivity;
    /**
     * Assigned in initView; each method that uses it assumes onActivityCreated has already run.
     */
    private WebView mWeb;
    public boolean isRoot = true;
    private MyLatLng mCarLatlng;

    /**
     * Car coordinates as decimal strings. They stay empty until the first successful location
     * reply, and loadWebViewbyUrl sends them as they stand.
     */
    private String mLongitudeCar = "";
    private String mLatitudeCar = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a MainActivity host is kept; onCreateView and onDestroyView dereference it without
        // a null check.
        if (activity instanceof MainActivity)
            mMainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emergency_resuce_fragment, container, false);
        // Added here and removed in onDestroyView through getView(), so the same view instance is
        // registered and unregistered.
        mMainActivity.mDragMenu.addIgnoredView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The WebViewClient's onPageFinished closes this dialog once the page has loaded.
        showProgressDialog(getResources().getString(R.string.on_loading), true);
        initView();
        initNavigationBar();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On reappearing, the title and refresh button are applied again and the car position is
        // refreshed.
        if (!hidden) {
            initNavigationBar();
            getCarLocation();
        } else
            clearWebViewCache();
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(R.string.emergency_rescue);
        getNavigation().setShowRightButton(true);
        getNavigation().getRightButton().setBackgroundResource(R.drawable.refresh);
        getNavigation().getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCarLocation();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initView() {
        mWeb = (WebView) findViewById(R.id.id_web);
        setWebSettings();
        // The location request is asynchronous, so loadWebViewbyUrl first runs with empty car
        // coordinates. The reply handler then loads the page again once the coordinates are known.
        getCarLocation();
        loadWebViewbyUrl();
    }

    private void getCarLocation() {
        // Without a logged-in user and a selected car there is nothing to look up, and the page
        // keeps empty car coordinates.
        if (GlobalData.getUser() == null || GlobalData.getCar() == null)
            return;
        if (GlobalData.getCar().imei != null)
            RequestApi.User.getLocation(getActivity(), GlobalData.getUser().id, GlobalData.getCar().imei, getLocationObjectHttpResponseHandler);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setWebSettings() {
        WebSettings settings = mWeb.getSettings();
        // Enables JavaScript for the loaded page. With LOAD_NO_CACHE below, each load is fetched
        // from the network rather than from the WebView cache.
        settings.setJavaScriptEnabled(true);
        // 默认是false,将其设置为true
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWeb.setWebViewClient(new WebViewClient() {
            /**
             * 开始加载网页
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each navigation inside the WebView reopens the loading dialog, and
                // onPageFinished closes it again.
                showProgressDialog(getResources().getString(R.string.on_loading), true);
                super.onPageStarted(view, url, favicon);
            }

            /**
             * 网页加载完成
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                closeProgressDialog();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                log("HTML5页面加载失败！");
            }
        });
    }

    /**
     * 加载web显示界面
     */
    public void loadWebViewbyUrl() {
        // Builds the URL in three steps: JSON text by string concatenation, then RSA encryption of
        // its UTF-8 bytes with the public key below plus Base64, then URL encoding. The result is
        // appended to Constant.EMERGENCY_WEB_URL, and the JSON always holds all nine keys.
        String url;
        // android端传输给web端参数
        String e_externalId = "";
        String e_vehicleLongitude = "";
        String e_vehicleLatitude = "";
        String e_imei = "";
        String e_ownerName = "";
        String e_cellPhone = "";
        String e_vehicleLicencePlateNo = "";
        // 需要的手机GPS位置
        String e_phoneLongitude = "";
        String e_phoneLatitude = "";
        // 获取数据
        if (GlobalData.getCar() != null && GlobalData.getUser() != null) {
            e_externalId = GlobalData.getUser().account;
            e_imei = GlobalData.getCar().imei == null ? "" : GlobalData.getCar().imei;
            e_cellPhone = GlobalData.getUser().phone == null ? "" : GlobalData.getUser().phone;
            e_ownerName = GlobalData.getUser().name == null ? "" : GlobalData.getUser().name;
            e_vehicleLicencePlateNo = GlobalData.getCar().plateNum == null ? "" : GlobalData.getCar().plateNum;
            // 获取需要的手机GPS位置
            e_phoneLongitude = GlobalData.getLatLng().longitude != 0 ? GlobalData.getLatLng().longitude + "" : "";
            e_phoneLatitude = GlobalData.getLatLng().latitude != 0 ? GlobalData.getLatLng().latitude + "" : "";
        }
        e_vehicleLongitude = mLongitudeCar;
        e_vehicleLatitude = mLatitudeCar;
        // With no user, car or location, every value in this text is an empty string, e.g.
        // {"extenalId":"","imei":"",...,"phoneLatitude":""}.
        String dataParameter = "{\"extenalId\":\"" + e_externalId + "\"," + "\"imei\":\"" + e_imei + "\"," + "\"ownerName\":\""
                + e_ownerName + "\"," + "\"cellPhone\":\"" + e_cellPhone + "\"," + "\"vehicleLicencePlateNo\":\""
                + e_vehicleLicencePlateNo + "\"," + "\"vehicleLongitude\":\"" + e_vehicleLongitude + "\"," + "\"vehicleLatitude\":\""
                + e_vehicleLatitude + "\"," + "\"phoneLongitude\":\"" + e_phoneLongitude + "\"," + "\"phoneLatitude\":\""
                + e_phoneLatitude + "\"}";
        // 加密
        try {
            String encryptedData = Base64Utils.encode(RSAUtils.encryptByPublicKey(dataParameter.getBytes("UTF-8"),
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCk3oe3IHcDOcDGVtk3CHhIPzX7s3azgvd69SzOoQlqhyUZQveWqTiTWRwmDltWNz952VWFZic+3xB+v7g9ZQKyNmVDsm8bkRgH85yGN2E5SSmlAEqUTtsIUw3qU6SxmWwZri4r1i9cTO1PeP1SomWM66B1YdGrRP4J5QlWy7OemQIDAQAB"));
            // The Base64 text may contain characters such as '+' and '/', so URLEncoder escapes
            // them before the value is appended to the URL.
            url = Constant.EMERGENCY_WEB_URL + URLEncoder.encode(encryptedData, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in encoding or encryption leaves an empty URL, which is still passed to
            // loadUrl below.
            url = "";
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
        // Unregisters the view added in onCreateView before the view is torn down.
        mMainActivity.mDragMenu.removeIgnoredView(getView());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        clearWebViewCache();
        super.onDestroy();
    }

    public  void  clearWebViewCache() {
        // Passing true to clearCache also removes the disk-cached files, not only the in-memory
        // cache.
        mWeb.clearCache(true);
        mWeb.clearHistory();
    }

    /**
     * 按返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 改写webView回退
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWeb.canGoBack()) {
            // When the WebView has history, the back key steps back within the page, and returning
            // true consumes the key; otherwise the default handling runs.
            mWeb.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取车辆位置
     */
    private ObjectHttpResponseHandler<PackageModel<Car>> getLocationObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel<Car>>() {
        @Override
        public void onSuccess(PackageModel<Car> object) {
            // Replies that arrive after the fragment is hidden or detached are dropped, so a late
            // response does not reload a page that is off screen.
            if (isHidden() || isDetached())
                return;
            int code = object.code;
            String msg = object.msg;
            if (code == 0) {
                // Server coordinates go through gpsConversion before use. The converted longitude
                // and latitude are stored as strings, and the page is reloaded so it receives
                // them.
                MyLatLng mylat = new MyLatLng(object.data.lat, object.data.lng);
                mCarLatlng = mylat.gpsConversion(mylat);
                mLongitudeCar = mCarLatlng.mLatLng.longitude + "";
                mLatitudeCar = mCarLatlng.mLatLng.latitude + "";
                loadWebViewbyUrl();
            } else {
                showToast(msg);
            }
        }

        @Override
        public void onFailure(int statusCode, String error_msg, Throwable t) {
        }
    };

}

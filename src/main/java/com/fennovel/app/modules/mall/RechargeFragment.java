/*
 * Hosts the mall web page in a WebView and links it to native QR scanning and payment. Each index
 * load sends the user and SIM details, DES-encrypted, in a userinfo header. Page scripts call the
 * JimiApi object: openQrCode starts the scanner and the scanned text later goes to a named
 * JavaScript callback, while wechatpay turns a JSON string into a PayReq sent through
 * MainActivity.msgApi. A code left in GlobalData.mRespCode is shown by LoadWebUrl as an
 * order-center page on resume or after a failed send, which also makes FlowQueryFragment reload.
 * isRoot, set before the view is made, enables back navigation and drag-menu handling.
 */
package com.fennovel.app.modules.mall;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.Des;
import com.fennovel.app.entitys.EventBusModel;
import com.fennovel.app.modules.BaseFragment;
import com.ning.app.zxing.MipcaActivityCapture;
import com.tencent.mm.sdk.modelpay.PayReq;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeFragment extends BaseFragment {

    private WebView mWeb;
    /**
     * Request code for the scanner activity, matched in onActivityResult.
     */
    private static final int SCANNIN_GREQUEST_CODE = 11;
    private static final int WHAT_GREQUEST_CODE = 1;
    private String mQrcodeInfo;
    /**
     * Name of the JavaScript function passed to openQrCode; the scan result is later handed to it.
     */
    private String mJsQrcodeCallback;
    private MainActivity mMainActivity;
    private PayReq req;

    private Des mDes = null;

    /**
     * True when shown as a top-level page; FlowQueryFragment sets it false before pushing this
     * fragment so it gets a back button.
     */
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mall_jimimall_fragment, container,
                false);
        // isRoot is read when the view is made, so it must already be set; a view added here is
        // removed from the drag menu's ignored views in onDestroyView.
        if (!isRoot) {
            mMainActivity.mDragMenu.addIgnoredView(view);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog stays up until onPageFinished closes it.
        showProgressDialog(getResources().getString(R.string.on_loading), true);
        initView();
        initNavigationBar();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initNavigationBar();
            // Reloads the index on every show, so the header carries the current user and car SIM.
            testLoadURLWithHTTPHeaders();
        }
    }

    @Override
    public void onResume() {
        // Runs before the base onResume and shows any pending payment result code.
        LoadWebUrl();
        super.onResume();
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(R.string.mall);
        if (!isRoot) {
            getNavigation().setShowBackButton(true);
            getNavigation().setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMainActivity.popFragment();
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initView() {
        mWeb = (WebView) findViewById(R.id.id_web);
        setWebSettings();
        testLoadURLWithHTTPHeaders();
    }

    private void LoadWebUrl() {
        if (!GlobalData.mRespCode.equalsIgnoreCase("")) {
            // For a code of -3 this loads JIMI_MALL_URL + "orderCenter?status=-3". The code is
            // cleared at once so a later resume loads nothing, and the flow list is told to
            // refresh.
            mWeb.loadUrl(Constant.JIMI_MALL_URL + "orderCenter?status=" + GlobalData.mRespCode);
            GlobalData.mRespCode = "";
            EventBus.getDefault().post(new EventBusModel(EventBusModel.TYPE_REF_FLOW_LIST));
        } else if (!GlobalData.mRespCode.equalsIgnoreCase("")) {
            testLoadURLWithHTTPHeaders();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setWebSettings() {
        WebSettings mWebSettings = mWeb.getSettings();
        // JavaScript must be on for the page scripts and for the JimiApi bridge added below.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDisplayZoomControls(true);
        // Never reads from the cache, so each load, with its fresh header, goes to the network.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        mWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every navigation shows the loading dialog, and every finished page closes it.
                showProgressDialog(getResources().getString(R.string.on_loading), true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                closeProgressDialog();
                super.onPageFinished(view, url);
            }
        });
        // Exposes JsBind to page scripts as window.JimiApi; on newer Android versions, only
        // methods marked @JavascriptInterface can be called.
        mWeb.addJavascriptInterface(new JsBind(), "JimiApi");
    }

    public void testLoadURLWithHTTPHeaders() {
        String url = Constant.JIMI_MALL_URL + "index";
        String jiamiData = null;
        try {
            // A new Des is made for each load. If anything in this block throws, including on
            // missing user data, jiamiData stays null and the page still loads with a null value
            // under userinfo.
            mDes = new Des("YOUR_DES_KEY");
            String account = GlobalData.getUser().account;
            String userName = GlobalData.getUser().name;
            // With no current car, the SIM field of the JSON is empty.
            String simNo = GlobalData.getCar() == null ? "" : GlobalData.getCar().sim;
            String id = GlobalData.getUser().id;
            String phone = GlobalData.getUser().phone;
            String packageName = getActivity().getPackageName().toString();
            // Fields are joined by plain concatenation in the order account, name, phone, id,
            // simNo, appType, where appType is the app's package name.
            String userInfo = "{\"account\":\"" + account + "\",\"name\":\"" + userName + "\",\"phone\":\"" + phone + "\",\"id\":\"" + id + "\",\"simNo\":\"" + simNo + "\",\"appType\":\"" + packageName + "\"}";
            jiamiData = mDes.encrypt(userInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // only the length is logged, the encrypted user info stays out of the log
        Log.e("DES", "加密后=" + (jiamiData == null ? "null" : "<" + jiamiData.length() + ">"));
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("userinfo", jiamiData);

        mWeb.loadUrl(url, extraHeaders);
    }

    /**
     * Page JavaScript calls these methods on a WebView background thread, not the UI thread.
     */
    public class JsBind {
        @JavascriptInterface
        public void openQrCode(String jsCallback) {
            Intent intent = new Intent();
            intent.setClass(mMainActivity, MipcaActivityCapture.class);
            startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
            // The callback name is kept until the scanner returns; a second call before then
            // replaces it.
            mJsQrcodeCallback = jsCallback;
        }

        @JavascriptInterface
        public void wechatpay(String param) {
            log(param);
            // A null or empty parameter is ignored.
            if (param != null && param.length() > 0) {
                // start pay for this order.
                genPayReq(param);
            }
        }
    }

    private void genPayReq(String param) {
        req = new PayReq();
        byte[] buf = param.getBytes();
        if (buf != null && buf.length > 0) {
            String content = new String(buf);
            Log.e("get server pay params:", content);
            JSONObject json = null;
            try {
                // The JSON must hold partnerid, prepayid, package, noncestr, timestamp and sign; a
                // missing key throws JSONException, which is printed, and no request is sent.
                json = new JSONObject(content);
                req.appId = "";
                req.partnerId = json.getString("partnerid");
                req.prepayId = json.getString("prepayid");
                req.packageValue = json.getString("package");
                req.nonceStr = json.getString("noncestr");
                req.timeStamp = json.getString("timestamp");
                req.sign = json.getString("sign");
                sendPayReq();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("PAY_GET", "返回错误");
        }
    }

    private void sendPayReq() {
        mMainActivity.msgApi.registerApp("");
        // 微信未调起支付（-3 发送失败）：未支付，页面显示订单结果
        if (!mMainActivity.msgApi.sendReq(req)) {
            GlobalData.mRespCode = "-3";
            // sendPayReq runs on the JavaScript bridge thread by way of wechatpay, so the WebView
            // load is posted to the UI thread.
            mWeb.post(new Runnable() {
                @Override
                public void run() {
                    LoadWebUrl();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mMainActivity.mDragMenu.removeIgnoredView(getNavigation());
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {

                    // Only a successful scan is handled; its text, under the extra "result", goes
                    // to mHandler, whose handleMessage calls the page callback.
                    Bundle bundle = data.getExtras();
                    // 显示扫描到的内容
                    mQrcodeInfo = bundle.getString("result");
                    Message msg = new Message();
                    msg.what = WHAT_GREQUEST_CODE;
                    msg.obj = mQrcodeInfo;
                    mHandler.sendMessage(msg);
                }
                break;
            case 100:
                showToast(R.string.qr_code_error);
                break;
        }
    }

    /**
     * Shows the success toast for any message, then for WHAT_GREQUEST_CODE calls the stored
     * callback. With callback onScan and text a"b, it loads javascript:onScan("a\"b");.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showToast(R.string.qr_code_success);
            switch (msg.what) {
                case WHAT_GREQUEST_CODE:
                    String qrEqualsCode = msg.obj.toString();
                    // the scanned text is passed as an escaped JS string literal
                    mWeb.loadUrl("javascript:" + mJsQrcodeCallback + "("
                            + JSONObject.quote(qrEqualsCode) + ");");
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Undoes the addIgnoredView from onCreateView.
        mMainActivity.mDragMenu.removeIgnoredView(getView());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Session cookies, cache and page history are cleared when the fragment is destroyed.
        clearWebViewCache();
        super.onDestroy();
    }

    public void clearWebViewCache() {
        //清除cookie
        CookieSyncManager.createInstance(getMainActivity());
        // CookieSyncManager must exist before getInstance is used; removeSessionCookie then drops
        // only cookies that have no expiry date.
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        //清除缓存
        mWeb.clearCache(true);
        //清除历史记录
        mWeb.clearHistory();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps back through the page history and consumes the key; only on the first
        // page does it fall through to the base handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //在这里处理后退逻辑
            if (mWeb.canGoBack()) {
                mWeb.goBack();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}

/*
 * Plays back a recorded trip by loading the server's trajectory page in a WebView for the Segment
 * passed in the intent. onCreate keeps the screen on, reads the Segment, then sets up the WebView
 * and loads a URL built from the logged-in user, the selected car's imei and the segment's start
 * and end times. The WebView's cache and history are cleared when the activity is destroyed.
 */
package com.fennovel.app.modules.webmap;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.Util;
import com.fennovel.app.entitys.Segment;
import com.fennovel.app.modules.BaseActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 轨迹回放页面
 */
@ContentView(R.layout.web_play_track)
public class PlaybackWebActivity extends BaseActivity
{
    @ViewInject(R.id.web_view) WebView mWebMap;
    private Segment mSegment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The keep-screen-on flag is set on the window before super.onCreate, so it is already in
        // place when playback starts.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置程序常亮
        super.onCreate(savedInstanceState);
        // The caller must supply a Segment under the "Segment" key, because its times are read
        // when the URL is built.
        mSegment = (Segment) getIntent().getSerializableExtra("Segment");
        setWebSettings();
    }

    /**
     * 初始化导航栏
     */
    @Override
    public void initNavigationBar()
    {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(R.string.text_playtrack);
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
        // No cache is used, so each playback fetches fresh track data.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebMap.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // A progress dialog covers each page load and is closed in onPageFinished.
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
        // Example: with host H the URL is
        // H/trajectory?token=…&userId=…&ver=2&imei=…&startTime=…&endTime=…&isTrack=0, with user,
        // car and segment values URL-encoded.
        StringBuffer sb = new StringBuffer(Constant.API_HOST);
        sb.append("/trajectory?");
        sb.append("token=");
        sb.append(Util.urlEncode(GlobalData.getUser().loginToken));
        sb.append("&userId=");
        sb.append(Util.urlEncode(GlobalData.getUser().id));
        sb.append("&ver=2");
        sb.append("&imei=");
        sb.append(Util.urlEncode(GlobalData.getCar().imei));
        sb.append("&startTime=");
        sb.append(Util.urlEncode(mSegment.startTime));
        sb.append("&endTime=");
        sb.append(Util.urlEncode(mSegment.endTime));
        sb.append("&isTrack=0");
        mWebMap.loadUrl(sb.toString());
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Clears the cache, including files on disk, and the history before the base class's
        // teardown runs.
        clearWebViewCache();
        super.onDestroy();
    }

    public void clearWebViewCache()
    {
        mWebMap.clearCache(true);
        mWebMap.clearHistory();
    }
}

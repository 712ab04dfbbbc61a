/*
 * Shows live tracking of the current car in a WebView that loads the trajectory page from the API
 * host. The URL carries the signed-in user's token and id and the selected car's IMEI, each
 * URL-encoded, so GlobalData must already hold both a user and a car. JavaScript is enabled, the
 * cache is bypassed while loading and cleared on destroy.
 */
package com.fennovel.app.modules.webmap;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.webkit.WebView;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.Util;
import com.fennovel.app.modules.BaseActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 实时追踪页面（网页地图）
 */
@ContentView(R.layout.web_play_track)
public class TrackWebActivity extends BaseActivity
{
    @ViewInject(R.id.web_view) WebView mWebMap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebSettings settings = mWebMap.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A plain WebViewClient makes link navigation load inside this WebView instead of going to
        // an external browser.
        mWebMap.setWebViewClient(new WebViewClient());
        // 轨迹页面 isTrack=1 为当前车辆的实时追踪
        mWebMap.loadUrl(Constant.API_HOST + "/trajectory?token=" + Util.urlEncode(GlobalData.getUser().loginToken)
                + "&userId=" + Util.urlEncode(GlobalData.getUser().id) + "&ver=2&imei=" + Util.urlEncode(GlobalData.getCar().imei)
                + "&isTrack=1");
    }

    @Override
    public void initNavigationBar()
    {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("trace"));
    }

    @Override
    public void onDestroy()
    {
        mWebMap.clearCache(true);
        super.onDestroy();
    }
}

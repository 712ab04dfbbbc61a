package com.fennovel.app.modules.mall;

import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.modules.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MallTest extends AppTestBase {

    /** Logs in as demo from the launcher; the first car (with its SIM) is the current one. */
    private MainActivity login() throws Exception {
        // as MainApplication sets them from API_HOST, for this test's server
        Constant.JIMI_MALL_URL = server.apiHost() + "/mall/";
        Constant.XCZS_MALL_H5_URL = server.apiHost() + "/xczsMall?data=";
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveJustInstall(false);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_account)).setText("demo");
        ((EditText) login.findViewById(R.id.edit_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        return next(login);
    }

    private static ShadowWebView web(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.id_web));
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void rechargePayIsUnpaidAndShowsTheOrderResult() throws Exception {
        MainActivity main = login();
        main.selectMenu(11);
        final ShadowWebView web = web(main);
        assertEquals(Constant.JIMI_MALL_URL + "index", web.getLastLoadedUrl());
        assertNotNull(web.getLastAdditionalHttpHeaders().get("userinfo"));
        // the page's pay button hands its order to the app's bridge
        String page = fetch(web.getLastLoadedUrl());
        int start = page.indexOf("JSON.stringify(") + "JSON.stringify(".length();
        String order = page.substring(start, page.indexOf("))'", start));
        ((RechargeFragment.JsBind) web.getJavascriptInterface("JimiApi")).wechatpay(order);
        waitFor(() -> web.getLastLoadedUrl().equals(Constant.JIMI_MALL_URL + "orderCenter?status=-3"));
        assertEquals("", GlobalData.mRespCode);
        assertTrue(fetch(web.getLastLoadedUrl()).contains("Payment not completed"));
    }

    @Test
    public void xczsMallGetsTheUserDataRsaEncrypted() throws Exception {
        MainActivity main = login();
        main.selectMenu(12);
        String url = web(main).getLastLoadedUrl();
        assertTrue(url.startsWith(Constant.XCZS_MALL_H5_URL));
        String data = URLDecoder.decode(url.substring(Constant.XCZS_MALL_H5_URL.length()), "UTF-8");
        // the JSON is longer than one RSA-1024 block: whole 128-byte blocks
        int length = Base64.decode(data, Base64.DEFAULT).length;
        assertTrue(length > 128 && length % 128 == 0);
        assertTrue(fetch(url).contains("Signed in with your vehicle details"));
    }
}

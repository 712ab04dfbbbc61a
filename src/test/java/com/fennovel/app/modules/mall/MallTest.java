/*
 * Robolectric tests of the mall screens, run against the test server held in server. Each test
 * first stores the chosen car's IMEI as the default car and logs in as demo through the real login
 * screen. It then switches MainActivity to a menu entry and checks either the window's visible
 * texts or the WebView shadow. The recharge test loads the mall page over HTTP with fetch, cuts
 * the order out of it and calls the page's JavaScript bridge directly. Server data changed before
 * login, such as a removed SIM, changes what the flow query shows.
 */
package com.fennovel.app.modules.mall;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.modules.device.DeviceOrSIMAdd;
import com.fennovel.app.modules.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MallTest extends AppTestBase {

    /**
     * IMEIs of two cars in the server store. CAR1 keeps its SIM and plans, and the binding test
     * strips CAR2's SIM.
     */
    private static final String CAR1 = "868120000000011";
    private static final String CAR2 = "868120000000029";

    /** Logs in as demo from the launcher with that car as the current one. */
    private MainActivity login(String imei) throws Exception {
        // Both preferences are saved before LoginActivity is built, so its setup already sees them
        // and the chosen car is current after login.
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveJustInstall(false);
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveDefCarIMEI(imei);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_account)).setText("demo");
        ((EditText) login.findViewById(R.id.edit_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // Login waits on the server reply, and the screen finishes only after a success.
        // next(login) then yields the MainActivity it started.
        waitFor(() -> login.isFinishing());
        return next(login);
    }

    private static ShadowWebView web(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.id_web));
    }

    private static String fetch(String url) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token. On an empty body, Scanner would throw instead. Try-with-resources closes both
        // the scanner and the stream.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /**
     * Collects the displayed strings of the whole window. The row checks below depend on the order
     * of this list.
     */
    private static List<String> texts(MainActivity main) {
        List<String> out = new ArrayList<String>();
        visibleTexts(main.getWindow().getDecorView(), out);
        return out;
    }

    @Test
    public void flowQueryListsThePlansOfTheCarsSim() throws Exception {
        final MainActivity main = login(CAR1);
        main.selectMenu(10);
        // Waits for the add-on row, so the plans have arrived from the server before any text is
        // read.
        waitFor(() -> texts(main).contains("Add-on 500MB"));
        List<String> texts = texts(main);
        assertTrue(texts.contains("SIM number: 1064800000011"));
        // title, remaining, used, total, expiry; the monthly plan gets the month hint
        int row = texts.indexOf("Monthly 1GB");
        // The six texts from the plan title onward are checked in order. The remaining 256 plus
        // the 768MB used make up the 1GB total.
        assertEquals(Arrays.asList("Monthly 1GB", "2024-05-31", "Remaining this month", "256", "768MB", "1GB"),
                texts.subList(row, row + 6));
        // Two texts after the add-on title comes its hint. It is plain Remaining, because only the
        // monthly plan gets the month wording.
        assertEquals("Remaining", texts.get(texts.indexOf("Add-on 500MB") + 2));
    }

    @Test
    public void noSimShowsNoDataThenBindsOneAndLists() throws Exception {
        // Removing the sim property before login makes the flow query find no SIM for CAR2.
        server.store.cars.get(CAR2).remove("sim");
        final MainActivity main = login(CAR2);
        main.selectMenu(10);
        assertTrue(texts(main).containsAll(Arrays.asList("No data", "SIM number: ")));
        // With no SIM, the screen starts DeviceOrSIMAdd itself, and its intent carries type 2.
        Intent toAdd = shadowOf(main).getNextStartedActivity();
        assertEquals(2, toAdd.getIntExtra("type", 0));
        // the SIM typed in DeviceOrSIMAdd is bound on the server and comes back to the flow query
        final DeviceOrSIMAdd add = Robolectric.buildActivity(DeviceOrSIMAdd.class, toAdd).setup().get();
        // The click starts another activity, whose result is faked here with the SIM number under
        // the result extra.
        add.findViewById(R.id.device_input_imei).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result", "1064800000029"));
        waitFor(() -> add.isFinishing());
        assertEquals("1064800000029", server.store.cars.get(CAR2).get("sim").getAsString());
        // Robolectric does not pass results between separately built activities, so the add
        // screen's result is handed to main by hand. That makes main query again.
        shadowOf(main).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor(() -> texts(main).contains("Monthly 500MB"));
        assertTrue(texts(main).contains("SIM number: 1064800000029"));
    }

    @Test
    public void rechargePayIsUnpaidAndShowsTheOrderResult() throws Exception {
        final MainActivity main = login(CAR1);
        main.selectMenu(10);
        waitFor(() -> texts(main).contains("Monthly 1GB"));
        // The recharge button brings up a WebView page, so the lookup of id_web only succeeds
        // after the click.
        main.findViewById(R.id.recharge).performClick();
        waitFor(() -> main.findViewById(R.id.id_web) != null);
        final ShadowWebView web = web(main);
        assertEquals(Constant.JIMI_MALL_URL + "index", web.getLastLoadedUrl());
        // The mall page is loaded with a userinfo header carrying the user data.
        assertNotNull(web.getLastAdditionalHttpHeaders().get("userinfo"));
        // the page's pay button hands its order to the app's bridge
        String page = fetch(web.getLastLoadedUrl());
        // Cuts the order argument out of the page's JSON.stringify( call. It runs from just after
        // that text to the closing ))' that follows it.
        int start = page.indexOf("JSON.stringify(") + "JSON.stringify(".length();
        String order = page.substring(start, page.indexOf("))'", start));
        ((RechargeFragment.JsBind) web.getJavascriptInterface("JimiApi")).wechatpay(order);
        // An unpaid order leads to the order centre with status -3, and GlobalData.mRespCode is
        // left empty.
        waitFor(() -> web.getLastLoadedUrl().equals(Constant.JIMI_MALL_URL + "orderCenter?status=-3"));
        assertEquals("", GlobalData.mRespCode);
        assertTrue(fetch(web.getLastLoadedUrl()).contains("Payment not completed"));
        // back on the flow query the plan is unchanged
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RechargeFragment) {
                f.getView().findViewById(R.id.nav_back_btn).performClick();
            }
        }
        waitFor(() -> main.findViewById(R.id.id_web) == null);
        assertTrue(texts(main).containsAll(Arrays.asList("Monthly 1GB", "256")));
    }

    @Test
    public void xczsMallGetsTheUserDataRsaEncrypted() throws Exception {
        MainActivity main = login(CAR1);
        main.selectMenu(12);
        String url = web(main).getLastLoadedUrl();
        assertTrue(url.startsWith(Constant.XCZS_MALL_H5_URL));
        // The encrypted data follows the base URL directly and is URL-encoded, so it is
        // URL-decoded before the Base64 decode.
        String data = URLDecoder.decode(url.substring(Constant.XCZS_MALL_H5_URL.length()), "UTF-8");
        // the JSON is longer than one RSA-1024 block: whole 128-byte blocks
        int length = Base64.decode(data, Base64.DEFAULT).length;
        // For example, two blocks give 256 bytes, which passes; a single block of 128 bytes would
        // fail the first check.
        assertTrue(length > 128 && length % 128 == 0);
        assertTrue(fetch(url).contains("Signed in with your vehicle details"));
    }
}

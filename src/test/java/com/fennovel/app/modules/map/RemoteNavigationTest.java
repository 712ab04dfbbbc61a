package com.fennovel.app.modules.map;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.PositionUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.Gps;
import com.fennovel.app.modules.map.adapter.RemoreNavigationAdapter;
import com.fennovel.app.modules.user.LoginActivity;
import com.fennovel.map.MyLatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import stubserver.CarCommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemoteNavigationTest extends AppTestBase {

    /** Logs in as demo with the car of that index selected, and the position the home map keeps. */
    static void login(int car) throws Exception {
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveJustInstall(false);
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveDefCarIMEI(server.store.find("demo").cars.get(car));
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_account)).setText("demo");
        ((EditText) login.findViewById(R.id.edit_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        GlobalData.setLatLng(new MyLatLng(22.54, 114.05));
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    private static RemoteNavigationActivity open() throws Exception {
        final RemoteNavigationActivity nav = Robolectric.buildActivity(RemoteNavigationActivity.class).setup().get();
        final RemoreNavigationAdapter adapter = (RemoreNavigationAdapter) field(nav, "mAdapter");
        // 当前位置 + 附近地点
        waitFor(() -> adapter.getCount() == 2);
        return nav;
    }

    /** The OK button of the selected row, as the list shows it. */
    private static void sendSelected(RemoteNavigationActivity nav) throws Exception {
        RemoreNavigationAdapter adapter = (RemoreNavigationAdapter) field(nav, "mAdapter");
        ListView list = new ListView(nav);
        adapter.getView(nav.mPosition, null, list).findViewById(R.id.ok).performClick();
    }

    @Test
    public void searchedPlaceIsSentToTheCarOncePerFiveSeconds() throws Exception {
        login(0);
        String imei = GlobalData.getCar().imei;
        RemoteNavigationActivity nav = open();
        nav.findViewById(R.id.search_btn).performClick();
        Intent request = shadowOf(nav).getNextStartedActivityForResult().intent;
        final SertchNearestActivity search = Robolectric.buildActivity(SertchNearestActivity.class, request).setup().get();
        ((AutoCompleteTextView) search.findViewById(R.id.actv_sertch_text)).setText("22.55, 114.1");
        final ListView suggestions = search.findViewById(R.id.lv_sertch);
        waitFor(() -> suggestions.getAdapter().getCount() == 1);
        suggestions.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        shadowOf(nav).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        final RemoreNavigationAdapter adapter = (RemoreNavigationAdapter) field(nav, "mAdapter");
        waitFor(() -> adapter.getCount() == 3);
        assertEquals(1, nav.mPosition);
        assertEquals("22.550000, 114.100000", ((com.fennovel.map.LocationResult) adapter.getItem(1)).keywords);
        sendSelected(nav);
        waitFor(() -> nav.getString(R.string.command_has_sended).equals(lastToast()));
        List<CarCommands.Sent> sent = CarCommands.sent(server, imei);
        assertEquals(1, sent.size());
        Gps gcj = PositionUtil.bd09_To_Gcj02(22.55, 114.1);
        assertEquals(gcj.getWgLat(), sent.get(0).lat, 1e-5);
        assertEquals(gcj.getWgLon(), sent.get(0).lng, 1e-5);

        int calls = server.calls();
        sendSelected(nav);
        assertEquals(nav.getString(R.string.often), lastToast());
        assertEquals(calls, server.calls());
    }

    @Test
    public void offlineCarRefusesAndAFailedSendCanBeRetriedAtOnce() throws Exception {
        login(1);
        RemoteNavigationActivity nav = open();
        sendSelected(nav);
        final String offline = LanguageUtil.getInstance().getString("cm_ret_code_5006");
        waitFor(() -> offline.equals(lastToast()));
        int calls = server.calls();
        sendSelected(nav);
        waitFor(() -> server.calls() > calls);
        assertTrue(CarCommands.sent(server, GlobalData.getCar().imei).isEmpty());
    }
}

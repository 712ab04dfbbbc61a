/*
 * Tests of the home map fragment inside MainActivity: the car marker and its info window, the
 * 30-second position poll, tracing, the map buttons, switching car, and the share flow with Baidu
 * maps. open logs in and keeps main and home for the helpers. The helpers read the map's markers,
 * polylines, info window and flags reflectively through field. reports edits the server's record
 * of the current car so the next poll returns it. idle advances the main looper so timed requests
 * run.
 */
package com.fennovel.app.modules.map;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.modules.device.CarListActivity;
import com.fennovel.app.modules.device.DeviceTest;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyMarker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.CarCommands;

import static com.fennovel.app.modules.map.RemoteNavigationTest.field;
import static com.fennovel.app.modules.map.RemoteNavigationTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeMapTest extends AppTestBase {

    /**
     * Set by open, which each test calls first.
     */
    private MainActivity main;
    private MainFragment home;

    /** Logs in with that car; the main screen opens on the home map, which shows the car. */
    private void open(int car) throws Exception {
        main = next(login(car));
        home = (MainFragment) field(main, "mCurRoot");
        // The home map is ready once one car marker and its info window are shown.
        waitFor(() -> markers().size() == 1 && window() != null);
    }

    private Object map() throws Exception {
        return field(home, "mMap");
    }

    @SuppressWarnings("unchecked")
    private List<MyMarker> markers() throws Exception {
        return (List<MyMarker>) field(map(), "mMarkers");
    }

    private List<?> lines() throws Exception {
        return (List<?>) field(map(), "mPolylines");
    }

    /** The info window's view, or null when none is shown. */
    private View window() throws Exception {
        // The info window view is held in the map view's mInfoHolder field.
        return (View) field(field(map(), "mMapView"), "mInfoHolder");
    }

    private String windowText() throws Exception {
        List<String> texts = new ArrayList<String>();
        visibleTexts(window(), texts);
        // The window's visible texts as one list string, used for contains checks and as an
        // assertion message.
        return texts.toString();
    }

    /**
     * Sets the current car's stored latitude and time, and returns the record so callers can
     * change more properties.
     */
    private JsonObject reports(double lat, String time) {
        JsonObject car = server.store.cars.get(GlobalData.getCar().imei);
        car.addProperty("lat", lat);
        car.addProperty("time", time);
        return car;
    }

    private static void idle(int seconds) {
        // Advancing the main looper runs any timed request that falls due within that many
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String lang(String key) {
        return LanguageUtil.getInstance().getString(key);
    }

    @Test
    public void homeShowsTheCarAndAsksAgainEvery30Seconds() throws Exception {
        open(0);
        View nav = home.getView().findViewById(R.id.nav_bar);
        assertEquals(View.VISIBLE, nav.findViewById(R.id.nav_menu_btn).getVisibility());
        assertEquals(View.GONE, nav.findViewById(R.id.nav_back_btn).getVisibility());
        assertEquals(22.543099, markers().get(0).mMyLatLng.latitude, 1e-9);
        assertTrue(windowText(), windowText().contains("DEMO-001"));
        assertTrue(windowText().contains("Status: Online\nEngine: On\nPositioning time: 2024-05-20 09:30:58"));
        assertTrue(windowText().contains("Shennan Avenue"));
        assertEquals(lang("setting_car_remote_assistance_tips"), ((TextView) home.getView().findViewById(R.id.permission_bg)).getText().toString());

        // With an empty address, the window shows the coordinates instead, with six decimals:
        // 22.600000, 114.057868.
        reports(22.6, "2024-05-20 10:00:00").addProperty("addres", "");
        idle(30);
        waitFor(() -> markers().get(0).mMyLatLng.latitude == 22.6 && windowText().contains("22.600000, 114.057868"));
        assertTrue(windowText().contains("Positioning time: 2024-05-20 10:00:00"));

        // 补传的旧位置不移动车辆
        reports(22.7, "2024-05-20 09:00:00");
        // The wait ends once the next poll has reached the server. idle(0) then runs the posted
        // reply before the marker is checked.
        final int calls = server.calls();
        idle(30);
        waitFor(() -> server.calls() > calls);
        idle(0);
        assertEquals(22.6, markers().get(0).mMyLatLng.latitude, 1e-9);
    }

    @Test
    public void failedLocationShowsTheServersMessageAndDropsTheCar() throws Exception {
        open(0);
        // Removing the car from demo's list makes the next poll fail with the server's message as
        // a toast. The marker and window are then gone, and trace finds no car position.
        server.store.find("demo").cars.remove(GlobalData.getCar().imei);
        idle(30);
        waitFor(() -> "No such car for this user".equals(lastToast()));
        assertTrue(markers().isEmpty());
        assertNull(window());
        home.getView().findViewById(R.id.trace_btn).performClick();
        assertEquals(lang("none_car_position"), lastToast());
    }

    @Test
    public void traceSendsTheCommandAndFollowsTheCar() throws Exception {
        open(0);
        final String imei = GlobalData.getCar().imei;
        final TextView trace = home.getView().findViewById(R.id.trace_btn);
        trace.performClick();
        // Tracing sends one command to the car and draws one line. The command text is compared as
        // sent.
        waitFor(() -> CarCommands.sent(server, imei).size() == 1 && lines().size() == 1);
        assertEquals("GPSTrack,2,60", CarCommands.sent(server, imei).get(0).cmd);
        assertEquals(lang("cancel_trace"), trace.getText().toString());
        assertNull(window());
        // While tracing, the info window is hidden and a second marker is added.
        assertEquals(2, markers().size());

        reports(22.55, "2024-05-20 09:31:30");
        // Ten seconds of looper time is enough for a trace update here, against 30 for the normal
        // poll.
        idle(10);
        final TextView hint = home.getView().findViewById(R.id.hint);
        waitFor(() -> hint.getText().toString().contains("Latitude: 22.5500"));
        // The line starts at the car's first position and ends at the reported one.
        List<?> points = (List<?>) field(lines().get(0), "mPoints");
        assertEquals(22.543099, ((MyLatLng) points.get(0)).latitude, 1e-9);
        assertEquals(22.55, ((MyLatLng) points.get(points.size() - 1)).latitude, 1e-9);
        assertEquals(22.55, markers().get(1).mMyLatLng.latitude, 1e-9);

        // Cancelling the trace removes the line and hides the hint. The single marker and its
        // window come back at the last position.
        trace.performClick();
        assertEquals(lang("trace"), trace.getText().toString());
        assertTrue(lines().isEmpty());
        assertEquals(View.GONE, hint.getVisibility());
        waitFor(() -> markers().size() == 1 && markers().get(0).mMyLatLng.latitude == 22.55 && window() != null);
    }

    @Test
    public void buttonsOpenTheirScreensAndToggleTheMap() throws Exception {
        open(0);
        View v = home.getView();
        v.findViewById(R.id.track_btn).performClick();
        assertTrue(next(main) instanceof TrackHistoryActivity);
        v.findViewById(R.id.remote_navigation).performClick();
        assertTrue(next(main) instanceof RemoteNavigationActivity);
        // Tapping the info window opens car details, and its close button removes the window.
        window().findViewById(R.id.window_ll).performClick();
        assertTrue(next(main) instanceof CarDetailsActivity);
        window().findViewById(R.id.close).performClick();
        assertNull(window());

        v.findViewById(R.id.opentmc).performClick();
        // Each tap flips the traffic flag. The map type goes to 2 and back to 1.
        assertTrue((Boolean) field(map(), "mTraffic"));
        v.findViewById(R.id.opentmc).performClick();
        assertFalse((Boolean) field(map(), "mTraffic"));
        v.findViewById(R.id.changeMapType).performClick();
        assertEquals(2, field(map(), "mMapType"));
        v.findViewById(R.id.changeMapType).performClick();
        assertEquals(1, field(map(), "mMapType"));
    }

    @Test
    public void switchingCarShowsTheOtherCar() throws Exception {
        open(0);
        home.getView().findViewById(R.id.nav_right_btn).performClick();
        // The car list is started for a result. It is built from that intent, and its result is
        // relayed back by hand.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        final CarListActivity list = Robolectric.buildActivity(CarListActivity.class, request.intent).setup().get();
        // Waits for all three cars, then picks the second car with the truck_title_right_btn
        // action.
        waitFor(() -> ((android.widget.ListAdapter) field(list, "mAdapter")).getCount() == 3);
        DeviceTest.choose(list, 1, lang("truck_title_right_btn"));
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The second car's marker, at 22.531762, and its offline window replace the first car's.
        waitFor(() -> markers().size() == 1 && markers().get(0).mMyLatLng.latitude == 22.531762 && window() != null);
        assertTrue(windowText().contains("DEMO-002") && windowText().contains("Status: Offline"));
    }

    @Test
    public void baiduMapSharesThePositionAndHasNoPanorama() throws Exception {
        // MAP_TYPE is static, so the finally block sets it back to google for the other tests.
        Constant.MAP_TYPE = "baidu";
        try {
            open(0);
            View v = home.getView();
            v.findViewById(R.id.changeMapOrPanorama).performClick();
            assertEquals(lang("no_panoramic_image"), lastToast());
            v.findViewById(R.id.findcar).performClick();
            assertTrue(next(main) instanceof FindCarMapActivity);

            v.findViewById(R.id.share_bt).performClick();
            View popup = ((PopupWindow) field(home, "mPopupWindow")).getContentView();
            // Confirming with the checkbox unticked makes no server call.
            int calls = server.calls();
            popup.findViewById(R.id.share_confirm).performClick();
            assertEquals(calls, server.calls());
            ((CheckBox) popup.findViewById(R.id.checkbox)).setChecked(true);
            popup.findViewById(R.id.share_confirm).performClick();
            waitFor(() -> field(home, "shareDialog") != null);
            // Once the share dialog appears, the share link contains /share?imei= with the current
            // IMEI.
            assertTrue(((String) field(home, "mShareEncrypt")).contains("/share?imei=" + GlobalData.getCar().imei));
            GridView platforms = (GridView) field(field(home, "shareDialog"), "gridView");
            // Picking the first platform ends with the toast text checked below.
            platforms.performItemClick(null, 0, 0);
            waitFor(() -> "分享失败".equals(lastToast()));
        } finally {
            Constant.MAP_TYPE = "google";
        }
    }
}

/*
 * Tests of the find-car map: the route from the phone's position to the car, its update when the
 * car reports a new position, and the case where the phone's position is unknown. Each test logs
 * in with car 0 through RemoteNavigationTest.login. The map's polylines and their points are read
 * reflectively with that class's field helper.
 */
package com.fennovel.app.modules.map;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.map.Map;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyLocation;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static com.fennovel.app.modules.map.RemoteNavigationTest.field;
import static com.fennovel.app.modules.map.RemoteNavigationTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FindCarTest extends AppTestBase {

    /** The route's points, drawn as the map's one polyline. */
    @SuppressWarnings("unchecked")
    private static List<MyLatLng> route(FindCarMapActivity a) throws Exception {
        // Reads the map's polyline list reflectively. The route must be exactly one line, and that
        // line's mPoints are returned.
        List<?> lines = (List<?>) field(field(a, "mMap"), "mPolylines");
        assertEquals(1, lines.size());
        return (List<MyLatLng>) field(lines.get(0), "mPoints");
    }

    @Test
    public void routeRunsFromPhoneToCarAndFollowsTheCar() throws Exception {
        login(0);
        final FindCarMapActivity find = Robolectric.buildActivity(FindCarMapActivity.class).setup().get();
        waitFor(() -> ((List<?>) field(field(find, "mMap"), "mPolylines")).size() == 1);
        List<MyLatLng> line = route(find);
        // The first point holds the phone's latitude, and the second the car's stored latitude.
        assertEquals(22.54, line.get(0).latitude, 1e-9);
        assertEquals(22.543099, line.get(1).latitude, 1e-9);

        JsonObject car = server.store.cars.get(GlobalData.getCar().imei);
        car.addProperty("lat", 22.6);
        car.addProperty("time", "2024-05-20 10:00:00");
        // Advancing the main looper 30 seconds runs the next position request. The car's newer
        // time and latitude then move the route's end point and GlobalData's car.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> route(find).get(1).latitude == 22.6);
        assertEquals(22.6, GlobalData.getCar().lat, 1e-9);
    }

    @Test
    public void unknownPhonePositionPlansNoRoute() throws Exception {
        login(0);
        // Clears both MyLocation's cached last position and GlobalData's location, so no phone
        // position is known. The activity then toasts location_fail and draws no line.
        Field last = MyLocation.class.getDeclaredField("sLastPosition");
        last.setAccessible(true);
        last.set(null, null);
        GlobalData.setLatLng(null);
        final FindCarMapActivity find = Robolectric.buildActivity(FindCarMapActivity.class).setup().get();
        waitFor(() -> find.getString(R.string.location_fail).equals(lastToast()));
        assertTrue(((List<?>) field((Map) field(find, "mMap"), "mPolylines")).isEmpty());
    }
}

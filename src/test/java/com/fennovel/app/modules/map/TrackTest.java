/*
 * Robolectric tests of trip history and playback against the stub server. history() logs in
 * through FenceTest, sets the car by IMEI and opens the history screen from the home map's track
 * button. The static helpers count its data rows, simulate a pull-up through reflection on the
 * pull-to-refresh view, and choose a day in the date dialog. The tests cover paging and day
 * filtering, checked and full deletion, native and web playback of a trip, and the web home with
 * its track and trace buttons. page() fetches a URL directly, to check what a WebView was pointed
 * at.
 */
package com.fennovel.app.modules.map;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.MainActivity;
import com.fennovel.app.modules.webmap.PlaybackWebActivity;
import com.fennovel.app.modules.webmap.TrackWebActivity;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackTest extends AppTestBase {

    /** From the home map's track button, with the first seeded car. */
    private TrackHistoryActivity history() throws Exception {
        final MainActivity main = FenceTest.login();
        // The car is set after login, so the history screen opens for this IMEI rather than
        // whichever car the login chose.
        GlobalData.setCar("868120000000011");
        // Each poll clicks the track button again until an activity start is recorded, so a click
        // that starts nothing is simply repeated.
        waitFor(() -> {
            main.findViewById(R.id.track_btn).performClick();
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        return next(main);
    }

    private static ListView list(TrackHistoryActivity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.common_listview)).getRefreshableView();
    }

    /** Trips listed (the list's header and footer rows left out). */
    private static int rows(TrackHistoryActivity a) {
        // The ListView's adapter is a HeaderViewListAdapter, so counting the wrapped adapter
        // leaves out the pull-to-refresh header and footer rows.
        return ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter().getCount();
    }

    /** Like waitFor, with the main looper's clock running (delayed messages, layout). */
    static void waitTicking(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Each poll advances the main looper's clock by 100 ms and runs whatever falls due.
            // Delayed work, such as playback steps, can therefore run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** What a pull-up at the end of the list hands to the screen. */
    @SuppressWarnings("unchecked")
    private static void pullUp(TrackHistoryActivity a) throws Exception {
        PullToRefreshListView v = (PullToRefreshListView) a.findViewById(R.id.common_listview);
        // Both fields are declared privately by PullToRefreshBase, so they are looked up on that
        // class rather than on the list subclass.
        Field shown = PullToRefreshBase.class.getDeclaredField("mHeaderShown");
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        shown.setAccessible(true);
        listener.setAccessible(true);
        // mHeaderShown is cleared before the listener is called directly, so the refresh is not
        // taken as coming from the header. The screen answers by loading the next page, as the row
        // counts in the tests show.
        shown.set(v, false);
        ((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(v)).onRefresh(v);
    }

    private static void pickDay(TrackHistoryActivity a, int year, int month, int day) {
        a.findViewById(R.id.nav_right_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.date_picker)).updateDate(year, month - 1, day);
        d.findViewById(R.id.ok).performClick();
    }

    @Test
    public void pagesTheTripsThenShowsOneDayAndAnEmptyDay() throws Exception {
        final TrackHistoryActivity a = history();
        // The first page holds 10 trips. One pull-up adds the remaining 2 for 12, and a further
        // pull-up finds nothing more and only shows the toast.
        waitFor(() -> rows(a) == 10);
        assertEquals("DEMO-001", ((TextView) a.findViewById(R.id.car_no)).getText().toString());
        pullUp(a);
        waitFor(() -> rows(a) == 12);
        pullUp(a);
        assertEquals(LanguageUtil.getInstance().getString("data_nomore"), lastToast());

        // Choosing a day reloads the list with only that day's trips, here 3, including one with
        // the start time checked below. A day without trips shows the no-result view instead.
        pickDay(a, 2024, 5, 19);
        waitFor(() -> rows(a) == 3);
        List<String> texts = new ArrayList<String>();
        visibleTexts(list(a), texts);
        assertTrue(texts.toString(), texts.contains(String.format(LanguageUtil.getInstance().getString("item_start_time_text"), "2024-05-19 17:50")));

        pickDay(a, 2024, 5, 16);
        waitFor(() -> a.findViewById(R.id.loading_no_result).isShown());
    }

    @Test
    public void deletesTheCheckedTripsThenClearsAll() throws Exception {
        final TrackHistoryActivity a = history();
        waitFor(() -> rows(a) == 10);
        a.findViewById(R.id.fb_delete).performClick();
        // The count is taken after delete mode opens, so it covers only the delete click, which
        // must make no call when nothing is checked.
        int calls = server.calls();
        a.findViewById(R.id.bt_delete).performClick();
        assertEquals("请选择要删除项", lastToast());
        assertEquals(calls, server.calls());

        // populateItems lays out the list's children, so getChildAt returns real row views whose
        // checkboxes can be clicked.
        shadowOf(list(a)).populateItems();
        ((CheckBox) list(a).getChildAt(1).findViewById(R.id.cb_checkbox)).performClick();
        ((CheckBox) list(a).getChildAt(2).findViewById(R.id.cb_checkbox)).performClick();
        a.findViewById(R.id.bt_delete).performClick();
        waitFor(() -> LanguageUtil.getInstance().getString("ftp_delete_success").equals(lastToast()));
        // After 2 of the 12 trips are deleted, the page refills to 10 and the delete menu hides. A
        // pull-up then still gives 10, since 12 - 2 = 10 leaves no further page.
        waitFor(() -> rows(a) == 10 && a.findViewById(R.id.ll_menu).getVisibility() == View.GONE);
        pullUp(a);
        waitFor(() -> rows(a) == 10);

        a.findViewById(R.id.fb_delete).performClick();
        // Clear removes every trip, so only the no-result view remains.
        a.findViewById(R.id.bt_clear).performClick();
        waitFor(() -> a.findViewById(R.id.loading_no_result).isShown());
    }

    @Test
    public void playsATripOnTheMapOrAsTheServersPage() throws Exception {
        final TrackHistoryActivity a = history();
        waitFor(() -> rows(a) == 10);
        shadowOf(list(a)).populateItems();
        // With the WebView setting off, clicking the row at position 1 opens native map playback.
        list(a).performItemClick(list(a).getChildAt(1), 1, 0);
        final PlaybackMapActivity play = next(a);
        final SeekBar bar = (SeekBar) play.findViewById(R.id.playback_sb);
        // The seek bar is enabled once the track has loaded, and progress past 1 shows playback
        // advancing on the ticking looper. The total label reads as a slash followed by the bar's
        // maximum.
        waitTicking(() -> bar.isEnabled() && bar.getProgress() > 1);
        assertEquals("/" + bar.getMax(), ((TextView) play.findViewById(R.id.sum_tv)).getText().toString());
        play.findViewById(R.id.play_speed).performClick();
        // One press of the speed button sets speed to 2.
        assertEquals(2, play.speed);
        ((CheckBox) play.findViewById(R.id.play)).setChecked(false);
        // With play unchecked, moving the bar to its maximum ends playback and raises the end
        // dialog, which the ticking wait then finds.
        bar.setProgress(bar.getMax());
        waitTicking(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        texts(ShadowDialog.getLatestDialog().findViewById(R.id.title), LanguageUtil.getInstance().getString("home_track_route_playback_path_playback_end"));

        // With the WebView setting on, the same row opens the web playback screen at the server's
        // trajectory page. Fetching that page directly shows 15 points for this trip.
        SharedPre.getInstance(a).setUseWebview(true);
        list(a).performItemClick(list(a).getChildAt(1), 1, 0);
        PlaybackWebActivity web = next(a);
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.apiHost() + "/trajectory?"));
        assertTrue(url, page(url).contains("15 points"));
    }

    @Test
    public void webHomeShowsTheServersPagesAndOpensTrips() throws Exception {
        // The setting is made before login, so the home screen is built with its web map, whose
        // loaded page names the current car.
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).setUseWebview(true);
        MainActivity main = FenceTest.login();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(shadowOf((WebView) main.findViewById(R.id.map_web)).getLastLoadedUrl()).contains(GlobalData.getCar().deviceName));
        main.findViewById(R.id.track_btn).performClick();
        // getNextStartedActivity consumes the recorded start, so the trace click's start is the
        // only one left pending.
        assertEquals(TrackHistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.trace_btn).performClick();
        TrackWebActivity trace = next(main);
        String url = shadowOf((WebView) trace.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The trace page's URL ends with isTrack=1, and its content shows speeds in km/h.
        assertTrue(url, url.endsWith("&isTrack=1") && page(url).contains("km/h"));
    }

    private static String page(String url) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token. An empty body makes next() throw NoSuchElementException.
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static void texts(View v, String expected) {
        assertEquals(expected, ((TextView) v).getText().toString());
    }
}

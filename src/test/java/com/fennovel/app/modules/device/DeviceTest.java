/*
 * Robolectric tests of the device screens, run against the test server. They log in as demo, reach
 * the car list, and drive binding, unbinding, editing, SIM entry, car settings, firmware downloads
 * and the rescue page by tapping views, then check both the screens and the server's store. next()
 * follows plain starts, and forResult and started follow starts made for a request code. deliver
 * hands a finished screen's result back to its starter. forResult leaves its match in the static
 * field last, which deliver reads, so each deliver must come right after the forResult or started
 * call it answers.
 */
package com.fennovel.app.modules.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.modules.misc.ui.ActivityDialogInBottom;
import com.fennovel.app.modules.user.LoginActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends AppTestBase {
    /**
     * CAR1 and CAR2 are in demo's car list at start; NEW gets bound by the tests.
     */
    static final String CAR1 = "868120000000011", CAR2 = "868120000000029", NEW = "868120000000037";

    static String lang(String key) {
        // Expected texts come from the app's own language table, so assertions follow the active
        // language.
        return LanguageUtil.getInstance().getString(key);
    }

    /** Logs in through the login screen as demo with that user type. */
    static MainActivity login(String type) throws Exception {
        // The user type is written into the server's store before logging in, so the login reply
        // carries it; the tests use "3" and "1".
        server.store.find("demo").user.addProperty("type", type);
        // Marks the app as not freshly installed before LoginActivity is built.
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveJustInstall(false);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_account)).setText("demo");
        ((EditText) login.findViewById(R.id.edit_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        return next(login);
    }

    /** Menu row 1 of the main screen, the list loaded. */
    public static CarListActivity carList(String type) throws Exception {
        MainActivity main = login(type);
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
        final CarListActivity list = next(main);
        // Demo starts with three cars, so three rows mean the list has loaded.
        waitFor(() -> list.mAdapter.getCount() == 3);
        return list;
    }

    /**
     * Written by forResult and read by deliver; it is shared state across helper calls.
     */
    static ShadowActivity.IntentForResult last;

    /** The next activity that one started for that request code, waiting for it. */
    static ShadowActivity.IntentForResult forResult(final Activity from, final int requestCode) throws Exception {
        last = null;
        waitFor(() -> {
            ShadowActivity.IntentForResult it;
            // Drains started-for-result intents and drops those with other request codes, until
            // one matches or none remain; dropped ones are gone for later calls.
            while ((it = shadowOf(from).getNextStartedActivityForResult()) != null && it.requestCode != requestCode) {
            }
            last = it;
            // False makes waitFor idle the looper and try again.
            return it != null;
        });
        return last;
    }

    /** That activity, built. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T started(Activity from, int requestCode) throws Exception {
        Intent intent = forResult(from, requestCode).intent;
        // setup() creates, starts and resumes the activity.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Hands the finished activity's result to the one that started it (the last started). */
    static void deliver(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        // Replays the result code and intent the finished screen set into the starter's result
        // handling, paired with the request that forResult matched last.
        shadowOf(from).receiveResult(last.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The scanner stand-in returns that code. */
    static void scan(DeviceOrSIMAdd add, String code) throws Exception {
        add.findViewById(R.id.device_adddevice).performClick();
        // The add screen starts the capture screen with request code 1; the code goes in as its
        // "result" extra, and deliver then asserts that the capture screen has finished.
        Intent intent = forResult(add, 1).intent.putExtra("result", code);
        deliver(add, Robolectric.buildActivity(com.ning.app.zxing.MipcaActivityCapture.class, intent).setup().get());
    }

    /** Taps the car's row, then the menu entry with that label. */
    public static void choose(CarListActivity list, int row, String label) throws Exception {
        ListView lv = list.mListView.getRefreshableView();
        // Adapter positions count the header views, including the pull-to-refresh header, so the
        // row becomes row + header count; the id argument stays the plain row.
        lv.performItemClick(null, row + lv.getHeaderViewsCount(), row);
        // Tapping a car opens the bottom menu with request code 2.
        ActivityDialogInBottom menu = started(list, 2);
        ListView items = menu.findViewById(R.id.dialog_menu_list);
        int pos = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by text; with no match pos stays -1, and with duplicates the last
            // one wins.
            if (label.equals(items.getAdapter().getItem(i))) {
                pos = i;
            }
        }
        items.performItemClick(null, pos, pos);
        deliver(list, menu);
    }

    /** A progress dialog is up. */
    static boolean loading() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A showing latest dialog counts as loading; tests wait for it to close before they use
        // the loaded values.
        return d != null && d.isShowing();
    }

    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<String>();
        visibleTexts(a.getWindow().getDecorView(), out);
        return out;
    }

    @Test
    public void carListSwitchesEditsAndUnbinds() throws Exception {
        final CarListActivity list = carList("3");
        assertTrue(texts(list).containsAll(Arrays.asList("All (3)", "Online (2)", "Offline (1)", "DEMO-001", "DEMO-002")));

        // Choosing another car makes it current both in memory and in stored preferences, and the
        // list stays open.
        choose(list, 1, lang("truck_title_right_btn"));
        assertEquals(CAR2, GlobalData.getCar().imei);
        assertEquals(CAR2, SharedPre.getInstance(list).getDefCarIMEI());
        assertTrue(!list.isFinishing());

        choose(list, 0, lang("device_edit"));
        // The edit screen opens with request code 100 and shows the chosen car's IMEI.
        AddOrEditCar edit = started(list, 100);
        assertEquals(CAR1, ((TextView) edit.findViewById(R.id.imei)).getText().toString());

        // The list must show three rows again before the next choose.
        waitFor(() -> list.mAdapter.getCount() == 3);
        choose(list, 1, lang("device_unbind"));
        // OK on the confirm dialog sends the unbind.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> list.mAdapter.getCount() == 2);
        assertEquals(lang("unbind_successful"), lastToast());
        // The server keeps the two remaining cars in their order.
        assertEquals(Arrays.asList(CAR1, "868120000000045"), server.store.find("demo").cars);
        // Unbinding the current car, CAR2, leaves CAR1 as the current car.
        assertEquals(CAR1, GlobalData.getCar().imei);
    }

    @Test
    public void typedImeiIsBoundNamedAndListed() throws Exception {
        final CarListActivity list = carList("3");
        list.findViewById(R.id.nav_right_btn).performClick();
        final DeviceOrSIMAdd add = next(list);
        add.findViewById(R.id.device_input_imei).performClick();
        InputActivity input = started(add, 1);
        ((EditText) input.findViewById(R.id.edit_input_imei)).setText(" " + NEW + " ");
        input.findViewById(R.id.btn_next).performClick();
        deliver(add, input);

        // The edit screen is started from the add screen with request code 2.
        AddOrEditCar edit = started(add, 2);
        ((TextView) edit.findViewById(R.id.No)).setText("NEW-003");
        ((TextView) edit.findViewById(R.id.name)).setText("Trailer");
        edit.findViewById(R.id.done_btn).performClick();
        // Both must hold: the edit screen has closed and the list has refreshed to four rows.
        waitFor(() -> edit.isFinishing() && list.mAdapter.getCount() == 4);
        assertTrue(add.isFinishing());
        JsonObject car = server.store.cars.get(NEW);
        assertEquals("NEW-003", car.get("plateNum").getAsString());
        assertEquals("Trailer", car.get("deviceName").getAsString());
        assertTrue(server.store.find("demo").cars.contains(NEW));
    }

    @Test
    public void badCodesAreRefused() throws Exception {
        CarListActivity list = carList("3");
        list.findViewById(R.id.nav_right_btn).performClick();
        final DeviceOrSIMAdd add = next(list);
        // A baseline count; the local refusals below must not reach the server.
        int calls = server.calls();
        // nothing typed: the input screen stays
        add.findViewById(R.id.device_input_imei).performClick();
        InputActivity input = started(add, 1);
        input.findViewById(R.id.btn_next).performClick();
        // With empty input the screen does not finish.
        assertTrue(!input.isFinishing());
        // a blank scan
        scan(add, "  ");
        assertEquals(lang("protocol_data_error"), lastToast());
        assertEquals(calls, server.calls());
        // the server's refusals are shown, and nothing goes on
        for (String[] c : new String[][]{{"86812", "Invalid IMEI: it must have 15 digits"}, {CAR2, "This device is already in your car list"}}) {
            scan(add, c[0]);
            waitFor(() -> c[1].equals(lastToast()));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After idling, none of the refusals started the edit screen (request code 2).
        for (ShadowActivity.IntentForResult it; (it = shadowOf(add).getNextStartedActivityForResult()) != null; ) {
            assertTrue(it.requestCode != 2);
        }
        // Demo still has exactly three cars.
        assertEquals(3, server.store.find("demo").cars.size());
    }

    @Test
    public void scannedSimIsBoundToCurrentCar() throws Exception {
        login("1");
        // Opened directly with type 2, the SIM mode exercised here.
        final DeviceOrSIMAdd add = Robolectric.buildActivity(DeviceOrSIMAdd.class,
                new Intent().putExtra("type", 2)).setup().get();
        int calls = server.calls();
        // A 21-digit code and a code with "+" and a space are each refused locally with their own
        // toast, so the call count stays unchanged.
        for (String[] c : new String[][]{{"123456789012345678901", "sim_is_too_long"}, {"+86 1064", "check_your_number"}}) {
            scan(add, c[0]);
            assertEquals(lang(c[1]), lastToast());
        }
        assertEquals(calls, server.calls());

        scan(add, "1064899990001");
        waitFor(() -> add.isFinishing());
        // The SIM goes back to the starter in the "sim" extra, and the server stores it on the
        // current car.
        assertEquals("1064899990001", shadowOf(add).getResultIntent().getStringExtra("sim"));
        assertEquals("1064899990001", server.store.cars.get(GlobalData.getCar().imei).get("sim").getAsString());
    }

    @Test
    public void registrationEndLogsInAndAddsFirstDevice() throws Exception {
        SharedPre sp = SharedPre.getInstance(RuntimeEnvironment.getApplication());
        // Only saved credentials, and no login screen; the type 3 screen logs in with them itself,
        // as the user check below shows.
        sp.saveAccount("demo");
        sp.saveUserPswd("123456");
        final DeviceOrSIMAdd add = Robolectric.buildActivity(DeviceOrSIMAdd.class,
                new Intent().putExtra("type", 3)).setup().get();
        // A "#box" suffix follows the IMEI; the edit screen shows the IMEI alone.
        scan(add, NEW + "#box");
        AddOrEditCar edit = started(add, 2);
        assertEquals("demo", GlobalData.getUser().account);
        assertEquals(NEW, ((TextView) edit.findViewById(R.id.imei)).getText().toString());
        ((TextView) edit.findViewById(R.id.No)).setText("NEW-003");
        ((TextView) edit.findViewById(R.id.name)).setText("Trailer");
        edit.findViewById(R.id.done_btn).performClick();
        waitFor(() -> edit.isFinishing());
        deliver(add, edit);
        // After the result comes back, the add screen starts the success screen.
        RegistAddDeviceSuc done = next(add);
        done.findViewById(R.id.done_btn).performClick();
        // Done leads to the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.store.find("demo").cars.contains(NEW));
    }

    /** Every row of the car's settings opens its screen, which loads the car's values and saves them back. */
    @Test
    public void carSettingsSaveAndReadBack() throws Exception {
        CarListActivity list = carList("1");
        choose(list, 0, lang("setting"));
        CarSettingActivity settings = next(list);
        // Each row opens a screen with a save button; the loading dialog must close before saving,
        // and each save ends with the success toast.
        for (int row : new int[]{R.id.over_speed_layout, R.id.drive_behavior_layout, R.id.vibration_layout, R.id.led_light_layout,
                R.id.sound_layout, R.id.adas_layout, R.id.sos_layout, R.id.crash_layout}) {
            settings.findViewById(row).performClick();
            final Activity screen = next(settings);
            waitFor(() -> !loading());
            screen.findViewById(R.id.save).performClick();
            waitFor(() -> screen.isFinishing());
            assertEquals(lang("settiing_success"), lastToast());
        }

        settings.findViewById(R.id.sos_layout).performClick();
        final SOSActivity sos = next(settings);
        waitFor(() -> !loading());
        assertTrue(((CheckBox) sos.findViewById(R.id.internal_camera)).isChecked());
        ((com.fennovel.app.views.seekbar.SignSeekBar) sos.findViewById(R.id.seekbar2)).setProgress(8);
        ((CheckBox) sos.findViewById(R.id.internal_camera)).setChecked(false);
        sos.findViewById(R.id.save).performClick();
        waitFor(() -> sos.isFinishing());

        settings.findViewById(R.id.sos_layout).performClick();
        final SOSActivity again = next(settings);
        waitFor(() -> !loading());
        // The reopened screen loads from the server, which checks the round trip.
        assertEquals(8, ((com.fennovel.app.views.seekbar.SignSeekBar) again.findViewById(R.id.seekbar2)).getProgress());
        assertTrue(!((CheckBox) again.findViewById(R.id.internal_camera)).isChecked());
        // The untouched external camera stays checked.
        assertTrue(((CheckBox) again.findViewById(R.id.external_camera)).isChecked());
    }

    @Test
    public void overSpeedRulesAndServerErrors() throws Exception {
        login("1");
        final OverSpeedActivity screen = Robolectric.buildActivity(OverSpeedActivity.class,
                new Intent().putExtra("imei", CAR1)).setup().get();
        // Waits until the loaded values fill the fields: 20 for time and 100 for speed.
        waitFor(() -> "20".equals(((EditText) screen.findViewById(R.id.time)).getText().toString()));
        assertEquals("100", ((EditText) screen.findViewById(R.id.speed)).getText().toString());
        int calls = server.calls();
        // Each bad pair gets its own toast with no server call: empty, 4 and 601 for duration, and
        // 0 and 256 for speed.
        for (String[] c : new String[][]{{"", "100", "duration_not_empty"}, {"4", "100", "duration_not_less_than_5"},
                {"601", "100", "duration_not_exceed_600"}, {"30", "0", "speed_not_less_than"}, {"30", "256", "speed_not_exceed_255"}}) {
            ((EditText) screen.findViewById(R.id.time)).setText(c[0]);
            ((EditText) screen.findViewById(R.id.speed)).setText(c[1]);
            screen.findViewById(R.id.save).performClick();
            assertEquals(lang(c[2]), lastToast());
        }
        assertEquals(calls, server.calls());

        ((EditText) screen.findViewById(R.id.speed)).setText("120");
        // Clearing the server's tokens invalidates the session, so the save gets the expired-login
        // message and the screen stays open.
        server.store.tokens.clear();
        screen.findViewById(R.id.save).performClick();
        waitFor(() -> "Login expired, please log in again".equals(lastToast()));
        assertTrue(!screen.isFinishing());
    }

    /** System Update of the list's first car, its one row loaded. */
    static DownloadFirmwareListActivity systemUpdate(CarListActivity list) throws Exception {
        choose(list, 0, lang("system_update"));
        final DownloadFirmwareListActivity firmware = next(list);
        final ListView rows = firmware.mListView.getRefreshableView();
        // One firmware row besides the header and footer views.
        waitFor(() -> rows.getAdapter().getCount() == rows.getHeaderViewsCount() + 1 + rows.getFooterViewsCount());
        // Arguments are total, free and available blocks for external storage, so free-space
        // checks see room.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        return firmware;
    }

    /** The row as the list binds it now. */
    static android.view.View firmwareRow(DownloadFirmwareListActivity firmware) {
        ListView rows = firmware.mListView.getRefreshableView();
        // Builds the row fresh from the adapter at the first data position, so it reflects the
        // current state.
        return rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
    }

    /** Taps the row's download button; not on Wi-Fi, agrees when asked. */
    static void tapDownload(DownloadFirmwareListActivity firmware) {
        firmwareRow(firmware).findViewById(R.id.progress_btn).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.findViewById(R.id.ok).performClick();
        }
    }

    @Test
    public void firmwareOfOutdatedCarIsDownloaded() throws Exception {
        final CarListActivity list = carList("3");
        final DownloadFirmwareListActivity firmware = systemUpdate(list);
        // The row is labelled with the first car's name, DEMO-001.
        assertEquals("DEMO-001", ((TextView) firmwareRow(firmware).findViewById(R.id.download_label)).getText().toString());
        // the server holds the image until the list has bound the row's new task, and with it the
        // task's finish callback, as a redrawn list does before a real download ends
        synchronized (server.store) {
            tapDownload(firmware);
            firmwareRow(firmware);
        }
        // The finished file is named model@version under the firmware folder.
        final java.io.File file = new java.io.File(com.fennovel.app.common.C.invariant.DOWNLOAD_DIR + "firmware/DC2@2.1.0");
        final String done = firmware.getString(R.string.firmwarelist_finish_doalig);
        // Done when the file is complete and the latest dialog shows the finish message.
        waitFor(() -> file.length() == 262144 && ShadowDialog.getLatestDialog().isShowing()
                && done.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString()));
        // The content is checked by the prefix the server writes.
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").startsWith("FIRMWARE DC2 2.1.0"));
        // OK goes on to the dashcam sync, where the file is uploaded
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        MainActivity main = next(firmware);
        java.util.List<android.support.v4.app.Fragment> shown = main.getSupportFragmentManager().getFragments();
        // The last fragment on the main screen must be MediaSync.
        assertTrue(shown.get(shown.size() - 1) instanceof com.fennovel.app.modules.remote.MediaSync);
    }

    @Test
    public void pausedFirmwareDownloadResumesWhenItsListIsOpenedAgain() throws Exception {
        // a firmware large enough to be paused on its way
        final int size = 16 << 20;
        // Changed in the seed before the list loads, so the server serves this size.
        server.store.seed.getAsJsonObject("firmware").getAsJsonObject("latest").getAsJsonObject("DC2").addProperty("size", size);
        final CarListActivity list = carList("3");
        DownloadFirmwareListActivity firmware = systemUpdate(list);
        tapDownload(firmware);
        // The partial file carries a .tmp suffix while it downloads.
        final java.io.File part = new java.io.File(com.fennovel.app.common.C.invariant.DOWNLOAD_DIR + "firmware/DC2@2.1.0.tmp");
        com.fennovel.app.modules.misc.download.DownloadManager manager = com.fennovel.app.modules.misc.download.DownloadManager.getIntance();
        synchronized (manager) { // held, the download stops where it is; the tap pauses it there
            // manager.wait releases the manager's lock while waiting, so the download can write
            // its first bytes; the loop gives up after 15000 waits.
            for (int i = 0; i < 15000 && part.length() == 0; i++) {
                manager.wait(1);
            }
            tapDownload(firmware);
        }
        // The partial must hold more than nothing and less than the whole file.
        final long held = part.length();
        assertTrue(held > 0 && held < size);

        // left and opened again: the paused row keeps its progress, and its partial file
        firmware.finish();
        firmware = systemUpdate(list);
        com.fennovel.app.modules.misc.download.DownloadManager.DownloadListenerImpl task = manager.getDownloadInfoList().get(0);
        assertEquals(4, task.mState.intValue());
        // The row shows progress over size, both formatted by formateFileSize.
        assertEquals(com.fennovel.app.common.AppUtil.formateFileSize(task.mProgress) + "/" + com.fennovel.app.common.AppUtil.formateFileSize(size),
                ((TextView) firmwareRow(firmware).findViewById(R.id.download_state)).getText().toString());
        assertEquals(held, part.length());

        // the tap continues from the partial's size: the server's answer is appended, not started over
        synchronized (manager) {
            synchronized (server.store) {
                tapDownload(firmware);
                // manager.wait(300) frees the manager's lock while the server still holds its
                // answer, so the resumed request can begin.
                manager.wait(300);
            }
            Thread.sleep(300);
            // Still holding the manager's lock, the partial keeps its held length, so resuming did
            // not truncate it.
            assertEquals(held, part.length());
        }
        final java.io.File file = new java.io.File(com.fennovel.app.common.C.invariant.DOWNLOAD_DIR + "firmware/DC2@2.1.0");
        waitFor(() -> file.length() == size);
        // Fetches the task's URL directly and compares, so the appended file equals a full fresh
        // download.
        String sent = new java.util.Scanner(new java.net.URL(task.mUrl).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(sent, new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void emergencyRescueSendsCarToRescuePage() throws Exception {
        MainActivity main = login("1");
        // Menu 9 shows the rescue web page.
        main.selectMenu(9);
        final android.webkit.WebView web = main.findViewById(R.id.id_web);
        // loaded at once without the car's position, again when the position arrives
        final String first = shadowOf(web).getLastLoadedUrl();
        waitFor(() -> !first.equals(shadowOf(web).getLastLoadedUrl()));
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL points at the server's host with a data query.
        assertTrue(url.startsWith(server.apiHost() + "/emergencyRescue?data="));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        String page = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("Your request has been received"));
        // The server's rescue handler recorded exactly one request.
        assertEquals(1, stubserver.EmergencyRescue.requests(server).size());
    }
}

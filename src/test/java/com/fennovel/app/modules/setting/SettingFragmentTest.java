/*
 * Drives the settings page of the main screen and checks each switch and row against the server's
 * state. The helpers open the page through menu entry 8, find its checkboxes, and read private
 * fields of the server's "alarms" domain by reflection so the switch values can be compared with
 * what the app shows. Confirmation dialogs are accepted through their R.id.ok button. The tests
 * cover switches that depend on each other, unit and cache clearing, the rows that start other
 * screens, and an account with no car.
 */
package com.fennovel.app.modules.setting;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennovel.app.LoggedInTest;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.C;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.modules.device.CommandActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingFragmentTest extends LoggedInTest {
    private static final String CAR = "868120000000011";

    /**
     * Waiting until the SOS box is checked means the demo car's switches have come back from the
     * server and been applied, so callers can read every box right away. It fails with an
     * AssertionError when no fragment on the main screen is a SettingFragment.
     */
    private static SettingFragment settings(MainActivity main) throws Exception {
        menu(main, 8);
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingFragment) {
                final SettingFragment s = (SettingFragment) f;
                waitFor(() -> box(s, R.id.sos_cb).isChecked());
                return s;
            }
        }
        throw new AssertionError("no settings page");
    }

    private static CheckBox box(SettingFragment s, int id) {
        return (CheckBox) s.getView().findViewById(id);
    }

    /**
     * Reflection reads a private field of whatever object the store keeps under "alarms", so the
     * test sees the server's live state rather than what the app last showed.
     */
    private static Object state(String name) throws Exception {
        java.lang.reflect.Field f = server.store.domains.get("alarms").getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(server.store.domains.get("alarms"));
    }

    /**
     * The "settings" field maps each IMEI to a JsonObject of switches. For example,
     * carSwitch("sos") gives 0 once the SOS box has been turned off.
     */
    private static int carSwitch(String name) throws Exception {
        return ((JsonObject) ((Map<?, ?>) state("settings")).get(CAR)).get(name).getAsInt();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
    }

    @Test
    public void switchesReadBackAndRemoteAssistanceFollowsOnlyItsOwnSwitch() throws Exception {
        final SettingFragment s = settings(mainScreen().get());
        assertTrue(box(s, R.id.upload_video_sos_cb).isChecked());
        assertTrue(box(s, R.id.remote_assistance_cb).isChecked());

        box(s, R.id.sos_cb).performClick();
        // Turning SOS off also turns SOS video upload off, both on the server and on screen, while
        // remote assistance stays checked.
        waitFor(() -> carSwitch("sos") == 0 && !box(s, R.id.upload_video_sos_cb).isChecked());
        assertEquals(0, carSwitch("uploadSosVideo"));
        assertTrue(box(s, R.id.remote_assistance_cb).isChecked());

        box(s, R.id.upload_video_sos_cb).performClick();
        // Runs 200 ms of the main looper's delayed work so that the toast exists before
        // lastToast() reads it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(LanguageUtil.getInstance().getString("upload_video_sos_disabled"), lastToast());
        // While SOS is off, the upload box refuses the click and stays unchecked.
        assertFalse(box(s, R.id.upload_video_sos_cb).isChecked());

        box(s, R.id.remote_assistance_cb).performClick();
        // Turning remote assistance off first asks for confirmation, and the car's "openFlag"
        // changes only after OK.
        assertEquals(LanguageUtil.getInstance().getString("setting_car_remote_assistance_off_alert"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString());
        confirm();
        waitFor(() -> "0".equals(server.store.cars.get(CAR).get("openFlag").getAsString()) && !box(s, R.id.remote_assistance_cb).isChecked());
    }

    @Test
    public void unitClearsAndRowsOpenTheirScreens() throws Exception {
        MainActivity main = mainScreen().get();
        final SettingFragment s = settings(main);
        s.getView().findViewById(R.id.unit).performClick();
        // Item 1 of the unit list is the miles choice. It is stored under the "unit" key as
        // "mi,mph" and shown in the unit text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("mi,mph", new SPUtil(main).getString("unit", ""));
        assertEquals("mi,mph", ((TextView) s.getView().findViewById(R.id.unit_text)).getText().toString());

        // A 4096-byte file in the video directory makes the cache non-empty, so the clear can be
        // seen to delete it.
        File junk = new File(C.invariant.VIDEO_DIR, "clip.mp4");
        FileOutputStream out = new FileOutputStream(junk);
        out.write(new byte[4096]);
        out.close();
        s.getView().findViewById(R.id.clear).performClick();
        confirm();
        assertFalse(junk.exists());
        // Clearing deletes the files but keeps the directory, and the size label then reads
        // "0.00KB".
        assertTrue(new File(C.invariant.VIDEO_DIR).isDirectory());
        assertEquals("0.00KB", ((TextView) s.getView().findViewById(R.id.cache_size)).getText().toString());

        s.getView().findViewById(R.id.clearAlarm).performClick();
        confirm();
        waitFor(() -> ((List<?>) state("messages")).isEmpty());
        s.getView().findViewById(R.id.clearTrace).performClick();
        confirm();
        // Clearing the trace has to reach the server (server.calls() > 0) and then end with the
        // delete-success toast.
        waitFor(() -> LanguageUtil.getInstance().getString("ftp_delete_success").equals(lastToast()) && server.calls() > 0);

        Object[][] rows = {{R.id.alert_layout, AlarmActivity.class}, {R.id.alarm_layout, AlarmReceiveSettingActivity.class},
                {R.id.language, MultilingualAvtivity.class}, {R.id.setting_map_layout, ChooseMapActivity.class},
                {R.id.help_layout, HelpActivity.class}, {R.id.about_layout, AboutActivity.class},
                {R.id.conmmand_layout, CommandActivity.class}};
        // Each row is a pair of the view id clicked and the activity it must start. After the
        // loop, started holds the intent of the last row, the command screen.
        Intent started = null;
        for (Object[] row : rows) {
            s.getView().findViewById((Integer) row[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each row is checked against
            // its own start and not an earlier one.
            started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
        }
        // The command screen is given the demo car's IMEI as its "imei" extra.
        assertEquals(CAR, started.getStringExtra("imei"));
    }

    @Test
    public void withNoCarSettingsOpenAndCarSwitchesAskForADevice() throws Exception {
        // Removing all of the demo account's cars leaves the settings page with no device.
        server.store.find("demo").cars.clear();
        MainActivity main = mainScreen().get();
        menu(main, 8);
        // The fragment is taken from the main_content container instead of through settings(),
        // because that helper waits for the SOS box to be checked, which never happens without a
        // car.
        final SettingFragment s = (SettingFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        box(s, R.id.sos_cb).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(main.getString(R.string.no_device), lastToast());
        // The click is refused with the no_device toast, and the box stays unchecked.
        assertFalse(box(s, R.id.sos_cb).isChecked());
        s.getView().findViewById(R.id.alarm_layout).performClick();
        // The alarm-receive row starts nothing when there is no device.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

/*
 * Robolectric tests of the geofence screens against the test server: the fence centre list, the
 * fence map editor, a car's fence list and a car's own geozone with its alarm switch. Each test
 * logs in through the real login screen and builds the screen under test with Robolectric. It then
 * drives the views, relays activity results by hand, and checks both the UI and the server's
 * stored fences domain. fenceState and fenceDevices read that domain back. rows counts list data
 * rows without the pull-to-refresh header. fenceMap waits until the FenceView has drawn a radius
 * before returning.
 */
package com.fennovel.app.modules.map;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.CheckBox;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.GEOBean_New;
import com.fennovel.app.entitys.SignDevice;
import com.fennovel.app.modules.device.CarListActivity;
import com.fennovel.app.modules.device.CarSettingActivity;
import com.fennovel.app.modules.device.DeviceTest;
import com.fennovel.app.modules.setting.FenceListActivity;
import com.fennovel.app.modules.setting.FenceSettingActivity;
import com.fennovel.app.modules.user.LoginActivity;
import com.fennovel.app.views.FenceView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FenceTest extends AppTestBase {

    /** Logs in as the seeded demo user through the login screen; the main screen is open. */
    static MainActivity login() throws Exception {
        // Saved before LoginActivity is built, so its setup already reads the cleared flag.
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveJustInstall(false);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.edit_account)).setText("demo");
        ((android.widget.EditText) login.findViewById(R.id.edit_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // Static, so other test classes can log in the same way. The login screen finishes only
        // after the server accepts the demo user.
        waitFor(() -> login.isFinishing());
        return next(login);
    }

    @Test
    public void selectAllSavesTheActivatedDevicesAndSaysSomeWereLeftOut() throws Exception {
        login();
        // A fence with id 1 and an empty device list is passed as the geobean extra, so every
        // device is offered for adding.
        GEOBean_New fence = new GEOBean_New();
        fence.fenceId = "1";
        fence.configureList = new ArrayList<SignDevice>();
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), DeviceAddedActivity.class);
        intent.putExtra("geobean", fence);
        final DeviceAddedActivity a = Robolectric.buildActivity(DeviceAddedActivity.class, intent).setup().get();
        // Waits until both device groups have loaded into the expandable list.
        waitFor(() -> ((android.widget.ExpandableListView) a.findViewById(R.id.ex_listview)).getExpandableListAdapter().getGroupCount() == 2);
        CheckBox all = (CheckBox) a.findViewById(R.id.device_add_all_btn);
        // Select all ticks every device, but the server answers with code 5019, shown as its
        // toast. Only the one IMEI checked below ends up on fence 1.
        all.performClick();
        ((Button) a.findViewById(R.id.device_add_save_btn)).performClick();
        waitFor(() -> a.isFinishing());
        assertEquals(LanguageUtil.getInstance().getString("ret_code_5019"), lastToast());
        // The screen still finishes with result code 99 after some devices were left out.
        assertEquals(99, shadowOf(a).getResultCode());
        assertEquals("868120000000011", fenceDevices("1"));
    }

    private static int rows(android.app.Activity a) {
        // getRefreshableView gives the inner ListView. Its adapter is wrapped for header views, so
        // the wrapped adapter counts only the data rows.
        ListView l = ((PullToRefreshListView) a.findViewById(R.id.common_listview)).getRefreshableView();
        return ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount();
    }

    private static SetFenceListMapActivity fenceMap(Bundle extras) throws Exception {
        // The extras choose the editor's mode, for example manipulation 3 in the bounds test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFenceListMapActivity.class).putExtras(extras);
        final SetFenceListMapActivity m = Robolectric.buildActivity(SetFenceListMapActivity.class, intent).setup().get();
        // The map draws later; a positive FenceView radius shows the circle is ready to be edited.
        TrackTest.waitTicking(() -> ((FenceView) m.findViewById(R.id.fence_view)).mRadius > 0);
        return m;
    }

    private static void rename(SetFenceListMapActivity m, String name) {
        // Tapping the name opens a dialog. The text goes into its message field, and the positive
        // button submits it.
        m.findViewById(R.id.fence_name).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.message)).setText(name);
        d.findViewById(R.id.positiveButton).performClick();
    }

    @Test
    public void fenceCentreAddsAFenceOnTheMapAndDeletesIt() throws Exception {
        MainActivity main = login();
        // Menu entry 2 opens the fence centre, which starts with one fence from the server.
        main.selectMenu(2);
        final FenceManagerActivity centre = next(main);
        waitFor(() -> rows(centre) == 1);
        centre.findViewById(R.id.nav_right_btn).performClick();
        // peekNextStartedActivity leaves the intent queued for next() to build the editor from. It
        // is kept so the editor's result can be relayed to the centre later.
        Intent toEditor = shadowOf(centre).peekNextStartedActivity();
        FenceAddOrEditActivity editor = next(centre);
        Intent toMap = shadowOf(editor).peekNextStartedActivity();
        // The map is built directly from the intent the editor started.
        final SetFenceListMapActivity m = (SetFenceListMapActivity) Robolectric.buildActivity(SetFenceListMapActivity.class, toMap).setup().get();
        TrackTest.waitTicking(() -> ((FenceView) m.findViewById(R.id.fence_view)).mRadius > 0);
        rename(m, "Office");
        // One plus step is applied before saving; the new row later shows fence_info with 250 and
        // 1.
        m.findViewById(R.id.plus).performClick();
        m.findViewById(R.id.nav_right_btn).performClick();
        waitFor(() -> m.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(m).getResultCode());
        // Results are relayed by hand along map, then editor, then centre. The editor answers 99,
        // and on that the centre reloads to two rows.
        shadowOf(editor).receiveResult(toMap, shadowOf(m).getResultCode(), null);
        assertEquals(99, shadowOf(editor).getResultCode());
        shadowOf(centre).receiveResult(toEditor, 99, null);
        waitFor(() -> rows(centre) == 2);
        List<String> texts = new ArrayList<String>();
        visibleTexts(centre.findViewById(R.id.common_listview), texts);
        assertTrue(texts.toString(), texts.contains("Office") && texts.contains(centre.getString(R.string.fence_info, 250, 1)));

        // populateItems lays out the list's children so a row can be clicked. Child 0 is the
        // header, so child 2 is the second data row, the new fence.
        ListView l = ((PullToRefreshListView) centre.findViewById(R.id.common_listview)).getRefreshableView();
        shadowOf(l).populateItems();
        l.getChildAt(2).findViewById(R.id.fence_delete).performClick();
        // Confirming the dialog deletes the fence on the server, after which one row is left.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> rows(centre) == 1);
    }

    @Test
    public void fenceMapKeepsTheRadiusInBoundsAndWantsAName() throws Exception {
        login();
        Bundle extras = new Bundle();
        // The editor is opened in manipulation mode 3, without any fence data.
        extras.putInt("manipulation", 3);
        SetFenceListMapActivity m = fenceMap(extras);
        SeekBar bar = (SeekBar) m.findViewById(R.id.fend_sb);
        // The bar's progress is the radius minus 200. At the top, plus stops at 5000, so the max
        // progress is 4800; at 0, minus stops at 200.
        bar.setProgress(bar.getMax());
        m.findViewById(R.id.plus).performClick();
        assertEquals(5000, bar.getProgress() + 200);
        bar.setProgress(0);
        m.findViewById(R.id.minus).performClick();
        assertEquals(200, bar.getProgress() + 200);

        // Saving before any name is set is refused with the no_fence_name toast.
        m.findViewById(R.id.nav_right_btn).performClick();
        assertEquals(m.getString(R.string.no_fence_name), lastToast());
        // A blank name is not accepted, so the name dialog stays showing.
        rename(m, "   ");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A fence name over eleven has 24 characters and is rejected with the limit toast.
        rename(m, "A fence name over eleven");
        assertEquals(m.getString(R.string.limit_fence_name_words), lastToast());
        // Lets pending work run; fence 2 still has no devices and the map stays open, so nothing
        // was saved.
        TrackTest.waitTicking(() -> true);
        assertEquals("", fenceDevices("2"));
        assertTrue(!m.isFinishing());
    }

    @Test
    public void carFenceListDeletesThroughTheBottomMenu() throws Exception {
        login();
        // FenceListActivity lists the fences of the default car, which is set here before the
        // screen is built.
        GlobalData.setDefCar("868120000000011");
        final FenceListActivity list = Robolectric.buildActivity(FenceListActivity.class).setup().get();
        waitFor(() -> rows(list) == 1);
        ListView l = ((PullToRefreshListView) list.findViewById(R.id.common_listview)).getRefreshableView();
        shadowOf(l).populateItems();
        // Position 1 is the first data row after the header. Clicking it starts a menu activity
        // whose menulist has delete at index 1.
        l.performItemClick(l.getChildAt(1), 1, 0);
        Intent menu = shadowOf(list).getNextStartedActivity();
        String[] items = menu.getStringArrayExtra("menulist");
        assertEquals(list.getString(R.string.fence_delete), items[1]);
        // Returning dialogPosition 1 picks delete. The confirm dialog's ok then removes fence 1 on
        // the server.
        shadowOf(list).receiveResult(menu, android.app.Activity.RESULT_OK, new Intent().putExtra("dialogPosition", 1));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> list.getString(R.string.ftp_delete_success).equals(lastToast()));
        // After the delete, the list reloads empty and the no-result view becomes visible.
        waitFor(() -> list.findViewById(R.id.loading_no_result).isShown());
        assertEquals(0, rows(list));
        assertEquals("", fenceDevices("1"));
    }

    @Test
    public void carGeozoneSwitchesItsAlarmAndSavesItsCircle() throws Exception {
        // carList and choose come from DeviceTest; the setting entry of car 0 leads to
        // CarSettingActivity.
        CarListActivity list = DeviceTest.carList("1");
        DeviceTest.choose(list, 0, LanguageUtil.getInstance().getString("setting"));
        CarSettingActivity settings = next(list);
        settings.findViewById(R.id.geofence_layout).performClick();
        final FenceSettingActivity setting = next(settings);
        final String imei = GlobalData.getDefCarIMEI();
        final CheckBox box = (CheckBox) setting.findViewById(R.id.set_open_fend);
        // Waits for the loading dialog to close, so the switch shows the server's state.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(box.isChecked());
        // The switch change is sent to the server, and the box is disabled until the reply.
        // Afterwards, zoneAlarms holds 1 for this IMEI.
        box.performClick();
        waitFor(() -> box.isEnabled());
        assertEquals(1, fenceState().getAsJsonObject("zoneAlarms").get(imei).getAsInt());
        setting.findViewById(R.id.set_fence_alert).performClick();
        final SetFenceAlertMapActivity m = next(setting);
        TrackTest.waitTicking(() -> ((FenceView) m.findViewById(R.id.fence_view)).mRadius > 0);
        // One plus step followed by save stores radius 210 in the car's zone.
        m.findViewById(R.id.plus).performClick();
        m.findViewById(R.id.nav_right_btn).performClick();
        waitFor(() -> m.getString(R.string.save_successful).equals(lastToast()));
        assertEquals(210, fenceState().getAsJsonObject("zones").getAsJsonObject(imei).get("radius").getAsInt());
        // A freshly built screen reads the alarm back from the server and shows it checked.
        final FenceSettingActivity reopened = Robolectric.buildActivity(FenceSettingActivity.class).setup().get();
        waitFor(() -> ((CheckBox) reopened.findViewById(R.id.set_open_fend)).isChecked());
    }

    /** The server's fence state (fences, its cars' geozones and their alarm switches). */
    static com.google.gson.JsonObject fenceState() {
        // Converts the stored fences domain to a JsonObject with the server's Gson. It holds the
        // fences array plus zones and zoneAlarms keyed by IMEI.
        return server.gson.toJsonTree(server.store.domains.get("fences")).getAsJsonObject();
    }

    /** The imeis of the server's fence, joined by commas. */
    static String fenceDevices(String fenceId) {
        StringBuilder sb = new StringBuilder();
        // With no fences domain stored yet there are no devices, so the empty string is returned.
        if (server.store.domains.get("fences") == null) {
            return "";
        }
        for (com.google.gson.JsonElement f : fenceState().getAsJsonArray("fences")) {
            if (f.getAsJsonObject().get("fenceId").getAsString().equals(fenceId)) {
                for (com.google.gson.JsonElement d : f.getAsJsonObject().getAsJsonArray("configureList")) {
                    // The comma is added only before the second and later IMEIs, so devices a and
                    // b give a,b.
                    sb.append(sb.length() > 0 ? "," : "").append(d.getAsJsonObject().get("imei").getAsString());
                }
            }
        }
        return sb.toString();
    }
}

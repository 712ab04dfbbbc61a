/*
 * Robolectric tests of the alarm message list and its push notifications, starting from a
 * logged-in home screen. Helpers find the visible message fragment, its list and the MsgAdapter
 * under any header wrapper. Another helper counts the messages the stub server still holds,
 * through a private field of its alarms domain. The tests page and refresh the list from menu row
 * 7, and delete a checked message before clearing all. A JPush broadcast built by push() checks
 * the notification, the unread flag and the screen the notification opens. The last test checks
 * that a push is ignored when the stored account is emptied.
 */
package com.fennovel.app.modules.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fennovel.app.Constant;
import com.fennovel.app.LoggedInTest;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.modules.message.adapter.MsgAdapter;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmMessageTest extends LoggedInTest {

    /**
     * Returns the first AlarmMessageFragment that is not hidden, or null if there is none, so
     * callers must open the messages screen first.
     */
    private static AlarmMessageFragment messages(MainActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlarmMessageFragment && !f.isHidden()) {
                return (AlarmMessageFragment) f;
            }
        }
        return null;
    }

    private static MsgAdapter adapter(AlarmMessageFragment f) {
        android.widget.ListAdapter a = list(f).getAdapter();
        // The list's adapter may or may not be wrapped for header rows; either way the MsgAdapter
        // underneath is returned.
        return (MsgAdapter) (a instanceof android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    private static ListView list(AlarmMessageFragment f) {
        return ptr(f).getRefreshableView();
    }

    private static PullToRefreshListView ptr(AlarmMessageFragment f) {
        return (PullToRefreshListView) f.getView().findViewById(R.id.common_listview);
    }

    private static int serverMessages() {
        // Counts what the stub server still holds, so deletions are checked on the server side and
        // not only in the list.
        return ((List<?>) readField(server.store.domains.get("alarms"), "messages")).size();
    }

    /**
     * Looks only at fields declared by the object's own class, not inherited ones. Any reflection
     * failure becomes an IllegalStateException, so callers need no checked exceptions.
     */
    private static Object readField(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void menuRowSevenPagesNewestFirstAndPullsToRefresh() throws Exception {
        MainActivity main = mainScreen().get();
        menu(main, 7);
        final AlarmMessageFragment f = messages(main);
        // The first page holds 10 messages, starting with id 1.
        waitFor(() -> adapter(f).getCount() == 10);
        assertEquals("1", adapter(f).getData().get(0).id);
        assertEquals("Family car", adapter(f).getData().get(0).devName);

        PullToRefreshListView ptr = ptr(f);
        // A drag of -400 pulls up from the end and loads the next page: 12 messages, the last with
        // id 12. A second pull-up only shows the no-more toast. A drag of 400 pulls down from the
        // top and refreshes back to the first 10.
        drag(ptr, -400);
        waitFor(() -> adapter(f).getCount() == 12);
        assertEquals("12", adapter(f).getData().get(11).id);

        drag(ptr, -400);
        assertEquals(LanguageUtil.getInstance().getString("data_nomore"), lastToast());

        drag(ptr, 400);
        waitFor(() -> adapter(f).getCount() == 10);
    }

    @Test
    public void selectDeleteAndClearAll() throws Exception {
        // MAP_TYPE is static and shared across tests, so the finally block puts it back to google
        // even when an assertion fails.
        Constant.MAP_TYPE = "baidu";
        try {
            MainActivity main = mainScreen().get();
            menu(main, 7);
            final AlarmMessageFragment f = messages(main);
            waitFor(() -> adapter(f).getCount() == 10);
            // The right navigation button opens the delete menu.
            f.getView().findViewById(R.id.nav_right_btn).performClick();
            assertTrue(f.getView().findViewById(R.id.ll_menu).isShown());

            // Pressing delete with nothing checked shows a toast and makes no server call.
            int calls = server.calls();
            f.getView().findViewById(R.id.bt_delete).performClick();
            assertEquals(LanguageUtil.getInstance().getString("alarm_delete_choose"), lastToast());
            assertEquals(calls, server.calls());

            ListView lv = list(f);
            // The list is measured and laid out tall enough that its row views exist as children.
            // The checkbox of the row just after the header rows, the second message, is then
            // clicked.
            lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            lv.layout(0, 0, 480, 8000);
            ((CheckBox) lv.getChildAt(lv.getHeaderViewsCount() + 1).findViewById(R.id.cb_checkbox)).performClick();
            f.getView().findViewById(R.id.bt_delete).performClick();
            // The server drops from 12 to 11 messages and the second row becomes id 3, so id 2 was
            // removed. The reloaded page still shows 10.
            waitFor(() -> serverMessages() == 11 && "3".equals(adapter(f).getData().get(1).id));
            assertEquals(10, adapter(f).getCount());

            f.getView().findViewById(R.id.nav_right_btn).performClick();
            f.getView().findViewById(R.id.bt_clear).performClick();
            // Clearing all empties the server and shows the loading view in place of the list.
            waitFor(() -> serverMessages() == 0 && f.getView().findViewById(R.id.common_loadingview).isShown());
            assertEquals(LanguageUtil.getInstance().getString("delete_success"), lastToast());
        } finally {
            Constant.MAP_TYPE = "google";
        }
    }

    /**
     * Builds the broadcast that JPush delivers for a custom message. The status name is the
     * message text, and a JSON extra carries a push time, the status name, an empty device name
     * and an IMEI.
     */
    private static Intent push(String statusName) {
        JsonObject extra = new JsonObject();
        extra.addProperty("pushTime", "2024-05-20 10:00:00");
        extra.addProperty("statusName", statusName);
        extra.addProperty("devName", "");
        extra.addProperty("imei", "868120000000011");
        return new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_MESSAGE, statusName)
                .putExtra(JPushInterface.EXTRA_EXTRA, extra.toString());
    }

    @Test
    public void pushNotifiesLightsTheMenuAndOpensMessages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = mainScreen();
        MainActivity main = controller.get();
        app.sendBroadcast(push("SOS alarm"));
        // Idling the main looper delivers the broadcast to its receiver before the checks run.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(MainActivity.hasUnreadMessages);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // Exactly one notification is shown, and its text joins the status name and the IMEI with
        // a tab.
        assertEquals("SOS alarm\tDevice: 868120000000011", shadowOf(shown.get(0)).getContentText().toString());

        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // The notification's saved intent is handed to the running activity as a new intent. That
        // opens the message list, which loads 10 rows and clears the unread flag.
        controller.newIntent(open);
        final AlarmMessageFragment f = messages(main);
        waitFor(() -> adapter(f).getCount() == 10 && !MainActivity.hasUnreadMessages);
    }

    @Test
    public void pushIsDroppedWithoutAStoredAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The stored account is overwritten before the broadcast is sent.
        SharedPre.getInstance(app).saveAccount("");
        app.sendBroadcast(push("SOS alarm"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no account, no notification is posted and the unread flag stays unset.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertFalse(MainActivity.hasUnreadMessages);
    }
}

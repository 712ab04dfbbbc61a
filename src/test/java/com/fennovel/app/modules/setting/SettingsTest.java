/*
 * Opens each screen under settings on its own and checks what it shows and sends against the
 * server's state and the saved preferences. Screens are built through Robolectric's full setup.
 * Server values are read by reflection from the "alarms" domain: the per-car switch object and the
 * per-account list of receive entries. The tests cover alarm receiving, dependent alarm switches,
 * inland alarms sent in one request, language packs, right-to-left mirroring, the map and Google
 * key choice, the update check through DownloadManager to the install intent, and the web pages of
 * the About screen.
 */
package com.fennovel.app.modules.setting;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.app.LoggedInTest;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.modules.user.LoginActivity;
import com.fennovel.version.update.DownloadAppService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends LoggedInTest {
    private static final String CAR = "868120000000011";

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * its first requests have been started.
     */
    private static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** The server's switches of the demo car (its state, not the seed). */
    private static JsonObject switches() {
        return (JsonObject) field(server.store.domains.get("alarms"), "settings", java.util.Map.class).get(CAR);
    }

    /**
     * Entries are listed under the demo account's id. The value returned is the "appConfig" string
     * of the entry at the given index, "1" for on and "0" for off as these tests use it.
     */
    private static String receive(int index) {
        java.util.Map<?, ?> all = field(server.store.domains.get("alarms"), "receive", java.util.Map.class);
        return ((JsonObject) ((java.util.List<?>) all.get(server.store.find("demo").id())).get(index)).get("appConfig").getAsString();
    }

    /**
     * Any reflection failure is rethrown as an unchecked IllegalStateException, and type.cast
     * throws ClassCastException when the field holds another type.
     */
    private static <T> T field(Object o, String name, Class<T> type) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(o));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    @Test
    public void alarmReceiveSettingsSwitchAndReadBack() throws Exception {
        mainScreen();
        final AlarmReceiveSettingActivity a = open(AlarmReceiveSettingActivity.class);
        final ListView list = (ListView) a.findViewById(R.id.common_listview);
        // Five rows and a checked upload-video box mean the server's list and switches have both
        // been loaded.
        waitFor(() -> list.getAdapter().getCount() == 5 && checked(a, R.id.upload_video_cb));
        // A ListView only creates row views when it is laid out, so it is measured and laid out at
        // 480 by 4000 pixels. That height is enough for getChildAt(3), the fourth row, to exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        ((CheckBox) list.getChildAt(3).findViewById(R.id.alarm_receive_setting_item_cb)).performClick();
        waitFor(() -> "1".equals(receive(3)));

        // findViewById returns the first checkbox with this id in the activity. Clicking it sets
        // entry 0 to "0" and also turns entry 3, switched on just before, back to "0".
        a.findViewById(R.id.alarm_receive_setting_item_cb).performClick();
        waitFor(() -> "0".equals(receive(0)) && "0".equals(receive(3)));
        // the rows redraw from the server's new list
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            return !((CheckBox) list.getChildAt(3).findViewById(R.id.alarm_receive_setting_item_cb)).isChecked();
        });

        a.findViewById(R.id.upload_video_cb).performClick();
        waitFor(() -> switches().get("uploadVideo").getAsInt() == 0 && !checked(a, R.id.upload_video_cb));

        // A new screen has to load the same states from the server, which shows that the changes
        // were saved and not only drawn.
        final AlarmReceiveSettingActivity again = open(AlarmReceiveSettingActivity.class);
        waitFor(() -> ((ListView) again.findViewById(R.id.common_listview)).getAdapter().getCount() == 5);
        assertFalse(checked(again, R.id.alarm_receive_setting_item_cb));
        assertFalse(checked(again, R.id.upload_video_cb));
        assertTrue(checked(again, R.id.fence_alert_cb));
    }

    @Test
    public void vibrationOffTakesVideoUploadOffOnTheServer() throws Exception {
        mainScreen();
        final AlarmActivity a = open(AlarmActivity.class);
        waitFor(() -> checked(a, R.id.shake_alert_cb) && checked(a, R.id.upload_video_cb));
        a.findViewById(R.id.shake_alert_cb).performClick();
        // Vibration (the shake box) is stored on the server as "rearviewMirrorAlarm".
        waitFor(() -> switches().get("rearviewMirrorAlarm").getAsInt() == 0);
        // The upload box follows vibration only after further posted work, so 300 ms of the main
        // looper are run before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        waitFor(() -> !checked(a, R.id.upload_video_cb));
        assertEquals(0, switches().get("uploadVideo").getAsInt());
        // While vibration is off, video upload is set to 0 on the server, unchecked, and no longer
        // clickable.
        assertFalse(a.findViewById(R.id.upload_video_cb).isClickable());

        final AlarmActivity again = open(AlarmActivity.class);
        // The fence box being checked shows that the new screen has loaded, so the shake box is
        // read only after that.
        waitFor(() -> checked(again, R.id.fence_alert_cb));
        assertFalse(checked(again, R.id.shake_alert_cb));
    }

    @Test
    public void inlandAlarmsAreSentTogetherOnComplete() throws Exception {
        mainScreen();
        final InlandAlarmActivity a = open(InlandAlarmActivity.class);
        waitFor(() -> checked(a, R.id.fence_alert_cb) && checked(a, R.id.upload_video_cb));
        a.findViewById(R.id.fence_alert_cb).performClick();
        // The count is taken after the click, and the server still holds 1 for "geozoneAlarm_in".
        // This shows that a click on this screen sends nothing by itself.
        int calls = server.calls();
        assertEquals(1, switches().get("geozoneAlarm_in").getAsInt());
        a.findViewById(R.id.nav_right_btn).performClick();
        waitFor(a::isFinishing);
        // Complete sends exactly one request. It carries the fence change for both the in and out
        // switches and leaves "uploadVideo" at 1.
        assertEquals(calls + 1, server.calls());
        assertEquals(0, switches().get("geozoneAlarm_in").getAsInt());
        assertEquals(0, switches().get("geozoneAlarm_out").getAsInt());
        assertEquals(1, switches().get("uploadVideo").getAsInt());
    }

    @Test
    public void languagePackLoadsAndRestartsAFailedOneKeepsTheOld() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final MultilingualAvtivity a = open(MultilingualAvtivity.class);
        // Choosing German downloads its pack and restarts the app at LoginActivity. The pack is
        // then used for strings, saved as the language, and written to the files directory as
        // cmts_de_ALL.json.
        a.findViewById(R.id.de).performClick();
        waitFor(() -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && LoginActivity.class.getName().equals(i.getComponent().getClassName());
        });
        assertEquals("Einstellungen", LanguageUtil.getInstance().getString("setting"));
        assertEquals("de", SharedPre.getInstance(app).getLanguage());
        assertTrue(new File(app.getFilesDir(), "cmts_de_ALL.json").exists());

        final MultilingualAvtivity b = open(MultilingualAvtivity.class);
        b.findViewById(R.id.fr).performClick();
        // When loading the French pack fails, a "Network error!" toast is shown and the flag, the
        // saved language and the strings all stay German.
        waitFor(() -> "Network error!".equals(lastToast()));
        assertEquals("de", new SPUtil(app).getString("FLAG", ""));
        assertEquals("de", SharedPre.getInstance(app).getLanguage());
        assertEquals("Einstellungen", LanguageUtil.getInstance().getString("setting"));
    }

    @Test
    public void rightToLeftLanguagesMirrorTheScreens() throws Exception {
        // "de" is the control case: it must stay left-to-right, while the other three flags must
        // mirror the screen.
        for (String flag : new String[]{"ar", "fa", "iw", "de"}) {
            new SPUtil(RuntimeEnvironment.getApplication()).putString("FLAG", flag);
            AboutActivity a = open(AboutActivity.class);
            boolean rtl = !"de".equals(flag);
            // The flag is passed as the assertion message, so a failure names the language that
            // went wrong.
            assertEquals(flag, rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR, a.getWindow().getDecorView().getLayoutDirection());
            // In right-to-left layouts the row arrow is turned 180 degrees so that it points the
            // other way.
            assertEquals(flag, rtl ? 180f : 0f, ((ImageView) a.findViewById(R.id.arrow1)).getRotation(), 0f);
        }
    }

    @Test
    public void googleNeedsAKeyOfFullLengthAndTheChoiceStays() throws Exception {
        mainScreen();
        final ChooseMapActivity a = open(ChooseMapActivity.class);
        a.findViewById(R.id.pasrse_adress_google_map_layout).performClick();
        // Without a key, the Google choice is not taken, and its tick icon stays INVISIBLE.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.pasrse_adress_google_map_icon).getVisibility());

        a.findViewById(R.id.edit_key).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        EditText key = (EditText) d.findViewById(R.id.message);
        key.setText("short-key");
        // The dialog's negativeButton submits the key. "short-key" is refused: the dialog stays
        // open and no key is saved.
        d.findViewById(R.id.negativeButton).performClick();
        assertTrue(d.isShowing());
        assertEquals("", SharedPre.getInstance(a).getGoogleKey());
        String full = "AIzaSyA-0123456789abcdefghijklmnopqrstuv";
        key.setText(full);
        d.findViewById(R.id.negativeButton).performClick();
        assertFalse(d.isShowing());
        assertEquals(full, SharedPre.getInstance(a).getGoogleKey());
        // The 40-character key is saved, and the row shows only its first five and last five
        // characters between the stars.
        assertEquals("(AIzaS***rstuv)", ((TextView) a.findViewById(R.id.edit_key)).getText().toString());

        a.findViewById(R.id.pasrse_adress_google_map_layout).performClick();
        a.findViewById(R.id.nav_right_btn).performClick();
        // With a key saved, choosing Google and tapping Complete stores address-parse option 2.
        assertEquals(2, SharedPre.getInstance(a).getParseaddressoption());

        ChooseMapActivity again = open(ChooseMapActivity.class);
        again.findViewById(R.id.nav_right_btn).performClick();
        // Completing a fresh screen without touching anything keeps 2, so the screen reads the
        // saved choice back.
        assertEquals(2, SharedPre.getInstance(a).getParseaddressoption());
    }

    @Test
    public void updateCheckOffersTheServersVersionAndDownloadsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AboutActivity a = open(AboutActivity.class);
        // the row shows only in the build whose package is the product's; its click asks the server all the same
        a.findViewById(R.id.rel_second).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.version_update_id_ok) != null);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // The dialog offers the server's version 1.9.6 together with its release notes.
        assertTrue(((TextView) d.findViewById(R.id.version)).getText().toString().startsWith("Version: 1.9.6"));
        assertEquals("Faster map loading.\nFixes for video download.", ((TextView) d.findViewById(R.id.version_update_content)).getText().toString());
        d.findViewById(R.id.version_update_id_ok).performClick();
        // OK does not download by itself. It starts DownloadAppService with the APK's URL on the
        // server in DOWNLOAD_URL.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(server.apiHost() + "/download/carmatrix-1.9.6.apk", download.getStringExtra(DownloadAppService.DOWNLOAD_URL));

        // Running the service queues exactly one DownloadManager request for that same URL.
        Robolectric.buildService(DownloadAppService.class, download).create().startCommand(0, 1);
        final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        assertEquals(server.apiHost() + "/download/carmatrix-1.9.6.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        // the phone's download service fetches the file from the server; its completion reaches the install step
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        // Robolectric's DownloadManager transfers nothing, so the file is fetched here into the
        // request's destination and compared byte for byte with the server's copy.
        File apk = new File(request.getDestination().getPath());
        try (java.io.InputStream in = new java.net.URL(request.getUri().toString()).openStream()) {
            java.nio.file.Files.copy(in, apk.toPath());
        }
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File("stubs/server/media/carmatrix-1.9.6.apk").toPath()), java.nio.file.Files.readAllBytes(apk.toPath()));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marking the request successful and broadcasting completion for id 0 stands for the
        // download finishing. The app must answer by starting the install screen.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(dm.getUriForDownloadedFile(0), install.getData());
        // The install intent points at the downloaded file's URI and uses the Android package MIME
        // type.
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Once the server's versionCode for "carMartrix" is raised to "195", the same check
        // reports that the installed version is the latest.
        server.store.seed.getAsJsonObject("appVersions").getAsJsonObject("carMartrix").addProperty("versionCode", "195");
        a.findViewById(R.id.rel_second).performClick();
        waitFor(() -> LanguageUtil.getInstance().getString("version_is_latest").equals(lastToast()));
    }

    @Test
    public void aboutOpensWhatsNewPrivacyAndContact() throws Exception {
        mainScreen();
        AboutActivity about = open(AboutActivity.class);
        about.findViewById(R.id.rel_three).performClick();
        final NewFunctionActivity news = next(about);
        // What's-new content is loaded as HTML data rather than a URL, so the test waits for
        // loadDataWithBaseURL and then looks for one of its list items.
        waitFor(() -> shadowOf((android.webkit.WebView) news.findViewById(R.id.help_web)).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf((android.webkit.WebView) news.findViewById(R.id.help_web)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<li>Alarm messages can be selected and deleted.</li>"));

        about.findViewById(R.id.rel_four).performClick();
        assertPage(next(about), "privacy_policy.html");
        about.findViewById(R.id.rel_reach).performClick();
        assertPage(next(about), "reach_us.html");

        new SPUtil(about).putString("FLAG", "ru");
        // With the "ru" flag saved, the help screen loads the Russian help page.
        assertPage(open(HelpActivity.class), "help_ru.html");
    }

    /** The screen's web view loads that page, and the app ships it. */
    private static void assertPage(Activity a, String page) throws Exception {
        String url = shadowOf((android.webkit.WebView) a.findViewById(R.id.help_web)).getLastLoadedUrl();
        assertEquals("file:///android_asset/" + page, url);
        // AssetManager.open throws if the page is not packaged, so opening it and closing it right
        // away checks that it exists.
        a.getAssets().open(page).close();
    }
}

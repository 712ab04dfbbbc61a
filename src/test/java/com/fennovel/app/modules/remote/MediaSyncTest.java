/*
 * Tests media sync end to end against a local `DashcamPeer` that answers UDP and serves a folder
 * as the dashcam's card. `openMediaSync` logs in through the real login screen, builds
 * `MainActivity` from the intent that login starts and pushes `MediaSync`. `joinHotspot` then
 * plays the phone's side of joining the dashcam's hotspot: it sets the connected SSID and fires
 * `onAvailable` on the app's network callbacks. Each test then checks one path: listing, fetching,
 * previewing and deleting media, resuming a cut firmware upload, a refused FTP login, or no answer
 * at all. Static client settings are pointed at the peer before each test and restored after it.
 */
package com.fennovel.app.modules.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.Base64Util;
import com.fennovel.app.common.C;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.modules.misc.sync.AutoSyncFile;
import com.fennovel.app.modules.misc.sync.UDPClient;
import com.fennovel.app.modules.misc.sync.WifiApClient;
import com.fennovel.app.modules.user.LoginActivity;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubserver.DashcamLink;
import stubserver.DashcamPeer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * `server`, used with `DashcamLink.state`, and the helpers `waitFor` and `lastToast` are not
 * declared here, so they come from `AppTestBase` or its ancestors.
 */
public class MediaSyncTest extends AppTestBase {
    /**
     * Each test gets a new temporary folder that is removed afterwards. The peer's card lives in
     * its `sd` subfolder, so files put there never outlive a test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DashcamPeer peer;
    private ActivityController<MainActivity> main;
    private String imei;

    @Before
    public void dashcam() throws Exception {
        peer = new DashcamPeer(tmp.newFolder("sd"));
        // `HOST` and `PORT` are static, so they must be set before `MediaSync` starts its search.
        // Each test's new peer has its own UDP port, which is why they are reassigned here every
        // time.
        UDPClient.HOST = "127.0.0.1";
        UDPClient.PORT = peer.udpPort();
    }

    @After
    public void leave() {
        peer.stop();
        AutoSyncFile.getInstance(RuntimeEnvironment.getApplication()).cancel();
        // `noDashcamAnsweringEndsTheSearch` lowers this static timeout to 300 ms. Without
        // restoring it, later tests would give up on the peer far sooner.
        AutoSyncFile.UDP_TIMEOUT = 10000;
    }

    private static String lang(String key) {
        return LanguageUtil.getInstance().getString(key);
    }

    /** Logs in, opens media sync and plays the phone's part in joining the dashcam's hotspot. */
    private MediaSync openMediaSync() throws Exception {
        // The app is marked as not freshly installed before the login screen is built.
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveJustInstall(false);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.edit_account)).setText("demo");
        ((TextView) login.findViewById(R.id.edit_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // Login completes asynchronously. Once the login activity is finishing, its next started
        // intent is the main screen, which `setup()` then creates and resumes.
        waitFor(() -> login.isFinishing());
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // The car's IMEI is only known after login. It names the hotspot SSID and is the key for
        // the dashcam's state on `server`.
        imei = GlobalData.getDefCarIMEI();
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        MediaSync sync = new MediaSync();
        main.get().pushFragment(sync);
        ShadowLooper.idleMainLooper();
        joinHotspot(0);
        return sync;
    }

    /**
     * These are the network requests the app has registered; a new one means the app is asking to
     * join a network.
     */
    private static java.util.Set<ConnectivityManager.NetworkCallback> requests() {
        return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks();
    }

    /** The dashcam turned its hotspot on; the phone joins it when the app asks for it. */
    private void joinHotspot(int requestsBefore) throws Exception {
        // Both conditions must hold before joining: the dashcam has been told to turn its hotspot
        // on, and the app has registered more network requests than `requestsBefore`. This keeps a
        // rejoin from being answered through an older request.
        waitFor(() -> DashcamLink.state(server, imei).wifiOn && requests().size() > requestsBefore);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        // `WifiInfo` reports the SSID in double quotes, so the name `AUTO_AP_HEAD` followed by the
        // IMEI is quoted the same way here.
        shadowOf(joined).setSSID("\"" + WifiApClient.AUTO_AP_HEAD + imei + "\"");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        for (ConnectivityManager.NetworkCallback cb : requests()) {
            // `onAvailable` goes to every registered callback, older ones included; 7 is just the
            // id of the fake `Network`.
            cb.onAvailable(ShadowNetwork.newInstance(7));
        }
    }

    private static String state(MediaSync sync) {
        return ((TextView) sync.getView().findViewById(R.id.connect_state_tv)).getText().toString();
    }

    private FileSyncFragment top() {
        // The cast fails with `ClassCastException` if the newest fragment is not a file list.
        return (FileSyncFragment) main.get().getSupportFragmentManager().getFragments().get(main.get().getSupportFragmentManager().getFragments().size() - 1);
    }

    /** The fragment's own rows (the pull-to-refresh list wraps them in its header and footer). */
    private static Adapter rows(FileSyncFragment f) {
        return ((HeaderViewListAdapter) ((PullToRefreshListView) f.getView().findViewById(R.id.common_listview))
                .getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    @Test
    public void syncFindsTheDashcamListsDownloadsPreviewsAndDeletes() throws Exception {
        byte[] photo = "photo bytes".getBytes();
        peer.put(DashcamPeer.PHOTO_DIR + "/2024_05_20_093000.jpg", photo);
        peer.put("/CarRecorder/GENERAL/2024_05_20_093000.mp4", new byte[20000]);
        // Any local copy left from another test is removed, so its later existence at the right
        // length proves the fetch.
        new File(C.invariant.FTP_DIR, "2024_05_20_093000.jpg").delete();
        final MediaSync sync = openMediaSync();
        // Opening media sync must have sent exactly one command to the dashcam so far, the one
        // that turns on its hotspot.
        assertEquals(Arrays.asList("WIFI,ON"), DashcamLink.state(server, imei).commands);
        waitFor(() -> lang("remote_sync_is_connected").equals(state(sync)));

        // pictures: listed and fetched into the local FTP folder
        sync.getView().findViewById(R.id.btn_image).performClick();
        ShadowLooper.idleMainLooper();
        final FileSyncFragment photos = top();
        waitFor(() -> rows(photos).getCount() == 1);
        final File local = new File(C.invariant.FTP_DIR, "2024_05_20_093000.jpg");
        rows(photos).getView(0, null, null); // the row is shown
        // Existence alone could catch a partly written file, so the wait also requires the full
        // length before the bytes are compared.
        waitFor(() -> local.exists() && local.length() == photo.length);
        assertArrayEquals(photo, Files.readAllBytes(local.toPath()));

        // deleting it on the card, after a confirm
        rows(photos).getView(0, null, null).findViewById(R.id.file_sync_del_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(photos).getCount() == 0);
        // Confirming the delete removes the file from the peer's card folder, not just from the
        // list.
        assertFalse(new File(peer.root, DashcamPeer.PHOTO_DIR + "/2024_05_20_093000.jpg").exists());

        // videos by category, previewed over RTSP
        int requests = requests().size();
        main.get().popFragment();
        ShadowLooper.idleMainLooper();
        joinHotspot(requests);
        waitFor(() -> lang("remote_sync_is_connected").equals(state(sync)));
        sync.getView().findViewById(R.id.btn_vedio).performClick();
        ShadowLooper.idleMainLooper();
        // The newest fragment here is the video category screen; its `ForwardCam_layout` opens the
        // list of that camera's videos.
        main.get().getSupportFragmentManager().getFragments().get(main.get().getSupportFragmentManager().getFragments().size() - 1)
                .getView().findViewById(R.id.ForwardCam_layout).performClick();
        ShadowLooper.idleMainLooper();
        final FileSyncFragment videos = top();
        waitFor(() -> rows(videos).getCount() == 1);
        rows(videos).getView(0, null, null).findViewById(R.id.file_sync_preview_btn).performClick();
        Intent play = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("path").startsWith("rtsp://127.0.0.1:"));
        // The preview streams over RTSP from the peer's address. The last path segment is the card
        // path encoded with `Base64Util`, so this checks that the card path is encoded.
        assertTrue(play.getStringExtra("path").endsWith("/" + Base64Util.getBase64("/CarRecorder/GENERAL/2024_05_20_093000.mp4")));

        // leaving turns the hotspot off
        main.pause().stop().destroy();
        waitFor(() -> !DashcamLink.state(server, imei).wifiOn);
    }

    @Test
    public void firmwareUploadResumesAfterACutAndDeletes() throws Exception {
        File dir = new File(C.invariant.DOWNLOAD_DIR + "firmware/");
        dir.mkdirs();
        // Both files sit in the shared download folder rather than the temporary one, which is why
        // the fresh file is deleted at the end. The part after `@` is what the peer reports as its
        // firmware once an upload finishes.
        File old = new File(dir, "DC2@1.0.0"), fresh = new File(dir, "DC2@2.0.0");
        Files.write(old.toPath(), new byte[100]);
        byte[] image = new byte[1 << 20];
        // A fixed seed of 1 gives the same 1 MiB image on every run, so the uploaded bytes can be
        // compared exactly.
        new java.util.Random(1).nextBytes(image);
        Files.write(fresh.toPath(), image);
        final MediaSync sync = openMediaSync();
        waitFor(() -> lang("remote_sync_is_connected").equals(state(sync)));
        sync.getView().findViewById(R.id.btn_updata).performClick();
        final FirmwareUpgradeActivity fw = Robolectric.buildActivity(FirmwareUpgradeActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        final Adapter rows = ((HeaderViewListAdapter) ((PullToRefreshListView) fw.findViewById(R.id.common_listview))
                .getRefreshableView().getAdapter()).getWrappedAdapter();
        waitFor(() -> rows.getCount() == 2);
        // The list order is not assumed. `f` is whichever row shows the fresh file's name, and `1
        // - f` is the other one.
        int f = ((TextView) rows.getView(0, null, null).findViewById(R.id.file_name)).getText().toString().equals(fresh.getName()) ? 0 : 1;

        // With `cutAfter` set, the peer breaks the transfer after 64 KiB. The app must report the
        // connection failure and leave the firmware at `0.0.0`, while the peer holds at least 64
        // KiB but less than the whole image.
        peer.cutAfter = 64 * 1024;
        rows.getView(f, null, null).findViewById(R.id.file_sync_updata_btn).performClick();
        waitFor(() -> fw.getString(R.string.fail_connect).equals(lastToast()));
        assertEquals("0.0.0", peer.firmware);
        int held = peer.upload.size();
        assertTrue(held >= 64 * 1024 && held < image.length);

        // `-1` turns the cut off. On the second try the upload must finish, the peer must report
        // `2.0.0`, and its `upload` buffer must equal the image byte for byte.
        peer.cutAfter = -1;
        rows.getView(f, null, null).findViewById(R.id.file_sync_updata_btn).performClick();
        waitFor(() -> fw.getString(R.string.update_completed).equals(lastToast()));
        assertEquals("2.0.0", peer.firmware);
        assertArrayEquals(image, peer.upload.toByteArray());

        rows.getView(1 - f, null, null).findViewById(R.id.file_sync_del_btn).performClick();
        // The delete dialog's `textView1` confirms. The old file goes at once, but the list
        // shrinks to one row only after its asynchronous reload.
        ShadowDialog.getLatestDialog().findViewById(R.id.textView1).performClick();
        assertFalse(old.exists());
        waitFor(() -> ((HeaderViewListAdapter) ((PullToRefreshListView) fw.findViewById(R.id.common_listview))
                .getRefreshableView().getAdapter()).getWrappedAdapter().getCount() == 1);
        fresh.delete();
    }

    @Test
    public void aRefusedFtpLoginLeavesSyncUnconnected() throws Exception {
        // With a password the app does not use, the FTP login is refused. The wait on `logins`
        // makes sure a login was actually tried before the unconnected state is checked.
        peer.password = "other";
        final MediaSync sync = openMediaSync();
        waitFor(() -> peer.logins.get() > 0);
        waitFor(() -> lang("error_unconnected").equals(state(sync)));
        sync.getView().findViewById(R.id.btn_image).performClick();
        // While unconnected, the image button shows a toast instead of opening a file list.
        assertEquals(lang("error_unconnected"), lastToast());
    }

    @Test
    public void noDashcamAnsweringEndsTheSearch() throws Exception {
        // With the peer stopped, nothing answers the UDP search. The 300 ms timeout makes it give
        // up quickly, and each poll advances the looper 100 ms so the timeout's delayed work can
        // run.
        peer.stop();
        AutoSyncFile.UDP_TIMEOUT = 300;
        openMediaSync();
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return (RuntimeEnvironment.getApplication().getString(R.string.syn_file_error) + lang("remote_sync_ftp_conn_timeout_tips")).equals(lastToast());
        });
    }
}

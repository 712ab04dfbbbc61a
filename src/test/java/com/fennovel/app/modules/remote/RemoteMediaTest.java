/*
 * Tests the remote control hub and the remote photo and video screens against the test server,
 * from taking media to listing it by day, sharing, deleting, downloading and playing it. Each test
 * logs in with a car and builds `MainActivity` from the intent that login started, then opens a
 * screen through `selectMenu`. The helpers read each screen's list as days of `MediaBean` items
 * and tap grid cells after forcing a layout. They also answer the bottom menu activity and feed
 * its result back, and fake a Wi-Fi connection with free storage. Download state numbers checked
 * here are 3 for failed, 4 for paused and 5 for done, as the test names and flows show.
 */
package com.fennovel.app.modules.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.FileUtil;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.entitys.MediaBean;
import com.fennovel.app.entitys.MsgInfo;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.misc.ui.ActivityDialogInBottom;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemoteMediaTest extends AppTestBase {

    private MainActivity main;

    @Before
    public void login() throws Exception {
        // Download rows from earlier tests would otherwise mark clips as already downloaded and
        // change what a tap does.
        DownloadManager.getIntance().delAll();
        LiveVideoTest.loginWithCar(0);
        // The login helper starts the main screen from the application context, so the intent is
        // taken from the application's shadow.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    private static String lang(String key) {
        return LanguageUtil.getInstance().getString(key);
    }

    /** The clips or photos the screen's list shows, by day. */
    @SuppressWarnings("unchecked")
    private static List<MsgInfo<MediaBean>> days(Activity a) {
        PullToRefreshListView list = a.findViewById(R.id.common_listview);
        ListView lv = list.getRefreshableView();
        List<MsgInfo<MediaBean>> out = new ArrayList<>();
        // The adapter is not unwrapped here, so header and footer items are walked too. Only items
        // of type `MsgInfo`, one per day, are kept.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof MsgInfo) {
                out.add((MsgInfo<MediaBean>) o);
            }
        }
        return out;
    }

    private static int count(Activity a) {
        int n = 0;
        for (MsgInfo<MediaBean> d : days(a)) {
            // The total is summed over days, so days of 2 and 1 items give 3.
            n += d.result.size();
        }
        return n;
    }

    /** Taps the item of that row of the bottom menu that the screen opened. */
    private static void pickInBottomMenu(Activity from, int row) throws Exception {
        // The screen starts `ActivityDialogInBottom` for a result, and the assertion fails first
        // if it started anything else. The menu is built from that same intent, the chosen row
        // sets its result, and `receiveResult` hands that code and data back as `onActivityResult`
        // would.
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(ActivityDialogInBottom.class.getName(), asked.intent.getComponent().getClassName());
        ActivityDialogInBottom menu = Robolectric.buildActivity(ActivityDialogInBottom.class, asked.intent).setup().get();
        ListView rows = menu.findViewById(R.id.dialog_menu_list);
        rows.performItemClick(rows.getChildAt(row), row, row);
        shadowOf(from).receiveResult(asked.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    }

    /** Taps the n-th item of the first day. */
    private static void cell(Activity a, int n) {
        cellOfDay(a, 0, n);
    }

    /** Taps the n-th item of that day; gives its grid. */
    private static GridView cellOfDay(Activity a, int day, int n) {
        ListView lv = ((PullToRefreshListView) a.findViewById(R.id.common_listview)).getRefreshableView();
        // Robolectric lays nothing out by itself. Measuring and laying out the list at 1000 by
        // 4000 makes it create child rows, so `getChildAt` finds the day grids.
        lv.measure(0, 0);
        lv.layout(0, 0, 1000, 4000);
        for (int i = 0; i < lv.getChildCount(); i++) {
            GridView g = lv.getChildAt(i).findViewById(R.id.remote_video_media);
            // `day--` compares before it decrements, so day 0 takes the first grid found and day 1
            // skips one grid first.
            if (g != null && day-- == 0) {
                g.measure(0, 0);
                g.layout(0, 0, 1000, 1000);
                g.performItemClick(g.getChildAt(n), n, n);
                return g;
            }
        }
        // This is reached when fewer grids are laid out than `day + 1`.
        throw new AssertionError("no grid");
    }

    /** The phone on Wi-Fi with room on its storage. */
    private static void onWifi() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The connectivity shadow reports a connected Wi-Fi network, which decides whether a
        // download needs the mobile-data prompt.
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // External storage reports 100000 blocks with 50000 free and 50000 available, enough room
        // for downloads to start.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    private static void later(long ms) {
        // `idleFor` moves the main looper's clock forward and runs the tasks that fall due.
        // `later(0)` runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The remote videos screen on Wi-Fi, its two clips listed. */
    private RemoteVideo videosOnWifi() throws Exception {
        onWifi();
        main.selectMenu(5);
        final RemoteVideo videos = next(main);
        waitFor(() -> count(videos) == 2);
        // This runs whatever the list posted while loading, so the caller starts from a settled
        // screen.
        later(0);
        return videos;
    }

    @Test
    public void hubShowsPlaybackOpensScreensAndSharesLocation() throws Exception {
        onWifi();
        main.selectMenu(3);
        final RemoteControl hub = (RemoteControl) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The playback button is shown only once the hub has loaded, so it is awaited before any
        // tap.
        waitFor(() -> hub.getView().findViewById(R.id.btn_playback).isShown());

        hub.getView().findViewById(R.id.btn_photo).performClick();
        assertEquals(RemotePhotograph.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // playback: the recordings on the SD card, then the recorder switched on
        hub.getView().findViewById(R.id.btn_playback).performClick();
        // Playback first loads the card's recordings and only then starts the screen, so the test
        // polls the queue with `peek`, which removes nothing.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent playback = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(3, playback.getStringArrayListExtra("files").size());

        // the live location goes to the share stand-in, which fails here
        hub.getView().findViewById(R.id.remote_people).performClick();
        final GridView[] grid = new GridView[1];
        waitFor(() -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                // Each pass keeps the share grid of a dialog that is showing with a window, and
                // otherwise keeps what was found before.
                grid[0] = d.isShowing() && d.getWindow() != null ? (GridView) d.getWindow().findViewById(R.id.share_gridView) : grid[0];
            }
            return grid[0] != null;
        });
        GridView items = grid[0];
        items.measure(0, 0);
        items.layout(0, 0, 1000, 1000);
        for (int i = 0; i < items.getCount(); i++) {
            // The first share item whose text differs from the given label is tapped, and sharing
            // must then fail with the expected toast.
            if (!"复制".equals(((java.util.Map<?, ?>) items.getItemAtPosition(i)).get("ItemText"))) {
                items.performItemClick(items.getChildAt(i), i, i);
                break;
            }
        }
        waitFor(() -> "分享失败~".equals(lastToast()));
    }

    @Test
    public void photoTakenWithOuterCameraIsListedAndOpened() throws Exception {
        main.selectMenu(4);
        final RemotePhotograph photos = next(main);
        // The server starts with three photos spread over two days.
        waitFor(() -> count(photos) == 3);
        assertEquals(2, days(photos).size());

        photos.findViewById(1001).performClick();
        pickInBottomMenu(photos, 1);
        waitFor(() -> lang("remote_picture_refresh_hint_pictrue").equals(lastToast()));
        // The refresh after taking a photo is delayed, so a second of looper time lets it run
        // before the list grows to four.
        later(1000);
        waitFor(() -> count(photos) == 4);
        Intent browse = shadowOf(photos).getNextStartedActivity();
        assertEquals(PhotoBrowse.class.getName(), browse.getComponent().getClassName());
        List<String> urls = (List<String>) browse.getSerializableExtra("list");
        // The browser gets the whole URL list, and its first entry must be the first photo of the
        // newest day, which the gallery selects at position 0.
        assertEquals(days(photos).get(0).result.get(0).url, urls.get(0));
        PhotoBrowse b = Robolectric.buildActivity(PhotoBrowse.class, browse).setup().get();
        assertEquals(0, ((android.widget.Gallery) b.findViewById(R.id.photo_gallery)).getSelectedItemPosition());
    }

    @Test
    public void emptySelectionIsRefusedThenSelectedPhotoIsDeleted() throws Exception {
        main.selectMenu(4);
        final RemotePhotograph photos = next(main);
        waitFor(() -> count(photos) == 3);

        // share with nothing selected
        photos.findViewById(R.id.delet_btn).performClick();
        // With nothing selected, the second press of `delet_btn` must be refused with the share
        // hint.
        photos.findViewById(R.id.delet_btn).performClick();
        assertEquals(lang("remote_video_share_tip"), lastToast());
        photos.findViewById(R.id.choose_btn).performClick();

        // delete with nothing selected: the server refuses
        photos.findViewById(R.id.choose_btn).performClick();
        // `delet_btn` acts according to its current label. Setting the label to delete makes the
        // next press ask, through the bottom menu, to delete.
        photos.mDeletBtn.setText(lang("common_delete"));
        photos.findViewById(R.id.delet_btn).performClick();
        pickInBottomMenu(photos, 0);
        // The server's own refusal message comes back as a toast, and the list keeps all three
        // photos.
        waitFor(() -> "Select at least one file to delete".equals(lastToast()));
        assertEquals(3, count(photos));

        cell(photos, 0);
        // Tapping a cell in selection mode adds its `MediaBean` to the delete list instead of
        // opening it.
        assertEquals(1, photos.mDeletMediaBeans.size());
        photos.findViewById(R.id.delet_btn).performClick();
        pickInBottomMenu(photos, 0);
        waitFor(() -> count(photos) == 2);
    }

    @Test
    public void clipIsRecordedDownloadedAndPlayed() throws Exception {
        onWifi();
        main.selectMenu(5);
        final RemoteVideo videos = next(main);
        waitFor(() -> count(videos) == 2);

        videos.findViewById(R.id.img_vedio).performClick();
        videos.findViewById(R.id.external).performClick();
        // Recording from the external camera at the default length asks the car for a clip, and a
        // toast confirms that the request went out.
        videos.findViewById(R.id.affirm).performClick();
        waitFor(() -> lang("remote_video_refresh_hint_vedio").equals(lastToast()));
        // Three seconds cover the default clip length, after which the list gains a clip 3 s long
        // from camera 2.
        later(3000);
        waitFor(() -> count(videos) == 3);
        final MediaBean clip = days(videos).get(0).result.get(0);
        assertEquals(3, clip.shootTime);
        assertEquals(2, clip.camera);
        // On Wi-Fi the new clip is downloaded without a tap. Its MD5 must match the one the list
        // announced.
        waitFor(() -> DownloadManager.getIntance().getDownloadInfo(clip.url).mState == 5);
        assertEquals(clip.fileMd5, FileUtil.getFileMD5(clip.path));

        cell(videos, 0);
        // A downloaded clip plays from its local path rather than from the server.
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(clip.path, play.getStringExtra("path"));
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        assertTrue(!player.isFinishing());
    }

    @Test
    public void clipLengthIsThreeToTenSeconds() throws Exception {
        main.selectMenu(5);
        final RemoteVideo videos = next(main);
        waitFor(() -> count(videos) == 2);
        SeekBar length = videos.findViewById(R.id.time_sb);
        // Progress 100 is the top of the bar and must give a 10 s clip, matching the 10 s of
        // looper time below.
        length.setProgress(100);
        videos.findViewById(R.id.affirm).performClick();
        waitFor(() -> lang("remote_video_refresh_hint_vedio").equals(lastToast()));
        // a new clip can't be asked for while one is being made
        videos.findViewById(R.id.img_vedio).performClick();
        // A second request while a clip is being made is refused with a toast.
        assertEquals(lang("remote_video_recording_a_video"), lastToast());
        later(10000);
        waitFor(() -> count(videos) == 3);
        assertEquals(10, days(videos).get(0).result.get(0).shootTime);

        // the car takes no clip outside 3 to 10 s
        final String[] code = new String[1];
        // This asks the server directly for a length of 11, one over the top of the range. Both
        // the code and the data must come back as 12001.
        com.fennovel.app.protocol.RequestApi.Remote.sendCommand(videos, GlobalData.getDefCarIMEI(), GlobalData.getUser().id, 1, 2, "11", "",
                new com.fennovel.app.protocol.ObjectHttpResponseHandler<com.fennovel.app.entitys.PackageModel<String>>() {
                    @Override
                    public void onSuccess(com.fennovel.app.entitys.PackageModel<String> m) {
                        code[0] = m.code + "/" + m.data;
                    }

                    @Override
                    public void onFailure(int c, String msg, Throwable t) {
                    }
                });
        waitFor(() -> code[0] != null);
        assertEquals("12001/12001", code[0]);
    }

    @Test
    public void onMobileDataTheConfirmedDownloadIsTheClipLastTapped() throws Exception {
        main.selectMenu(5);
        final RemoteVideo videos = next(main);
        waitFor(() -> count(videos) == 2);
        final MediaBean first = days(videos).get(0).result.get(0);
        final MediaBean other = days(videos).get(1).result.get(0);
        // asked before a download on mobile data: no to the first clip, yes to the other
        cell(videos, 0);
        // Without `onWifi`, each tap asks before downloading. Cancel on the first clip, then
        // confirm on the first clip of the second day.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        cellOfDay(videos, 1, 0);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> other.downloadInfo != null && other.downloadInfo.mState == 5);
        // Only the confirmed clip may have a download row; the cancelled one must have none.
        assertNull(DownloadManager.getIntance().getDownloadInfo(first.url));
    }

    @Test
    public void downloadingClipPausesOnTapAndResumes() throws Exception {
        final RemoteVideo videos = videosOnWifi();
        final MediaBean clip = days(videos).get(0).result.get(0);

        // the server holds its answer until the download has started; then the manager's lock holds the download
        // once it has the answer and has opened its file: a tap now pauses it and opens no player
        DownloadManager manager = DownloadManager.getIntance();
        // `wait(300)` gives up the manager's monitor only while waiting, so the first tap's
        // download can start while `server.store` still holds back the answer. Leaving the inner
        // block lets the server answer while the test holds the manager again. The sleep gives the
        // download time to reach that lock, so the second tap finds it active.
        synchronized (manager) {
            synchronized (server.store) {
                cell(videos, 0);
                manager.wait(300);
            }
            Thread.sleep(300);
            cell(videos, 0);
        }
        // State 4 is the paused state, and a tap on a downloading clip opens no player.
        assertEquals(4, clip.downloadInfo.mState.intValue());
        assertNull(shadowOf(videos).getNextStartedActivity());

        cell(videos, 0);
        waitFor(() -> clip.downloadInfo.mState == 5);
        assertEquals(clip.fileMd5, FileUtil.getFileMD5(clip.path));
    }

    @Test
    public void mismatchedDownloadIsDroppedAndFailedOneResumes() throws Exception {
        final RemoteVideo videos = videosOnWifi();
        final MediaBean clip = days(videos).get(0).result.get(0);

        // the file that arrives is not the one the list announced: the task is dropped
        clip.fileMd5 = "0";
        // the server holds the file back (its state is locked) until the list has laid out and bound its callback
        synchronized (server.store) {
            cell(videos, 0);
            // The 100 ms run lets the grid lay out and bind its callback while the server is still
            // held back.
            later(100);
        }
        // Both the clip's own row and the manager's row must be gone, along with any partial file.
        waitFor(() -> clip.downloadInfo == null && DownloadManager.getIntance().getDownloadInfo(clip.url) == null);
        assertTrue(!new File(clip.path).exists());

        // a clip deleted meanwhile (from another phone) fails to download; once it is back, a tap resumes it
        final MediaBean other = days(videos).get(1).result.get(0);
        final boolean[] deleted = new boolean[1];
        // The ids are sent comma-terminated, here a list of one.
        com.fennovel.app.protocol.RequestApi.Remote.deleteFiles(videos, GlobalData.getUser().id, GlobalData.getDefCarIMEI(), other.id + ",", "2", "",
                new com.fennovel.app.protocol.ObjectHttpResponseHandler<com.fennovel.app.entitys.PackageModel>() {
                    @Override
                    public void onSuccess(com.fennovel.app.entitys.PackageModel m) {
                        deleted[0] = m.code == 0;
                    }

                    @Override
                    public void onFailure(int c, String msg, Throwable t) {
                    }
                });
        waitFor(() -> deleted[0]);
        GridView second = cellOfDay(videos, 1, 0);
        // With the file deleted on the server, the download ends in state 3, its failed state.
        waitFor(() -> other.downloadInfo != null && other.downloadInfo.mState == 3);
        // `server.reset()` puts the deleted clip back, so the same tap now resumes and finishes
        // it.
        server.reset();
        second.performItemClick(second.getChildAt(0), 0, 0);
        waitFor(() -> other.downloadInfo.mState == 5);
        // `fsize` is a string, so the downloaded length is compared in text form.
        assertEquals(other.fsize, String.valueOf(new File(other.path).length()));
    }
}

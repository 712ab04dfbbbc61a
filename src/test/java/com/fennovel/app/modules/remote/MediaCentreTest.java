/*
 * Robolectric tests for the local media library that lists files fetched from the dashcam and the
 * phone's own recordings, and for the screen that plays a video beside its GPS track. The
 * `fetched` helper puts a finished download row in the download database and writes the file, plus
 * an optional `.dat` track, into the FTP folder. The first test reaches the library through the
 * main menu and reads its rows through the pull-to-refresh wrapper. It then taps rows and checks
 * the intents they start. The second test builds the track screen directly, fires its surface
 * callbacks and advances the main looper second by second, checking that the hint text and the car
 * marker follow the track.
 */
package com.fennovel.app.modules.remote;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.LoggedInTest;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.C;
import com.fennovel.app.common.RecordHelper;
import com.fennovel.app.entitys.DownloadItem;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.misc.sync.AutoSyncFile;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.fennovel.map.MyMarker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * `mainScreen()`, `menu()` and `waitFor()` are not declared in this class or imported statically,
 * so they come from `LoggedInTest` or one of its ancestors.
 */
public class MediaCentreTest extends LoggedInTest {

    private MainActivity main;

    @Before
    public void login() throws Exception {
        main = mainScreen().get();
        // Clears every download row before each test, so the library shows only what the test
        // adds; the first test's expectation of exactly three rows depends on this.
        DownloadManager.getIntance().delAll();
    }

    @After
    public void leave() {
        // `AutoSyncFile` is a per-application singleton. The first test opens media sync, which
        // can leave a sync running into the next test unless it is cancelled here.
        AutoSyncFile.getInstance(RuntimeEnvironment.getApplication()).cancel();
    }

    /** A file fetched from the dashcam (url: its path on the card) into the FTP folder, finished. */
    private static File fetched(String name, String lines) throws Exception {
        // The media file holds 16 zero bytes; only its existence and path matter. The row uses
        // download type 1 and state 5, and the class comment calls that state finished.
        File f = new File(C.invariant.FTP_DIR, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[16]);
        DownloadManager.DownloadListenerImpl row = new DownloadManager.DownloadListenerImpl();
        row.mUserId = GlobalData.getUser().id;
        row.mDownloadType = 1;
        row.mFileName = name;
        row.mFileSavePath = f.getPath();
        row.mUrl = "/CarRecorder/GENERAL/" + name;
        row.mState = 5;
        // The library lists from this database, so the file on disk alone would not appear in it.
        DownloadManager.db.saveOrUpdate(row);
        if (lines != null) {
            // The track sits beside the video under the same name with `.dat` in place of `.mp4`.
            // For a name without `.mp4` the path stays unchanged and the track bytes would
            // overwrite the media file itself, so pass lines only for videos.
            Files.write(new File(f.getPath().replace(".mp4", ".dat")).toPath(), lines.getBytes());
        }
        return f;
    }

    /**
     * `getDeclaredField` looks only at the object's runtime class, so a field declared in a
     * superclass throws `NoSuchFieldException`; `setAccessible` lets private fields be read.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private android.support.v4.app.Fragment top() {
        List<android.support.v4.app.Fragment> all = main.getSupportFragmentManager().getFragments();
        // The manager's list ends with the most recently added fragment. An empty list would make
        // the index -1 and throw.
        return all.get(all.size() - 1);
    }

    /** The library's own rows (the pull-to-refresh list wraps them). */
    private static Adapter rows(android.support.v4.app.Fragment f) {
        // Unwrapping removes the header offset, so position 0 is the first library item rather
        // than the pull-to-refresh header.
        return ((HeaderViewListAdapter) ((PullToRefreshListView) f.getView().findViewById(R.id.common_listview))
                .getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    private static View row(android.support.v4.app.Fragment f, int i) {
        // A null convertView makes the adapter build a new row on each call. A row fetched earlier
        // is therefore not reused, and its clicks work only through the listeners bound in
        // `getView`.
        return rows(f).getView(i, null, null);
    }

    private String started() {
        // `getNextStartedActivity` removes the intent it returns from the shadow's queue, so each
        // call checks the next started screen. With none queued it returns null and this line
        // throws.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mediaCentreListsNewestFirstOpensSharesDeletesAndLinksToSync() throws Exception {
        File video = fetched("2024_5_20_9_30_00.mp4", "09:30:00,114.05,22.54,90,30\n");
        File photo = fetched("2024_5_19_8_00_00.jpg", null);
        // `init()` runs before `saveFileToDb`, which records the phone's own clip; the file is
        // written to `VIDEO_DIR` separately so the row points at something real.
        RecordHelper.getIntance().init();
        RecordHelper.getIntance().saveFileToDb("record_new_20240521083000.mp4");
        Files.write(new File(C.invariant.VIDEO_DIR, "record_new_20240521083000.mp4").toPath(), new byte[16]);

        // Menu entry 6 puts `RemoteMediaFragment` into `main_content`. Its local button pushes the
        // library, and idling the looper runs that transaction so `top()` sees it.
        menu(main, 6);
        RemoteMediaFragment centre = (RemoteMediaFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        centre.getView().findViewById(R.id.btn_locat).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.Fragment library = top();
        assertTrue(library instanceof LocalMediaLibraryFragment);
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = ((DownloadItem) rows(library).getItem(i)).mDownloadListenerImpl.mFileName;
        }
        // The recorder file's timestamp is the latest, then the video's, then the photo's, so the
        // expected order is newest first across both sources.
        assertEquals(Arrays.asList("record_new_20240521083000.mp4", video.getName(), photo.getName()), Arrays.asList(names));

        // a video with its track plays beside the map, one without in the player; a photo is viewed
        row(library, 1).findViewById(R.id.ll_main).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayvideoAndTrackplayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getPath(), play.getStringExtra("filepath"));
        row(library, 0).findViewById(R.id.ll_main).performClick();
        assertEquals(VideoPlayer.class.getName(), started());
        row(library, 2).findViewById(R.id.ll_main).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("file://" + photo.getPath(), view.getStringExtra("url"));

        // shared as an image
        View row = row(library, 2);
        ((CheckBox) row.findViewById(R.id.up_down_btn)).setChecked(true);
        row.findViewById(R.id.share).performClick();
        // The started activity is a chooser, and the send intent it wraps is read from
        // `EXTRA_INTENT`.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(photo), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // the video is deleted with its track
        row = row(library, 1);
        ((CheckBox) row.findViewById(R.id.up_down_btn)).setChecked(true);
        // Deleting asks for confirmation first. Idling after the positive button lets the list
        // refresh to two rows, and the video's `.dat` track must be gone with it.
        row.findViewById(R.id.delet).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, rows(library).getCount());
        assertFalse(video.exists());
        assertFalse(new File(C.invariant.FTP_DIR, "2024_5_20_9_30_00.dat").exists());
        assertTrue(photo.exists());

        // the dashcam's media: media sync, whose video categories lead to the transfer list
        main.popFragment();
        ShadowLooper.idleMainLooper();
        centre.getView().findViewById(R.id.btn_remote).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof MediaSync);
        // The category screen is pushed by hand rather than through `MediaSync`'s own buttons. Its
        // navigation bar's right button must start `DownloadList`.
        VideoCategoryFragment categories = new VideoCategoryFragment();
        main.pushFragment(categories);
        ShadowLooper.idleMainLooper();
        categories.getNavigation().getRightButton().performClick();
        assertEquals(DownloadList.class.getName(), started());
    }

    @Test
    public void trackMovesTheCarWhileTheVideoPlays() throws Exception {
        // There are four track points one second apart, each 0.0003 further in the second column,
        // which the marker's longitude is later compared against.
        File video = fetched("2024_5_20_9_30_00.mp4",
                "09:30:00,114.0500,22.5400,90,30\n09:30:01,114.0503,22.5400,90,36\n09:30:02,114.0506,22.5401,80,40\n09:30:03,114.0509,22.5402,80,40\n");
        // `ShadowMediaPlayer` needs media info registered for a data source before the player can
        // use it. Here that is a 10000 ms duration with 0 as the second argument.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Intent i = new Intent(main, PlayvideoAndTrackplayActivity.class).putExtra("filepath", video.getPath());
        final PlayvideoAndTrackplayActivity a = Robolectric.buildActivity(PlayvideoAndTrackplayActivity.class, i).setup().get();
        // The map view keeps its overlays in private lists, read by reflection. One polyline means
        // the track has been loaded and drawn, and each poll advances the looper 100 ms so posted
        // work can finish.
        final Object map = field(a, "mMap");
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return ((List<?>) field(map, "mPolylines")).size() == 1;
        });

        // the surface appears: the video starts and the car follows its track, a point a second
        SurfaceView surface = a.findViewById(R.id.surfaceView);
        // Robolectric never creates a surface on its own. Calling `surfaceCreated` on every
        // registered callback stands in for the surface appearing, and that is what starts the
        // video.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        ShadowLooper.idleMainLooper();
        TextView hint = a.findViewById(R.id.track_hint);
        assertTrue(hint.getText().toString(), hint.getText().toString().contains("09:30:01"));
        @SuppressWarnings("unchecked")
        final List<MyMarker> markers = (List<MyMarker>) field(map, "mMarkers");
        assertEquals(1, markers.size());
        // The marker must reach the second point, longitude 114.0503. The 1e-9 margin keeps
        // floating-point rounding from failing the comparison.
        waitFor(() -> markers.get(0).mMyLatLng.longitude > 114.0503 - 1e-9);
        // One more second of looper time moves the track on by exactly one point, from 09:30:01 to
        // 09:30:02.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(hint.getText().toString().contains("09:30:02"));

        // paused, the car waits; played again, it goes on
        a.findViewById(R.id.playOrPause).performClick();
        // While paused, a full second passes with the hint still on 09:30:02. After play is tapped
        // again, the next second reaches 09:30:03.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(hint.getText().toString().contains("09:30:02"));
        a.findViewById(R.id.playOrPause).performClick();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(hint.getText().toString().contains("09:30:03"));
    }
}

/*
 * Robolectric tests of live camera video against the stub server and its dashcam link.
 * loginWithCar() logs in through the login screen and then sets the current car by its index in
 * the account's list. The first test goes from the remote video menu into the live screen and
 * feeds a frame through its camera object. It then checks the picture size, the talk and listen
 * toggles, pausing, and the inner-camera switch sent through the server. It also checks that a
 * recording made from frames is the file the media centre's local list plays. The second test
 * checks that a car without a camera id closes the live screen at once.
 */
package com.fennovel.app.modules.remote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.C;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.modules.user.LoginActivity;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.tutk.IOTC.Camera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import stubserver.DashcamLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveVideoTest extends AppTestBase {

    /** Logs in as demo through the login screen and picks the car of that index. */
    static void loginWithCar(int index) throws Exception {
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveJustInstall(false);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.edit_account)).setText("demo");
        ((android.widget.EditText) login.findViewById(R.id.edit_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        // The car is set after login finishes, overriding whichever car the login chose.
        GlobalData.setCar(GlobalData.getAllList().get(index));
    }

    private static String lang(String key) {
        return LanguageUtil.getInstance().getString(key);
    }

    private static int topDrawable(Button b) {
        // Index 1 of the compound drawables is the top one, and its resource id shows which icon
        // the button currently has.
        return shadowOf(b.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    @Test
    public void liveVideoFromRemoteVideoConnectsTalksSwitchesRecordsAndHangsUp() throws Exception {
        // the seed's live camera car, online on mobile data: Remote Video's online button, then continue
        loginWithCar(2);
        // Login started MainActivity through the application, so the home screen is built from
        // that recorded intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        main.selectMenu(5);
        final RemoteVideo videos = next(main);
        videos.findViewById(R.id.img_online_vedio).performClick();
        // Confirming the dialog lets the screen go on over mobile data and start the live screen
        // once the device answers.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> shadowOf(videos).peekNextStartedActivity() != null);
        Intent i = shadowOf(videos).getNextStartedActivity();
        assertTrue(i.getBooleanExtra("support", false));
        ActivityController<RealTimeVideo> c = Robolectric.buildActivity(RealTimeVideo.class, i).setup();
        final RealTimeVideo v = c.get();
        // Both buttons are enabled only once the connection is up, which the connected toast also
        // announces.
        waitFor(() -> v.findViewById(R.id.switchover).isEnabled() && v.findViewById(R.id.video_record_cbox).isEnabled());
        assertEquals(lang("remote_video_online_connected"), lastToast());

        // a frame from the device gives the recording its size
        Field f = RealTimeVideo.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(v);
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // The frame is 640 by 480, so the monitor's height settles at three quarters of its width;
        // a width of 480 gives 360.
        camera.putFrame(0, frame);
        waitFor(() -> v.findViewById(R.id.monitor).getLayoutParams().height > 0
                && v.findViewById(R.id.monitor).getLayoutParams().height == v.findViewById(R.id.monitor).getLayoutParams().width * 3 / 4);

        // talking stops listening, listening again stops talking
        Button talk = v.findViewById(R.id.hands_free), listen = v.findViewById(R.id.radio_broadcast);
        talk.performClick();
        // The top icons show which audio path is on. A talk click turns talk on and listen off; a
        // listen click does the reverse.
        assertEquals(R.drawable.talk_on, topDrawable(talk));
        assertEquals(R.drawable.turn_mute, topDrawable(listen));
        listen.performClick();
        assertEquals(R.drawable.talk_off, topDrawable(talk));
        assertEquals(R.drawable.turn_on, topDrawable(listen));

        // stop and play the picture
        v.findViewById(R.id.video_play).performClick();
        // The black view covers the picture while it is stopped and goes away when play is pressed
        // again.
        assertTrue(v.findViewById(R.id.black_view).isShown());
        v.findViewById(R.id.video_play).performClick();
        assertTrue(!v.findViewById(R.id.black_view).isShown());

        // the inner camera, asked for through the server
        v.findViewById(R.id.switchover).performClick();
        // The switch button is disabled while the switch is under way and enabled again once it is
        // done. The server then holds the inner-camera command as the last one and reports the
        // camera as in.
        waitFor(() -> v.findViewById(R.id.switchover).isEnabled());
        DashcamLink.State cam = DashcamLink.state(server, GlobalData.getCar().imei);
        assertEquals("RealVideo,in#", cam.commands.get(cam.commands.size() - 1));
        assertEquals("in", cam.camera);

        // the frames shown while recording are the recording, which the media centre's library plays
        CheckBox record = v.findViewById(R.id.video_record_cbox);
        record.setChecked(true);
        Field name = RealTimeVideo.class.getDeclaredField("mFileName");
        name.setAccessible(true);
        // The file name is read after recording starts and joined to the video directory to locate
        // the recording.
        final File file = new File(C.invariant.VIDEO_DIR + name.get(v));
        camera.putFrame(0, frame);
        // A frame pushed while recording is written to the file, so the wait ends once the file
        // has content.
        waitFor(() -> file.length() > 0);
        record.setChecked(false);

        v.findViewById(R.id.hang_up).performClick();
        assertTrue(v.isFinishing());
        // The controller takes the finished screen through the rest of its lifecycle before the
        // media centre is opened.
        c.pause().stop().destroy();

        main.selectMenu(6);
        ((RemoteMediaFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).getView().findViewById(R.id.btn_locat).performClick();
        ShadowLooper.idleMainLooper();
        List<android.support.v4.app.Fragment> shown = main.getSupportFragmentManager().getFragments();
        // The local list is the last fragment added, and its first data row, past the header rows,
        // is built and clicked.
        ListView rows = ((PullToRefreshListView) shown.get(shown.size() - 1).getView().findViewById(R.id.common_listview)).getRefreshableView();
        rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows).findViewById(R.id.ll_main).performClick();
        VideoPlayer player = next(main);
        // The player receives the path of the file just recorded and stays open after the looper
        // idles.
        assertEquals(file, new File(player.getIntent().getStringExtra("path")));
        ShadowLooper.idleMainLooper();
        assertTrue(!player.isFinishing());
    }

    @Test
    public void carWithoutCameraIdEndsLiveVideo() throws Exception {
        loginWithCar(1);
        // Built without an intent while car index 1 is current, the live screen closes itself and
        // shows the unknown-camera toast.
        final RealTimeVideo v = Robolectric.buildActivity(RealTimeVideo.class).setup().get();
        waitFor(() -> v.isFinishing());
        assertEquals(lang("remote_video_online_unknown"), lastToast());
    }
}

/*
 * Tests the recorded-video playback screen, which gets a list of file names in its `files` extra
 * and groups them into days, with a radio button per day. `Camera.PLAYBACK_FILE_MS` is a static
 * that the first test shortens so files play through quickly, and `restore` puts it back.
 * `shownTime` advances the looper 100 ms and draws the time scale into a small bitmap, because the
 * scale only updates the shown time when it is drawn.
 */
package com.fennovel.app.modules.remote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.R;
import com.tutk.IOTC.Camera;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlaybackTest extends AppTestBase {

    @After
    public void restore() {
        // Only the first test shortens this value, but because it is static it would otherwise
        // last into every later test.
        Camera.PLAYBACK_FILE_MS = 60000L;
    }

    /** The scale reports its position when it is drawn; the screen's delayed steps get 100 ms a look. */
    private static String shownTime(VideoPlaybackActivity a) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The 10 by 10 bitmap is only a surface to draw into; the scale's draw pass is what writes
        // its position into `selected_time_TV`.
        a.findViewById(R.id.horizontalScale).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        return ((TextView) a.findViewById(R.id.selected_time_TV)).getText().toString();
    }

    @Test
    public void playsTheNewestDayFromItsFirstFileToTheEnd() throws Exception {
        LiveVideoTest.loginWithCar(0);
        // Each file plays for 300 ms, so the whole day runs to its end within the waits below.
        Camera.PLAYBACK_FILE_MS = 300;
        ArrayList<String> files = new ArrayList<String>(Arrays.asList(
                "2024-05-20-10-05-00.mp4", "2024-05-19-18-10-00.mp4", "2024-05-20-09-30-00.mp4"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class).putStringArrayListExtra("files", files);
        final VideoPlaybackActivity a = Robolectric.buildActivity(VideoPlaybackActivity.class, i).setup().get();
        RadioGroup days = a.findViewById(R.id.data_RG);
        assertEquals(2, days.getChildCount());
        assertEquals("05-19", ((RadioButton) days.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) days.getChildAt(1)).isChecked());

        // connected: the day's first file, then the device plays 09:30 and 10:05 and ends
        waitFor(() -> "09:30:00".equals(shownTime(a)));
        waitFor(() -> "10:05:00".equals(shownTime(a)));
        waitFor(() -> a.getString(R.string.video_playback_play_end).equals(lastToast()));

        // the previous day, then the hour before its file
        days.getChildAt(0).performClick();
        waitFor(() -> "18:10:00".equals(shownTime(a)));
        a.findViewById(R.id.last).performClick();
        assertEquals("17:10:00", shownTime(a));
    }

    @Test
    public void deviceWithoutRecordingsConnectsAndTheScreenStaysOpen() throws Exception {
        LiveVideoTest.loginWithCar(0);
        // An empty list gives no day buttons, and the screen still connects and shows midnight.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class).putStringArrayListExtra("files", new ArrayList<String>());
        final VideoPlaybackActivity a = Robolectric.buildActivity(VideoPlaybackActivity.class, i).setup().get();
        assertEquals(0, ((RadioGroup) a.findViewById(R.id.data_RG)).getChildCount());
        // connected: an empty day at midnight, and the 30 s connect time-out closes nothing
        waitFor(() -> "00:00:00".equals(shownTime(a)));
        // Advancing 31 s of looper time runs past the 30 s connect timeout, and the screen must
        // still not be finishing.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(!a.isFinishing());
    }
}

/*
 * Plays the path given in the "path" intent extra with LibVLC on a SurfaceView. A new LibVLC
 * instance and MediaPlayer are built on every resume and torn down on pause, on destroy, or when
 * the player reports an error or end of media. Video dimensions reach the activity through the
 * IVLCVout layout callback and are kept in fields. setSize uses them to fit the surface to the
 * window at the video's aspect ratio, and it runs again on every configuration change. Player
 * events go through a static listener that holds the activity weakly and drives the loading dialog
 * and closing.
 */
package com.fennovel.app.modules.remote;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.fennovel.app.R;
import com.fennovel.app.modules.BaseActivity;
import com.lidroid.xutils.view.annotation.ContentView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Plays a video file or stream with LibVLC.
 */
@ContentView(R.layout.video_activity)
public class VideoBrowse extends BaseActivity implements IVLCVout.Callback {

    public final static String TAG = "LibVLCAndroidSample/VideoBrowse";

    private SurfaceView mSurface;

    private SurfaceHolder mHolder;

    private String mFilePath;

    /**
     * Together with mVideoHeight, this is the last video size LibVLC reported. releasePlayer
     * resets both to zero, so setSize does nothing until a new layout arrives.
     */
    private int mVideoWidth;

    private int mVideoHeight;

    // media player
    private LibVLC mLibvlc;

    private MediaPlayer mMediaPlayer = null;

    private boolean mRotationTurnedOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns system auto-rotate on while the player is open so the video can follow the device
        // into landscape; onDestroy turns it off again only if it was turned on here.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
            Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            mRotationTurnedOn = true;
        }
        mFilePath = getIntent().getStringExtra("path");
        log(TAG, "Playing back " + mFilePath);
        mSurface = (SurfaceView) findViewById(R.id.surface);
        mHolder = mSurface.getHolder();
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(R.string.video);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            // land
            getNavigation().setVisibility(View.GONE);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            // port
            getNavigation().setVisibility(View.VISIBLE);
        }
        // Refits the surface to the rotated window using the stored size. If no size is known yet,
        // setSize returns early.
        setSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public void onResume() {
        super.onResume();
        // createPlayer releases any existing player first, so playback is rebuilt from mFilePath
        // each time the activity comes to the foreground.
        createPlayer(mFilePath);
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releasePlayer returns at once when mLibvlc is null, so this second release after onPause
        // does nothing.
        releasePlayer();
        if (mRotationTurnedOn && Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        }
        closeProgressDialog();
    }

    /*************
     * Surface
     *************/
    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // Values are stored before this check. A product of 0 or 1, such as the 0x0 left after
        // release, means no usable size, so nothing is resized.
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        if (mHolder == null || mSurface == null)
            return;

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        // swap the values so that they match the current orientation
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Makes the window's longer side agree with the configured orientation. For example, a
        // 1920x1080 window read while in portrait becomes 1080x1920.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        // Example: a 1080x1920 screen has aspect ratio 0.5625 and a 1280x720 video has 1.778. The
        // screen is the narrower of the two, so h = 1080 / 1.778 ≈ 607 and the view becomes
        // 1080x607. Otherwise the width is shrunk from the full height.
        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // force surface buffer size
        mHolder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        // The buffer keeps the video's pixel size while the view gets the fitted size, so frames
        // are scaled to the view.
        lp.width = w;
        lp.height = h;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
    }

    /*************
     * Player
     *************/
    private void createPlayer(String media) {
        releasePlayer();
        try {
            // Create a new media player
            ArrayList<String> options = new ArrayList<String>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch"); // time stretching
            options.add("-vvv"); // verbosity
            mLibvlc = new LibVLC(this, options);
            // the holder is cleared when the player is released
            mHolder = mSurface.getHolder();
            // Keeps the screen awake while this surface is shown during playback.
            mHolder.setKeepScreenOn(true);

            // Create media player
            mMediaPlayer = new MediaPlayer(mLibvlc);
            mMediaPlayer.setEventListener(mPlayerListener);

            // Set up video output
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mSurface);
            vout.addCallback(this);
            // The callback is added before the views are attached, so layout reports for this
            // surface reach onNewLayout.
            vout.attachViews();

            Media m = null ;
            // Strings containing "://" are parsed as URIs, for example stream addresses. Anything
            // else is passed as a local file path.
            if(media.contains("://")){
                 m = new Media(mLibvlc, Uri.parse(media));
            }else{
                m = new Media(mLibvlc, media);
            }
            mMediaPlayer.setMedia(m);
            m.release();
            mMediaPlayer.play();
        } catch (Exception e) {
            // Any setup failure, including a null path throwing on contains, only shows a toast
            // and leaves the activity open.
            showToast(R.string.VideoView_error_text_unknown);
        }
    }

    private void releasePlayer() {
        if (mLibvlc == null)
            return;
        // Stops playback, then detaches this callback and the views before releasing the player
        // and then LibVLC. Nulling mLibvlc is what the guard above checks.
        mMediaPlayer.stop();
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        mHolder = null;
        mMediaPlayer.release();
        mMediaPlayer = null;
        mLibvlc.release();
        mLibvlc = null;

        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    /**
     * Static and holding only a WeakReference, so the listener does not keep the activity strongly
     * reachable.
     */
    private static class MyPlayerListener implements MediaPlayer.EventListener {
        private WeakReference<VideoBrowse> mOwner;

        public MyPlayerListener(VideoBrowse owner) {
            mOwner = new WeakReference<>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            VideoBrowse player = mOwner.get();
            player.log(TAG,"type:"+String.valueOf(event.type));
            switch(event.type) {
                // Both an error and end of media release the player and close the screen. The
                // error case also shows a toast.
                case MediaPlayer.Event.EncounteredError:
                    player.log(TAG,"EncounteredError");
                    player.showToast(R.string.VideoView_error_text_unknown);
                    player.releasePlayer();
                    player.doFinish();
                    break;
                case MediaPlayer.Event.Playing:
                    player.log(TAG,"Playing");
                    // Closes the loading dialog that the Opening event showed. onDestroy also
                    // closes it in case playback never starts.
                    player.closeProgressDialog();
                    break;
                case MediaPlayer.Event.Paused:
                    player.log(TAG,"Paused");
                    break;
                case MediaPlayer.Event.Stopped:
                    player.log(TAG,"Stopped");
                    break;
                case MediaPlayer.Event.Opening:
                    player.log(TAG,"Opening");
                    player.showProgressDialog(player.getString(R.string.loading_data));
                    break;
                case MediaPlayer.Event.EndReached:
                    player.log(TAG,"MediaPlayerEndReached");
                    player.releasePlayer();
                    player.doFinish();
                    break;
            }
        }
    }

    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // A zero width or height is ignored, so an empty layout does not overwrite the stored
        // size.
        if (width * height == 0)
            return;

        // store video size
        mVideoWidth = width;
        mVideoHeight = height;
        setSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    /**
     * Created with this activity during construction and registered on each new player in
     * createPlayer.
     */
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);


}

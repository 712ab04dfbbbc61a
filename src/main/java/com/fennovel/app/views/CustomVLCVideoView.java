/*
 * Plays a local path or URI through LibVLC into a SurfaceView child, with a SeekBar overlaid at
 * the bottom. The host drives the lifecycle: init stores the activity, listener and vout callback,
 * and onResume(path) tears down any old player and builds a fresh LibVLC and MediaPlayer. onPause
 * saves the playback time into mPosition and then releases, and onDestroy just releases. Player
 * events arrive in onEvent, which forwards them to the listener and keeps mPosition and the
 * SeekBar in step with playback; a user drag on the SeekBar seeks the player. mPosition is the
 * resume point shared by these paths.
 */
package com.fennovel.app.views;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;

/**
 * LibVLC 播放控件：SurfaceView 显示画面，底部可选的进度条；
 * onResume 时从 mPosition 开始播放，onPause 时记下位置并释放播放器
 */
public class CustomVLCVideoView extends FrameLayout implements MediaPlayer.EventListener {
    /** 播放计数（调用者自用） */
    public int mPoint;
    /** 播放位置（毫秒） */
    public long mPosition;

    private SurfaceView mSurface;
    private SeekBar mSeekBar;
    private boolean mIsShowSeekBar = true;
    private Activity mActivity;
    private ONVLCPlayListener mListener;
    private IVLCVout.Callback mVoutCallback;
    private LibVLC mLibvlc;
    private MediaPlayer mMediaPlayer;

    public CustomVLCVideoView(Context context) {
        super(context);
        initViews(context);
    }

    public CustomVLCVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        mSurface = new SurfaceView(context);
        // The surface is added first, so the SeekBar added after it draws on top.
        addView(mSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mSeekBar = new SeekBar(context);
        addView(mSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made from onEvent, which would
                // otherwise seek the player back to the time it just reported. Progress is in
                // milliseconds, matching the media length that onEvent sets as the maximum.
                if (fromUser && mMediaPlayer != null) {
                    mMediaPlayer.setTime(progress);
                    mPosition = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setIsShowSeekBar(boolean isShow) {
        mIsShowSeekBar = isShow;
        // Also stops onEvent from moving the progress, so a hidden bar keeps its last value.
        mSeekBar.setVisibility(isShow ? VISIBLE : GONE);
    }

    /**
     * Must run before onResume, which hands mActivity to LibVLC and attaches mVoutCallback to the
     * video output.
     */
    public void init(Activity activity, String path, ONVLCPlayListener listener, IVLCVout.Callback callback) {
        mActivity = activity;
        mListener = listener;
        mVoutCallback = callback;
    }

    /** 按视频大小在控件内等比缩放画面 */
    public void setSize(int videoWidth, int videoHeight) {
        int w = getWidth();
        int h = getHeight();
        // Skips the work while the view has no size yet, or while the video size is 0 or 1 pixel.
        if (videoWidth * videoHeight <= 1 || w * h == 0) {
            return;
        }
        // If the view is narrower in aspect than the video, the width is kept and the height
        // reduced; otherwise the height is kept and the width reduced. Example: view 1080x1920 and
        // video 1280x720 give 0.5625 < 1.78, so h = 1080*720/1280 = 607 and w stays 1080.
        if ((float) w / h < (float) videoWidth / videoHeight) {
            h = w * videoHeight / videoWidth;
        } else {
            w = h * videoWidth / videoHeight;
        }
        // The buffer takes the video's own size, and the layout params then scale it to w x h,
        // centred by the gravity set in initViews.
        mSurface.getHolder().setFixedSize(videoWidth, videoHeight);
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurface.setLayoutParams(lp);
    }

    public void onResume(String path) {
        // Releasing first lets onResume be called repeatedly without keeping a previous LibVLC
        // instance alive.
        release();
        ArrayList<String> options = new ArrayList<String>();
        // LibVLC options: OpenSL ES audio output and audio time stretching.
        options.add("--aout=opensles");
        options.add("--audio-time-stretch");
        mLibvlc = new LibVLC(mActivity, options);
        mMediaPlayer = new MediaPlayer(mLibvlc);
        mMediaPlayer.setEventListener(this);
        IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.setVideoView(mSurface);
        if (mVoutCallback != null) {
            vout.addCallback(mVoutCallback);
        }
        vout.attachViews();
        Media media = path.contains("://")
                ? new Media(mLibvlc, Uri.parse(path)) : new Media(mLibvlc, path);
        mMediaPlayer.setMedia(media);
        media.release();
        mMediaPlayer.play();
        // Seeks after play() to resume from the time saved by onPause or by a SeekBar drag. A
        // value of 0 starts from the beginning, which is also the case after EndReached resets
        // mPosition.
        if (mPosition > 0) {
            mMediaPlayer.setTime(mPosition);
        }
    }

    public void onPause() {
        if (mMediaPlayer != null) {
            // Reads the time before release() drops the player, so the next onResume continues
            // from here.
            mPosition = mMediaPlayer.getTime();
        }
        release();
    }

    public void onDestroy() {
        release();
    }

    private void release() {
        // mLibvlc and mMediaPlayer are created and cleared together, so one null check covers both
        // and repeated calls do nothing.
        if (mLibvlc == null) {
            return;
        }
        MediaPlayer player = mMediaPlayer;
        // Cleared before teardown so the null checks in onEvent and the SeekBar listener stop
        // using the player. The event listener is removed so that events raised during stop() are
        // not forwarded.
        mMediaPlayer = null;
        player.setEventListener(null);
        player.stop();
        IVLCVout vout = player.getVLCVout();
        if (mVoutCallback != null) {
            vout.removeCallback(mVoutCallback);
        }
        vout.detachViews();
        player.release();
        mLibvlc.release();
        mLibvlc = null;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // With no listener, nothing else is updated either: mPosition and the SeekBar stay as they
        // were.
        if (mListener == null) {
            return;
        }
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                mListener.openingListener();
                break;
            case MediaPlayer.Event.Playing:
                if (mMediaPlayer != null) {
                    // The length becomes the SeekBar maximum in milliseconds, so progress values
                    // map directly to player time.
                    mSeekBar.setMax((int) mMediaPlayer.getLength());
                }
                mListener.playingListener();
                break;
            case MediaPlayer.Event.Paused:
                mListener.pauseListener();
                break;
            case MediaPlayer.Event.Stopped:
                mListener.stopListener();
                break;
            case MediaPlayer.Event.EndReached:
                // Resetting makes the next onResume start from the beginning instead of seeking to
                // the end.
                mPosition = 0;
                mListener.endListener();
                break;
            case MediaPlayer.Event.EncounteredError:
                mListener.encounteredErrorListener();
                break;
            case MediaPlayer.Event.TimeChanged:
                // mPosition follows playback even when the bar is hidden; only the bar update
                // depends on mIsShowSeekBar.
                mPosition = event.getTimeChanged();
                if (mIsShowSeekBar) {
                    mSeekBar.setProgress((int) mPosition);
                }
                break;
        }
    }

    /**
     * Receives player state changes from onEvent; time updates are not forwarded through it.
     */
    public interface ONVLCPlayListener {
        void openingListener();

        void playingListener();

        void pauseListener();

        void endListener();

        void stopListener();

        void encounteredErrorListener();
    }
}

/*
 * Plays one video from the path extra in a VLC-based view, showing a loading dialog while it opens
 * and closing itself when the video ends or fails. The view is sized from the video dimensions VLC
 * reports in onNewLayout and again on rotation; landscape also hides the navigation bar. Audio
 * focus is requested on resume and on playback and released on pause and at the end. The path and
 * position survive state restoration.
 */
package com.fennovel.app.modules.remote;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fennovel.app.R;
import com.fennovel.app.common.AudioFocusManager;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.views.CustomVLCVideoView;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.videolan.libvlc.IVLCVout;

/**
 * 视频播放
 */
@ContentView(R.layout.videoview)
public class VideoPlayer extends BaseActivity implements CustomVLCVideoView.ONVLCPlayListener,IVLCVout.Callback{
    private String mPath;
    @ViewInject(R.id.vlc)
    private CustomVLCVideoView mvlc;

    private int mVideoHeight;
    private int mVideoWidth;

    AudioFocusManager audioFocusManager;
    AudioManager am;
    MediaController troller;

    @ViewInject(R.id.videoView)
    VideoView videoView;
    int currentpos = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mPath = intent.getStringExtra("path");
        // The seek bar shows unless the caller passes false for isshowseekbar.
        mvlc.setIsShowSeekBar(intent.getBooleanExtra("isshowseekbar", true));
        mvlc.init(this, mPath, this, this);
        audioFocusManager = new AudioFocusManager(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        classLog("onRestoreInstanceState");
        // Runs after onCreate and before onResume, so the restored path reaches mvlc.onResume; the
        // position goes straight into the view's mPosition field.
        mPath = savedInstanceState.getString("filename");
        mvlc.mPosition = savedInstanceState.getLong("position");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        classLog("onSaveInstanceState");
        outState.putString("filename", mPath);
        outState.putLong("position", mvlc.mPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("remote_video_video_play"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getNavigation().setVisibility(View.GONE);
        } else {
            getNavigation().setVisibility(View.VISIBLE);
        }
        // Reapplies the last size reported by onNewLayout; both values are 0 until VLC reports
        // one.
        mvlc.setSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public void onPause() {
        super.onPause();
        mvlc.onPause();
        audioFocusManager.releaseAudioFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        mvlc.onResume(mPath);

        // The listener does nothing on play or pause, so only the focus request itself has an
        // effect here.
        audioFocusManager.requestAudioFocus(new AudioFocusManager.AudioListener() {
            @Override
            public void play() {
            }
            @Override
            public void pause() {
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mvlc.onDestroy();
    }

    @Override
    public void openingListener() {
        showProgressDialog(mLanguageUtil.getString("loading_data"));
    }

    @Override
    public void playingListener() {
        audioFocusManager.requestAudioFocus(new AudioFocusManager.AudioListener() {
            @Override
            public void play() {
            }
            @Override
            public void pause() {
            }
        });

        // Skips closing the dialog when the activity is already finishing.
        if(!isFinishing()){
            closeProgressDialog();
        }
    }

    @Override
    public void pauseListener() {
        audioFocusManager.releaseAudioFocus();
    }

    @Override
    public void endListener() {
        // The guard keeps a late end event after finishing from showing the toast or finishing
        // twice.
        if(!isFinishing()){
            audioFocusManager.releaseAudioFocus();
            //视频播放完毕
            showToast(mLanguageUtil.getString("remote_video_playend"));
            finish();
        }

    }

    @Override
    public void stopListener() {

    }

    @Override
    public void encounteredErrorListener() {
        //播放出错
        showToast(mLanguageUtil.getString("remote_video_VideoView_error_text_unknown"));
        doFinish();
    }

    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // A zero width or height gives no usable size, so the last stored size is kept.
        if (width * height == 0)
            return;
        // store video size
        mVideoWidth = width;
        mVideoHeight = height;
        mvlc.setSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }
}

/*
 * Plays a local video file and, when a comma-separated data file with the same base name exists,
 * moves a car marker along the recorded GPS track on a map in step with playback. onCreate reads
 * the track rows, attaches the map and sets up the views, surface and MediaPlayer. The player is
 * prepared only once the surface exists, and onPrepared starts playback and the once-per-second
 * tick of mHandler. When the map reports ready, setData builds converted points, a polyline and
 * interpolated sub-points for each segment on a worker thread and hands them to the main thread.
 * Each tick advances mvlc.mPoint by one row, while mHandler2 separately refreshes the time labels
 * and seek bar and auto-hides the controls.
 */
package com.fennovel.app.modules.remote;

import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.AudioFocusManager;
import com.fennovel.app.common.FileUtil;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.MapUtil;
import com.fennovel.app.common.MoveSpeed;
import com.fennovel.app.entitys.Track;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.views.CustomVLCVideoView;
import com.fennovel.map.Map;
import com.fennovel.map.MyBitmapDescriptor;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyMarker;
import com.fennovel.map.MyMarkerOptions;
import com.fennovel.map.MyPolyline;
import com.fennovel.map.MyPolylineOptions;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 本地视频与同名dat文件中的轨迹同步播放
 */
@ContentView(R.layout.remote_playtrack_and_playvideo_activity)
public class PlayvideoAndTrackplayActivity extends BaseActivity implements
        OnMapReadyCallback, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, View.OnClickListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SeekBar.OnSeekBarChangeListener {
    public static final String TAG = "lun";
    /**
     * Requested in surfaceCreated and when play() resumes; released on pause, on completion and in
     * onPause.
     */
    AudioFocusManager audioFocusManager;
    /**
     * Path from the intent extra "filepath"; getTrackData derives the data file path from it, and
     * mFilePath starts with the same value.
     */
    private String mItem;
    private String mFilePath;

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("remote_sync_sync_Local_media_library"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItem = getIntent().getStringExtra("filepath");

        // mTracks must exist before getTrackData fills it and before onMapReady runs setData over
        // it.
        mTracks = new ArrayList<>();
        mTrackColor = activity.getResources().getColor(R.color.track);
        getTrackData();
        mMap = new Map();
        if (!mMap.isNull()) {
            // Attaches the map to its container; the ready callback registered below is what leads
            // to setData.
            mMap.getMap(this, findViewById(R.id.track_and_video_map), savedInstanceState);
        }
        if (!mMap.isNull()) {
            mMap.setOnMapReadyCallback(this);
        }
        mChangeMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map type button does nothing until the main map object exists.
                if (mMap.getMainMap() != null) {
                    MapUtil.changeMapType(mMap, findViewById(R.id.changeMapType));
                }
            }
        });
        if (!mMap.isNull()) {
            // The car icon is built only when a map exists; update uses it when it first creates
            // the marker.
            mCar = new MyBitmapDescriptor(R.drawable.marker_car);
        }
        mFilePath = mItem;
        // Order matters: initViews binds the seek bar that initPlayer registers as a listener, and
        // initData copies mFilePath into path before initPlayer hands path to the player.
        initViews();
        initData();
        // Registering the surface callback here defers prepareAsync to surfaceCreated.
        initSurfaceView();

        initPlayer();
        initEvent();

        audioFocusManager = new AudioFocusManager(this);
    }

    /**
     * Playback position in milliseconds to resume from; 0 starts at the beginning. Set by restore,
     * completion and surfaceDestroyed, read when the player is prepared or restarted.
     */
    int currentPosition = 0;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        classLog("onRestoreInstanceState");
        mFilePath = savedInstanceState.getString("filename");
        // Restored after onCreate but before the surface is created, so the seek in onPrepared
        // uses this position.
        currentPosition = savedInstanceState.getInt("position");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        classLog("onSaveInstanceState");
        outState.putString("filename", mFilePath);
        outState.putInt("position", mPlayer.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }

    /**
     * 读dat文件数据
     */
    private void getTrackData() {
        // The data file path is the video path without its extension plus ".dat", so
        // "/sdcard/v/clip.mp4" gives "/sdcard/v/clip.dat".
        String datPAth = mItem.substring(0, mItem.lastIndexOf(".")) + ".dat";
        if (FileUtil.isExist(datPAth)) {
            BufferedReader reader = null;
            try {
                File datFile = new File(datPAth);
                reader = new BufferedReader(new FileReader(datFile));
                String str;
                // Each line holds five comma-separated fields with longitude before latitude, e.g.
                // "t,114.05,22.54,90,36.5" gives lng 114.05, lat 22.54, direction 90 and speed
                // 36.5.
                while ((str = reader.readLine()) != null) {
                    //分隔数据String[]数组中使用的元素依次是：0gps时间、1经度、2纬度、3方向、4速度
                    String[] datas = str.split(",");
                    Track track = new Track();
                    track.gpsTime = datas[0];
                    track.lng = Double.parseDouble(datas[1]);
                    track.lat = Double.parseDouble(datas[2]);
                    track.direction = Integer.parseInt(datas[3]);
                    track.gpsSpeed = Double.parseDouble(datas[4]);
                    mTracks.add(track);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closed in finally so the reader is released whether reading ends normally or by
                // exception.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            mMapManager.setVisibility(View.GONE);
            // With mIsShowMap false, showMap will not bring the map back after a rotation.
            mIsShowMap = false;
        }
        // Covers a data file that exists but yielded no rows, so the map area is hidden in that
        // case too.
        if (mTracks.size() <= 0) {
            mMapManager.setVisibility(View.GONE);
            mIsShowMap = false;
        }
    }

    /*地图处理********************************************************************************************************************************/
    private Map mMap;
    /**
     * Created lazily by the first call to update, then only moved and rotated.
     */
    private MyMarker mMarkerCar;
    /**
     * The drawn track line; message 1 removes the previous one before adding a new one.
     */
    private MyPolyline mLineOverlay;
    /**
     * Set in onMapReady; setData posts the line-drawing message only when it is true.
     */
    private boolean mIsMapInit;
    private boolean mIsShowMap = true;
    private int mTrackColor;
    private MyBitmapDescriptor mCar;
    private List<Track> mTracks;
    /**
     * One converted point per track row, tagged with its row index, so points.get(k) belongs to
     * mTracks.get(k).
     */
    private List<MyLatLng> points = new ArrayList<MyLatLng>();
    /**
     * Same converted coordinates as points without the index tag; used only to build the polyline.
     */
    private List<MyLatLng> pointsLine = new ArrayList<MyLatLng>();
    /**
     * Maps segment index i to the interpolated points between rows i and i+1; the last row has no
     * entry.
     */
    private java.util.Map<Integer, List<MyLatLng>> mPointMaps = new HashMap<>();

    @ViewInject(R.id.rl_map_manager)
    private RelativeLayout mMapManager;
    @ViewInject(R.id.changeMapType)
    private Button mChangeMap;
    @ViewInject(R.id.track_hint)
    private TextView mHinit;
    @ViewInject(R.id.cvlc)
    private CustomVLCVideoView mvlc;

    /**
     * Created on the main thread, so its messages and posts run there. What 0 is the playback tick
     * and what 1 draws the track line.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (isFinishing()){
                return;
            }
            switch (msg.what) {
                case 0:
                    // A paused player or missing map ends the tick chain without rescheduling;
                    // play() starts it again.
                    if (!mPlayer.isPlaying() || mMap.isNull()) {
                        return;
                    }

                    if (isFinishing()) {
                        return;
                    }

                    mvlc.mPoint = mvlc.mPoint + 1;
                    // Once mPoint reaches the number of rows the ticks stop and any queued tick is
                    // dropped.
                    if (mvlc.mPoint < mTracks.size()) {
                        // Until the points are ready the tick only advances the counter.
                        if (mvlc.mPoint >= points.size()) {
                            sendEmptyMessageDelayed(0, 1000);
                            break;
                        }
                        // Because setData tags point k with row k, this fetches the row matching
                        // the current tick.
                        Track track = mTracks.get(points.get(mvlc.mPoint).getTrackIndex());
                        // Shows the row's GPS time, its direction as text, two fixed placeholders
                        // and the speed formatted by Functions.decimals2.
                        mHinit.setText(getString(R.string.track_playback_and_video_hint, track.gpsTime, AppUtil.getDirection(track.direction),
                                "ss", "ss", Functions.decimals2(track.gpsSpeed)));

                        // Jumps the marker to the row's point, then moverCar walks it along the
                        // segment towards the next row during the coming second.
                        update(points.get(mvlc.mPoint), track.direction);
                        // The last row has no segment entry, so the marker just stays on that
                        // point.
                        if (mPointMaps.get(mvlc.mPoint) != null && mPointMaps.get(mvlc.mPoint).size() > 0) {
                            moverCar(mPointMaps.get(mvlc.mPoint), track.direction);
                        }
                        sendEmptyMessageDelayed(0, 1000);
                    } else {
                        removeMessages(0);
                    }
                    break;
                case 1:
                    MyPolylineOptions rectOptions = new MyPolylineOptions().width(8).color(mTrackColor).addAll(pointsLine);
                    if (mLineOverlay != null) {
                        mLineOverlay.remove();
                    }
                    mLineOverlay = mMap.addPolyline(rectOptions);
                    // Centering waits for a projection, since the map may not have laid out yet.
                    if (mMap.getProjection().mProjection != null) {
                        mMap.setCenter(points);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 轨迹数据处理
     */
    private void setData() {
        // With no rows nothing is built; getTrackData has already hidden the map.
        if (mTracks.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<MyLatLng> newPoints = new ArrayList<MyLatLng>();
                    final List<MyLatLng> newLine = new ArrayList<MyLatLng>();
                    final java.util.Map<Integer, List<MyLatLng>> newMaps = new HashMap<>();
                    // Pairs each row with the next, so the last row is added after the loop.
                    // Example: 3 rows give 3 points, 3 line points and segment entries 0 and 1.
                    for (int i = 0; i < mTracks.size() - 1; i++) {
                        Track p1 = mTracks.get(i);
                        Track p2 = mTracks.get(i + 1);
                        MoveSpeed.FYPoint coord1 = new MoveSpeed.FYPoint(p1.lng, p1.lat);
                        MoveSpeed.FYPoint coord2 = new MoveSpeed.FYPoint(p2.lng, p2.lat);
                        MyLatLng tempLatLng = new MyLatLng(p1.lat, p1.lng);
                        newPoints.add(tempLatLng.gpsConversion(tempLatLng).setTrackIndex(i));
                        newLine.add(tempLatLng.gpsConversion(tempLatLng));
                        List<MyLatLng> lts = new ArrayList<>();
                        // Interpolates between the two coordinates using step 1 and their distance
                        // from MoveSpeed.getDistance. FYPoint holds x as longitude and y as
                        // latitude, so MyLatLng receives (y, x).
                        for (MoveSpeed.FYPoint point : MoveSpeed.calcContinuityPoint(coord1, coord2, 1, (float) MoveSpeed.getDistance(p1.lat, p1.lng, p2.lat, p2.lng))) {
                            MyLatLng latLng = new MyLatLng(point.y, point.x);
                            lts.add(latLng.gpsConversion(latLng).setTrackIndex(i));
                        }
                        newMaps.put(i, lts);
                    }
                    Track lastTrack = mTracks.get(mTracks.size() - 1);
                    MyLatLng tempLastLng = new MyLatLng(lastTrack.lat, lastTrack.lng);
                    newPoints.add(tempLastLng.gpsConversion(tempLastLng).setTrackIndex(mTracks.size() - 1));
                    newLine.add(tempLastLng.gpsConversion(tempLastLng));
                    // The shared lists are merged on the main thread, where the tick and drawing
                    // code read them, rather than from this worker.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            points.addAll(newPoints);
                            pointsLine.addAll(newLine);
                            mPointMaps.putAll(newMaps);
                        }
                    });
                    // Fewer than two points means a single row, which cannot form a line.
                    if (newPoints.size() < 2) {
                        showToast(getString(R.string.check_more_than_two_point));
                        return;
                    }
                    if (mIsMapInit) {
                        // This delayed message runs after the merge posted above, so pointsLine is
                        // filled when the line is drawn.
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
            }).start();
        }
    }

    /**
     * Posts each sub-point to the main thread and sleeps 1000 / count ms between them so the
     * segment takes about one second, matching the tick; e.g. 4 points move every 250 ms.
     */
    private void moverCar(final List<MyLatLng> roads, final int angle) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < roads.size(); i++) {
                        final MyLatLng road = roads.get(i);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                update(road, angle);
                            }
                        });
                        Thread.sleep(1000 / roads.size());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void update(MyLatLng mGpsPoint, int direction) {
        // The first call places the marker without rotation; later calls move it and apply the
        // direction as rotation.
        if (mMarkerCar == null) {
            MyMarkerOptions carOption = new MyMarkerOptions().position(mGpsPoint).icon(mCar);
            mMarkerCar = mMap.addMarker(carOption);
        } else {
            mMarkerCar.setPosition(mGpsPoint);
            mMarkerCar.setRotation(direction);
        }
        if (mMap.getProjection().mProjection != null) {
            // The camera pans only when the marker leaves the visible map area, not on every move.
            if (isOutScreen(mMap.getProjection().toScreenLocation(mGpsPoint))) {
                mMap.animateCamera(new MyCameraUpdate().newLatLng(mGpsPoint));
            }
        }
    }

    /**
     * 判断点是否在地图屏幕外
     */
    private boolean isOutScreen(Point srcPoint) {
        View mapView = mMap.mMapView;
        // Edges count as inside: a point exactly at the map view's width or height is not treated
        // as off screen.
        if (srcPoint.x < 0 || srcPoint.y < 0 || srcPoint.x > mapView.getWidth() || srcPoint.y > mapView.getHeight()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 隐藏地图
     */
    private void hinitMap() {
        // Landscape gives the video the whole screen by hiding both the map area and the
        // navigation bar.
        mMapManager.setVisibility(View.GONE);
        getNavigation().setVisibility(View.GONE);
    }
    /**
     * 显示地图
     */
    private void showMap() {
        // The map area reappears only if a map exists and track data was loaded.
        if (!mMap.isNull() && mIsShowMap) {
            mMapManager.setVisibility(View.VISIBLE);
        }
        getNavigation().setVisibility(View.VISIBLE);
    }
    /**
     * 屏幕切换时重新设置地图的显示
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            hinitMap();
            ViewGroup.LayoutParams layoutParams2 = videoSuf.getLayoutParams();
            layoutParams2.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoSuf.setLayoutParams(layoutParams2);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            showMap();

            ViewGroup.LayoutParams layoutParams2 = videoSuf.getLayoutParams();
            int screenWidth = Functions.getScreenWidth(this);
            // Portrait gives the video a 4:3 area across the full width; a 1080-pixel-wide screen
            // gives 810 pixels of height.
            layoutParams2.height = screenWidth * 3 / 4;
            layoutParams2.width = screenWidth;
            videoSuf.setLayoutParams(layoutParams2);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!mMap.isNull()) {
            mMap.onPause();
        }
        // Audio focus is dropped whenever the activity pauses, even if the video keeps its state.
        audioFocusManager.releaseAudioFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mMap.isNull()) {
            mMap.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!mMap.isNull()) {
            mMap.onDestroy();
        }
        // Releases the player and clears mHandler2's pending messages after the map is torn down.
        stop();
    }

    @Override
    public void onMapReady() {
        mIsMapInit = true;
        // Track processing starts only once the map is ready, so message 1 can draw at once.
        setData();
    }


    /*视频处理********************************************************************************************************************************/
    private String path;
    private SurfaceView videoSuf;
    private MediaPlayer mPlayer;
    private TextView startTime;
    private TextView endTime;
    private SeekBar mProgressBar;
    private ImageView playOrPauseIv;
    private RelativeLayout rootViewRl;
    private LinearLayout controlLl;


    private void initData() {
        path = mFilePath;
    }

    private void initEvent() {
        playOrPauseIv.setOnClickListener(this);
        rootViewRl.setOnClickListener(this);
    }

    private void initSurfaceView() {
        videoSuf = (SurfaceView) findViewById(R.id.surfaceView);
        videoSuf.setZOrderOnTop(false);
        // SURFACE_TYPE_PUSH_BUFFERS is a deprecated setting that newer platform versions set
        // automatically.
        videoSuf.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        videoSuf.getHolder().addCallback(this);
    }

    private void initPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mProgressBar.setOnSeekBarChangeListener(this);

        // The player must be in its idle state before setDataSource; reset puts it there.
        mPlayer.reset();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mPlayer.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
            // A file that cannot be opened shows the error toast and closes the activity through
            // onError.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void initViews() {
        playOrPauseIv = (ImageView) findViewById(R.id.playOrPause);
        startTime = (TextView) findViewById(R.id.tv_start_time);
        endTime = (TextView) findViewById(R.id.tv_end_time);
        mProgressBar = (SeekBar) findViewById(R.id.pb_progress);
        rootViewRl = (RelativeLayout) findViewById(R.id.root_rl);
        controlLl = (LinearLayout) findViewById(R.id.control_ll);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Keeps the end position; the tick stops by itself because the player no longer reports
        // playing.
        currentPosition = mPlayer.getCurrentPosition();
        Log.i(TAG, "onCompletion播放结束：" + currentPosition);
        showToast(mLanguageUtil.getString("remote_video_playend"));
        playOrPauseIv.setImageResource(android.R.drawable.ic_media_play);
        audioFocusManager.releaseAudioFocus();

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showToast(R.string.VideoView_error_text_unknown);
        doFinish();
        // Returning false makes MediaPlayer also call onCompletion after an error.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onPrepared" + mp.getDuration());
        startTime.setText(formatLongToTimeStr(mp.getCurrentPosition()));
        endTime.setText(formatLongToTimeStr(mp.getDuration()));
        // The seek bar range is the duration in milliseconds, so progress values map directly to
        // seek positions.
        mProgressBar.setMax(mp.getDuration());
        mProgressBar.setProgress(mp.getCurrentPosition());
        mPlayer.start();
        // Seeks to the saved position just after starting; it is 0 on a fresh open.
        mPlayer.seekTo(currentPosition);
        // Starts the per-second label refresh and schedules the controls to hide after 5 seconds.
        mHandler2.sendEmptyMessage(UPDATE_TIME);
        mHandler2.sendEmptyMessageDelayed(HIDE_CONTROL, 5000);
        playOrPauseIv.setImageResource(android.R.drawable.ic_media_pause);
        // Starts the track tick through the base class helper so the map follows the video.
        sendMessage(mHandler, 0);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    /**
     * 当SurfaceHolder 被创建的时候调用此函数
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "SurfaceHolder 被创建" + currentPosition);
        // The display must be set before preparing so video frames have a target.
        mPlayer.setDisplay(holder);
        try {
            // After surfaceDestroyed has stopped the player, prepareAsync is valid again and
            // onPrepared resumes at currentPosition.
            mPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mPlayer.start();
            mPlayer.seekTo(currentPosition);
            playOrPauseIv.setImageResource(android.R.drawable.ic_media_pause);
        }

        audioFocusManager.requestAudioFocus(new AudioFocusManager.AudioListener() {
            @Override
            public void pause() {

            }

            @Override
            public void play() {

            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "SurfaceHolder 大小被改变");
    }

    /**
     * 当Surface被摧毁的时候调用此函数
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only a playing player is stopped and its position saved, which lets surfaceCreated
        // prepare it again.
        if (null != mPlayer) {
            if (mPlayer.isPlaying()) {
                currentPosition = mPlayer.getCurrentPosition();
                mPlayer.stop();
            }
        }
        Log.i(TAG, "SurfaceHolder 被销毁" + currentPosition);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playOrPause:
                play();
                break;
            case R.id.root_rl:
                // Tapping the video area toggles the controls based on whether they are currently
                // gone.
                if (controlLl.getVisibility() == View.GONE) {
                    showControl();
                } else {
                    hideControl();
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; progress set by updateTime arrives with fromUser false and so does
        // not seek.
        if (fromUser) {
            mPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Message codes for mHandler2; code 0 is used internally to set the controls gone after the
     * hide animation.
     */
    public final static int UPDATE_TIME = 1;
    public final static int HIDE_CONTROL = 2;
    private boolean isShow = false;
    private Handler mHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_TIME:
                    updateTime();
                    // Repeats every second until hideControl, pause or stop removes it.
                    mHandler2.sendEmptyMessageDelayed(UPDATE_TIME, 1000);
                    break;
                // Sent 300 ms after the hide animation starts, matching its duration, so the
                // layout is gone only once the slide ends.
                case 0:
                    controlLl.setVisibility(View.GONE);
                    break;
                case HIDE_CONTROL:
                    hideControl();
                    break;
            }
        }
    };

    private void updateTime() {
        startTime.setText(formatLongToTimeStr(mPlayer.getCurrentPosition()));
        mProgressBar.setProgress(mPlayer.getCurrentPosition());
    }

    private void hideControl() {
        // Hiding stops the label refresh; showControl starts it again.
        mHandler2.removeMessages(UPDATE_TIME);
        // Slides the controls down by their own height, out of view.
        controlLl.animate().setDuration(300).translationY(controlLl.getHeight());
        mHandler2.sendEmptyMessageDelayed(0, 300);
    }

    private void showControl() {
        // Removing before sending keeps a single refresh chain and restarts the 5-second
        // auto-hide.
        mHandler2.removeMessages(UPDATE_TIME);
        mHandler2.sendEmptyMessage(UPDATE_TIME);
        mHandler2.removeMessages(HIDE_CONTROL);
        mHandler2.sendEmptyMessageDelayed(HIDE_CONTROL, 5000);
        controlLl.setVisibility(View.VISIBLE);
        controlLl.animate().setDuration(300).translationY(0);
    }


    private void play() {
        if (mPlayer == null) {
            return;
        }
        Log.i("playPath", path);
        // Pausing stops the refresh and auto-hide and releases focus; the track tick stops on its
        // next run because the player no longer plays.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            mHandler2.removeMessages(UPDATE_TIME);
            mHandler2.removeMessages(HIDE_CONTROL);
            playOrPauseIv.setImageResource(android.R.drawable.ic_media_play);
            audioFocusManager.releaseAudioFocus();
        } else {
            mPlayer.start();
            // Removing first keeps a single tick chain when playback resumes.
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, 1000);
            mHandler2.sendEmptyMessageDelayed(UPDATE_TIME, 1000);
            mHandler2.sendEmptyMessageDelayed(HIDE_CONTROL, 5000);
            playOrPauseIv.setImageResource(android.R.drawable.ic_media_pause);
            audioFocusManager.requestAudioFocus(new AudioFocusManager.AudioListener() {
                @Override
                public void pause() {

                }

                @Override
                public void play() {

                }
            });
        }
    }

    protected void stop() {
        // Passing null clears every pending message and callback of mHandler2.
        mHandler2.removeCallbacksAndMessages(null);
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            // Nulling the field makes later play() calls return early.
            mPlayer = null;
        }
    }

    /**
     * Converts milliseconds to mm:ss with zero padding; 125000 gives 125 seconds, i.e. "02:05".
     * Minutes are not folded into hours, so 75 minutes gives "75:00".
     */
    public static String formatLongToTimeStr(int l) {
        String str = "";
        int secondTotal = l / 1000;
        int minute = secondTotal / 60;
        str = String.valueOf(minute).length() == 2 ? (minute + ":") : ("0" + minute + ":");
        int second = secondTotal % 60;
        str += String.valueOf(second).length() == 2 ? (second + "") : ("0" + second);
        return str;
    }

}

/*
 * Shows a recorded trip on a map and replays it by moving a car marker along the route. onCreate
 * requests the track fixes for the Segment passed in the intent. onSuccess stores them in mTracks
 * and calls setData, which builds a denser list of playback points on a worker thread and then
 * sets MAX on the main thread. The route is drawn by handler message 1. That message is sent by
 * whichever of onMapReady and the posted MAX runnable runs second. Drawing checks the play box,
 * which starts message 0; each tick advances the seek bar, and the seek bar listener moves the
 * marker, rewrites the hint text and, at MAX, stops playback and shows a summary dialog.
 */
package com.fennovel.app.modules.map;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.MapUtil;
import com.fennovel.app.common.MoveSpeed;
import com.fennovel.app.common.NetUtil;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.entitys.Segment;
import com.fennovel.app.entitys.Track;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.HintDialog;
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
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate uses mPlayCb and mTrackBar right after super.onCreate, so the injected views below must
 * already be bound by then.
 */
@ContentView(R.layout.map_playtrack)
public class PlaybackMapActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * onCreate may replace the start and end icons, which is safe only because the markers are not
     * created until message 1 draws the route.
     */
    private MyBitmapDescriptor mStart = new MyBitmapDescriptor(R.drawable.start_bubble);
    private MyBitmapDescriptor mCar = new MyBitmapDescriptor(R.drawable.marker_car);
    private MyBitmapDescriptor mEnd = new MyBitmapDescriptor(R.drawable.end_bubble);
    private Map mMap;
    private MyPolyline mLineOverlay = null;
    private MyMarker mMarkerStart, mMarkerEnd, mMarkerCar;
    /**
     * Seek bar positions are 1-based: position pos shows points[pos - MIN], so position 1 is the
     * first point and MAX, equal to points.size(), is the last.
     */
    private final int MIN = 1;
    /**
     * Stays 0 until setData's posted runnable stores the point count; onMapReady reads 0 as "data
     * not ready yet".
     */
    private int MAX = 0;
    /**
     * points holds every playback position, including interpolated ones, each tagged with the
     * index of the Track it came from; pointsLine holds only the real fixes and feeds the
     * polyline.
     */
    private List<MyLatLng> points = new ArrayList<>();
    private List<MyLatLng> pointsLine = new ArrayList<>();
    /**
     * Raw fixes from the server, set in onSuccess; the seek bar listener looks up the tagged track
     * index here.
     */
    List<Track> mTracks;
    private Segment mSegment;
    private int mTrackColor;
    private boolean mIsplay;
    private boolean mIsMapInit;//地图是否加载完毕
    /**
     * Cycles through 1, 2 and 3 via the play_speed button; message 0 turns it into a step of 1, 4
     * or 9 positions per tick.
     */
    int speed = 1;
    private float initZoom;

    @ViewInject(R.id.play_speed)
    private ImageButton mPlaySpeed;
    @ViewInject(R.id.playback_sb)
    private SeekBar mTrackBar;
    @ViewInject(R.id.progress_tv)
    private TextView mProgressTv;
    @ViewInject(R.id.sum_tv)
    private TextView mSumTv;
    @ViewInject(R.id.play)
    private CheckBox mPlayCb;
    @ViewInject(R.id.track_hint)
    private TextView mTrackHint;

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("home_track_route_playback_path_playback"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the screen stays on for the whole playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        String language = new SPUtil(PlaybackMapActivity.this).getString("FLAG", "");
        // With the "zh" language, the alternate start and end bubble images replace the defaults
        // before any marker is created.
        if(language.equals("zh")){
            mStart = new MyBitmapDescriptor(R.drawable.start_bubble2);
            mEnd = new MyBitmapDescriptor(R.drawable.end_bubble2);
        }
        // The Segment supplies the time range for the request, plus the distance and run time
        // shown in the hint and the end dialog.
        mSegment = (Segment) getIntent().getSerializableExtra("Segment");
        // The request starts before the map exists, so the response may arrive first; the MAX and
        // mIsMapInit checks handle either order.
        getTrack();
        initView();
        mMap = new Map();
        mMap.getMap(this,findViewById(R.id.map),savedInstanceState);
        mMap.setOnMapReadyCallback(this);
    }

    private void getTrack() {
        // Both controls stay disabled until message 1 has drawn the route.
        mPlayCb.setEnabled(false);
        mTrackBar.setEnabled(false);
        // The progress dialog only appears when a network is available, but the request is sent
        // either way; the failure and empty-data paths close the dialog.
        if (NetUtil.isNetworkAvailable(this)) {
            showProgressDialog(mLanguageUtil.getString("init_data"));
        }
        RequestApi.Device.trackByTime(PlaybackMapActivity.this, GlobalData.getCar().imei, mSegment.startTime, mSegment.endTime, MyObjectHttpResponseHandler);
    }

    private void initView() {

        mTrackColor = activity.getResources().getColor(R.color.track);
        mTrackBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                if (isFinishing())
                    return;
                // Position 0 is still reachable on the bar, so it is pushed back to 1, which fires
                // this callback again with pos 1.
                if (pos < MIN) {
                    seekBar.setProgress(MIN);
                    return;
                }
                // Reaching the end cancels any pending tick; unchecking the box also clears
                // mIsplay through the checkbox listener.
                if (pos == MAX) {
                    mHandler.removeMessages(0);
                    mPlayCb.setChecked(false);
                }

                // Interpolated points carry their parent fix's index, so they show that fix's time
                // and direction.
                Track track = mTracks.get(points.get(pos - MIN).getTrackIndex());
                // A local copy of the speed is shown, so the first and last positions always
                // show 0 without changing the Track itself.
                double gpsSpeed = track.gpsSpeed;
                if(pos == MIN || pos == MAX)
                    gpsSpeed = 0.0;
                // Conversions from km: 0.621 for miles and 0.54 for nautical miles. For example, a
                // distance of 12000 gives 12 km, or 7.452 mi before decimals2 formats it. "km/h"
                // is replaced before "km"; in the other order "km/h" would become "mi/h".
                if (new SPUtil(MainActivity.instance).getString("unit", "").equals("mi,mph")) {
                    String s = mLanguageUtil.getString("track_playback_hint").replace("km/h","mph ").replace("km","mi");
                    mTrackHint.setText(String.format(s, track.gpsTime, AppUtil.getDirection(track.direction),
                            Functions.decimals2(mSegment.distance / 1000.0 * 0.621),
                            AppUtil.secToTime(mSegment.runTimeSecond),
                            Functions.decimals2(gpsSpeed * 0.621)));
                } else if (new SPUtil(MainActivity.instance).getString("unit", "").equals("nmi,knot")) {
                    String s = mLanguageUtil.getString("track_playback_hint").replace("km/h","knot ").replace("km","nmi");
                    mTrackHint.setText(String.format(s, track.gpsTime, AppUtil.getDirection(track.direction),
                            Functions.decimals2(mSegment.distance / 1000.0 * 0.54),
                            AppUtil.secToTime(mSegment.runTimeSecond),
                            Functions.decimals2(gpsSpeed * 0.54)));
                } else {
                    String s = mLanguageUtil.getString("track_playback_hint");
                    mTrackHint.setText(String.format(s, track.gpsTime, AppUtil.getDirection(track.direction),
                            Functions.decimals2(mSegment.distance / 1000.0),
                            AppUtil.secToTime(mSegment.runTimeSecond),
                            Functions.decimals2(gpsSpeed)));
                }


                update(points.get(pos - MIN), track.direction);
                mProgressTv.setText("" + pos);
                // For the ar, fa and iw languages the slash goes after MAX, so the total and the
                // progress read in the right-to-left order.
                if(new SPUtil(PlaybackMapActivity.this).getString("FLAG", "").equals("ar") || new SPUtil(PlaybackMapActivity.this).getString("FLAG", "").equals("fa") || new SPUtil(PlaybackMapActivity.this).getString("FLAG", "").equals("iw")){
                    mSumTv.setText(MAX + "/");
                }else{
                    mSumTv.setText("/" + MAX);
                }

                // The summary dialog appears every time the bar reaches MAX, whether from playback
                // or from the user dragging.
                if (pos == MAX) {
                    HintDialog dialog = new HintDialog(PlaybackMapActivity.this).createHint();
                    dialog.setTitle(mLanguageUtil.getString("home_track_route_playback_path_playback_end"));
                    if (new SPUtil(MainActivity.instance).getString("unit", "").equals("mi,mph")) {
                        String s = mLanguageUtil.getString("track_dialog_hint").replace("km","mi");
                        dialog.setMsg(String.format(s,
                                Functions.decimals2(mSegment.distance / 1000.0 * 0.621),
                                AppUtil.secToTime(mSegment.runTimeSecond)));
                    } else if (new SPUtil(MainActivity.instance).getString("unit", "").equals("nmi,knot")) {
                        String s = mLanguageUtil.getString("track_dialog_hint").replace("km","nmi");
                        dialog.setMsg(String.format(s,
                                Functions.decimals2(mSegment.distance / 1000.0 * 0.54),
                                AppUtil.secToTime(mSegment.runTimeSecond)));
                    } else {
                        String s = mLanguageUtil.getString("track_dialog_hint");
                        dialog.setMsg(String.format(s,
                                Functions.decimals2(mSegment.distance / 1000.0),
                                AppUtil.secToTime(mSegment.runTimeSecond)));
                    }
                    dialog.show();
                }
            }
        });

        mPlayCb.setEnabled(false);
        mPlayCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // mIsplay is what lets message 0 keep rescheduling itself; removeMessages below
                // also drops any tick already queued.
                mIsplay = isChecked;
                if (isChecked) {
                    // When playback starts from either end, the camera jumps to the first point at
                    // two levels below the maximum zoom.
                    if (mTrackBar.getProgress() == 1 || mTrackBar.getProgress() == MAX) {
                        MyLatLng latLng = points.get(0);
                        MyCameraUpdate u = new MyCameraUpdate().newLatLngZoom(latLng,mMap.getMaxZoomLevel() - 2);
                        mMap.moveCamera(u);
                        initZoom = mMap.getZoom();
                    }
                    // Pressing play at the end rewinds to the start instead of stopping at once.
                    if (mTrackBar.getProgress() == MAX)
                        mTrackBar.setProgress(MIN);
                    sendMessage(mHandler,0);
                } else {
                    mHandler.removeMessages(0);
                }
            }
        });
    }

    /**
     * The first call creates the car marker unrotated; later calls move it and turn it to the
     * fix's direction. The camera then pans only if the new position is off screen.
     */
    public void update(final MyLatLng desLatLng, int direction) {
        if (mMarkerCar == null) {
            MyMarkerOptions mo = new MyMarkerOptions().position(desLatLng).icon(mCar);
            mMarkerCar = mMap.addMarker(mo);
        } else {

            mMarkerCar.setPosition(desLatLng);
            mMarkerCar.setRotation(direction);
        }

            // Before the map has a projection no screen position can be computed, so panning is
            // skipped.
            if (mMap.getProjection().mProjection == null) return;
            Point mapPoint = mMap.getProjection().toScreenLocation(desLatLng);
            if (isOutScreen(mapPoint)){
                    MyCameraUpdate u = new MyCameraUpdate().newLatLng(desLatLng);
                    mMap.animateCamera(u);
            }
    }

    /**
     * A point exactly on the view's edge counts as on screen, because the comparisons are strict.
     */
    private boolean isOutScreen(Point mapPoint) {
        View mapView = mMap.mMapView;
        if (mapPoint.x < 0 || mapPoint.y < 0 || mapPoint.x > mapView.getWidth() || mapPoint.y > mapView.getHeight()) {
            return true;
        }
        return false;
    }

    @OnClick({R.id.changeMapType, R.id.nav_back_btn, R.id.play_speed})
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.changeMapType:
                // getMainMap is null until the map has loaded, so switching the map type is
                // ignored before then.
                if (mMap.getMainMap() != null)
                    MapUtil.changeMapType(mMap,findViewById(R.id.changeMapType));
                break;
            case R.id.nav_back_btn:
                finish();
                break;
            case R.id.play_speed:

                // Each click cycles the speed 1 → 2 → 3 → 1. The "zh" language picks the alternate
                // icon set.
                switch (speed) {
                    case 1:
                        speed = 2;
                        if(new SPUtil(PlaybackMapActivity.this).getString("FLAG", "").equals("zh")){
                            mPlaySpeed.setImageResource(R.drawable.zhong2);
                        }else{
                            mPlaySpeed.setImageResource(R.drawable.zhong);
                        }
                        break;
                    case 2:
                        speed = 3;
                        if(new SPUtil(PlaybackMapActivity.this).getString("FLAG", "").equals("zh")){
                            mPlaySpeed.setImageResource(R.drawable.kuai2);
                        }else{
                            mPlaySpeed.setImageResource(R.drawable.kuai);
                        }
                        break;
                    case 3:
                        speed = 1;
                        if(new SPUtil(PlaybackMapActivity.this).getString("FLAG", "").equals("zh")){
                            mPlaySpeed.setImageResource(R.drawable.man2);
                        }else{
                            mPlaySpeed.setImageResource(R.drawable.man);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMap.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMap.onResume();
    }

    @Override
    public void onDestroy() {
        // Drops pending playback ticks and any pending draw message so neither runs against a
        // destroyed map.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        super.onDestroy();
        mMap.onDestroy();
    }



    /**
     * At speed 3 this moves 9 positions every 80 ms.
     */
    private int mTime = 80;//下一跳定位的时间


    /**
     * This handler is created while the activity is constructed, so it uses the main looper; both
     * messages touch views and the map.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing())
                return;
            switch (msg.what) {
                case 0://移动marker
                    if (mIsplay) {
                        if (isFinishing())
                            return;
                        // For speeds 1, 2 and 3 the step is 1, 4 and 9. A step past MAX is clamped
                        // by SeekBar to its max, so the last jump still lands exactly on MAX and
                        // triggers the end handling.
                        int tmp = speed > 1 ? speed * speed : 1;
                        mTrackBar.setProgress(mTrackBar.getProgress() + tmp);
                        sendEmptyMessageDelayed(0, mTime);
                    }
                    break;
                case 1://绘制轨迹
                    // Runs once the points and the map are both ready; it closes the dialog left
                    // open by getTrack.
                    closeProgressDialog();
                    mTrackBar.setMax(MAX);

                    MyPolylineOptions po = new MyPolylineOptions().width(8).color(mTrackColor).addAll(pointsLine);
                    // A polyline left from an earlier draw is removed first, so only one route is
                    // shown.
                    if (mLineOverlay != null)
                        mLineOverlay.remove();
                    mLineOverlay = mMap.addPolyline(po);
                    if (mMap.getProjection().mProjection != null)
                        mMap.setCenter(points);

                    MyMarkerOptions moStart = new MyMarkerOptions().position(points.get(0)).icon(mStart);
                    mMarkerStart = mMap.addMarker(moStart);

                    int lens = points.size();
                    MyMarkerOptions moEnd = new MyMarkerOptions().position(points.get(lens - 1)).icon(mEnd);
                    mMarkerEnd = mMap.addMarker(moEnd);

                    mPlayCb.setEnabled(true);
                    mTrackBar.setEnabled(true);
                    // Checking the box runs the checkbox listener: progress is 1, so the camera
                    // recenters and the tick loop starts.
                    mPlayCb.setChecked(true);
                    break;
            }
        }

    };




    @Override
    public void onMapReady() {
        // Centres the map on the stored location before any track is drawn.
        mMap.location(GlobalData.getLatLng());
        // When setData has already finished, its runnable saw mIsMapInit as false and did not
        // queue the draw, so it is queued here.
        if (MAX != 0) {
            mTrackBar.setProgress(1);
            mHandler.sendEmptyMessageDelayed(1, 1000);
        }
        mIsMapInit = true;
    }

    public void setData() {
        // Builds the playback points, interpolating extra points between consecutive track points
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For n fixes this covers the n-1 consecutive pairs. Each real fix goes into both
                // lists; the points between it and the next fix, from calcContinuityPoint with a
                // 5.0f spacing argument, go only into points.
                for (int i = 0; i < mTracks.size() - 1; i++) {
                    Track currTrack = mTracks.get(i);
                    Track nextTrack = mTracks.get(i + 1);

                    MoveSpeed.FYPoint fyp1 = new MoveSpeed.FYPoint(currTrack.lng, currTrack.lat);
                    MoveSpeed.FYPoint fyp2 = new MoveSpeed.FYPoint(nextTrack.lng, nextTrack.lat);
                    MyLatLng mLatLng = new MyLatLng(currTrack.lat, currTrack.lng);
                    // The tagged index i is later used by the seek bar listener to find this
                    // point's Track.
                    points.add(mLatLng.gpsConversion(mLatLng).setTrackIndex(i));
                    pointsLine.add(mLatLng.gpsConversion(mLatLng));
                    float distance = (float) MoveSpeed.getDistance(currTrack.lat, currTrack.lng, nextTrack.lat, nextTrack.lng);
                    for (MoveSpeed.FYPoint fy : MoveSpeed.calcContinuityPoint(fyp1, fyp2, 5.0f, distance)) {
                        MyLatLng mLatLng2 = new MyLatLng(fy.y, fy.x);
                        points.add(mLatLng2.gpsConversion(mLatLng2).setTrackIndex(i));
                    }

                }

                // The loop stops before the last fix, so it is added here; with a single fix this
                // is the only point added.
                Track lastTrack = mTracks.get(mTracks.size() - 1);
                MyLatLng mLatLng = new MyLatLng(lastTrack.lat, lastTrack.lng);
                points.add(mLatLng.gpsConversion(mLatLng).setTrackIndex(mTracks.size() - 1));
                pointsLine.add(mLatLng.gpsConversion(mLatLng));
                // MAX is assigned after the size check, on the main thread. With a single fix it
                // stays 0, and drawing is never queued.
                if (points.size() < 2) {
                    showToast(getString(R.string.check_more_than_two_point));
                    return;
                }
                // MAX is written on the main thread after points is complete, so the handler and
                // the listener never see a MAX larger than the list.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MAX = points.size();
                        // When the map is not ready yet, onMapReady will queue the draw instead.
                        if (mIsMapInit) {
                            mTrackBar.setProgress(1);
                            mHandler.sendEmptyMessageDelayed(1, 1000);
                        }
                    }
                });
            }
        }).start();


    }


    /**
     * Handles the response of the trackByTime request made in getTrack.
     */
    private ObjectHttpResponseHandler<PackageModel<List<Track>>> MyObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel<List<Track>>>() {
        @Override
        public void onSuccess(PackageModel<List<Track>> PackageModelTrack) {
            // On code 0 with at least one fix, setData starts; the progress dialog then stays open
            // until message 1 closes it. Every other outcome closes it at once after a toast.
            if (PackageModelTrack.code == 0) {
                if (PackageModelTrack.data != null && PackageModelTrack.data.size() > 0) {
                    mTracks = PackageModelTrack.data;
                    setData();
                } else {
                    showToast(getString(R.string.truck_record_is_null));
                    closeProgressDialog();
                }
            } else {
                showToast(PackageModelTrack.msg);
                closeProgressDialog();
            }
        }

        @Override
        public void onFailure(int statusCode, String error_msg, Throwable e) {
            // A failed request leaves both controls disabled, because only message 1 enables them.
            showToast(error_msg);
            closeProgressDialog();
        }
    };
}

/*
 * Shows the selected vehicle's latest position on a map and, on request, animates a live trace of
 * it. The mHandler loop drives everything: what 0 calls getLocation every mTime ms, and
 * getLocationObjectHttpResponseHandler stores the reply in mCar and mCurrentPt, then moves the
 * parking marker and the info window. Pressing trace sets mIsTrace, sends the device command
 * through what 2, and lets the next location reply seed mStartTrackx and post what 1. Each what 1
 * fetches one position through getTrack, then drawDeviceTrack2 and moverCar2 draw it and schedule
 * the next what 1 about 10 s later. cancelTrack, onHiddenChanged and onActivityResult tear this
 * state down and restart plain polling, and mIsPause gates every message. The same screen also
 * toggles street panorama and traffic, and shares a time-limited position link through a popup,
 * ShareSDK platforms or the system chooser.
 */
package com.fennovel.app.modules.map;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.MainApplication;
import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.DateToStringUtils;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.LogUtil;
import com.fennovel.app.common.MapUtil;
import com.fennovel.app.common.MoveSpeed;
import com.fennovel.app.common.NetUtil;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.entitys.Track;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.modules.device.CarListActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.ShareDialog;
import com.fennovel.app.views.drag_left_menu.DragLayout;
import com.fennovel.map.Map;
import com.fennovel.map.MyBitmapDescriptor;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyMarker;
import com.fennovel.map.MyMarkerOptions;
import com.fennovel.map.MyPolyline;
import com.fennovel.map.MyPolylineOptions;
import com.fennovel.map.listener.OnGetAddressCallback;
import com.fennovel.map.listener.OnInfoWindowClickListener;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.fennovel.map.listener.OnMarkerClickListener;
import com.fennovel.map.listener.OnPanoramaReadyCallback;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 地图首页
 */
public class MainFragment extends BaseFragment implements OnMapReadyCallback,
        OnGetAddressCallback, View.OnClickListener, OnPanoramaReadyCallback, PlatformActionListener {
    /**
     * Hint line for trace mode: time, direction, longitude, latitude and speed, filled from the
     * "track_hint" format. It is made visible when tracing starts and hidden again by cancelTrack.
     */
    @ViewInject(R.id.hint)
    private TextView mHintTv;

    /**
     * Injected, then looked up again with findViewById in initView; its text switches between
     * "trace" and "cancel_trace" with mIsTrace.
     */
    @ViewInject(R.id.trace_btn)
    private Button mTraceBtn;

    /**
     * Opens TrackHistoryActivity for mCar after stopping any live trace.
     */
    @ViewInject(R.id.track_btn)
    private Button track_btn;

    /**
     * Remote-assistance notice, managed only in onResume for users whose type is "3".
     */
    @ViewInject(R.id.permission_bg)
    private TextView permission_bg;

    /**
     * Holds both the map view and the panorama view, which onActivityCreated adds with weight 1.
     * It is registered as an ignored view of the drag menu while the fragment is visible, so
     * dragging on the map does not open the side menu.
     */
    @ViewInject(R.id.map_and_panorama)
    private LinearLayout mMapAndPanorama;

    /**
     * Panorama toggle; its background is panorama_open while a panorama is shown and
     * panorama_close otherwise, and it is hidden when no location is available.
     */
    @ViewInject(R.id.changeMapOrPanorama)
    private Button mShowPanorama;

    @ViewInject(R.id.opentmc)
    private Button mTmc;

    /**
     * Visible only when MAP_TYPE is "baidu" and a car is selected; see showOrGoneShareButton.
     */
    @ViewInject(R.id.share_bt)
    private Button mShareButton;

    /**
     * Shown only after a successful location reply under MAP_TYPE "baidu" and hidden again on any
     * failure.
     */
    @ViewInject(R.id.findcar)
    private Button mFindcarButton;

    /**
     * Whether the info window may be reopened on each poll; tracing and the close button clear it,
     * and car changes, cancel and marker clicks set it again.
     */
    private boolean mIsShowWindow = true;

    /**
     * User preference for showing the panorama automatically, loaded from and written back to
     * SharedPre.
     */
    private boolean mGloableIsShowPanorama = true;

    private SharedPre mSharedPre;

    /**
     * True means the traffic layer is currently off, so the next click on opentmc turns it on.
     */
    private boolean mIsOpenTmc = true;

    public View mMapView;

    /**
     * Map wrapper; isNull() reports whether an underlying map exists, and most drawing code
     * returns early when it does not.
     */
    private Map mMap;

    /**
     * Icons for the parking marker: online or offline, chosen from mCar.status (0 is offline).
     * Built in onMapReady.
     */
    private MyBitmapDescriptor mRecord_online;

    private MyBitmapDescriptor mRecord_offline;

    /**
     * Start-of-trace icon, language dependent, put on mMarkerStart when tracing begins.
     */
    private MyBitmapDescriptor mStart;

    private MyBitmapDescriptor mBitDescar;

    /**
     * Polyline over the whole of mPoints, rebuilt when each animation step ends.
     */
    private MyPolyline mMyPolylineTrack;

    /**
     * Short polyline over mTempPoints drawn while moverCar animates one batch; removed when the
     * batch ends.
     */
    private MyPolyline mSegmentLineTrack;

    private int mTrackColor;

    /**
     * Last position after gpsConversion; null means no usable position, and the trace button
     * refuses to start then.
     */
    private MyLatLng mCurrentPt;

    /**
     * Parking marker, tagged 0 in its extra Bundle so marker clicks under "baidu" open the info
     * window only for it.
     */
    private MyMarker mMarkerStart;

    /**
     * Moving car marker used while tracing, tagged 2.
     */
    private MyMarker mMarkerEnd;

    /**
     * Pixel height of the record_location bitmap, used as the info window's vertical offset so it
     * sits above the marker.
     */
    private int mMarkerHeight;

    private DragLayout mDragMenu;

    private MainActivity mainActivity;

    /**
     * Poll interval for what 0 in milliseconds; cancelTrack and a car change reset it to 30000.
     */
    private int mTime = 30000;

    /**
     * True while a panorama is on screen; decides whether the toggle button closes or opens it.
     */
    private boolean mIsShowPanoramaing = false;

    /**
     * Message codes for mPanoramaHandler; PAN_BEGIN has no case there and is ignored.
     */
    private static final int PAN_BEGIN = 10;

    private static final int PAN_END = 11;

    private static final int PAN_ERRO = 12;


    /**
     * Two-point list refilled by initOverlay with the globally stored point and mCurrentPt.
     */
    private List<MyLatLng> mpoints;

    /**
     * Set while the fragment is hidden or paused outside trace mode; mHandler drops every message
     * while it is true.
     */
    private boolean mIsPause = false;


    /**
     * All converted trace points so far; the full polyline is drawn from it and it is cleared on
     * cancel or car change.
     */
    List<MyLatLng> mPoints = new ArrayList<MyLatLng>();

    /**
     * Points drawn during the current animation batch; cleared when the batch ends.
     */
    List<MyLatLng> mTempPoints = new ArrayList<MyLatLng>();

    /**
     * Trace mode flag; most polling and drawing branches test it.
     */
    boolean mIsTrace = false;

    /**
     * Forces updateTrack/updateTrack2 to add a new car marker instead of moving the old one, then
     * resets itself.
     */
    boolean mIsChangeCar = false;

    /**
     * Set on a car change so the next onHiddenChanged(false) closes the panorama once.
     */
    boolean mIsChangeCar_for_panorama = false;

    /**
     * True from the trace click until the first location reply, which then seeds the track and
     * posts what 1.
     */
    boolean mIsFirstTrace = false;

    boolean mIsFirstTraceTime = false;

    /**
     * Positions already animated by drawDeviceTrack; the last one is prepended to the next
     * single-position batch.
     */
    List<Track> mTracks = new ArrayList<Track>();

    /**
     * True when the latest successful reply was the first position since mCurrentPt was last null.
     */
    boolean mIsFirst;

    private PopupWindow mPopupWindow;
    private Button mBt_share_confirm;

    /**
     * Reference time drawDeviceTrack uses when mTracks is empty; reset to "" on car change.
     */
    private String startTime = "";

    /**
     * Set to one year from now in onActivityCreated.
     */
    private String endTime = "";

    private ShareDialog shareDialog;
    private CheckBox mCheckBox;
    private Car mCar;
    /**
     * Parts of the trace command: buildCommand joins them as "GPSTrack,2,60".
     */
    private String mCmd = "GPSTrack";
    private int mInterTime = 2;
    private long mLastTime = 60l;

    /**
     * Position captured when tracing starts, in raw coordinates; getTrackHandler puts it at the
     * head of the first batch and then clears it.
     */
    private Track mStartTrack;
    /**
     * Same starting position as a Car, prepended once by getLocationObjectHttpResponseHandlerx so
     * the first drawn segment starts where the trace began.
     */
    private Car mStartTrackx;
    /**
     * Positions last drawn by drawDeviceTrack2; its last element is compared with each new reply
     * to skip a car that has not moved.
     */
    List<Car> mTracksx = new ArrayList<Car>();
    /**
     * Reply handler for the trace command: a success whose data is "225", or any failure, posts
     * what 2 again after 10 s, and mHandler resends only while mIsTrace holds. Any other success
     * value schedules nothing more.
     */
    private ObjectHttpResponseHandler mGpsHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> model) {
            if (model.data.equals("225")) {
                sendMessageDelayed(mHandler, 2, 10000l);
            }
        }

        @Override
        public void onFailure(int error, String msg, Throwable e) {
            sendMessageDelayed(mHandler, 2, 10000l);
        }
    };


    /**
     * Joins the three parts with commas, e.g. ("GPSTrack", 2, 60) gives "GPSTrack,2,60".
     */
    private String buildCommand(String pCmd, int pInterTime, long pLastTime) {
        return pCmd + "," + pInterTime + "," + pLastTime;
    }

    /**
     * 发送追踪命令
     */
    private void sendCommand() {
        // Needs GlobalData.getCar() to be non-null; the trace click checks this before what 2 is
        // first posted.
        String cmd = buildCommand(mCmd, mInterTime, mLastTime);
        RequestApi.Remote.sendCarPass(getActivity(), GlobalData.getCar().imei, cmd, mGpsHandler);
    }

    /**
     * Validity in hours appended to the share link; the spinner sets it to 1, 3, 6, 12 or 24.
     */
    private int mValidhour = 1;
    /**
     * Encrypted device data plus "&validhour=N", set by the share_confirm reply and appended to
     * Constant.share_url_track.
     */
    private String mShareEncrypt = null;

    /**
     * Reply handler for getLocation: it merges the reply into mCar, converts the position, moves
     * the camera and marker, and also starts the trace animation on the first reply after trace
     * begins.
     */
    private ObjectHttpResponseHandler<PackageModel<Car>> getLocationObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel<Car>>() {
        @Override
        public void onSuccess(PackageModel<Car> model) {
            // A reply arriving after detach is dropped before touching views or the progress
            // dialog.
            if (isDetached()) {
                return;
            }
            closeProgressDialog();
            if (model.code == 0) {
                if (Constant.MAP_TYPE.equals("baidu")) {
                    mShowPanorama.setVisibility(View.VISIBLE);
                    mFindcarButton.setVisibility(View.VISIBLE);
                }
                // Drops replies older than what mCar already holds, so delayed uploads cannot move
                // the car backwards. If mCar.time is 10:05:00 and the reply says 10:04:30, the
                // method returns with nothing changed and the camera left still.
                if (mCar.time != null && mCar.time.length() > 0 && DateToStringUtils.dateStr2Long(mCar.time) > DateToStringUtils.dateStr2Long(model.data.time)) {
                    log("过滤补传数据");
                    return;
                }


                mCar.acc = model.data.acc;
                mCar.time = model.data.time;

                // A blank address in the reply keeps the previous one; the lookup below fills it
                // in when not tracing.
                if (model.data.addres != null && model.data.addres.length() > 0)
                    mCar.addres = model.data.addres;
                mCar.status = model.data.status;
                // An offline car (status 0) is shown with speed 0 whatever the reply says.
                mCar.gpsSpeed = mCar.status == 0 ? 0 : model.data.gpsSpeed;
                mCar.direction = model.data.direction;
                // The expiry flag comes from the global car record, not the reply;
                // getWindowInfoView shows "device_expired" when it is false.
                if (GlobalData.getCar() != null)
                    mCar.expirationStr = GlobalData.getCar().expirationStr;
                // ptPoint keeps the raw coordinates for the trace seeds below, because the drawing
                // code runs gpsConversion on them itself; locationCenter is converted once for
                // display and for mCar.
                MyLatLng ptPoint = new MyLatLng(model.data.lat, model.data.lng);
                MyLatLng locationCenter = new MyLatLng(model.data.lat, model.data.lng);
                locationCenter = locationCenter.gpsConversion(locationCenter);//转国标

                mCar.lat = locationCenter.latitude;
                mCar.lng = locationCenter.longitude;
                mCar.lastTime = model.data.lastTime;

                mIsFirst = (mCurrentPt == null);
                mCurrentPt = locationCenter;
                // Published globally before the map check, so other screens see the new position
                // even without a map.
                GlobalData.setLatLng(mCurrentPt);

                // Without a map only the data above is updated; markers and the camera stay
                // untouched.
                if (mMap.isNull()) {
                    return;
                }
                // Every successful poll re-centres the camera two levels below the maximum zoom.
                MyCameraUpdate mapStatusUpdate = new MyCameraUpdate().newLatLngZoom(mCurrentPt, mMap.getMaxZoomLevel() - 2);
                mMap.moveCamera(mapStatusUpdate);

                //画出车辆停留点
                initOverlay(mCurrentPt);

                // The info window is reopened only outside trace mode and only if the user has not
                // closed it.
                if (!mIsTrace && mIsShowWindow && mMarkerStart != null && mCurrentPt != null) {
                    showWindowInfo(mCurrentPt);
                }

                if (!mIsTrace) {
                    mMap.myLocation();
                    // Address lookup runs only when the reply has none; its result arrives
                    // asynchronously in onGetAddress with the language flag, empty-result text,
                    // parse option and key from preferences.
                    if (model.data.addres == null || model.data.addres.length() == 0) {
                        Map.getAddress(getActivity(), mCurrentPt, new SPUtil(getActivity()).getString("FLAG", ""), mLanguageUtil.getString("search_empty"),
                                SharedPre.getInstance(getActivity()).getParseaddressoption(), SharedPre.getInstance(getActivity()).getGoogleKey(), MainFragment.this);
                    }
                }

                // First reply after trace starts: hide the location dot, switch the parking marker
                // to the start icon, and create or move the car marker tagged 2.
                if (mIsFirstTrace && mIsTrace) {
                    if (mIsFirstTrace)
                        mIsFirstTrace = false;
                    mMap.hinitLocation();
                    if (mMarkerStart != null)
                        mMarkerStart.setIcon(mStart);

                    if (mMarkerEnd == null) {
                        mIsChangeCar = false;
                        MyMarkerOptions option = new MyMarkerOptions().position(mCurrentPt).icon(mBitDescar);
                        //在地图上添加Marker，并显示
                        mMarkerEnd = mMap.addMarker(option);
                        //将2设为车标志
                        Bundle bundle = new Bundle();
                        bundle.putInt("marker", 2);
                        mMarkerEnd.setExtraInfo(bundle);
                    } else
                        mMarkerEnd.setPosition(mCurrentPt);

                    // Both seeds hold the raw reply coordinates and mCar's direction and speed.
                    // Posting what 1 then starts the track loop; mIsFirstTrace has already been
                    // cleared, so later replies skip this block.
                    mStartTrack = new Track();
                    mStartTrack.lat = ptPoint.latitude;
                    mStartTrack.lng = ptPoint.longitude;
                    mStartTrack.direction = mCar.direction;
                    mStartTrack.gpsSpeed = mCar.gpsSpeed;
                    mStartTrack.gpsTime = mCar.time;
                    mStartTrackx = new Car();
                    mStartTrackx.lat = ptPoint.latitude;
                    mStartTrackx.lng = ptPoint.longitude;
                    mStartTrackx.direction = mCar.direction;
                    mStartTrackx.gpsSpeed = mCar.gpsSpeed;
                    mHandler.sendEmptyMessage(1);
                }
            } else {
                // A non-zero code clears mCurrentPt, which blocks the trace button, hides the
                // panorama controls, and clears the map unless a trace is drawing on it.
                showToast(model.msg);
                mCurrentPt = null;
                if (Constant.MAP_TYPE.equals("baidu")) {
                    mMap.hintPanoramaView();
                    mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
                    mShowPanorama.setVisibility(View.GONE);
                    mFindcarButton.setVisibility(View.GONE);
                }
                if (!mMap.isNull()) {
                    if (!mIsTrace) {
                        mMap.clear();
                        mMarkerStart = null;
                    }
                }
            }
        }

        @Override
        public void onFailure(int error, String msg, Throwable e) {
            // On network failure the position is forgotten; a running trace is cancelled and plain
            // polling restarts at once through what 0.
            closeProgressDialog();
            mCurrentPt = null;
            if (Constant.MAP_TYPE.equals("baidu")) {
                mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
                mMap.hintPanoramaView();
                mShowPanorama.setVisibility(View.GONE);
                mFindcarButton.setVisibility(View.GONE);
            }
            if (mIsTrace) {
                cancelTrack();
                mMap.myLocation();
                mIsShowWindow = true;
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Reply handler for getTrack while tracing: it wraps the single returned Car in a list,
     * prepends mStartTrackx once, and passes both to drawDeviceTrack2. Empty data, a non-zero code
     * or failure retries what 1 after 10 s.
     */
    private ObjectHttpResponseHandler<PackageModel<Car>> getLocationObjectHttpResponseHandlerx = new ObjectHttpResponseHandler<PackageModel<Car>>() {
        @Override
        public void onSuccess(PackageModel<Car> model) {
            if (isDetached()) {
                return;
            }
            if (model.code == 0) {
                if (model.data != null) {
                    List<Car> tracks = new ArrayList<Car>();
                    tracks.add(model.data);
                    // The list always has one element here, so the seed is prepended only on the
                    // first reply after tracing starts.
                    if (tracks.size() > 0 && mStartTrackx != null) {
                        tracks.add(0, mStartTrackx);
                        mStartTrackx = null;
                    }
                    drawDeviceTrack2(tracks);
                } else {
                    sendMessageDelayed(mHandler, 1, 10000l);
                }
            } else {
                sendMessageDelayed(mHandler, 1, 10000l);
            }
        }

        @Override
        public void onFailure(int error, String msg, Throwable e) {
            sendMessageDelayed(mHandler, 1, 10000l);
        }
    };

    /**
     * Main poll loop. What 0 refreshes the info window and requests the location every mTime ms.
     * What 1 requests one track fix while tracing. What 2 sends the trace command while tracing.
     * Nothing runs while hidden, paused or detached.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are dropped, not rescheduled, so a paused or detached fragment stops
            // polling until onResume or onHiddenChanged posts what 0 or what 1 again.
            if (mIsPause || isDetached())
                return;
            switch (msg.what) {
                case 0:
                    if (!mIsTrace && mIsShowWindow && mMarkerStart != null && mCurrentPt != null) {
                        showWindowInfo(mCurrentPt);
                    }
                    getLocation();
                    // Removing pending what 0 before re-posting keeps at most one poll queued,
                    // even when other code posts what 0 early.
                    removeMessages(0);
                    sendEmptyMessageDelayed(0, mTime);
                    break;
                case 2:
                    // 追踪中重发追踪命令
                    if (mIsTrace)
                        sendCommand();
                    break;
                // After the request, pending what 1 messages are removed so only the reply
                // handlers schedule the next track request.
                case 1:
                    if (mIsTrace) {
                        getTrack();
                        removeMessages(1);
                    }

                default:
                    break;
            }
        }

    };

    /**
     * Track-list reply handler: it schedules what 1 after 5 s first, prepends mStartTrack to the
     * first non-empty list, and passes the list to drawDeviceTrack, whose moverCar then removes
     * that pending what 1 while it animates.
     */
    private ObjectHttpResponseHandler<PackageModel<List<Track>>> getTrackHandler = new ObjectHttpResponseHandler<PackageModel<List<Track>>>() {
        @Override
        public void onSuccess(PackageModel<List<Track>> model) {
            mHandler.sendEmptyMessageDelayed(1, 5000l);
            if (model.code == 0) {
                if (model.data != null && model.data.size() > 0) {
                    List<Track> tracks = model.data;
                    if (tracks.size() > 0 && mStartTrack != null) {
                        tracks.add(0, mStartTrack);
                        mStartTrack = null;
                    }
                    drawDeviceTrack(tracks);
                } else {
                    sendMessageDelayed(mHandler, 1, 10000l);
                }
            } else {
                sendMessageDelayed(mHandler, 1, 10000l);
            }
        }

        @Override
        public void onFailure(int error, String msg, Throwable e) {
            sendMessageDelayed(mHandler, 1, 10000l);
        }
    };

    /**
     * Animation handler, replaced on every moverCar/moverCar2 call; cancelTrack and a car change
     * remove its step messages.
     */
    private Handler movecarHandler;

    /**
     * With no car or no imei nothing is requested and nothing reschedules what 1, so the track
     * loop stops here.
     */
    private void getTrack() {
        if (GlobalData.getCar() == null || GlobalData.getCar().imei == null) {

        } else {
            RequestApi.User.getLocation(getActivity(), GlobalData.getUser().id, GlobalData.getCar().imei, getLocationObjectHttpResponseHandlerx);
        }
    }

    /**
     * Adds sec seconds to a "yyyy-MM-dd HH:mm:ss" time, e.g. a time ending 10:00:50 plus 15 gives
     * one ending 10:01:05, rolling the date when needed.
     */
    private String addSecTime(String pTime, int sec) {
        return DateToStringUtils.longToDateFormat(DateToStringUtils.dateStr2Long(pTime) + sec * 1000, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Animates a batch of Track records: it filters stale and unmoved data, works out how long to
     * animate, interpolates the points with addPoints and hands them to moverCar. Every early
     * return reschedules what 1 after 10 s.
     */
    private void drawDeviceTrack(List<Track> pTracks) {
        if (pTracks == null || pTracks.size() < 1) {
            sendMessageDelayed(mHandler, 1, 10000l);
            return;
        }
        int lastTime = 0;
        if (mTracks.size() > 0) {
            // If the first stored record is later than the newest incoming one, the batch is
            // uploaded history and is skipped.
            if (DateToStringUtils.dateStr2Long(mTracks.get(0).gpsTime) > DateToStringUtils.dateStr2Long(pTracks.get(pTracks.size() - 1).gpsTime)) {
                //过滤补传的历史数据
                sendMessageDelayed(mHandler, 1, 10000l);
                return;
            }
            // Same last coordinates as the previous batch means the car has not moved, so nothing
            // is drawn.
            if (mTracks.get(mTracks.size() - 1).lat == pTracks.get(pTracks.size() - 1).lat && mTracks.get(mTracks.size() - 1).lng == pTracks.get(pTracks.size() - 1).lng) {
                //过滤静止数据
                sendMessageDelayed(mHandler, 1, 10000l);
                return;
            }
            // Animation time is the gap between the newest incoming record and the last animated
            // one, in ms, capped at 20000. A 45 s gap animates in 20 s and a 6 s gap in 6 s.
            lastTime = (int) (DateToStringUtils.dateStr2Long(pTracks.get(pTracks.size() - 1).gpsTime) - DateToStringUtils.dateStr2Long(mTracks.get(mTracks.size() - 1).gpsTime));
        } else {
            lastTime = (int) (DateToStringUtils.dateStr2Long(pTracks.get(pTracks.size() - 1).gpsTime) - DateToStringUtils.dateStr2Long(startTime));
        }
        if (lastTime > 20000) {
            lastTime = 20000;
        }
        // A single new record has no segment of its own, so the last animated record is put in
        // front of it. In both branches mTracks ends up being the same list object as pTracks.
        if (pTracks.size() < 2 && mTracks.size() > 0) {
            Track pointsTarack = mTracks.get(mTracks.size() - 1);
            mTracks = pTracks;
            mTracks.add(0, pointsTarack);
        } else {
            mTracks = pTracks;
        }
        // mTracks and pTracks are the same list at this point, so the loop reads every element;
        // each is converted and appended to mPoints.
        for (int i = 0; i < mTracks.size(); i++) {
            Track currentTrack = pTracks.get(i);
            MyLatLng ptPoint = new MyLatLng(currentTrack.lat, currentTrack.lng);
            mPoints.add(ptPoint.gpsConversion(ptPoint));//转国标
        }
        if (mHintTv.getVisibility() == View.GONE)
            mHintTv.setVisibility(View.VISIBLE);
        // moverCar gets its own copy of the records, so later reassignment of mTracks leaves the
        // track indexes stored in the interpolated points unchanged.
        List<MyLatLng> result = addPoints(mTracks);
        List<Track> mTracksss = new ArrayList<Track>();
        mTracksss.addAll(mTracks);
        moverCar(result, mTracksss, lastTime);
        // With the panorama preference on, the view follows the newest position or closes when
        // none exists there.
        if (Constant.MAP_TYPE.equals("baidu")) {
            if (mGloableIsShowPanorama) {
                Track pointsTarack = mTracks.get(mTracks.size() - 1);
                MyLatLng locationCenter = new MyLatLng(pointsTarack.lat, pointsTarack.lng);
                locationCenter = locationCenter.gpsConversion(locationCenter);
                if (mMap.isHavePanorama(locationCenter)) {
                    mShowPanorama.setBackgroundResource(R.drawable.panorama_open);
                    mMap.showPanoramaView();
                    mMap.showPanorama(locationCenter.latitude, locationCenter.longitude);
                    mIsShowPanoramaing = true;
                } else {
                    mMap.hintPanoramaView();
                    mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
                    mIsShowPanoramaing = false;
                }
            }
        }

    }

    /**
     * Draws one live position from getTrack: it skips a car that has not moved, prepends the
     * previous position to a single new one, extends mPoints, and lets moverCar2 draw the newest
     * element.
     */
    private void drawDeviceTrack2(final List<Car> pTracks) {

        if (pTracks == null || pTracks.size() < 1) {
            sendMessageDelayed(mHandler, 1, 10000l);
            return;
        }

        // Unmoved car: the next request is scheduled in 10 s and only the hint text is refreshed
        // on the main queue, without new points.
        if (mTracksx.size() > 0 && mTracksx.get(mTracksx.size() - 1).lat == pTracks.get(pTracks.size() - 1).lat && mTracksx.get(mTracksx.size() - 1).lng == pTracks.get(pTracks.size() - 1).lng) {
            sendMessageDelayed(mHandler, 1, 10000l);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The unit preference picks the label and factor. "mi,mph" swaps "km/h" for
                    // "mph" and multiplies by 0.621, so 100 km/h shows as 62.1; "nmi,knot" uses
                    // "knot" and 0.54, giving 54.0. Values here are not rounded, unlike in
                    // moverCar2.
                    if (new SPUtil(MainActivity.instance).getString("unit", "").equals("mi,mph")) {
                        mHintTv.setText(String.format(mLanguageUtil.getString("track_hint").replace("km/h", "mph"),
                                pTracks.get(pTracks.size() - 1).time,
                                AppUtil.getDirection(pTracks.get(pTracks.size() - 1).direction),
                                String.format("%.4f", pTracks.get(pTracks.size() - 1).lng),
                                String.format("%.4f", pTracks.get(pTracks.size() - 1).lat),
                                pTracks.get(pTracks.size() - 1).gpsSpeed * 0.621 + ""));
                    } else if (new SPUtil(MainActivity.instance).getString("unit", "").equals("nmi,knot")) {
                        mHintTv.setText(String.format(mLanguageUtil.getString("track_hint").replace("km/h", "knot"),
                                pTracks.get(pTracks.size() - 1).time,
                                AppUtil.getDirection(pTracks.get(pTracks.size() - 1).direction),
                                String.format("%.4f", pTracks.get(pTracks.size() - 1).lng),
                                String.format("%.4f", pTracks.get(pTracks.size() - 1).lat),
                                pTracks.get(pTracks.size() - 1).gpsSpeed * 0.54 + ""));
                    } else {
                        mHintTv.setText(String.format(mLanguageUtil.getString("track_hint"),
                                pTracks.get(pTracks.size() - 1).time,

                                AppUtil.getDirection(pTracks.get(pTracks.size() - 1).direction),
                                String.format("%.4f", pTracks.get(pTracks.size() - 1).lng),
                                String.format("%.4f", pTracks.get(pTracks.size() - 1).lat),
                                pTracks.get(pTracks.size() - 1).gpsSpeed + ""));
                    }

                }
            });

            return;
        }

        // Same prepend rule as drawDeviceTrack: a single new Car is joined to the last drawn one
        // so the list always spans a segment.
        if (pTracks.size() < 2 && mTracksx.size() > 0) {
            Car pointsTarack = mTracksx.get(mTracksx.size() - 1);
            mTracksx = pTracks;
            mTracksx.add(0, pointsTarack);
        } else {
            mTracksx = pTracks;
        }

        for (int i = 0; i < mTracksx.size(); i++) {
            Car currentTrack = pTracks.get(i);
            MyLatLng ptPoint = new MyLatLng(currentTrack.lat, currentTrack.lng);
            mPoints.add(ptPoint.gpsConversion(ptPoint));//转国标
        }
        if (mHintTv.getVisibility() == View.GONE)
            mHintTv.setVisibility(View.VISIBLE);
        // moverCar2 reads only the last element of the copied list, so it receives an empty point
        // list.
        List<MyLatLng> result = new ArrayList<>();
        List<Car> mTracksss = new ArrayList<Car>();
        mTracksss.addAll(mTracksx);
        moverCar2(result, mTracksss, 20000);
        if (Constant.MAP_TYPE.equals("baidu")) {
            if (mGloableIsShowPanorama) {
                Car pointsTarack = mTracksx.get(mTracksx.size() - 1);
                MyLatLng locationCenter = new MyLatLng(pointsTarack.lat, pointsTarack.lng);
                locationCenter = locationCenter.gpsConversion(locationCenter);
                if (mMap.isHavePanorama(locationCenter)) {
                    mShowPanorama.setBackgroundResource(R.drawable.panorama_open);
                    mMap.showPanoramaView();
                    mMap.showPanorama(locationCenter.latitude, locationCenter.longitude);
                    mIsShowPanoramaing = true;
                } else {
                    mMap.hintPanoramaView();
                    mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
                    mIsShowPanoramaing = false;
                }
            }
        }

    }


    /**
     * Takes the drag menu from MainActivity so the map area can be excluded from drag gestures;
     * other activities leave mDragMenu null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            mDragMenu = mainActivity.mDragMenu;
        }
        mIsShowWindow = true;
    }

    @Override
    public void initNavigationBar() {
        // The right button is widened to 80 dp and routed to onClick, where nav_right_btn opens
        // the car list.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.width = dip2px(80);
        getNavigation().getRightButton().setLayoutParams(layoutParams);
        getNavigation().setNavTitle(mLanguageUtil.getString("left_device_location"));
        getNavigation().setShowRightButton(true);
        getNavigation().getRightButton().setText(mLanguageUtil.getString("truck_title_right_btn"));
        getNavigation().getRightButton().setOnClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied.
        return inflater.inflate(R.layout.map_home,null);
    }

    /**
     * Setup order matters: the map wrapper must exist before the panorama is added beside it in
     * mMapAndPanorama, and initView must set the listeners and marker height before
     * onHiddenChanged(false) posts the first poll.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mpoints = new ArrayList<MyLatLng>();
        showOrGoneShareButton();
        mSharedPre = SharedPre.getInstance(getActivity());
        mGloableIsShowPanorama = mSharedPre.getShowpanorama();
        mMap = new Map();
        mMapView = mMap.getMap(mainActivity, findViewById(R.id.map), savedInstanceState);
        mMap.setOnMapReadyCallback(this);
        if (!mMap.isNull())
            mMap.hideZoomControl();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        mMap.getPanorama(mainActivity, lp, mMapAndPanorama, savedInstanceState);
        mMap.setOnPanoramaReadyCallback(this);
        if (mDragMenu != null && mMapView != null)
            mDragMenu.addIgnoredView(mMapAndPanorama);
        initView();
        onHiddenChanged(false);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 1);
        endTime = Functions.longToDateFormat2(calendar.getTimeInMillis());
        initViews();

    }

    private void initViews() {
        track_btn.setText(mLanguageUtil.getString("truck_label"));
        mTraceBtn.setText(mLanguageUtil.getString("trace"));
    }

    /**
     * Hiding pauses everything and ends any trace; showing resumes the map, reloads the selected
     * car, and restarts polling as what 1 when tracing or what 0 otherwise.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        mIsPause = hidden;
        if (mIsPause && mIsTrace) {
            cancelTrack();
            mMap.myLocation();
        }
        if (!mIsPause) {
            mMapView.setVisibility(View.VISIBLE);
            mMap.onResume();
            showOrGoneShareButton();
            // A car chosen in the list closes the panorama once when the fragment shows again.
            if (mIsChangeCar_for_panorama) {
                mMap.hintPanoramaView();
                mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
                mIsChangeCar_for_panorama = false;
            }
            if (mDragMenu != null && mMapView != null)
                mDragMenu.addIgnoredView(mMapAndPanorama);
            mCar = GlobalData.getCar();
            mIsShowWindow = true;
            if (mMap.isNull())
                return;
            // With no selected car every marker, point and the current position are dropped, so
            // the trace button stays disabled.
            if (mCar == null) {
                if (!mMap.isNull())
                    mMap.clear();
                mMarkerStart = null;
                mMarkerEnd = null;
                mPoints.clear();
                mCurrentPt = null;
                return;
            }
            // The else belongs to if (mIsTrace), so an empty imei posts nothing and polling does
            // not start.
            if (mCar.imei.length() > 0)
                if (mIsTrace) {
                    sendMessage(mHandler, 1);
                } else {
                    sendMessage(mHandler, 0);
                }
        } else {
            // Only what 0 and what 1 are removed; a queued what 2 still arrives but is dropped
            // while mIsPause is true.
            mMapView.setVisibility(View.INVISIBLE);
            mMap.onPause();
            if (mDragMenu != null && mMapView != null)
                mDragMenu.removeIgnoredView(mMapAndPanorama);
            mHandler.removeMessages(0);
            mHandler.removeMessages(1);
        }

    }


    /**
     * Share button is shown only for MAP_TYPE "baidu" with a selected car.
     */
    private void showOrGoneShareButton() {//控制分享按钮可见与不可见
        if (Constant.MAP_TYPE.equals("baidu") && isHasDevice()) {
            mShareButton.setVisibility(View.VISIBLE);
        } else {
            mShareButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // mIsPause is cleared before polling is posted, or mHandler would drop the new what 0.
        mIsPause = false;
        mCar = GlobalData.getCar();
        // Only for users whose type is "3" and whose car has showSetting "1": the notice appears
        // when openFlag is "1" and hides otherwise; other users leave it unchanged.
        if (GlobalData.getUser() != null && GlobalData.getUser().type.equals("3")) {

            if (GlobalData.getCar() != null && GlobalData.getCar().showSetting.equals("1")) {
                permission_bg.setText(mLanguageUtil.getString("setting_car_remote_assistance_tips"));

                if (GlobalData.getCar().openFlag != null && GlobalData.getCar().openFlag.equals("1")) {
                    permission_bg.setVisibility(View.VISIBLE);
                } else {
                    permission_bg.setVisibility(View.GONE);
                }
            }
        }
        showOrGoneShareButton();
        if (mCar == null) {
            if (!mMap.isNull())
                mMap.clear();
        }
        // Polling restarts on resume only when visible and not tracing; an active trace keeps
        // running its own loop.
        if (!isHidden()) {
            mMap.onResume();
            if (!mIsTrace)
                sendMessage(mHandler, 0);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // During a trace mIsPause stays false and what 1 is kept, so the live trace continues
        // while the activity is paused.
        mMap.onPause();
        if (!mIsTrace) {
            mIsPause = true;
            mHandler.removeMessages(0);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops both loops first, then releases the map; its onDestroy is wrapped in try so a
        // failure still reaches stopSDK and super.onDestroy.
        mIsPause = true;
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        try {
            if (!mMap.isNull())
                mMap.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ShareSDK.stopSDK(getActivity());
        super.onDestroy();
    }

    private void initView() {
        // ShareSDK is started here and stopped in onDestroy.
        ShareSDK.initSDK(getActivity());
        mTrackColor = getActivity().getResources().getColor(R.color.track);
        mTraceBtn = (Button) findViewById(R.id.trace_btn);
        mTraceBtn.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        // Only the bitmap's height is kept, as the info window offset.
        mMarkerHeight = BitmapFactory.decodeResource(getResources(), R.drawable.record_location).getHeight();

    }

    /**
     * Marker icons are created only here, after the map is ready; the start icon uses the
     * start_bubble2 variant when the language flag is "zh".
     */
    @Override
    public void onMapReady() {

        mRecord_online = new MyBitmapDescriptor(R.drawable.record_location);
        mRecord_offline = new MyBitmapDescriptor(R.drawable.track_offline);

        if (new SPUtil(MainActivity.instance).getString("FLAG", "").equals("zh")) {
            mStart = new MyBitmapDescriptor(R.drawable.start_bubble2);
        } else
            mStart = new MyBitmapDescriptor(R.drawable.start_bubble);
        mBitDescar = new MyBitmapDescriptor(R.drawable.marker_car);
        MapUtil.location(mMap);
        mMap.myLocation();
        mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(MyMarker myMarker) {
                if (Constant.MAP_TYPE.equals("baidu")) {
                    // Under "baidu" every clickable marker must carry the "marker" int extra; only
                    // tag 0, the parking marker, opens the info window. Under "google" any marker
                    // opens it.
                    int type = (int) myMarker.getExtraInfo().get("marker");
                    if (type == 0) {
                        mIsShowWindow = true;
                        showWindowInfo(myMarker.mMyLatLng);
                    }
                } else if (Constant.MAP_TYPE.equals("google")) {
                    mIsShowWindow = true;
                    showWindowInfo(myMarker.mMyLatLng);
                }
                // Returning false leaves the map's default click handling in place.
                return false;
            }
        });
    }

    /**
     * Starts one location request; its result arrives in getLocationObjectHttpResponseHandler.
     * Without a user or car it clears the map and panorama and forgets the position.
     */
    private void getLocation() {
        if (GlobalData.getUser() == null || GlobalData.getCar() == null) {
            mMap.hintPanoramaView();
            mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
            mShowPanorama.setVisibility(View.GONE);
            mFindcarButton.setVisibility(View.GONE);
            if (!mMap.isNull()) {
                mMap.clear();
                mMarkerStart = null;
            }
            mMarkerStart = null;
            mCurrentPt = null;
        } else {
            // The progress dialog is shown only when there is no position yet or a trace is
            // running, so routine 30 s polls do not block the screen.
            if (mCurrentPt == null || mIsTrace)
                showProgressDialog(mLanguageUtil.getString("obtaining_location"));
            if (GlobalData.getCar().imei != null) {
                RequestApi.User.getLocation(getActivity(), GlobalData.getUser().id, GlobalData.getCar().imei, getLocationObjectHttpResponseHandler);
            }
        }
    }

    /**
     * Places or moves the parking marker at pLatLng, with the online or offline icon chosen from
     * mCar.status. While tracing the icon is left as the start icon; null input does nothing.
     */
    public void initOverlay(MyLatLng pLatLng) {
        if (pLatLng == null) {
            return;
        }
        MyBitmapDescriptor descriptor = mCar.status == 0 ? mRecord_offline : mRecord_online;
        if (mMarkerStart != null) {
            if (!mIsTrace)
                mMarkerStart.setIcon(descriptor);
            mMarkerStart.setPosition(pLatLng);
        } else {
            // New parking markers are tagged 0 so marker clicks can tell them from the car marker.
            MyMarkerOptions option = new MyMarkerOptions().position(pLatLng).icon(descriptor);
            //在地图上添加Marker，并显示
            mMarkerStart = mMap.addMarker(option);

            //将0设为车标志
            Bundle bundle = new Bundle();
            bundle.putInt("marker", 0);
            mMarkerStart.setExtraInfo(bundle);

        }
        mpoints.clear();
        mpoints.add(GlobalData.getLatLng());
        mpoints.add(mCurrentPt);
    }

    /**
     * Interpolates between each pair of consecutive records after converting both ends, using step
     * 3 and their distance in MoveSpeed.calcContinuityPoint, and tags each point with the index of
     * its starting record. The last record is appended with its own index, so three records give
     * points tagged 0 and 1 plus one final point tagged 2. The list must not be empty.
     */
    private List<MyLatLng> addPoints(List<Track> pTracks) {
        List<MyLatLng> result = new ArrayList<MyLatLng>();
        for (int i = 0; i < pTracks.size() - 1; i++) {
            Track current = pTracks.get(i);
            Track next = pTracks.get(i + 1);

            MyLatLng clatLng = new MyLatLng(current.lat, current.lng);
            MyLatLng nlatLng = new MyLatLng(next.lat, next.lng);
            MyLatLng oriLatLng = clatLng.gpsConversion(clatLng);
            MyLatLng tarLatLng = nlatLng.gpsConversion(nlatLng);
            float step = 3;
            List<MoveSpeed.FYPoint> temp = MoveSpeed.calcContinuityPoint(
                    new MoveSpeed.FYPoint(oriLatLng.longitude, oriLatLng.latitude),
                    new MoveSpeed.FYPoint(tarLatLng.longitude, tarLatLng.latitude),
                    step,
                    (float) MoveSpeed.getDistance(oriLatLng.latitude, oriLatLng.longitude, tarLatLng.latitude, tarLatLng.longitude));
            for (MoveSpeed.FYPoint fyPoint : temp) {
                result.add(new MyLatLng(fyPoint.y, fyPoint.x).setTrackIndex(i));
            }
        }
        Track current = pTracks.get(pTracks.size() - 1);
        MyLatLng clatLng = new MyLatLng(current.lat, current.lng);
        clatLng = clatLng.gpsConversion(clatLng);
        result.add(clatLng.setTrackIndex(pTracks.size() - 1));
        return result;
    }

    /**
     * Moves the car along roads one point per message; each step waits vTime / roads.size() ms,
     * e.g. 20000 ms over 50 points is 400 ms. Polling through what 1 is removed for the duration
     * and posted again when the last point is passed.
     */
    private void moverCar(final List<MyLatLng> roads, final List<Track> vTracks, final int vTime) {
        mSegmentLineTrack = null;
        mHandler.removeMessages(1);
        movecarHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int move = msg.arg1;
                // Past the last point the temporary segment is replaced by the full polyline over
                // mPoints, and the next track request is posted at once.
                if (move >= roads.size()) {
                    if (mSegmentLineTrack != null)
                        mSegmentLineTrack.remove();
                    mTempPoints.clear();
                    if (mPoints.size() > 1) {
                        if (mMyPolylineTrack == null) {
                            MyPolylineOptions options = new MyPolylineOptions().width(8).color(mTrackColor).addAll(mPoints);
                            mMyPolylineTrack = mMap.addPolyline(options);
                        } else {
                            mMyPolylineTrack.setPoints(mPoints);
                        }
                    }
                    mHandler.sendEmptyMessage(1);
                    return;
                }
                double speed = 0;
                // Offline cars animate at speed 0. When a segment starts at speed 0 but the next
                // record is moving, the next record's speed is shown so the start of motion does
                // not read 0.
                if (mCar.status != 0) {
                    if (roads.get(move).getTrackIndex() < vTracks.size() - 1 && vTracks.get(roads.get(move).getTrackIndex()).gpsSpeed == 0 && vTracks.get(roads.get(move).getTrackIndex() + 1).gpsSpeed != 0) {
                        speed = vTracks.get(roads.get(move).getTrackIndex() + 1).gpsSpeed;
                    } else {
                        speed = vTracks.get(roads.get(move).getTrackIndex()).gpsSpeed;
                    }
                }
                updateTrack(roads.get(move), vTracks.get(roads.get(move).getTrackIndex()).direction, vTracks.get(roads.get(move).getTrackIndex()).gpsTime, speed);
                Message msgs = Message.obtain();
                msgs.what = 0;
                msgs.arg1 = move + 1;
                sendMessageDelayed(msgs, vTime / roads.size());
            }
        };
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = 0;
        movecarHandler.sendMessage(msg);
    }

    /**
     * Draws one live position in a single message: it redraws the full polyline, schedules the
     * next track request in 10 s, converts the newest speed to the chosen unit, and moves the car
     * there through updateTrack2.
     */
    private void moverCar2(final List<MyLatLng> roads, final List<Car> vTracks, final int vTime) {
        mSegmentLineTrack = null;
        mHandler.removeMessages(1);
        movecarHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int move = msg.arg1;
                if (mSegmentLineTrack != null)
                    mSegmentLineTrack.remove();
                mTempPoints.clear();
                if (mPoints.size() > 1) {
                    if (mMyPolylineTrack == null) {
                        MyPolylineOptions options = new MyPolylineOptions().width(8).color(mTrackColor).addAll(mPoints);
                        mMyPolylineTrack = mMap.addPolyline(options);
                    } else {
                        mMyPolylineTrack.setPoints(mPoints);
                    }
                }
                mHandler.sendEmptyMessageDelayed(1, 10000);
                double speed = 0;

                if (new SPUtil(MainActivity.instance).getString("unit", "").equals("mi,mph")) {
                    // Converted speeds are rounded to two places, half up: 57 km/h becomes 35.397
                    // mph, shown as 35.4.
                    BigDecimal b = new BigDecimal(vTracks.get(vTracks.size() - 1).gpsSpeed * 0.621);
                    speed = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                } else if (new SPUtil(MainActivity.instance).getString("unit", "").equals("nmi,knot")) {
                    BigDecimal b = new BigDecimal(vTracks.get(vTracks.size() - 1).gpsSpeed * 0.540);
                    speed = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                } else {
                    speed = vTracks.get(vTracks.size() - 1).gpsSpeed;
                }
                // The marker uses the fix's lat and lng converted with gpsConversion, like the
                // points added to mPoints.
                MyLatLng latLng = new MyLatLng(vTracks.get(vTracks.size() - 1).lat, vTracks.get(vTracks.size() - 1).lng);
                latLng = latLng.gpsConversion(latLng);//转国标
                updateTrack2(latLng, vTracks.get(vTracks.size() - 1).direction, vTracks.get(vTracks.size() - 1).time, speed);


            }
        };
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = 0;
        movecarHandler.sendMessage(msg);
    }


    /**
     * Applies one animation step: it extends the temporary segment, updates the hint, moves or
     * re-creates the car marker, rotates it to pAngle and pans the camera when the point leaves
     * the screen. Ignored unless tracing.
     */
    public void updateTrack(final MyLatLng pLatLng, final int pAngle, final String pTime, final double pSpeed) {
        if (!mIsTrace)
            return;
        // A start marker recreated here has no "marker" extra.
        if (mMarkerStart == null) {
            MyMarkerOptions options = new MyMarkerOptions().position(mCurrentPt).icon(mStart);
            mMarkerStart = mMap.addMarker(options);
        }
        mTempPoints.add(pLatLng);
        // The hint is updated through mHandler's queue, so it is set on that handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHintTv.setText(String.format(mLanguageUtil.getString("track_hint"),
                        pTime,
                        AppUtil.getDirection(pAngle),
                        String.format("%.4f", pLatLng.longitude),
                        String.format("%.4f", pLatLng.latitude),
                        pSpeed + ""));
            }
        });

        // A segment needs two points, so the first step of a batch draws no line.
        if (mTempPoints.size() > 1) {
            if (mSegmentLineTrack == null) {
                MyPolylineOptions options = new MyPolylineOptions().width(8).color(mTrackColor).addAll(mTempPoints);
                mSegmentLineTrack = mMap.addPolyline(options);
            } else {
                mSegmentLineTrack.setPoints(mTempPoints);
            }
        }
        // After a car change the old marker was cleared from the map, so a new one is added and
        // tagged 2 instead of moving a stale reference.
        if (mMarkerEnd != null && !mIsChangeCar)
            mMarkerEnd.setPosition(pLatLng);
        else {
            mIsChangeCar = false;
            MyMarkerOptions option = new MyMarkerOptions().position(pLatLng).icon(mBitDescar);
            //在地图上添加Marker，并显示
            mMarkerEnd = mMap.addMarker(option);
            //将2设为车标志
            Bundle bundle = new Bundle();
            bundle.putInt("marker", 2);
            mMarkerEnd.setExtraInfo(bundle);
        }

        mMarkerEnd.setRotation(pAngle);
        mMap.hideInfoWindow();
        mIsShowWindow = false;
        // Camera panning is skipped while the map has no projection yet.
        if (mMap.getProjection().mProjection != null) {
            Point point = mMap.getProjection().toScreenLocation(pLatLng);
            if (isOutScreen(point)) {
                MyCameraUpdate up = new MyCameraUpdate().newLatLng(pLatLng);
                mMap.animateCamera(up);
            }
        }

    }

    /**
     * Single-position counterpart of updateTrack used by moverCar2; the hint label follows the
     * unit preference, and no temporary segment is drawn because moverCar2 already redrew the full
     * polyline.
     */
    public void updateTrack2(final MyLatLng pLatLng, final int pAngle, final String pTime, final double pSpeed) {
        if (!mIsTrace)
            return;
        if (mMarkerStart == null) {
            MyMarkerOptions options = new MyMarkerOptions().position(mCurrentPt).icon(mStart);
            mMarkerStart = mMap.addMarker(options);
        }
        mTempPoints.add(pLatLng);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (new SPUtil(MainActivity.instance).getString("unit", "").equals("mi,mph")) {
                    mHintTv.setText(String.format(mLanguageUtil.getString("track_hint").replace("km/h", "mph"),
                            pTime,
                            AppUtil.getDirection(pAngle),
                            String.format("%.4f", pLatLng.longitude),
                            String.format("%.4f", pLatLng.latitude),
                            pSpeed + ""));
                } else if (new SPUtil(MainActivity.instance).getString("unit", "").equals("nmi,knot")) {
                    mHintTv.setText(String.format(mLanguageUtil.getString("track_hint").replace("km/h", "knot"),
                            pTime,
                            AppUtil.getDirection(pAngle),
                            String.format("%.4f", pLatLng.longitude),
                            String.format("%.4f", pLatLng.latitude),
                            pSpeed + ""));
                } else {
                    mHintTv.setText(String.format(mLanguageUtil.getString("track_hint"),
                            pTime,
                            AppUtil.getDirection(pAngle),
                            String.format("%.4f", pLatLng.longitude),
                            String.format("%.4f", pLatLng.latitude),
                            pSpeed + ""));
                }
            }
        });
        if (mMarkerEnd != null && !mIsChangeCar)
            mMarkerEnd.setPosition(pLatLng);
        else {
            mIsChangeCar = false;
            MyMarkerOptions option = new MyMarkerOptions().position(pLatLng).icon(mBitDescar);
            //在地图上添加Marker，并显示
            mMarkerEnd = mMap.addMarker(option);
            //将2设为车标志
            Bundle bundle = new Bundle();
            bundle.putInt("marker", 2);
            mMarkerEnd.setExtraInfo(bundle);
        }
        mMarkerEnd.setRotation(pAngle);
        mMap.hideInfoWindow();
        mIsShowWindow = false;
        if (mMap.getProjection().mProjection != null) {
            Point point = mMap.getProjection().toScreenLocation(pLatLng);
            if (isOutScreen(point)) {
                MyCameraUpdate up = new MyCameraUpdate().newLatLng(pLatLng);
                mMap.animateCamera(up);
            }
        }
    }

    /**
     * A point exactly on the map view's edge counts as on screen; only negative or
     * larger-than-size coordinates trigger a pan.
     */
    private boolean isOutScreen(Point p) {
        View mapView = mMap.mMapView;
        if (p.x < 0 || p.y < 0 || p.x > mapView.getWidth() || p.y > mapView.getHeight())
            return true;
        return false;
    }


    /**
     * Leaves trace mode: stops the animation, clears the map and all trace state, redraws the
     * parking marker at mCurrentPt and restores the 30 s interval. Pending what 1 and what 2
     * messages are left to the callers and to the mIsTrace checks.
     */
    private void cancelTrack() {
        if (movecarHandler != null) {
            movecarHandler.removeMessages(0);
        }
        if (mCar.status == 0) {
            if (mMarkerStart != null)
                mMarkerStart.setIcon(mRecord_offline);
        } else {
            if (mMarkerStart != null)
                mMarkerStart.setIcon(mRecord_online);
        }
        mTraceBtn.setText(mLanguageUtil.getString("trace"));
        // mIsTrace is cleared before initOverlay so the recreated marker gets the online or
        // offline icon instead of the start icon.
        mIsTrace = false;
        if (!mMap.isNull())
            mMap.clear();
        mMarkerStart = null;
        mMarkerEnd = null;
        mMyPolylineTrack = null;
        mSegmentLineTrack = null;
        mPoints.clear();
        mTempPoints.clear();
        mTracks.clear();
        initOverlay(mCurrentPt);
        mTime = 30000;
        mHintTv.setVisibility(View.GONE);
        mIsShowWindow = true;
    }

    /**
     * Requires mMarkerStart; every caller checks it first. The negative marker height lifts the
     * window above the marker, then MapUtil re-centres the map around it.
     */
    private void showWindowInfo(MyLatLng pLatLng) {
        View view = getWindowInfoView();
        mMap.showWindowInfo(pLatLng, view, -mMarkerHeight);
        mMarkerStart.showInfoWindow();
        mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(MyMarker myMarker) {
                startActivity(CarDetailsActivity.class);
            }
        });
        MapUtil.moveMapWindowCenter(mMap, pLatLng, view, mMarkerHeight);
    }

    /**
     * Builds the info window from mCar: the name falls back to the imei when the plate is empty,
     * and the status reads expired when expirationStr is false, otherwise online or offline. RTL
     * locales get a mirrored layout.
     */
    public View getWindowInfoView() {
        View view;
        if (AppUtil.isRTL(getContext())) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.map_home_carinfo_window2, null);
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else
            view = LayoutInflater.from(getActivity()).inflate(R.layout.map_home_carinfo_window, null);
        // The close button and the whole view both route to onClick.
        view.findViewById(R.id.close).setOnClickListener(this);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView info = (TextView) view.findViewById(R.id.info);
        TextView adress = (TextView) view.findViewById(R.id.address);
        if (mCar != null) {
            name.setText(mCar.plateNum.length() == 0 ? mCar.imei : mCar.plateNum);
            String address = mCar.addres;
            String status = "";
            if (mCar.expirationStr) {
                if (mCar.status == 0) {
                    status = mLanguageUtil.getString("main_device_status_offline");
                } else {
                    status = mLanguageUtil.getString("common_online");
                }
            } else {
                status = mLanguageUtil.getString("device_expired");

            }

            // For the "ar", "fa" and "iw" flags a fixed English format puts each value before its
            // label; other languages use the localized "car_info" format with the same four
            // values.
            if (new SPUtil(getActivity()).getString("FLAG", "").equals("ar")
                    || new SPUtil(getActivity()).getString("FLAG", "").equals("fa")
                    || new SPUtil(getActivity()).getString("FLAG", "").equals("iw")) {//阿语、波斯语、希伯来语
                String infos = "%1$s :Status%n%2$s :Engine%n%3$s:Positioning Time%n%4$s:Last Update";
                info.setText(String.format(infos,
                        status,
                        mCar.acc == 0 ? mLanguageUtil.getString("engine_off") : mLanguageUtil.getString("engine_on"),
                        mCar.time,
                        mCar.lastTime));
            } else {
                info.setText(String.format(mLanguageUtil.getString("car_info"),
                        status,
                        mCar.acc == 0 ? mLanguageUtil.getString("engine_off") : mLanguageUtil.getString("engine_on"),
                        mCar.time,
                        mCar.lastTime));
            }

            adress.setText(mLanguageUtil.getString("device_detail_address_text") + ":  " + address);
            view.setOnClickListener(this);
        }
        return view;
    }

    /**
     * Receives the address lookup started after a location reply without one, refreshes the info
     * window, and under "baidu" checks for a panorama at mCar's converted position.
     */
    @Override
    public void onGetAddress(String pAddress) {
        mCar.addres = pAddress;
        if (!mIsTrace && mIsShowWindow && mMarkerStart != null && mCurrentPt != null) {
            showWindowInfo(mCurrentPt);
        }
        if (Constant.MAP_TYPE.equals("baidu")) {
            if (mGloableIsShowPanorama && mCar != null && mMap.isHavePanorama(new MyLatLng(mCar.lat, mCar.lng))) {
                mShowPanorama.setBackgroundResource(R.drawable.panorama_open);
                mMap.showPanoramaView();
                mMap.showPanorama(mCar.lat, mCar.lng);
                mIsShowPanoramaing = true;
            } else {
                mMap.hintPanoramaView();
                mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
                mIsShowPanoramaing = false;
            }
        }
    }

    /**
     * Ends a running trace and returns to plain polling; it does nothing without a map or a known
     * position.
     */
    public void closetracking() {
        if (mMap.isNull())
            return;
        if (mCurrentPt == null)
            return;
        if (mIsTrace) {
            cancelTrack();
            mMap.myLocation();
            mIsShowWindow = true;
            mHandler.removeMessages(1);
            sendMessage(mHandler, 0);
        }
    }

    @OnClick({R.id.nav_right_btn, R.id.changeMapType, R.id.opentmc, R.id.changeMapOrPanorama, R.id.findcar, R.id.trace_btn, R.id.track_btn, R.id.share_bt, R.id.share_confirm, R.id.remote_navigation})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changeMapType:
                if (mMap.getMainMap() != null)
                    MapUtil.changeMapType(mMap, findViewById(R.id.changeMapType));
                break;
            case R.id.changeMapOrPanorama:
                // Closing the panorama also turns the stored preference off, so later position
                // updates no longer reopen it.
                if (mIsShowPanoramaing) {//正在显示全景，关闭
                    mIsShowPanoramaing = false;
                    mGloableIsShowPanorama = false;
                    mSharedPre.setShowpanorama(false);
                    mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
                    mMap.hintPanoramaView();
                } else {
                    // Opening needs a network. It also refreshes the location when not tracing,
                    // saves the preference as on, and looks at the latest trace position, or at
                    // mCar's coordinates, which are already converted after a successful poll.
                    if (NetUtil.getNetworkState(getActivity()) != Functions.NETWORN_NONE) {
                        if (!mIsTrace)
                            sendMessage(mHandler, 0);
                        mGloableIsShowPanorama = true;
                        mSharedPre.setShowpanorama(true);
                        if (!mIsTrace)
                            mIsShowWindow = true;
                        MyLatLng locationCenter;
                        if (mTracks.size() > 0 && mIsTrace) {
                            locationCenter = new MyLatLng(mTracks.get(mTracks.size() - 1).lat, mTracks.get(mTracks.size() - 1).lng);
                            locationCenter = locationCenter.gpsConversion(locationCenter);//转国标

                        } else if (mTracksx.size() > 0 && mIsTrace) {
                            locationCenter = new MyLatLng(mTracksx.get(mTracksx.size() - 1).lat, mTracksx.get(mTracksx.size() - 1).lng);
                            locationCenter = locationCenter.gpsConversion(locationCenter);//转国标
                        } else {
                            locationCenter = new MyLatLng(mCar.lat, mCar.lng);
                        }
                        if (mMap.isHavePanorama(locationCenter)) {
                            mIsShowPanoramaing = true;
                            mMap.showPanorama(locationCenter.latitude, locationCenter.longitude);
                            mMap.showPanoramaView();
                            mShowPanorama.setBackgroundResource(R.drawable.panorama_open);
                        } else {
                            showToast(mLanguageUtil.getString("no_panoramic_image"));
                            mIsShowPanoramaing = false;
                        }
                    } else
                        showToast(mLanguageUtil.getString("check_no_network"));
                }
                break;
            case R.id.share_bt:
                // Builds the share popup: spinner for link validity, consent checkbox that
                // recolours the confirm button, and a link-enabled agreement text; it opens at the
                // bottom of the screen, anchored on the trace button.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow_confirm, null);
                mPopupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
                TextView id_xieyi = (TextView) view.findViewById(R.id.id_xieyi);
                mBt_share_confirm = (Button) view.findViewById(R.id.share_confirm);
                final Spinner vSpinner = (Spinner) view.findViewById(R.id.sp_time);
                View spinner_right = view.findViewById(R.id.spinner_right);
                spinner_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        vSpinner.performClick();
                    }
                });
                // Labels map to hours in the listener below: 1, 3, 6, 12, and 24 for "1天"; the
                // first item selects 1 by default.
                final String[] time = new String[]{"1小时", "3小时", "6小时", "12小时", "1天"};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, time);
                adapter.setDropDownViewResource(R.layout.spiner_style);
                vSpinner.setAdapter(adapter);
                vSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        TextView tv = (TextView) view;
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextColor(0xFF6A6C70);
                        String s = time[position];
                        switch (s) {
                            case "1小时":
                                mValidhour = 1;
                                break;
                            case "3小时":
                                mValidhour = 3;
                                break;
                            case "6小时":
                                mValidhour = 6;
                                break;
                            case "12小时":
                                mValidhour = 12;
                                break;
                            case "1天":
                                mValidhour = 24;
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        Drawable drawable;
                        if (b) {
                            Resources resources = getResources();
                            drawable = resources.getDrawable(R.drawable.btn_shape_clickble);
                        } else {
                            Resources resources = getResources();
                            drawable = resources.getDrawable(R.drawable.btn_shape_unclickble);
                        }
                        mBt_share_confirm.setBackground(drawable);
                    }
                });
                mBt_share_confirm.setOnClickListener(this);
                id_xieyi.setMovementMethod(LinkMovementMethod.getInstance());
                mPopupWindow.setOutsideTouchable(true);
                mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                mPopupWindow.showAtLocation(mTraceBtn, Gravity.BOTTOM, 0, 0);

                break;

            case R.id.share_confirm:
                // Nothing happens until the consent box is ticked.
                if (!mCheckBox.isChecked())
                    return;
                try {
                    showProgressDialog("数据加载中");
                    RequestApi.User.getDeviceinfoDes(getActivity(), GlobalData.getCar().imei, new ObjectHttpResponseHandler<PackageModel<String>>() {
                        @Override
                        public void onSuccess(PackageModel<String> model) {
                            closeProgressDialog();
                            if (model.code == 0) {
                                // The link suffix is the server's encrypted data plus the chosen
                                // hours, e.g. 6 hours appends "&validhour=6". One specific package
                                // name uses the system chooser; all others use ShareDialog.
                                mShareEncrypt = model.data + "&validhour=" + mValidhour;
                                if (mCheckBox.isChecked()) {
                                    mPopupWindow.dismiss();
                                    if (MainApplication.getInstance().getPackageName().equalsIgnoreCase("com.fennovel.hdit.xczs")) {
                                        openSystemShare();
                                    } else
                                        openShareWindow();
                                } else {
                                    showToast("请同意协议和政策！");
                                }

                            } else {
                                showToast("获取数据失败～");
                            }
                        }

                        @Override
                        public void onFailure(int error, String msg, Throwable e) {
                            closeProgressDialog();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.trace_btn:
                // Tracing needs a user and a car. Users of any type but "3" are refused when the
                // car has showSetting "1" and permission "0".
                if (GlobalData.getUser() == null || GlobalData.getCar() == null)
                    return;
                if (!GlobalData.getUser().type.equals("3") && GlobalData.getCar().showSetting.equals("1") && GlobalData.getCar().permission.equals("0")) {
                    showToast(mLanguageUtil.getString("ret_code_8218"));
                    return;
                }
                if (mMap.isNull())
                    return;
                if (mCurrentPt == null) {
                    showToast(mLanguageUtil.getString("none_car_position"));

                    return;
                }
                // Starting: stop plain polling, set the trace flags, clear the map, then request
                // the location, whose first reply seeds the track and posts what 1, and send the
                // trace command through what 2.
                if (!mIsTrace) {
                    mHandler.removeMessages(0);
                    mIsFirstTrace = true;
                    mIsFirstTraceTime = true;
                    mIsTrace = true;
                    mTraceBtn.setText(mLanguageUtil.getString("cancel_trace"));
                    mHintTv.setVisibility(View.VISIBLE);
                    mMap.hideInfoWindow();
                    mIsShowWindow = false;
                    MyCameraUpdate up = new MyCameraUpdate().newLatLngZoom(mCurrentPt, mMap.getMaxZoomLevel() - 2);
                    mMap.animateCamera(up);
                    if (!mMap.isNull()) {
                        mMap.clear();
                        mMarkerStart = null;
                    }
                    getLocation();
                    sendMessage(mHandler, 2);
                } else {
                    // Cancelling returns to plain polling at once.
                    cancelTrack();
                    mMap.myLocation();
                    mIsShowWindow = true;
                    mHandler.removeMessages(1);
                    sendMessage(mHandler, 0);
                }
                break;
            case R.id.track_btn:
                if (GlobalData.getUser() == null || GlobalData.getCar() == null)
                    return;
                if (!GlobalData.getUser().type.equals("3") && GlobalData.getCar().showSetting.equals("1") && GlobalData.getCar().permission.equals("0")) {
                    showToast(mLanguageUtil.getString("ret_code_8218"));
                    return;
                }
                if (mMap.isNull())
                    return;
                if (mCar == null) {
                    showToast(mLanguageUtil.getString("none_car_position"));
                } else {
                    // Any live trace is stopped before the history screen opens with the current
                    // car.
                    closetracking();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("car", mCar);
                    startActivity(TrackHistoryActivity.class, bundle);
                }
                break;
            case R.id.close:
                // The window stays closed on later polls because mIsShowWindow is now false.
                mMap.hideInfoWindow();
                mIsShowWindow = false;
                break;
            case R.id.window_ll:
                Bundle bundle = new Bundle();
                bundle.putSerializable("car", mCar);
                startActivity(CarDetailsActivity.class, bundle);
                break;
            case R.id.nav_right_btn:
                // Stores the panorama preference as on if it is globally enabled or a panorama is
                // showing right now, then opens the car list with request code 1, handled in
                // onActivityResult.
                if (!mIsShowPanoramaing && !mGloableIsShowPanorama) {
                    mGloableIsShowPanorama = false;
                } else {
                    mGloableIsShowPanorama = true;
                }
                mSharedPre.setShowpanorama(mGloableIsShowPanorama);
                Intent intent = new Intent(getActivity(), CarListActivity.class);
                intent.putExtra("tag", "MainFragment");
                startActivityForResult(intent, 1);
                mMap.hideInfoWindow();
                closetracking();

                break;

            case R.id.opentmc:
                // Each click flips the traffic layer and swaps the button between tmc_open and
                // tmc_close.
                if (mIsOpenTmc) {
                    mTmc.setBackgroundResource(R.drawable.tmc_open);
                    mMap.openTmc();
                    mIsOpenTmc = false;
                } else {
                    mTmc.setBackgroundResource(R.drawable.tmc_close);
                    mMap.closeTmc();
                    mIsOpenTmc = true;
                }
                break;

            case R.id.findcar:
                startActivity(FindCarMapActivity.class);

                break;
            case R.id.remote_navigation:
                // Needs a user and a selected car before opening remote navigation with
                // GlobalData.REQUESTCODE_REMOTE.
                if (GlobalData.getUser() == null || GlobalData.getCar() == null)
                    return;
                startActivity(RemoteNavigationActivity.class, GlobalData.REQUESTCODE_REMOTE);

                break;
            default:
                break;
        }
    }


    private void openSystemShare() {
        // Shares the link as plain text through the system chooser.
        String url = Constant.share_url_track + mShareEncrypt;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, mLanguageUtil.getString("share_with")));
    }

    private boolean isHasDevice() {
        Car car = GlobalData.getCar();
        return !(car == null);
    }

    /*打开分享窗口*/
    private void openShareWindow() {
        // Shows ShareDialog; each item is identified by its "ItemText" label, so the labels below
        // must match the dialog's exactly.
        shareDialog = new ShareDialog(getActivity(), 0);
        shareDialog.setCancelButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });

        //监听分享平台的item
        shareDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Every item shares the same web-page payload: the link as URL and title URL,
                // fixed title and text, and the launcher icon written out as a file.
                HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                Platform.ShareParams sp = new Platform.ShareParams();
                String shareUrl = Constant.share_url_track + mShareEncrypt;

                LogUtil.e("share", "--------url : " + Constant.share_url_track);

                sp.setUrl(shareUrl);
                sp.setTitleUrl(shareUrl);

                sp.setTitle("我的实时位置");
                sp.setText("点击查看我现在在哪里吧！！");
                sp.setImagePath(excIconPath("shareIcon.png"));
                sp.setShareType(Platform.SHARE_WEBPAGE);

                //判断是否是"复制"
                if ((item.get("ItemText")).equals("复制")) {
                    // The copy item puts "我的实时位置:" plus the link on the clipboard instead of
                    // calling a platform.
                    String s = "我的实时位置:" + shareUrl;
                    ClipboardManager cm = (ClipboardManager) (getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE));
                    // 将文本内容放到系统剪贴板里。
                    cm.setPrimaryClip(ClipData.newPlainText("text", s));
                    showToast("复制成功！");

                } else {
                    // The label picks the platform; the Weibo item also swaps in a text that
                    // contains the link. Share results come back to this fragment's onComplete,
                    // onError and onCancel.
                    Platform platform = null;
                    if ((item.get("ItemText")).equals("微信")) {
                        platform = ShareSDK.getPlatform(Wechat.NAME);//微信好友
                    } else if ((item.get("ItemText")).equals("朋友圈")) {
                        platform = ShareSDK.getPlatform(WechatMoments.NAME);//微信朋友圈
                    } else if ((item.get("ItemText")).equals("QQ")) {
                        platform = ShareSDK.getPlatform(QQ.NAME);//QQ好友
                    } else if ((item.get("ItemText")).equals("空间")) {
                        platform = ShareSDK.getPlatform(QZone.NAME);//QQ空间
                    } else if ((item.get("ItemText")).equals("微博")) {
                        platform = ShareSDK.getPlatform(SinaWeibo.NAME);//新浪微博
                        sp.setText("我是分享文本，啦啦啦" + shareUrl);

                    }
                    platform.setPlatformActionListener(MainFragment.this); // 设置分享事件回调
                    // 执行分享
                    platform.share(sp);
                }
                shareDialog.dismiss();

            }
        });
    }

    /**
     * 将应用图标写入指定文件名的文件，并返回该文件的路径
     */
    private String excIconPath(String filename) {
        // Writes the launcher icon as PNG into the app's files directory under filename, replacing
        // any earlier file, and returns the absolute path even when writing failed. PNG ignores
        // the quality value of 100.
        File f = getActivity().getFilesDir();
        if (!f.exists()) {
            f.mkdirs();
        }

        File file = new File(f, filename);
        Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            pic.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }

    /**
     * Handles the car list (request 1, result 100). When the chosen imei differs from mCar, it
     * drops every trace state and both animation loops, clears the map, and re-runs
     * onHiddenChanged(false), which loads the new car and restarts polling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == 100) {

                // mCar still refers to the previous car here; onHiddenChanged reloads it from
                // GlobalData.
                if (mCar == null)
                    mCar = GlobalData.getCar();
                if (mCar != null && GlobalData.getCar() != null && !mCar.imei.equals(GlobalData.getCar().imei)) {//如果选择了其他车
                    mIsShowWindow = true;
                    // The marker and panorama flags are applied on the next drawing step and on
                    // the next show.
                    mIsChangeCar = true;
                    mIsChangeCar_for_panorama = true;
                    if (mIsTrace) {
                        mTraceBtn.setText(mLanguageUtil.getString("trace"));
                        mHintTv.setVisibility(View.GONE);
                        mIsTrace = false;
                        if (!mMap.isNull())
                            mMap.clear();
                        mMarkerStart = null;
                        mMarkerEnd = null;
                        mCurrentPt = null;
                        mPoints.clear();
                        startTime = "";
                        mTracks.clear();
                        mMyPolylineTrack = null;
                        mSegmentLineTrack = null;
                        mTime = 30000;
                        if (mHandler != null)
                            mHandler.removeMessages(1);
                        if (movecarHandler != null)
                            movecarHandler.removeMessages(0);
                    }
                    if (!mMap.isNull()) {
                        mMap.clear();
                        mMarkerStart = null;
                    }
                    onHiddenChanged(false);
                }
            }
        }

    }

    @Override
    public void onLoadPanoramaBegin() {
        // Panorama callbacks are turned into messages so mPanoramaHandler does the UI work on the
        // looper of the thread that created it.
        Message message = new Message();
        message.what = PAN_BEGIN;
        mPanoramaHandler.sendMessage(message);
    }

    @Override
    public void onLoadPanoramaEnd(String s) {
        LogUtils.e("[loadPanorama_Json]: " + s);
        Message message = new Message();
        message.what = PAN_END;
        mPanoramaHandler.sendMessage(message);
    }

    @Override
    public void onLoadPanoramaError(String s) {
        LogUtils.e("[loadPanorama_Erro]: " + s);
        Message message = new Message();
        message.what = PAN_ERRO;
        mPanoramaHandler.sendMessage(message);
    }

    Handler mPanoramaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A loaded panorama turns the stored preference on; an error closes the view and
                // shows a toast only when the fragment is not paused.
                case PAN_END:
                    mGloableIsShowPanorama = true;
                    mSharedPre.setShowpanorama(true);
                    closeProgressDialog();
                    break;
                case PAN_ERRO:
                    closeProgressDialog();
                    mIsShowPanoramaing = false;
                    mMap.hintPanoramaView();
                    mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
                    if (!mIsPause)
                        showToast(mLanguageUtil.getString("no_panoramic_image"));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 分享回调
     *
     * @param platform 平台
     * @param action   操作
     */
    @Override
    public void onCancel(Platform platform, int action) {
        // What 5 has no case in handler, so a cancelled share shows nothing.
        handler.sendEmptyMessage(5);
    }

    /**
     * 分享回调
     *
     * @param plat     平台
     * @param action   操作
     * @param hashMap  分享结果
     */
    @Override
    public void onComplete(Platform plat, int action, HashMap<String, Object> hashMap) {
        // Each platform maps to the toast code handler shows; QZone has no branch, so its success
        // shows no toast.
        if (plat.getName().equals(SinaWeibo.NAME)) {
            handler.sendEmptyMessage(1);
        } else if (plat.getName().equals(Wechat.NAME)) {
            handler.sendEmptyMessage(2);
        } else if (plat.getName().equals(WechatMoments.NAME)) {
            handler.sendEmptyMessage(3);
        } else if (plat.getName().equals(QQ.NAME)) {
            handler.sendEmptyMessage(4);
        }

    }

    /**
     * 分享回调
     *
     * @param platform 平台
     * @param action   操作
     * @param throwable   错误
     */
    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        // The error text is attached as msg.obj, but handler shows a fixed failure message for
        // what 6.
        throwable.printStackTrace();
        Message msg = new Message();
        msg.what = 6;
        msg.obj = throwable.getMessage();
        handler.sendMessage(msg);

    }

    /**
     * Shows share results as long toasts; codes 1 to 4 are successes per platform and 6 is
     * failure.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(getActivity(), "微博分享成功", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(getActivity(), "微信分享成功", Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(getActivity(), "朋友圈分享成功", Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    Toast.makeText(getActivity(), "QQ分享成功", Toast.LENGTH_LONG).show();
                    break;

                case 6:
                    Toast.makeText(getActivity(), "分享失败", Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Converts dp to pixels rounded to nearest: 80 dp at density 2.0 gives 160.5, cut to 160; at
     * 1.5 it gives 120.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}

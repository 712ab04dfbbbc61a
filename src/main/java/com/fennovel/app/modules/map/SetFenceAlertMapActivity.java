/*
 * Lets the user place and size a circular alert fence for the selected car on a map, then save it
 * to the server. A FenceView draws the circle at a fixed screen spot while the map pans beneath
 * it, so the camera target becomes the fence centre and the seek bar holds the radius in meters.
 * When the map is ready, the activity requests both the car's last position and any saved fence.
 * The fence reply recentres the map and restores the radius, and the car position is requested
 * again when no centre is known. After a radius change, the camera zooms in steps until the circle
 * fills a set share of the screen width.
 */
package com.fennovel.app.modules.map;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.MapUtil;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.GEOBean;
import com.fennovel.app.entitys.Geom;
import com.fennovel.app.entitys.GeomPoint;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.FenceView;
import com.fennovel.app.views.LongClickButton;
import com.fennovel.map.Map;
import com.fennovel.map.MyBitmapDescriptor;
import com.fennovel.map.MyCameraPosition;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyMarker;
import com.fennovel.map.MyMarkerOptions;
import com.fennovel.map.listener.OnCameraChangeListener;
import com.fennovel.map.listener.OnMapLoadedCallback;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * The layout and views are bound through xUtils annotations. The change button toggles between the
 * car's location and the saved fence, and the right navigation button saves.
 */
@ContentView(R.layout.map_setfencealert_activity)
public class SetFenceAlertMapActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, OnMapLoadedCallback {
    @ViewInject(R.id.fence_view)
    private FenceView mFenceView;
    @ViewInject(R.id.change)
    private ImageButton mChange;
    @ViewInject(R.id.plus)
    private LongClickButton mPlusBtn;
    @ViewInject(R.id.minus)
    private LongClickButton mMinusBtn;
    @ViewInject(R.id.fend_sb)
    private SeekBar mFenceSizeBar;
    private Map mMap;
    private MyBitmapDescriptor mBd;
    private MyMarker mMarkerStart;
    /**
     * Fence radius limits in meters. The seek bar stores radius minus MIN, so its 0..4800 range
     * maps to 200..5000 m.
     */
    private final int MIN = 200;
    private final int MAX = 5000;
    /**
     * Toggle state of the change button: false means the next tap fetches the car location, true
     * means it shows the fence. It is reset to false after a successful save.
     */
    private boolean mIsChange;
    /**
     * Last car position after gpsConversion; the car marker is placed here.
     */
    private MyLatLng mCurrentLocationPt;
    /**
     * Point before any conversion: the raw car report, the saved fence point, or the centre being
     * saved.
     */
    private MyLatLng mCurrentGpsPt;
    /**
     * Fence centre, replaced by the camera target on each pan once the circle exists. It is null
     * until a location or fence reply arrives, and saving is refused while it is null.
     */
    private MyLatLng mCurrentPt;
    /**
     * Cached saved fence from the server; null makes the change button fetch it again.
     */
    private Geom mGeom;

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(R.string.map_setfencealert_title);
        getNavigation().setShowRightButton(true);
        getNavigation().getRightButton().setText(R.string.complete);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMap = new Map();
        // The map is bound to its view, with saved state, before callbacks are set; onMapReady
        // then starts the data requests.
        mMap.getMap(this, findViewById(R.id.map), savedInstanceState);
        mMap.setOnMapReadyCallback(this);
        initView();
        // Only a toast here; onMapReady repeats the car check before requesting any data.
        if (GlobalData.getCar() == null) {
            showToast(getString(R.string.please_select_car));
            return;
        }
    }

    private void initView() {
        // While held, each repeat grows the radius by 10 m, capped at MAX. Writing the seek bar
        // triggers its listener, which redraws the fence and zooms.
        mPlusBtn.setLongClickRepeatListener(new LongClickButton.LongClickRepeatListener() {
            @Override
            public void repeatAction() {
                int mProgress = getFanceRadius();
                mProgress = mProgress + 10;
                if (mProgress > MAX) {
                    mProgress = MAX;
                }
                setFenceRadius(mProgress);
            }
        });
        // Same as plus, but shrinks the radius by 10 m, floored at MIN.
        mMinusBtn.setLongClickRepeatListener(new LongClickButton.LongClickRepeatListener() {
            @Override
            public void repeatAction() {
                int mProgress = getFanceRadius();
                mProgress = mProgress - 10;
                if (mProgress < MIN) {
                    mProgress = MIN;
                }
                setFenceRadius(mProgress);
            }
        });
        mPlusBtn.setOnClickListener(this);
        mMinusBtn.setOnClickListener(this);
        mFenceSizeBar.setMax(MAX - MIN);
        mFenceSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Redraws only once the map has a projection and a centre exists. updateFence
                // returns the new pixel radius, or 0 when nothing changed, and zoom uses it to
                // keep the circle sized on screen.
                if (!mMap.isNull() && mMap.getProjection().mProjection != null && mCurrentPt != null) {
                    float num = updateFence(progress + MIN);
                    zoom(num);
                }
            }
        });
    }

    @Override
    public void onMapReady() {
        // The marker icon must exist before initOverlay runs from the response handlers.
        mBd = new MyBitmapDescriptor(R.drawable.record_location);
        mMap.location(GlobalData.getLatLng());
        mMap.setOnMapLoadedCallback(this);
        mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
            @Override
            public void onCameraChange(MyCameraPosition position) {
                // mCx stays 0 until updateFence first places the circle, so camera moves before
                // that are ignored.
                if (0 == mFenceView.mCx) {
                    return;
                }
                // The circle does not move on screen, so the point under the camera target becomes
                // the fence centre. The fence is then redrawn at the current radius for the new
                // scale.
                mCurrentPt = mMap.getTarget();
                if (mMap.getProjection().mProjection != null && mCurrentPt != null) {
                    updateFence(getFanceRadius());
                }
            }
        });
        if (GlobalData.getCar() == null) {
            return;
        }
        // Both requests are sent together, so their replies may arrive in either order.
        getLocation();
        getGeoZoneInfo();
    }

    private ObjectHttpResponseHandler<PackageModel<Car>> getLocationObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel<Car>>() {
        @Override
        public void onSuccess(PackageModel<Car> packageModel) {
            closeProgressDialog();
            if (packageModel.code != 0) {
                showToast(packageModel.msg);
                return;
            }
            mCurrentGpsPt = new MyLatLng(packageModel.data.lat, packageModel.data.lng);
            // Car coordinates are converted into the map's system before use.
            mCurrentPt = mCurrentGpsPt.gpsConversion(mCurrentGpsPt);
            // Once a marker exists and the converted position equals the last one, the camera
            // recentres on it and the radius resets to MIN. Otherwise the new position is
            // remembered.
            if (mMarkerStart != null && mCurrentPt.latitude == mCurrentLocationPt.latitude && mCurrentPt.longitude == mCurrentLocationPt.longitude) {
                MyCameraUpdate u = new MyCameraUpdate();
                u.newLatLng(mCurrentPt);
                mMap.moveCamera(u);
                setFenceRadius(MIN);
            } else {
                mCurrentLocationPt = new MyLatLng(mCurrentPt.latitude, mCurrentPt.longitude);
            }
            if (mCurrentLocationPt != null) {
                initOverlay(mCurrentLocationPt);
            }
            // mCurrentGpsPt was assigned just above, so this block runs on each successful reply.
            // The camera centres on the car at zoom 15, and the circle is drawn at MIN meters
            // without moving the seek bar.
            if (null != mCurrentGpsPt || (null == mGeom || null == mGeom.point)) {
                MyCameraUpdate u = new MyCameraUpdate().newLatLngZoom(mCurrentLocationPt, 15);
                mMap.moveCamera(u);
                updateFence(MIN);
            }
        }

        @Override
        public void onFailure(int statusCode, String error_msg, Throwable t) {
            closeProgressDialog();
        }
    };

    private ObjectHttpResponseHandler<PackageModel<GEOBean>> mGetFenceObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel<GEOBean>>() {
        @Override
        public void onSuccess(PackageModel<GEOBean> packageModel) {
            closeProgressDialog();
            // A saved fence is applied only when code is 0 and both data and geom are present. An
            // error code clears the centre.
            if (packageModel.code == 0) {
                if (packageModel.data != null) {
                    if (packageModel.data.geom != null) {
                        mGeom = packageModel.data.geom;
                        setWeilan();
                    }
                }
            } else {
                mCurrentPt = null;
                showToast(packageModel.msg);
            }
            // setWeilan sets a centre only for a fence with points. With no centre, the car
            // position is requested instead.
            if (null == mCurrentPt) {
                getLocation();
            }
        }

        @Override
        public void onFailure(int statusCode, String error_msg, Throwable t) {
            closeProgressDialog();
        }
    };

    private ObjectHttpResponseHandler<PackageModel> mSaveFenceObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel>() {
        @Override
        public void onSuccess(PackageModel packageModel) {
            closeProgressDialog();
            if (packageModel.code == 0) {
                // Clearing the cache makes the next switch to the fence view fetch the newly saved
                // fence. The toggle and icon return to their starting state.
                mGeom = null;
                mIsChange = false;
                if (mChange != null) {
                    mChange.setBackgroundResource(R.drawable.location_car);
                }
                showToast(getString(R.string.save_successful));
            } else {
                showToast(packageModel.msg);
            }
        }

        @Override
        public void onFailure(int statusCode, String error_msg, Throwable t) {
            closeProgressDialog();
        }
    };

    private void getLocation() {
        // The dialog appears only once a marker exists. The first call runs alongside
        // getGeoZoneInfo, which shows its own dialog.
        if (mMarkerStart != null) {
            showProgressDialog(getString(R.string.obtaining_location));
        }
        RequestApi.User.getLocation(this, GlobalData.getUser().id, GlobalData.getCar().imei, getLocationObjectHttpResponseHandler);
    }

    private void getGeoZoneInfo() {
        showProgressDialog(getString(R.string.operation_loading));
        RequestApi.Device.getGeoZoneInfo(this, GlobalData.getUser().id, GlobalData.getCar().imei, mGetFenceObjectHttpResponseHandler);
    }

    private void saveGeoZone() {
        if (mCurrentPt == null) {
            showToast(getString(R.string.none_latlng));
            return;
        }
        // The camera-derived centre is sent as is, without conversion.
        mCurrentGpsPt = mCurrentPt;
        // These checks repeat the bounds that the seek bar already enforces.
        if (getFanceRadius() < MIN) {
            showToast(getString(R.string.check_fence_large_range, MIN));
            return;
        }
        if (getFanceRadius() > MAX) {
            showToast(getString(R.string.check_fence_small_range, MAX));
            return;
        }
        showProgressDialog("");
        // The radius is sent as text and the centre as a parenthesised lat,lng pair; for example,
        // a 1200 m fence is sent as 1200.
        RequestApi.Device.saveGeoZone(this, GlobalData.getUser().id, GlobalData.getCar().imei, Constant.MAP_TYPE, getFanceRadius() + "", "(" + mCurrentGpsPt.latitude + "," + mCurrentGpsPt.longitude + ")", "geozone", mSaveFenceObjectHttpResponseHandler);
    }

    /**
     * 初始化图层
     */

    public void initOverlay(MyLatLng myLatLng) {
        // add marker overlay
        mMap.clear();
        // Clearing the map above removes earlier overlays, so only this one marker remains. mBd
        // must already be set by onMapReady.
        MyMarkerOptions oStart = new MyMarkerOptions().position(myLatLng).icon(mBd);
        mMarkerStart = mMap.addMarker(oStart);
    }

    private void zoom(float num) {
        // A value of 0 from updateFence means the fence did not change, which ends the zoom loop.
        if (num == 0) {
            return;
        }
        // Keeps the circle's pixel radius between an eighth and a quarter of the screen width;
        // with a 1080-pixel width that is 135 to 270 pixels. Each step zooms one level and
        // re-checks 100 ms later through mHandler until the radius falls in that band.
        if (num > GlobalData.screenWidth / 4) {
            // fence too large on screen: zoom out
            MyCameraUpdate u1 = new MyCameraUpdate();
            mMap.moveCamera(u1.zoomOut());
            sendMessageDelayed(mHandler, 0, 100);
        } else if (num < GlobalData.screenWidth / 8) {
            // fence too small on screen: zoom in
            MyCameraUpdate u1 = new MyCameraUpdate();
            mMap.moveCamera(u1.zoomIn());
            sendMessageDelayed(mHandler, 0, 100);
        }
    }

    // re-checks the fence size on screen after a zoom step
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops any queued duplicate, so only one check is pending per step.
            removeMessages(0);
            if (!isFinishing()) {
                // Measures the stored meter radius in pixels at the new zoom level and feeds the
                // result back into zoom.
                int radius = MapUtil.metersToEquatorPixels(mMap, mCurrentPt, mFenceView.mRadiusText);
                zoom(radius);
            }
        }
    };

    /**
     * Converts the meter radius to pixels at the current camera, updates the FenceView and returns
     * the pixel radius.
     */
    private float updateFence(int radius) {
        int weilanRadius = MapUtil.metersToEquatorPixels(mMap, mCurrentPt, radius);
        // Returns 0 when the circle is already placed and both the meter and pixel radius match,
        // so callers skip zooming.
        if (mFenceView.mCx > 0 && mFenceView.mRadiusText == radius && mFenceView.mRadius == weilanRadius) {
            return 0;
        }
        Point p = mMap.getProjection().toScreenLocation(mMap.getTarget());
        // The circle centre is fixed once, at the screen position of the first camera target;
        // later calls only change its size.
        if (mFenceView.mCx == 0 && mFenceView.mCy == 0) {
            mFenceView.mCx = p.x;
            mFenceView.mCy = p.y;
            mFenceView.setXY();
        }
        mFenceView.mRadiusText = radius;
        mFenceView.mRadius = weilanRadius;
        mFenceView.mNameText = " ";
        mFenceView.postInvalidate();
        // Callers compare this pixel radius against the screen width.
        return mFenceView.mRadius;
    }

    /**
     * Runs 500 ms after setWeilan moves the camera and restores the saved radius.
     */
    private Handler mSetWeilangHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // The radius arrives as text and is truncated: 1500.7 becomes 1500 m, stored as
                // progress 1300. The SeekBar clamps values outside 0..4800, and a missing or
                // unreadable radius falls back to MIN.
                setFenceRadius((int) Double.parseDouble(mGeom.radius));
            } catch (NumberFormatException | NullPointerException e) {
                e.printStackTrace();
                setFenceRadius(MIN);
            }
            // setProgress does not notify the listener when the value is unchanged, so the fence
            // is redrawn explicitly here.
            updateFence(getFanceRadius());
        }
    };

    /**
     * change to fence view
     */
    public void setWeilan() {
        // Only the first point is used as the centre; a fence with no points leaves the view
        // unchanged.
        if (mGeom.point != null && mGeom.point.size() > 0) {
            if (mCurrentLocationPt != null) {
                initOverlay(mCurrentLocationPt);
            }
            GeomPoint mPoint = mGeom.point.get(0);
            mCurrentGpsPt = new MyLatLng(mPoint.lat, mPoint.lng);
            // The saved point is used without gpsConversion, unlike the car position.
            mCurrentPt = mCurrentGpsPt;
            MyCameraUpdate u = new MyCameraUpdate();
            u.newLatLng(mCurrentPt);
            mMap.moveCamera(u);
            try {
                sendMessageDelayed(mSetWeilangHandler, 0, 500);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setFenceRadius(MIN);
            }
        }
    }

    private void setFenceRadius(int num) {
        // Stored as an offset from MIN: 1200 m becomes progress 1000.
        mFenceSizeBar.setProgress(num - MIN);
    }

    private int getFanceRadius() {
        // Inverse of setFenceRadius: progress 1000 reads back as 1200 m.
        return mFenceSizeBar.getProgress() + MIN;
    }

    @Override
    public void onMapLoaded() {
        mMap.onLowMemory();
    }

    @OnClick({R.id.nav_back_btn, R.id.nav_right_btn, R.id.change, R.id.changeMapType})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change:
                if (GlobalData.getCar() == null) {
                    break;
                }
                // When false, the tap shows the car location and the icon switches to the fence.
                // When true, the tap shows the cached fence, fetching it if needed.
                if (!mIsChange) {
                    getLocation();
                    mChange.setBackgroundResource(R.drawable.location_weilan);
                } else {
                    if (mGeom == null) {
                        getGeoZoneInfo();
                    } else {
                        setWeilan();
                    }
                    mChange.setBackgroundResource(R.drawable.location_car);
                }
                mIsChange = !mIsChange;
                break;
            case R.id.nav_right_btn:
                if (GlobalData.getCar() != null) {
                    saveGeoZone();
                }
                break;
            case R.id.nav_back_btn:
                finish();
                break;
            case R.id.changeMapType:
                if (mMap.getMainMap() != null) {
                    MapUtil.changeMapType(mMap, findViewById(R.id.changeMapType));
                }
                break;
            // Plus and minus reach this method through setOnClickListener in initView. A single
            // tap changes the radius by 10 m within MIN..MAX.
            case R.id.plus:
                int mProgress = getFanceRadius();
                mProgress = mProgress + 10;
                if (mProgress > MAX) {
                    mProgress = MAX;
                }
                setFenceRadius(mProgress);
                break;
            case R.id.minus:
                mProgress = getFanceRadius();
                mProgress = mProgress - 10;
                if (mProgress < MIN) {
                    mProgress = MIN;
                }
                setFenceRadius(mProgress);
                break;
        }
    }

    @Override
    public void onPause() {
        // The map view follows the activity lifecycle, so pause and resume are forwarded to it.
        mMap.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mMap.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Stops a pending zoom check or fence load from running against a destroyed map.
        mHandler.removeMessages(0);
        mSetWeilangHandler.removeMessages(0);
        mMap.onDestroy();
        super.onDestroy();
    }
}

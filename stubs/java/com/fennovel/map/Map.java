// Stand-in for the map SDK wrapper: the map; keeps its state, projects with Web Mercator, calls the listeners and draws on a plain view (geocoding, search, routing, panorama answer from their input).
package com.fennovel.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fennovel.map.listener.OnCameraChangeListener;
import com.fennovel.map.listener.OnGetAddressCallback;
import com.fennovel.map.listener.OnInfoWindowClickListener;
import com.fennovel.map.listener.OnMapLoadedCallback;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.fennovel.map.listener.OnMapStatusChangeCallBack;
import com.fennovel.map.listener.OnMarkerClickListener;
import com.fennovel.map.listener.OnMyRoutePlanCallback;
import com.fennovel.map.listener.OnPanoramaReadyCallback;
import com.fennovel.map.listener.OnSearchResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the map's state (camera target and zoom, markers, polylines, info window, map type, traffic flag),
 * projects with Web Mercator, calls back the screens' listeners and draws on a plain view put into the
 * layout's container. Geocoding, place search, route planning and the panorama are plain stand-ins that
 * answer from their input.
 */
public class Map {
    static final double EARTH_RADIUS = 6378137.0;
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;
    private static final int TILE_SIZE = 256;
    private static final String KEY_LAT = "com.fennovel.map.lat";
    private static final String KEY_LNG = "com.fennovel.map.lng";
    private static final String KEY_ZOOM = "com.fennovel.map.zoom";

    /** The map view, as returned by getMap. */
    public View mMapView;

    private MyMapView mView;
    private boolean mFailed;
    private boolean mDestroyed;
    private boolean mLoaded;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private double mLat;
    private double mLng;
    private float mZoom = MIN_ZOOM;
    int mMapType = 1;
    private boolean mTraffic;
    final List<MyMarker> mMarkers = new ArrayList<MyMarker>();
    final List<MyPolyline> mPolylines = new ArrayList<MyPolyline>();
    private boolean mShowLocation;
    private boolean mShowPhone = true;

    private MyLatLng mInfoLatLng;
    private MyMarker mInfoMarker;
    int mInfoYOffset;

    private View mPanoramaView;

    private OnMapReadyCallback mReadyCallback;
    private OnMapLoadedCallback mLoadedCallback;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMapStatusChangeCallBack mStatusChangeCallBack;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnPanoramaReadyCallback mPanoramaCallback;

    public Map() {
    }

    /**
     * Makes the map view and puts it into the container (a ViewGroup gets it as a full-size child; any
     * other view is replaced by it in its parent). Without a container the map is unusable: isNull().
     */
    public View getMap(Context context, View container, Bundle savedInstanceState) {
        mView = new MyMapView(context, this);
        mMapView = mView;
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            mLat = savedInstanceState.getDouble(KEY_LAT);
            mLng = savedInstanceState.getDouble(KEY_LNG);
            mZoom = clampZoom(savedInstanceState.getFloat(KEY_ZOOM));
        }
        ViewGroup.LayoutParams full = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).addView(mView, full);
        } else if (container != null && container.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) container.getParent();
            int index = parent.indexOfChild(container);
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            parent.removeViewAt(index);
            mView.setId(container.getId());
            parent.addView(mView, index, lp != null ? lp : full);
        } else {
            mFailed = true;
        }
        postReady();
        return mView;
    }

    public boolean isNull() {
        return mFailed || mDestroyed;
    }

    public void setOnMapReadyCallback(OnMapReadyCallback callback) {
        mReadyCallback = callback;
        postReady();
    }

    private void postReady() {
        if (mView == null || mFailed || mReadyCallback == null) {
            return;
        }
        final OnMapReadyCallback callback = mReadyCallback;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    callback.onMapReady();
                }
            }
        });
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mLoadedCallback = callback;
        if (mLoaded) {
            postLoaded();
        }
    }

    void onViewSized(int width, int height) {
        if (!mLoaded && width > 0 && height > 0) {
            mLoaded = true;
            postLoaded();
        }
    }

    private void postLoaded() {
        final OnMapLoadedCallback callback = mLoadedCallback;
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    callback.onMapLoaded();
                }
            }
        });
    }

    /** This view draws no zoom buttons, so there is nothing to hide. */
    public void hideZoomControl() {
    }

    // ---- camera ----

    /** The wrapper keeps the map's state itself, so it is its own main map; null without a map view. */
    public Map getMainMap() {
        return mView == null || isNull() ? null : this;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public float getZoom() {
        return mZoom;
    }

    public MyLatLng getTarget() {
        return new MyLatLng(mLat, mLng);
    }

    public void moveCamera(MyCameraUpdate update) {
        if (update == null) {
            return;
        }
        MyLatLng target = update.mTarget;
        float zoom = Float.isNaN(update.mZoom) ? mZoom + update.mZoomBy : update.mZoom;
        notifyStart();
        if (target != null) {
            mLat = target.latitude;
            mLng = target.longitude;
        }
        mZoom = clampZoom(zoom);
        notifyChange();
        notifyFinish();
    }

    /** Jumps like moveCamera: this view has no animation frames. */
    public void animateCamera(MyCameraUpdate update) {
        moveCamera(update);
    }

    public void zoomIn() {
        moveCamera(new MyCameraUpdate().zoomIn());
    }

    public void zoomOut() {
        moveCamera(new MyCameraUpdate().zoomOut());
    }

    /** Moves the camera so that all points fit in the view. */
    public void setCenter(List<MyLatLng> points) {
        if (points == null || points.isEmpty()) {
            return;
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (MyLatLng p : points) {
            double x = MyProjection.worldX(p.longitude, 1);
            double y = MyProjection.worldY(p.latitude, 1);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        MyCameraUpdate update = new MyCameraUpdate();
        MyLatLng center = new MyLatLng(MyProjection.latOf((minY + maxY) / 2, 1), MyProjection.lngOf((minX + maxX) / 2, 1));
        int width = mView == null ? 0 : mView.getWidth();
        int height = mView == null ? 0 : mView.getHeight();
        double margin = 40 * density();
        double fitW = width - 2 * margin;
        double fitH = height - 2 * margin;
        if (fitW > 0 && fitH > 0 && (maxX > minX || maxY > minY)) {
            // world size (at zoom 0, in units of one world) that the box may take
            double scale = Math.min(maxX > minX ? fitW / (maxX - minX) : Double.MAX_VALUE,
                    maxY > minY ? fitH / (maxY - minY) : Double.MAX_VALUE);
            update.newLatLngZoom(center, (float) (Math.log(scale / tileSize()) / Math.log(2)));
        } else {
            update.newLatLng(center);
        }
        moveCamera(update);
    }

    /** Shows the point given as the phone's position and centres the map on it. (0,0) means unknown. */
    public void location(MyLatLng position) {
        if (position == null || (position.latitude == 0 && position.longitude == 0)) {
            return;
        }
        MyLocation.setLastPosition(position);
        moveCamera(new MyCameraUpdate().newLatLng(position));
    }

    /** Shows the phone's position (the last one given to location()), unless setIsShowPhone(false). */
    public void myLocation() {
        mShowLocation = true;
        refresh();
    }

    public void hinitLocation() {
        mShowLocation = false;
        refresh();
    }

    public void setIsShowPhone(boolean show) {
        mShowPhone = show;
        refresh();
    }

    MyLatLng phonePosition() {
        return mShowLocation && mShowPhone ? MyLocation.getLastPosition() : null;
    }

    public MyProjection getProjection() {
        int width = mView == null ? 0 : mView.getWidth();
        int height = mView == null ? 0 : mView.getHeight();
        return new MyProjection(mView, mLat, mLng, worldSize(mZoom), width, height);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMapStatusChangeCallBack(OnMapStatusChangeCallBack callBack) {
        mStatusChangeCallBack = callBack;
    }

    void dragStart() {
        notifyStart();
    }

    void dragBy(float dx, float dy) {
        double world = worldSize(mZoom);
        double x = MyProjection.worldX(mLng, world) + dx;
        double y = MyProjection.worldY(mLat, world) + dy;
        x = ((x % world) + world) % world;
        mLng = MyProjection.lngOf(x, world);
        mLat = MyProjection.latOf(Math.max(0, Math.min(world, y)), world);
        notifyChange();
    }

    void dragEnd() {
        notifyFinish();
    }

    private void notifyStart() {
        if (mStatusChangeCallBack != null) {
            mStatusChangeCallBack.onMapStatusChangeStart(new MapChange(getTarget(), mZoom));
        }
    }

    private void notifyChange() {
        refresh();
        if (mStatusChangeCallBack != null) {
            mStatusChangeCallBack.onMapStatusChange(new MapChange(getTarget(), mZoom));
        }
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(new MyCameraPosition(getTarget(), mZoom));
        }
    }

    private void notifyFinish() {
        if (mStatusChangeCallBack != null) {
            mStatusChangeCallBack.onMapStatusChangeFinish(new MapChange(getTarget(), mZoom));
        }
    }

    private float clampZoom(float zoom) {
        if (Float.isNaN(zoom)) {
            return mZoom;
        }
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private float density() {
        return mView == null ? 1f : mView.density();
    }

    private double tileSize() {
        return TILE_SIZE * density();
    }

    private double worldSize(float zoom) {
        return tileSize() * Math.pow(2, zoom);
    }

    // ---- map type and traffic ----

    /** 1 = normal, 2 = satellite. */
    public void setMapType(int type) {
        mMapType = type;
        refresh();
    }

    public int getMapType() {
        return mMapType;
    }

    /** Traffic layer on; there is no traffic data here, so only the setting changes. */
    public void openTmc() {
        mTraffic = true;
    }

    public void closeTmc() {
        mTraffic = false;
    }

    // ---- overlays ----

    public MyMarker addMarker(MyMarkerOptions options) {
        MyMarker marker = new MyMarker(this, options);
        mMarkers.add(marker);
        refresh();
        return marker;
    }

    public MyPolyline addPolyline(MyPolylineOptions options) {
        MyPolyline line = new MyPolyline(this, options);
        mPolylines.add(line);
        refresh();
        return line;
    }

    void removePolyline(MyPolyline line) {
        mPolylines.remove(line);
        refresh();
    }

    /** Removes all markers, polylines and the info window. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        hideInfoWindow();
        refresh();
    }

    void markerClicked(MyMarker marker) {
        if (mMarkerClickListener != null) {
            mMarkerClickListener.onMarkerClick(marker);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    // ---- info window ----

    /** Shows a view above a point; yOffset moves its bottom edge (negative = up). */
    public void showWindowInfo(MyLatLng position, View view, int yOffset) {
        hideInfoWindow();
        if (mView == null || view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        FrameLayout holder = new FrameLayout(mView.getContext());
        holder.addView(view);
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoWindowClickListener != null) {
                    mInfoWindowClickListener.onInfoWindowClick(mInfoMarker);
                }
            }
        });
        mInfoLatLng = position;
        mInfoMarker = null;
        mInfoYOffset = yOffset;
        mView.mInfoHolder = holder;
        mView.addView(holder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void anchorInfoWindow(MyMarker marker) {
        if (mView != null && mView.mInfoHolder != null) {
            mInfoMarker = marker;
            refresh();
        }
    }

    MyLatLng infoWindowPosition() {
        return mInfoMarker != null ? mInfoMarker.mMyLatLng : mInfoLatLng;
    }

    public void hideInfoWindow() {
        if (mView != null && mView.mInfoHolder != null) {
            mView.removeView(mView.mInfoHolder);
            mView.mInfoHolder = null;
        }
        mInfoLatLng = null;
        mInfoMarker = null;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    void refresh() {
        if (mView != null) {
            mView.requestLayout();
            mView.invalidate();
        }
    }

    // ---- outside services: plain stand-ins answering from their input ----

    /** Reverse geocoding: the address is made from the coordinates; emptyText when there is no point. */
    public static void getAddress(Context context, MyLatLng latLng, String langFlag, String emptyText,
                                  int parseOption, String googleKey, final OnGetAddressCallback callback) {
        final String address = latLng == null ? emptyText : addressOf(latLng);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onGetAddress(address);
            }
        });
    }

    static String addressOf(MyLatLng p) {
        return String.format(Locale.US, "%.6f, %.6f", p.latitude, p.longitude);
    }

    /**
     * Place suggestions: there is no place data here, so only a keyword that is itself a position
     * ("lat, lng", the form getAddress answers) is found, as the place at that point.
     */
    public void searchSugget(String keyword, OnSearchResultListener listener) {
        List<LocationResult> found = new ArrayList<LocationResult>();
        String[] parts = keyword == null ? new String[0] : keyword.split(",");
        if (parts.length == 2) {
            try {
                double lat = Double.parseDouble(parts[0].trim());
                double lng = Double.parseDouble(parts[1].trim());
                if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
                    found.add(placeAt(new MyLatLng(lat, lng)));
                }
            } catch (NumberFormatException e) {
                // not a position: no place
            }
        }
        answer(listener, found);
    }

    /** Places near a point: there is no place data here, so the one place found is the point itself. */
    public void searchPoi(MyLatLng position, OnSearchResultListener listener) {
        List<LocationResult> found = new ArrayList<LocationResult>();
        if (position != null) {
            found.add(placeAt(position));
        }
        answer(listener, found);
    }

    private static LocationResult placeAt(MyLatLng p) {
        LocationResult place = new LocationResult();
        place.keywords = addressOf(p);
        place.address = addressOf(p);
        place.latLng = new MyLatLng(p.latitude, p.longitude);
        return place;
    }

    private void answer(final OnSearchResultListener listener, final List<LocationResult> found) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSearchResult(found);
            }
        });
    }

    /**
     * Route planning: the route is the straight line between the two points. The callback runs
     * first, then the route (line, start and end markers) is drawn.
     */
    public void routePlan(final MyLatLng from, final MyLatLng to, final int startIcon, final int endIcon,
                          int mode, final OnMyRoutePlanCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (from == null || to == null || mDestroyed) {
                    callback.onFailure();
                    return;
                }
                callback.onSuccess();
                List<MyLatLng> line = new ArrayList<MyLatLng>();
                line.add(from);
                line.add(to);
                addPolyline(new MyPolylineOptions().width((int) (6 * density())).color(0xff3f7ee8).addAll(line));
                addMarker(new MyMarkerOptions().position(from).icon(new MyBitmapDescriptor(startIcon)));
                addMarker(new MyMarkerOptions().position(to).icon(new MyBitmapDescriptor(endIcon)));
                setCenter(line);
            }
        });
    }

    /** Great-circle distance in metres. */
    public static double getDistance(MyLatLng a, MyLatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---- panorama: no street imagery here ----

    /** Adds an empty, hidden panorama area to the parent. */
    public void getPanorama(Context context, ViewGroup.LayoutParams params, ViewGroup parent, Bundle savedInstanceState) {
        if (parent == null) {
            return;
        }
        mPanoramaView = new View(context);
        mPanoramaView.setVisibility(View.GONE);
        parent.addView(mPanoramaView, params);
    }

    public void setOnPanoramaReadyCallback(OnPanoramaReadyCallback callback) {
        mPanoramaCallback = callback;
    }

    public boolean isHavePanorama(MyLatLng position) {
        return false;
    }

    /** Reports the start and then the failure of the load: there is no panorama at any point. */
    public void showPanorama(final double lat, final double lng) {
        final OnPanoramaReadyCallback callback = mPanoramaCallback;
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoadPanoramaBegin();
                callback.onLoadPanoramaError("no panorama at " + addressOf(new MyLatLng(lat, lng)));
            }
        });
    }

    public void showPanoramaView() {
        if (mPanoramaView != null) {
            mPanoramaView.setVisibility(View.VISIBLE);
        }
    }

    public void hintPanoramaView() {
        if (mPanoramaView != null) {
            mPanoramaView.setVisibility(View.GONE);
        }
    }

    // ---- lifecycle ----

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble(KEY_LAT, mLat);
        outState.putDouble(KEY_LNG, mLng);
        outState.putFloat(KEY_ZOOM, mZoom);
    }

    public void onDestroy() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        mMarkers.clear();
        mPolylines.clear();
    }
}

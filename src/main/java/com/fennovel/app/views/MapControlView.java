/*
 * Overlays the map with controls for layer type, traffic, panorama, zoom, location and refresh.
 * XML attributes decide which controls are shown. Layer and traffic toggles act on the Map
 * directly. Panorama, location and refresh go to callbacks the host must set. After the first
 * layout pass, the view adds up the heights of the visible controls for getChildViewTotalHeight.
 */
package com.fennovel.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fennovel.app.MainApplication;
import com.fennovel.app.R;
import com.fennovel.app.common.Functions;
import com.fennovel.map.Map;
import com.fennovel.map.MapChange;
import com.fennovel.map.listener.OnMapStatusChangeCallBack;

public class MapControlView extends RelativeLayout implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private CheckBox mCb_change;// 切换图层
    private CheckBox mCb_traffic;// 实时路况
    private ImageButton mIv_zoom_in;// 放大
    private ImageButton mIv_zoom_out;// 缩小
    private ImageView mIv_location;//我的位置
    private CheckBox mCb_panorama;// 360全景
    public ImageView mIv_loading;//刷新界面

    private boolean mChangeVisiable;// 切换图层
    private boolean mTrafficVisiable;// 实时路况
    private boolean mPanoramaVisiable;// 360全景
    private boolean mZoomVisiable;// 放大缩小
    private boolean mLocationVisiable;// 定位

    private View mZoom;
    private Map mMap;
    private boolean isAddClick = true;
    private Context mContext;
    private float variablePadding = 0;

    private RefreshCallback mRefreshCallback;
    private LocationCallback mLocationCallback;
    private PanoramaCallback mPanoramaCallback;


    /**
     * The value is computed when the class loads, so MainApplication.getInstance() must already
     * return a live instance by then.
     */
    public final static int DEFAULTPADDING = Functions.dip2px(
            MainApplication.getInstance(), 10);
    public static final int DEFAULTPADDINGTOP = 6;
    public final static int DEFAULTPADDINGBOTTOM = Functions.dip2px(
            MainApplication.getInstance(), 46);

    private int mChildViewTotalHeight;
    private LoadingView mLoadingView;
    RelativeLayout changeParent;
    RelativeLayout trafficParent;
    RelativeLayout panoramaParent;

    public MapControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Padding is fixed here regardless of XML padding; the variablePadding attribute is read
        // but not applied in this class.
        setPadding(DEFAULTPADDING,DEFAULTPADDINGTOP,DEFAULTPADDING,DEFAULTPADDINGBOTTOM);
        mContext = context;
        // In the layout editor none of the setup below runs, so every child field stays null.
        if (!isInEditMode()) {
            TypedArray ta = getResources().obtainAttributes(attrs,
                    R.styleable.MapControlView);
            // Each visibility flag defaults to true when the attribute is absent.
            mChangeVisiable = ta.getBoolean(
                    R.styleable.MapControlView_changeVisiable, true);
            mTrafficVisiable = ta.getBoolean(
                    R.styleable.MapControlView_trafficVisiable, true);
            mPanoramaVisiable = ta.getBoolean(
                    R.styleable.MapControlView_panoramaVisiable, true);
            mZoomVisiable = ta.getBoolean(
                    R.styleable.MapControlView_zoomVisiable, true);
            mLocationVisiable = ta.getBoolean(
                    R.styleable.MapControlView_locationVisiable, true);
            variablePadding = ta.getDimension(
                    R.styleable.MapControlView_variablePadding, 0);
            ta.recycle();
            View view = LayoutInflater.from(context).inflate(
                    R.layout.mapcontralview, this, true);
            mCb_change = (CheckBox) view.findViewById(R.id.id_change);
            mCb_traffic = (CheckBox) view.findViewById(R.id.id_traffic);
            mCb_panorama = (CheckBox) view.findViewById(R.id.id_panorama);
            mIv_zoom_in = (ImageButton) view.findViewById(R.id.id_zoom_in);
            mIv_zoom_out = (ImageButton) view.findViewById(R.id.id_zoom_out);
            mIv_location = (ImageView) view.findViewById(R.id.id_location);
            mIv_loading = (ImageView) view.findViewById(R.id.id_loading);
            mLoadingView = (LoadingView) view.findViewById(R.id.device_home_foot_loadingview);

            mZoom = findViewById(R.id.id_zoom);

            changeParent = (RelativeLayout) view.findViewById(R.id.change_parent);
            trafficParent = (RelativeLayout) view.findViewById(R.id.traffic_parent);
            panoramaParent = (RelativeLayout) view.findViewById(R.id.panorama_parent);


            if (!mChangeVisiable) {
                changeParent.setVisibility(View.GONE);
            }

            if (!mTrafficVisiable) {
               trafficParent.setVisibility(View.GONE);
            }

            if (!mPanoramaVisiable){
                panoramaParent.setVisibility(View.GONE);
            }

            if (!mZoomVisiable) {
                mZoom.setVisibility(View.GONE);
            }

            // mLocationVisiable hides both the location button and the refresh button; the refresh
            // button has no flag of its own.
            if (!mLocationVisiable) {
                mIv_location.setVisibility(View.GONE);
            }

            if (!mLocationVisiable){
                mIv_loading.setVisibility(View.GONE);
            }
            mCb_change.setOnCheckedChangeListener(this);
            mCb_traffic.setOnCheckedChangeListener(this);
            mCb_panorama.setOnCheckedChangeListener(this);
            mIv_zoom_in.setOnClickListener(this);
            mIv_zoom_out.setOnClickListener(this);
            mIv_location.setOnClickListener(this);
            mIv_loading.setOnClickListener(this);
            // The layout listener is needed because measured heights are only known after the
            // first layout pass.
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener first makes the height sum run only once; a later layout would
        // otherwise add to it again.
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
            if (mChangeVisiable){
                // The change, traffic and panorama groups each add their height plus
                // DEFAULTPADDING; the zoom group adds only its own height.
                mChildViewTotalHeight +=  changeParent.getMeasuredHeight()+DEFAULTPADDING;
            }

            if (mTrafficVisiable){
                mChildViewTotalHeight += trafficParent.getMeasuredHeight() + DEFAULTPADDING;
            }

            if (mPanoramaVisiable){
                mChildViewTotalHeight += panoramaParent.getMeasuredHeight() + DEFAULTPADDING;
            }

            if (mZoomVisiable){
                mChildViewTotalHeight += mZoom.getMeasuredHeight();
            }
    }

    /**
     * 设置地图
     *
     * @param map
     * @param isNormal 未使用
     */
    public void setMap(Map map, boolean isNormal) {
        // Unlike setMap(Map), this registers no status callback, so the zoom buttons only refresh
        // after the zoom buttons themselves are clicked.
        mMap = map;
    }

    public void setMap(Map map) {
        mMap = map;
        mMap.setOnMapStatusChangeCallBack(new OnMapStatusChangeCallBack() {
            @Override
            public void onMapStatusChangeStart(MapChange dChange) {
            }

            @Override
            public void onMapStatusChangeFinish(MapChange dChange) {
            }

            @Override
            public void onMapStatusChange(MapChange dChange) {
                // Each map change re-checks the zoom limits so the zoom buttons follow gestures as
                // well as clicks.
                controlZoom();

            }
        });
    }

    public void controlZoom() {

        // isNull() covers a Map wrapper that exists but has no underlying map.
        if (mMap == null || mMap.isNull()){
            return;
        }
        // Both buttons are reset to enabled first, so a button disabled at a limit comes back once
        // the zoom moves away.
        mIv_zoom_out.setImageResource(R.drawable.main_home_map_scale_out_selector);
        mIv_zoom_out.setEnabled(true);
        mIv_zoom_in.setImageResource(R.drawable.main_home_map_scale_in_selector);
        mIv_zoom_in.setEnabled(true);
        // Because of the else-if, at most one button is disabled at a time.
        if (mMap.getZoom() >= mMap.getMainMap().getMaxZoomLevel()) {
            mIv_zoom_in.setImageResource(R.drawable.main_home_map_scale_p_in);
            mIv_zoom_in.setEnabled(false);
        } else if (mMap.getZoom() <= mMap.getMainMap().getMinZoomLevel()) {
            mIv_zoom_out.setImageResource(R.drawable.main_home_map_scale_p_out);
            mIv_zoom_out.setEnabled(false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every toggle is ignored without a usable map, even panorama, which only calls the
        // callback.
        if (mMap == null || mMap.isNull()){
            return;
        }
        switch (buttonView.getId()) {
            case R.id.id_change:// 切换显示模式
                if (isChecked) {
                    mMap.setMapType(2);// 卫星图
                } else {
                    mMap.setMapType(1);// 普通地图
                }
                break;
            case R.id.id_traffic:// 实时路况
                if (isChecked) {
                    mMap.openTmc();
                } else {
                    mMap.closeTmc();
                }
                break;
            case R.id.id_panorama:
                if (isChecked) {
                    // setPanoramaCallback must be called before the panorama box is toggled, or
                    // this call throws a NullPointerException.
                    mPanoramaCallback.openPanorama();
                } else {
                    mPanoramaCallback.closePanorama();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (mMap == null || mMap.isNull()){
            return;
        }
        switch (v.getId()) {
            case R.id.id_zoom_in:// 放大
                isAddClick = true;
                mMap.zoomIn();
                // Checking the limits right after zooming greys out the button at once when a
                // limit is reached.
                controlZoom();
                break;
            case R.id.id_zoom_out:// 缩小
                isAddClick = false;
                mMap.zoomOut();
                controlZoom();
                break;
            case R.id.id_location:// 定位
                // The location and refresh callbacks are not null-checked, so they must be set
                // before these buttons can be clicked.
                mLocationCallback.location();
                break;
            case R.id.id_loading://刷新界面
                mRefreshCallback.refresh();
                break;
            default:
                break;
        }
    }

    public interface RefreshCallback{
        void refresh();
    }

    public void setRefreshCallback(RefreshCallback callback){
        mRefreshCallback = callback;
    }


    public interface LocationCallback{
        void location();
    }

    public void setLocationCallback(LocationCallback locationCallback){
        mLocationCallback = locationCallback;
    }

    public interface PanoramaCallback{
        void openPanorama();
        void closePanorama();
    }

    public void setPanoramaCallback(PanoramaCallback callback){
        mPanoramaCallback = callback;
    }

    /**
     * Calling setChecked on the returned box fires onCheckedChanged when the state changes, which
     * opens or closes the panorama callback.
     */
    public CheckBox getPanoramaControl(){
        return mCb_panorama;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Returns 0 until the first global layout has run.
     */
    public int getChildViewTotalHeight(){
        return mChildViewTotalHeight;

    }
}

/*
 * Lets the user place a circular fence on a map, either editing an existing fence ("manipulation"
 * 2) or creating a new one (3), and submits it to the server. onCreate builds the map and reads
 * the extras, then onMapReady registers the camera and load callbacks and requests the device
 * location, whose response drops a marker and, when creating, centers the camera. The fence radius
 * in meters lives only in the seek bar progress (offset by MIN), and every change to it goes
 * through updateFence, which converts meters to pixels and redraws FenceView. zoom then steps the
 * map zoom until the circle fits a screen-width band, re-checking through handler message 0.
 * Keyword search results can re-center the fence, and the complete button checks the name and
 * radius before sending a create or edit request.
 */
package com.fennovel.app.modules.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainApplication;
import com.fennovel.app.R;
import com.fennovel.app.common.CheckForm;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.MapUtil;
import com.fennovel.app.entitys.CarFenceModel;
import com.fennovel.app.entitys.FenceAlert;
import com.fennovel.app.entitys.GeomPoint;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.setting.adapter.SearchResultAdapter;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.CustomDialog;
import com.fennovel.app.views.FenceView;
import com.fennovel.app.views.LongClickButton;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.fennovel.map.LocationResult;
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
import com.fennovel.map.listener.OnSearchResultListener;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

@ContentView(R.layout.map_add_fence)
public class SetFenceListMapActivity extends BaseActivity implements OnMapReadyCallback,View.OnClickListener,
OnMapLoadedCallback{
    /**
     * Panel holding the search result list; its first child is what the in/out animations run on,
     * and the panel itself only becomes GONE when the out animation ends.
     */
    @ViewInject(R.id.search_result) private ViewGroup mSearchResult;//查询结果
    @ViewInject(R.id.ll_fence_seekbar)  LinearLayout mFenceSeekbarLayout;
    @ViewInject(R.id.fence_view)
    private FenceView mFenceView;
    // 搜索
    @ViewInject(R.id.location_search) private View mSearchBar;//搜索栏
    @ViewInject(R.id.search_ll) private View mSearchLL;//搜索层
    @ViewInject(R.id.search_et) private   EditText mSearchEt;//搜索框
    @ViewInject(R.id.search_title) private   TextView mSearchTitle;//搜索结果标题

    /**
     * Fence center as last set by a location response or by the complete button; saveFence reads
     * its latitude and longitude as the coordinates it submits.
     */
    private MyLatLng mCurrentGpsPt;//当前gps位置
    /**
     * Current fence center in map coordinates; it is updated by camera moves, search picks,
     * location responses and setWeilan, and updateFence measures the radius against it.
     */
    private MyLatLng mCurrentPt;//当前虚拟位置
    private MyMarker mMarkerStart;
    Animation  mAnimationIn, mAnimationout;
    /**
     * Edit mode only: false means the next press of the change button jumps to the car, true means
     * it jumps back to the fence center.
     */
    private boolean mIsChange;
    private MyLatLng mFncePt;
    /**
     * Device position in map coordinates, set from the first location response that arrives while
     * no marker exists yet.
     */
    private MyLatLng mCurrentLocationPt;

    @ViewInject(R.id.change)  private ImageButton mChange;
    private  Map mMap;
    private MyBitmapDescriptor  mBd;
    // 以下是设置围栏
    @ViewInject(R.id.list)  private PullToRefreshListView mListView;
    private SearchResultAdapter mAdapter;

    /**
     * Radius limits in meters, matching the seek bar range: progress 0..4800 maps to 200..5000 m,
     * so progress 300 means a 500 m fence.
     */
    private final int MIN = 200;//最小
    private final int MAX = 5000;//最大

    /**
     * Step for the plus and minus buttons; for example 4980 + 50 = 5030 is clamped to 5000, and
     * 230 - 50 = 180 is clamped to 200.
     */
    private final int UNIT = 50;//间隔
    @ViewInject(R.id.plus)   private LongClickButton mPlusBtn;//加号
    @ViewInject(R.id.minus)   private LongClickButton mMinusBtn;//减号
    @ViewInject(R.id.fend_sb)   private SeekBar mFenceSizeBar;
    @ViewInject(R.id.fence_name)  private View mTvName;//设防名字

    /**闪动动画**/
    private Animation mAnim = AnimationUtils.loadAnimation(MainApplication.getInstance(), R.anim.shake);
    private FenceAlert mFenceAlert;
    /**
     * Set from the intent in onCreate; 2 and 3 are the only values that saveFence sends a request
     * for.
     */
    private int mManipulation=3;//2代表编辑围栏 3代表新建围栏

    private String mNewName ="";// 新的名字
    /**
     * Center of the fence being edited, copied from the alert in onCreate; it is set to null after
     * a save succeeds.
     */
    private GeomPoint mGeomPoint =new GeomPoint();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map must exist before the ready callback is set, because onMapReady uses it to
        // register the other listeners and to request the location.
        mMap = new Map();
        mMap.getMap(this, findViewById(R.id.map), savedInstanceState);
        MapUtil.location(mMap);
        mMap.setOnMapReadyCallback(this);
        Bundle bundle = getIntent().getExtras();
        // When the extra is missing, the default 1 falls into the else branch below, like
        // creation.
        mManipulation=bundle.getInt("manipulation",1);
        // In edit mode the alert's stored center is kept for setWeilan, and mIsChange starts false
        // so the first press of the change button goes to the car.
        if (mManipulation==2){
            mFenceAlert = (FenceAlert) bundle.getSerializable("FenceItemModel");
            mGeomPoint.lat=mFenceAlert.lat;
            mGeomPoint.lng=mFenceAlert.lng;
            mIsChange = false;
        }else{
            // New fences start at the globally stored last position until the device location
            // arrives.
            mCurrentPt=GlobalData.getLatLng();
        }
        initNavigationBar();
        initView();
        // mFenceAlert is only assigned in edit mode, so setWeilan runs only when editing.
        if (null!=mFenceAlert&&null!=mGeomPoint) {
            setWeilan();
        }
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setShowRightButton(true);
        getNavigation().getRightButton().setText(R.string.complete);
        getNavigation().getRightButton().setOnClickListener(this);

        if (mManipulation!=2){
            getNavigation().setNavTitle(R.string.new_fence);
        }else{
            getNavigation().setNavTitle(R.string.modify_fence);
        }
    }
    /**
     * In edit mode the fence label is pre-filled with the existing name; otherwise FenceView keeps
     * its own initial label.
     */
    private void hiddenOrShow() {
        if (mManipulation==2){
            mFenceView.mNameText=mFenceAlert.geoname;
        }
    }

    private void initView() {
        hiddenOrShow();
        mAnimationIn = AnimationUtils.loadAnimation(this, R.anim.in);
        mAnimationout = AnimationUtils.loadAnimation(this, R.anim.out);
        // Hiding the panel at the end of the out animation lets closeDailog start the animation
        // only and still leave the panel gone.
        mAnimationout.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSearchResult.setVisibility(View.GONE);
            }
        });
        setSeekerBarListener();
        // Any editor action on the search field runs a search when the field has text; returning
        // true consumes the action either way.
        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(!CheckForm.getInstance().isEmpty(mSearchEt)){
                    searchKeyword();
                }
                return true;
            }
        });
    }
/**
 * 设置加减号和拖动条监听
 */
private void setSeekerBarListener() {
    // Holding plus or minus repeats the same clamped ±UNIT step as a single click in onClick; both
    // only set seek bar progress, so onProgressChanged is the one place that redraws.
    mPlusBtn.setLongClickRepeatListener(
            new LongClickButton.LongClickRepeatListener() {
                @Override
                public void repeatAction() {
                    int i = getFanceRadius();
                    i +=  UNIT;
                    if (i>MAX){
                        i = MAX;
                    }
                    setFenceRadius(i);
                }
            }
    );
    mMinusBtn.setLongClickRepeatListener(
            new LongClickButton.LongClickRepeatListener() {

                @Override
                public void repeatAction() {
                    int i = getFanceRadius();
                    i -= UNIT;
                    if (i<MIN){
                        i = MIN;
                    }
                    setFenceRadius(i);
                }
            }
    );

    // With a maximum of MAX - MIN the progress never encodes a radius outside 200..5000, and the
    // initial progress 0 stands for MIN.
    mFenceSizeBar.setMax(MAX-MIN);
    mFenceSizeBar.setProgress(0);
    mFenceSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Nothing is drawn until both the map projection and a center exist; updateFence
            // returns 0 when nothing changed, and zoom ignores 0.
            if (null != mMap.getProjection() &&mCurrentPt != null) {//当投影不为空时
                //更新围栏
                zoom(updateFence(progress + MIN,mFenceView.mNameText));
            }
        }
    });
}
    /**
     * 获取设备位置的回调
     */
    private ObjectHttpResponseHandler<PackageModel<CarFenceModel>> getLocationObjectHttpResponseHandler =
            new ObjectHttpResponseHandler<PackageModel<CarFenceModel>>() {
                @Override
                public void onSuccess(PackageModel<CarFenceModel> result) {
                    closeProgressDialog();
                    if(result.code!=0)showToast(result.msg);
                    else{
                        mCurrentGpsPt=new MyLatLng(result.data.lat,result.data.lng);
                        mCurrentPt=mCurrentGpsPt.gpsConversion(mCurrentGpsPt);
                        // The device point is only recorded while no marker exists, so it is kept
                        // from the first successful response.
                        if(null==mMarkerStart){
                            mCurrentLocationPt = new MyLatLng(mCurrentPt.latitude, mCurrentPt.longitude);
                        }
                        if (null!=mCurrentLocationPt) {
                            initOverlay(mCurrentLocationPt);
                            // Only new fences move the map to the device; in edit mode setWeilan
                            // has already centered the camera on the stored fence.
                            if(mManipulation==3)mMap.location(mCurrentLocationPt);
                        }
                        // When creating, the fence is centered on the device and reset to the
                        // minimum radius, and the progress listener redraws it.
                        if(mCurrentPt!=null&&mManipulation==3){
                            MyCameraUpdate update = new MyCameraUpdate();
                            update.newLatLng(mCurrentPt);
                            mMap.moveCamera(update);
                            setFenceRadius(MIN);
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, String content, Throwable error) {
                    closeProgressDialog();
                }
            };
    /**
     * The progress dialog is shown only when a marker already exists; the request is sent in
     * either case with the user id and the car's IMEI.
     */
    private void getLocation() {
        if (null != mMarkerStart ) {
            showProgressDialog(getString(R.string.obtaining_location));
        }
        RequestApi.User.getLocation(SetFenceListMapActivity.this,GlobalData.getUser().id,
                GlobalData.getCar().imei, getLocationObjectHttpResponseHandler);
    }
    /**
     * The seek bar progress is the only store of the radius; for example a radius of 1000 m is
     * stored as progress 800.
     */
    private void setFenceRadius(int radius){
        mFenceSizeBar.setProgress(radius-MIN);
    }
    private int getFanceRadius(){
        return  mFenceSizeBar.getProgress()+MIN;
    }
    //设置围栏中心点
    public void setWeilan() {
        log("设置围栏");
        if(null!=mGeomPoint){
            // Only runs when both stored coordinates are greater than zero.
            if(mGeomPoint.lng>0&&mGeomPoint.lat>0){
                if(null!=mCurrentLocationPt)  initOverlay(mCurrentLocationPt);
                // The alert radius is a string parsed as a double and truncated to whole meters,
                // so "350.7" becomes 350.
                setFenceRadius((int)Double.parseDouble(mFenceAlert.radius));
                mCurrentGpsPt=new MyLatLng(mGeomPoint.lat,mGeomPoint.lng);
                // The stored fence coordinates are used as they are, without the gpsConversion
                // applied to device positions.
                mCurrentPt=mCurrentGpsPt;
                MyCameraUpdate update = new MyCameraUpdate();
                update.newLatLng(mCurrentPt);
                mMap.moveCamera(update);
            }
        }
    }

    /**
     * Keeps the circle between one eighth and one quarter of the screen width by stepping the
     * zoom: on a 1080 px wide screen, over 270 px zooms out and under 135 px zooms in.
     */
    private void zoom(float pixels) {
        if (0 == pixels)return;
        if (pixels > GlobalData.screenWidth / 4) {//缩小
            MyCameraUpdate update = new MyCameraUpdate();
            mMap.moveCamera(update.zoomOut());
            // Message 0 is posted 100 ms later so the handler can re-measure the radius at the new
            // zoom and call zoom again, repeating until the circle is inside the band.
            sendMessageDelayed(mHandler, 0, 100);
            return;
        }
        if (pixels < GlobalData.screenWidth / 8) {//放大
            MyCameraUpdate update = new MyCameraUpdate();
            mMap.moveCamera(update.zoomIn());
            sendMessageDelayed(mHandler, 0, 100);
            return;
        }
    }
    /**
     * 更新地理围栏
     */
    private float updateFence(int radius,String name) {
        if (null == mMap || null == mCurrentPt) return 0;
        float pixelRadius = MapUtil.metersToEquatorPixels(mMap,mCurrentPt,radius);
        // Once the view has a center, a call that changes neither radius, pixel size nor name
        // returns 0, so zoom does nothing.
        if (mFenceView.mCx > 0 &&
                mFenceView.mRadiusText == radius &&
                mFenceView.mRadius == pixelRadius &&
                mFenceView.mNameText.equals(name)) return 0;

        Point point = mMap.getProjection().toScreenLocation(mMap.getTarget());

        // The view's center is taken only once, from the screen position of the map target; after
        // that the circle stays fixed on screen while the map moves under it.
        if (mFenceView.mCx == 0 && mFenceView.mCy == 0) {
            mFenceView.mCx = point.x;
            mFenceView.mCy = point.y;
            mFenceView.setXY();
        }

        mFenceView.mRadiusText = radius;
        mFenceView.mNameText = name;
        mFenceView.mRadius = pixelRadius;
        // postInvalidate asks the view to redraw with the values just set.
        mFenceView.postInvalidate();

        return mFenceView.mRadius;
    }
    @Override
    @OnClick({R.id.change,R.id.nav_right_btn,    R.id.search_btn, R.id.search_ll,
        R.id.location_search,R.id.plus,R.id.fence_name,  R.id.search_result,
        R.id.minus,R.id.nav_back_btn})
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.nav_back_btn://返回按钮
                finish();
                break;
            case R.id.change://切换图标显示，以及地图中心点的切换
                // Creating always jumps to the car; editing alternates between the car and the
                // stored fence center and swaps the button icon to show where the next press goes.
                if(mManipulation==3){
                    if(null!=mCurrentLocationPt)moveCamera(mCurrentLocationPt);
                    else showToast(R.string.no_car_position);
                }else {
                    if (!mIsChange) {
                        if(null!=mCurrentLocationPt){
                            moveCamera(mCurrentLocationPt);
                            mChange.setBackgroundResource(R.drawable.location_weilan);
                        }else {showToast(R.string.no_car_position);break;}
                    } else {
                        mFncePt = new MyLatLng(mFenceAlert.lat, mFenceAlert.lng);
                        moveCamera(mFncePt);
                        mChange.setBackgroundResource(R.drawable.location_car);
                    }
                    mIsChange = !mIsChange;
                }
                break;
            case R.id.fence_name://编辑名字
                changeFenceName();
                break;
            case R.id.nav_right_btn://右侧按钮完成
                // Completing needs a center and a radius inside MIN..MAX, and then copies the
                // center into mCurrentGpsPt, which saveFence submits.
                if (null!= mCurrentPt && getFanceRadius()>=MIN&&getFanceRadius()<=MAX) {
                    if(null!=mCurrentPt) mCurrentGpsPt=mCurrentPt;
                    else {  showToast(getString(R.string.none_latlng));return;}
                    // An empty label shakes the name view and blocks the save.
                    if(mFenceView.mNameText.toString().length()==0){
                        mTvName.startAnimation(mAnim);
                        showToast(R.string.no_fence_name);
                        return;
                    }
                    showProgressDialog(R.string.submit_fence);
                    saveFence();
                }else{
                    showToast(R.string.no_position_info);
                    return;
                }
                break;
            case R.id.plus://加号
                int i = getFanceRadius();
                i +=  UNIT;
                if (i>MAX){
                    i = MAX;
                }
                setFenceRadius(i);
                break;
            case R.id.minus://减号
                int j = getFanceRadius();
                j -= UNIT;
                if (j<MIN){
                    j = MIN;
                }
                setFenceRadius(j);
                break;
            // Opens the search layer with a cleared, focused field and toggles the soft keyboard.
            case R.id.location_search:
                mSearchLL.setVisibility(View.VISIBLE);
                mSearchBar.setVisibility(View.INVISIBLE);
                mSearchEt.requestFocus();
                mSearchEt.setText("");
                Functions.toggleSoftIMM(this, mSearchEt);
                break;
            // Tapping the search layer closes it and the keyboard and shows the search bar again.
            case R.id.search_ll:
                mSearchLL.setVisibility(View.GONE);
                mSearchBar.setVisibility(View.VISIBLE);
                Functions.closeIMM(this, mSearchEt);
                break;
            case R.id.search_btn:
                if (!CheckForm.getInstance().isEmpty(mSearchEt)) {
                    searchKeyword();
                }
                break;
            case R.id.search_result://关闭结果显示
                closeDailog();
                break;
        }
    }

    /**
     * Jumps the camera to a point without animation; the map then reports a camera change, which
     * moves mCurrentPt to the new target.
     */
    private void moveCamera(MyLatLng pt) {
        MyCameraUpdate update = new MyCameraUpdate();
        update.newLatLng(pt);
        mMap.moveCamera(update);
    }

    /**
     * 保存新建围栏的回调方法
     */

    private ObjectHttpResponseHandler<PackageModel> mSaveFenceResponseHandler = new ObjectHttpResponseHandler<PackageModel>() {
        @Override
        public void onSuccess(PackageModel result) {
            closeProgressDialog();
            // On code 0 the stored center is cleared, RESULT_OK is set for the caller and the
            // screen closes; otherwise the server message is shown for 3000 ms.
            if (result.code == 0) {
                mGeomPoint = null;
                showToast(getString(R.string.save_successful));
                setResult(RESULT_OK);//更新主地图围栏列表
                finish();
            } else {
                showToast(result.msg,3000);
            }
        }

        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
            closeProgressDialog();
        }
    };
    // 保存修改围栏的回调方法
    private ObjectHttpResponseHandler<PackageModel> mSaveChangeFenceResponseHandler = new ObjectHttpResponseHandler<PackageModel>() {

        @Override
        public void onSuccess(PackageModel baseMgr) {
            closeProgressDialog();
            // Handles an edit the same way as a creation: code 0 closes with RESULT_OK, any other
            // code shows the server message for 3000 ms.
            if (baseMgr.code == 0) {
                mGeomPoint = null;
                showToast(getString(R.string.save_successful));
                setResult(RESULT_OK);//通知主围栏页面更新
                finish();
            }  else {
                showToast(baseMgr.msg,3000);
            }
        }

        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
            closeProgressDialog();
        }
    };

    /**
     * 保存地理围栏
     */
    private void saveFence() {
        if (mManipulation==2) {// 修改围栏
            RequestApi.setting.editFence(SetFenceListMapActivity.this,"("+mCurrentGpsPt.latitude+","+mCurrentGpsPt.longitude+")", "circle",mFenceView.mNameText.toString(), "", GlobalData.getCar().imei, Constant.MAP_TYPE,
                    getFanceRadius()+"", mFenceAlert.id, mSaveChangeFenceResponseHandler);
        } else if (mManipulation==3) {// 新建围栏
               RequestApi.setting.createNewFence(SetFenceListMapActivity.this,"("+mCurrentGpsPt.latitude+","+mCurrentGpsPt.longitude+")", "circle",mFenceView.mNameText.toString(), "", GlobalData.getCar().imei, Constant.MAP_TYPE,
                   getFanceRadius() +"", mSaveFenceResponseHandler);
        }
    }

    /**
     * 搜索关键字
     */
    private void searchKeyword() {
        showProgressDialog("正在搜索...");
        mHandler.sendEmptyMessageDelayed(1, 10*1000);
        mMap.searchSugget(mSearchEt.getText().toString(), new OnSearchResultListener() {

            @Override
            public void onSearchResult(List<LocationResult> list) {
                closeProgressDialog();
                mHandler.removeMessages(1);
                // An empty or null list only shows a toast, leaving the search layer and the old
                // results as they are.
                if (null == list || list.size() == 0) {
                    showToast(R.string.search_no_result);
                    return;
                }
                mHandler.removeMessages(1);
                log(list.toString());
                mSearchTitle.setText(getString(R.string.search_result, mSearchEt.getText().toString(), list.size()));
                mSearchLL.setVisibility(View.GONE);
                mSearchBar.setVisibility(View.VISIBLE);
                Functions.closeIMM(SetFenceListMapActivity.this, mSearchEt);
                // The adapter and its click listener are created once, on the first non-empty
                // result, and later searches only replace its data.
                if (null == mAdapter) {
                    mAdapter = new SearchResultAdapter(SetFenceListMapActivity.this, getImageLoaderHelper());
                    mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
                                                long arg3) {
                            // Picking a result moves the fence center to it, animates the camera
                            // there, resets the radius to MIN and closes the panel.
                            LocationResult pi = (LocationResult) arg0.getItemAtPosition(postion);
                            MyLatLng latLng = pi.latLng;
                            mCurrentPt =latLng ;
                            MyCameraUpdate update = new MyCameraUpdate().newLatLng(mCurrentPt);
                            mMap.animateCamera(update);
                            setFenceRadius(MIN);
                            closeDailog();
                        }
                    });
                }
                try {
                    mAdapter.setData(list);
                    mAdapter.notifyDataSetChanged();
                    showDailog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 is the search timeout; any other message comes from zoom, and dropping
            // queued 0 messages first keeps one re-measure pending at a time.
            if (msg.what==1){
                closeProgressDialog();
                showToast(R.string.search_no_result);
            } else {
                this.removeMessages(0);
                zoom(MapUtil.metersToEquatorPixels(mMap,mCurrentPt,mFenceView.mRadiusText));
            }
        }
    };

    /**
     * The panel is made visible first so its first child can run the in animation.
     */
    private void showDailog() {
        mSearchResult.setVisibility(View.VISIBLE);
        mSearchResult.getChildAt(0).startAnimation(mAnimationIn);
    }

    private void closeDailog() {
        mSearchResult.getChildAt(0).startAnimation(mAnimationout);
    }
    @Override
    public void onMapLoaded() {
        if (null != mMap.getProjection() && mCurrentPt != null) {
            zoom(updateFence(getFanceRadius(),mFenceView.mNameText));
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the search layer or result panel is visible closes them and does not call
        // super, so the screen stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && (mSearchLL.getVisibility() == View.VISIBLE || mSearchResult.getVisibility() == View.VISIBLE)) {
                mSearchLL.setVisibility(View.GONE);
                mSearchBar.setVisibility(View.VISIBLE);
                closeDailog();
           return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of 2 for request code 1 is passed on to this screen's caller, and the screen
        // closes.
        if (requestCode == 1 && resultCode == 2) {
            setResult(2);
            finish();
        }
    }
    @Override
    public void onPause() {
        // The map view is forwarded the pause and resume lifecycle events.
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
        // Pending zoom and timeout messages are removed so the handler does not touch the map
        // after it is destroyed.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mMap.onDestroy();
        mMarkerStart = null;
        super.onDestroy();
    }
    @Override
    public void onMapReady() {
        // The marker icon is created before getLocation, whose response passes it to initOverlay.
        mBd = new MyBitmapDescriptor(R.drawable.record_location);
        mMap.location(GlobalData.getLatLng());
        // 设置地图加载界面回调函数
        mMap.setOnMapLoadedCallback(this);
        mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
            @Override
            public void onCameraChange(MyCameraPosition pt) {
                // Camera changes are ignored until the fence view has a center, which updateFence
                // sets on its first draw.
                if ( 0 == mFenceView.mCx) return;
                // After that the fence center follows the map target, and the circle is redrawn
                // without calling zoom, so a camera move does not start a zoom step.
                mCurrentPt = mMap.getTarget();//设置当前位置
                if (null != mMap.getProjection().mProjection && mCurrentPt != null) {
                    updateFence(getFanceRadius(),mFenceView.mNameText);
                }
            }
        });
        getLocation();
    }
    /**
     * Each call adds another marker at the point and keeps a reference to the newest one in
     * mMarkerStart.
     */
    public void initOverlay(MyLatLng pt) {
        MyMarkerOptions options = new MyMarkerOptions().position(pt).icon(mBd);
        mMarkerStart = mMap.addMarker(options);
    }
    /**
     * 修改围栏名字
     */
    private void changeFenceName() {
        // A name can only be changed after the fence has been drawn, which is when its pixel
        // radius is nonzero.
        if(mFenceView.mRadius == 0){
            showToast("暂无围栏位置，请使用关键字搜索设置！");
            return;
        }
        mNewName = mFenceView.mNameText;
        final CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder.setTitle(getResources().getString(R.string.modify_name))
                .setMessage(mNewName)
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.determine),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button reads the dialog's edit field; when it is
                                // empty or the name is rejected the dialog stays open, and
                                // otherwise the new name is drawn through updateFence.
                                EditText et = (EditText) customBuilder.layout.findViewById(R.id.message);
                                if (!CheckForm.getInstance().isEmpty(et)) {
                                    mNewName = et.getText().toString();
                                    if (limitedNumberofWords(mNewName)) return;
                                    updateFence(getFanceRadius(), mNewName);
                                    dialog.dismiss();
                                }
                            }
                        });
        customBuilder.create().show();
    }
    /**
     * 限制字符个数
     */
    private boolean limitedNumberofWords(String content) {
        // The trimmed length must be 1 to 11: "   " is rejected as empty, and a 12-character name
        // is rejected as too long.
        if (content.trim().length() == 0) {
            showToast(R.string.fence_name_not_null);
            return true;
        }
        if (content.trim().length()>=12) {
            showToast(R.string.limit_fence_name_words);
            return true;
        }
        return false;
    }
}

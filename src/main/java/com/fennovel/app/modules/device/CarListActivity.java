/*
 * Shows the user's bound vehicles in a pull-to-refresh list with all, online and offline tabs, and
 * carries out the action picked for one vehicle from a bottom menu dialog. Every load goes through
 * PageHelper: reset then nextPage calls onNextPage, which requests the whole car list.
 * mGetCarListHandler then splits the result by status, copies live fields from GlobalData's
 * current car, stores the list globally and rebuilds the tab header. A tap on an unexpired car
 * stores it in the static mSelectCar and opens the menu with request code 2; onActivityResult
 * turns the returned index back into a label and acts on it.
 */
package com.fennovel.app.modules.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.PageHelper;
import com.fennovel.app.common.ToastUtil;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.EventBusModel;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.device.adapter.CarListAdapter;
import com.fennovel.app.modules.misc.ui.ActivityDialogInBottom;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.AlertDialog;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation bar and the list request both read GlobalData's current user, so one must be set
 * before this screen opens.
 */
@ContentView(R.layout.device_car_list)
public class CarListActivity extends BaseActivity implements LoadingView.onNetworkRetryListener, View.OnClickListener, PageHelper.onPageHelperListener {
    @ViewInject(R.id.common_listview)
    PullToRefreshListView mListView;
    @ViewInject(R.id.common_loadingview)
    private LoadingView mLoadingView;
    CarListAdapter mAdapter;
    RadioGroup mListHeadViewLayout;
    private PageHelper mPageHelper;

    /**
     * Static, so the chosen car outlives this instance; onActivityResult and unbindDevice both
     * read it and rely on a tap having set it first.
     */
    static Car mSelectCar;
    /**
     * Car that becomes current after the current car is unbound; it is set only when the tapped
     * car is GlobalData's current car, and it is cleared on every tap.
     */
    private Car mSecondCar;
    AlertDialog mDeleteDialog;
    /**
     * Menu for a car whose showSetting is "1" when the user type is "3"; the position the dialog
     * returns indexes this array, so the order here decides which action an index means.
     */
    String[] mMenuItems = {mLanguageUtil.getString("truck_title_right_btn"), mLanguageUtil.getString("device_edit"), LanguageUtil.getInstance().getString("setting"), mLanguageUtil.getString("device_unbind"), mLanguageUtil.getString("system_update")};
    /**
     * Same as mMenuItems without the setting entry, for cars whose showSetting is not "1".
     */
    String[] mMenuItems2 = {mLanguageUtil.getString("truck_title_right_btn"), mLanguageUtil.getString("device_edit"), mLanguageUtil.getString("device_unbind"), mLanguageUtil.getString("system_update")};

    /**
     * Menus for users of any type other than "3": select and edit, plus setting when showSetting
     * is "1".
     */
    String[] mMenuItems3 = {mLanguageUtil.getString("truck_title_right_btn"), mLanguageUtil.getString("device_edit"), LanguageUtil.getInstance().getString("setting")};
    String[] mMenuItems4 = {mLanguageUtil.getString("truck_title_right_btn"), mLanguageUtil.getString("device_edit")};

    /**
     * mAllList is replaced by the response list on each successful load, while the online and
     * offline lists are cleared and refilled in place; the adapter may hold any of the three.
     */
    List<Car> mAllList = new ArrayList<>();          // 全部车辆
    List<Car> mOnLineList = new ArrayList<>();       // 在线车辆
    List<Car> mOffLineList = new ArrayList<>();      // 离线车辆

    // 请求车辆列表
    ObjectHttpResponseHandler mGetCarListHandler = new ObjectHttpResponseHandler<PackageModel<List<Car>>>() {

        // Code 0 with a non-empty list fills the three lists and the header; code 0 with no data,
        // or code 12003, shows the empty view and hides the header; any other code only shows the
        // server message.
        @Override
        public void onSuccess(PackageModel<List<Car>> model) {
            if (model.code == 0) {
                if (model.data!=null&&model.data.size() > 0) {
                    mLoadingView.setVisibility(View.GONE);
                    mAllList = model.data;

                    // 分类车辆
                    mOffLineList.clear();
                    mOnLineList.clear();

                    // When an item's IMEI matches the current car, that car's ignition, speed,
                    // times, position and address are copied onto the fresh item, so the values
                    // already held locally replace the ones in the response.
                    Car car  = GlobalData.getCar();
                    for (Car item : mAllList) {
                        if(car!=null&&item.imei.equals(car.imei)){
                            item.acc = car.acc;
                            item.gpsSpeed = car.gpsSpeed;
                            item.time=car.time;
                            item.lastTime=car.lastTime;
                            item.lat=car.lat;
                            item.lng=car.lng;
                            item.addres=car.addres;
                        }
                        // Status 0 counts as offline; every other value counts as online.
                        if (item.status == 0) {
                            mOffLineList.add(item);
                        } else {
                            mOnLineList.add(item);
                        }
                    }
                    // 存入全局数据

                    GlobalData.setAllList(mAllList);
                    // Re-selects the current car by its IMEI after the global list has been
                    // replaced.
                    if(car!=null){
                        GlobalData.setCar(car.imei);
                    }
                    setHead();
                } else {
                    // 空数据显示，未绑定任何车
                    GlobalData.setNUllCar();
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingView.showNoResultData(mLanguageUtil.getString("truck_none_car_list"));
                    // Lists are cleared in place and the adapter is given the emptied mAllList, so
                    // no stale rows stay on screen.
                    mAllList.clear();
                    mOnLineList.clear();
                    mOffLineList.clear();
                    mListHeadViewLayout.setVisibility(View.GONE);
                    mAdapter.setData(mAllList);
                    mAdapter.notifyDataSetChanged();
                }
                mListView.onRefreshComplete();
            } else {
                mListView.onRefreshComplete();
                // Code 12003 is treated like an empty code-0 response, except that GlobalData's
                // current car is left as it is.
                if (model.code == 12003) { // 无数据
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingView.showNoResultData(mLanguageUtil.getString("truck_none_car_list"));
                    mAllList.clear();
                    mOnLineList.clear();
                    mOffLineList.clear();
                    mListHeadViewLayout.setVisibility(View.GONE);
                    mAdapter.setData(mAllList);
                    mAdapter.notifyDataSetChanged();
                } else {
                    showToast(model.msg);
                }
            }
        }

        @Override
        public void onFailure(int code, String msg, Throwable error) {
            // PageHelper is rolled back. The full-screen network error appears only when page 1
            // failed, e.g. a fresh load after reset; a failed later page keeps the rows already
            // shown.
            mPageHelper.pageFail();
            mListView.onRefreshComplete();
            if (mPageHelper.getCurPageIdx() == 1)
                mLoadingView.showNetworkError();
        }
    };

    private String tag;

    // 请求解除绑定
    private void unbindDevice() {
        showProgressDialog("");
        // Uses mSelectCar, so it must come after a menu choice; the reply goes to
        // mUnbindDeviceObjectHttpResponseHandler.
        RequestApi.Device.unbindDevice(this, mSelectCar.imei, mUnbindDeviceObjectHttpResponseHandler);
    }

    ObjectHttpResponseHandler mUnbindDeviceObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel>() {

        @Override
        public void onSuccess(PackageModel model) {
            closeProgressDialog();
            if (model.code == 0) {
                // Only when the unbound car is the current one: it is dropped from the global list
                // and the current car becomes mSecondCar, or an empty IMEI when there is none.
                // Every successful unbind then reloads from page one.
                if(GlobalData.getCar()!=null&&GlobalData.getCar().imei.equals(mSelectCar.imei)){
                    GlobalData.getAllList().remove(mSelectCar);
                    if(mSecondCar!=null){
                        GlobalData.setCar(mSecondCar);
                    }else {
                        GlobalData.setCar("");
                    }
                }
                showToast(mLanguageUtil.getString("unbind_successful"));
                mListView.setRefreshing();
                mPageHelper.reset();
                mPageHelper.nextPage();
            } else {
                showToast(model.msg);
            }
        }

        @Override
        public void onFailure(int code, String msg, Throwable error) {
            closeProgressDialog();
            showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
        }
    };

    /**
     * PageHelper and its listener must exist before nextPage triggers onNextPage, and initView
     * must create the adapter and header before a response can arrive. tag is read after the first
     * request is sent, but it is only used in onActivityResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        mPageHelper = new PageHelper();
        mPageHelper.setOnPageHelperListener(this);
        initView();
        mPageHelper.nextPage();
        tag = getIntent().getStringExtra("tag");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the bus stops delivering events to this
        // finished activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("device_car_list"));
        // Only user type "3" gets the add-device button, which matches the fuller menus offered to
        // that type.
        if (GlobalData.getUser().type.equals("3")) {
            getNavigation().setShowRightButton(true);
            getNavigation().getRightButton().setText(mLanguageUtil.getString("device_add_device"));
        } else {
            getNavigation().setShowRightButton(false);
        }
    }

    private void initView() {
        // Header RadioGroup with the all, online and offline tabs; it becomes the first row of the
        // list.
        mListHeadViewLayout = (RadioGroup) getLayout(R.layout.device_carlist_head);
        mListView.addHeaderView(mListHeadViewLayout);
        mListView.setAdapter(mAdapter);
        // 子项点击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // expirationStr acts as a boolean gate: false shows the expired toast instead of
                // the menu.
                if (((Car) parent.getItemAtPosition(position)).expirationStr) {
                    mSelectCar = (Car) parent.getItemAtPosition(position);

                    mSecondCar = null;
                    // Only when the tapped car is the current car, and only while position is
                    // below mAllList's size, is the next row from the adapter kept as mSecondCar.
                    if (GlobalData.getCar()!=null&&mAllList.size() > position &&mSelectCar.imei.equalsIgnoreCase(GlobalData.getCar().imei))
                        mSecondCar= (Car) parent.getAdapter().getItem(position+1);
                    Bundle bundle = new Bundle();
                    // The menu depends on two things, the car's showSetting flag and the user
                    // type, giving four combinations.
                    if (mSelectCar.showSetting != null && mSelectCar.showSetting.equals("1")) {
                        if (GlobalData.getUser().type.equals("3"))
                            bundle.putStringArray("menulist", mMenuItems);
                        else
                            bundle.putStringArray("menulist", mMenuItems3);
                        bundle.putString("imei", mSelectCar.imei);
                    } else {
                        if (GlobalData.getUser().type.equals("3"))
                            bundle.putStringArray("menulist", mMenuItems2);
                        else
                            bundle.putStringArray("menulist", mMenuItems4);
                    }
                    // Request code 2 is what onActivityResult checks for.
                    startActivity(ActivityDialogInBottom.class, bundle, 2);
                } else {
                    ToastUtil.showToast(CarListActivity.this, mLanguageUtil.getString("device_expired"));
                }
            }
        });
        // The adapter starts with no data; setData from the load handler and the tab listener
        // fills it.
        mAdapter = new CarListAdapter(this, null);
        mListView.setAdapter(mAdapter);
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mLoadingView.setNetworkRetryListener(this);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down restarts at page one. Pulling up asks for the next page only while
                // PageHelper reports one; otherwise it ends the refresh animation at once.
                if (refreshView.isHeaderShown()) {
                    // 下拉刷新
                    mPageHelper.reset();
                    mPageHelper.nextPage();
                } else {
                    // 上拉加载更多
                    if (mPageHelper.hasNextPage())
                        mPageHelper.nextPage();
                    else {
                        showToast(mLanguageUtil.getString("data_nomore"));
                        mListView.onRefreshComplete();
                    }
                }
            }
        });

        mListHeadViewLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each tab points the adapter at one of the three lists. The checked id is saved
                // in mState so that setHead can restore the same tab after a reload.
                List<Car> carList = null;
                switch (checkedId) {
                    case R.id.all:
                        carList = mAllList;
                        break;
                    case R.id.online:
                        carList = mOnLineList;
                        break;
                    case R.id.offline:
                        carList = mOffLineList;
                        break;
                }
                if (carList != null)
                    try {
                        mAdapter.setData(carList);
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                mState = checkedId;
            }
        });
    }

    /**
     * 设置在线车辆，离线车辆，全部车辆 文本
     */
    private void setHead() {
        mListHeadViewLayout.setVisibility(View.VISIBLE);

        ((RadioButton) mListHeadViewLayout.findViewById(R.id.all)).setText(String.format(mLanguageUtil.getString("all_a"), mAllList.size()));
        ((RadioButton) mListHeadViewLayout.findViewById(R.id.online)).setText(String.format(mLanguageUtil.getString("online"), mOnLineList.size()));
        ((RadioButton) mListHeadViewLayout.findViewById(R.id.offline)).setText(String.format(mLanguageUtil.getString("offline"), mOffLineList.size()));

        // 先切换到另一项，再选回原来的项，以刷新列表
        int mid = mState;
        // Checking a RadioButton that is already checked fires no change, so another tab is
        // checked first and then mid again. Each check runs the listener, which hands the fresh
        // list to the adapter. mid is captured first because the intermediate check overwrites
        // mState. E.g. with Online selected, All and then Online are checked, and Online stays
        // shown with new data.
        if (mListHeadViewLayout.getCheckedRadioButtonId() > 0) {
            if (mListHeadViewLayout.getCheckedRadioButtonId() != R.id.all)
                ((RadioButton) mListHeadViewLayout.findViewById(R.id.all)).setChecked(true);
            else
                ((RadioButton) mListHeadViewLayout.findViewById(R.id.online)).setChecked(true);
        }

        ((RadioButton) mListHeadViewLayout.findViewById(mid)).setChecked(true);
    }

    // 当前选中的筛选项
    int mState = R.id.all;

    /**
     * 收到刷新事件后重新加载车辆列表
     */
    public void onEventMainThread(EventBusModel eventBusModel) {
        // Only TYPE_REF_CAR_LIST triggers a reload. All other types are ignored.
        switch (eventBusModel.type) {
            // Shows the refresh header, then reloads from page one through onNextPage.
            case EventBusModel.TYPE_REF_CAR_LIST:
                mListView.setRefreshing();
                mPageHelper.reset();
                mPageHelper.nextPage();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only menu results (request code 2) with RESULT_OK are handled. dialogPosition indexes
        // mMenuItems when the car's showSetting is "1" and mMenuItems2 otherwise, and the label
        // found there picks the action.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            String item;
            if (mSelectCar.showSetting != null && mSelectCar.showSetting.equals("1"))
                item = mMenuItems[data.getIntExtra("dialogPosition", -1)];
            else
                item = mMenuItems2[data.getIntExtra("dialogPosition", -1)];

            if (item.equals(mLanguageUtil.getString("truck_title_right_btn"))) {
                GlobalData.setCar(mSelectCar);
                // When opened from MainActivity, the current car changes and the list reloads in
                // place; from any other caller, result 100 is returned and the screen closes.
                if(tag.equals("MainActivity")){
                    mListView.setRefreshing();
                    mPageHelper.reset();
                    mPageHelper.nextPage();
                }
                else {
                    setResult(100);
                    finish();
                }
            }

            if (item.equals(mLanguageUtil.getString("device_edit"))) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("car", mSelectCar);
                bundle.putInt("type", 1);
                // Opens the add/edit screen with type 1 and the selected car.
                startActivity(AddOrEditCar.class, bundle, 100);
            }
            if (item.equals(mLanguageUtil.getString("main_list_commond"))) {
                Bundle bundle = new Bundle();
                bundle.putString("imei", mSelectCar.imei);
                startActivity(CommandActivity.class, bundle);
            }
            if (item.equals(mLanguageUtil.getString("device_unbind"))) {
                // Unbinding waits for confirmation; the dialog's OK button calls back into onClick
                // with the id ok.
                mDeleteDialog = new AlertDialog(this).createDialog();
                mDeleteDialog.setMsg(mLanguageUtil.getString("sure_for_car_delete_content"));
                mDeleteDialog.setOkOnClickListener(this);
                mDeleteDialog.show();
            }
            if (item.equals(mLanguageUtil.getString("system_update"))) {
                Bundle bundle = new Bundle();
                bundle.putString("imeis", mSelectCar.imei);
                startActivity(DownloadFirmwareListActivity.class, bundle);
            }
            if (item.equals(mLanguageUtil.getString("setting"))) {
                Intent intent = new Intent();
                intent.setClass(this, CarSettingActivity.class);
                intent.putExtra("imei", mSelectCar.imei);
                startActivity(intent);
            }

        }
    }

    @OnClick(R.id.nav_right_btn)
    @Override
    public void onClick(View v) {
        // Serves both the navigation add button and the confirm button of the unbind dialog.
        switch (v.getId()) {
            case R.id.nav_right_btn: // 添加车
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                startActivity(DeviceOrSIMAdd.class, bundle);
                break;

            case R.id.ok:// 删除车调用
                unbindDevice();
                // The unbind request starts before the dialog is dismissed; its result arrives
                // later in mUnbindDeviceObjectHttpResponseHandler.
                mDeleteDialog.dismiss();
                break;
        }
    }

    @Override
    public void onNetworkRetryEvent() {
        // A retry after a network error restarts from page one.
        mPageHelper.reset();
        mPageHelper.nextPage();
    }

    @Override
    public void onNextPage(int curPage, int pageSize) {
        // curPage and pageSize are not sent, so every page request fetches the whole list for the
        // current user.
        RequestApi.Device.getCarList(this, GlobalData.getUser().id, mGetCarListHandler);
    }


}

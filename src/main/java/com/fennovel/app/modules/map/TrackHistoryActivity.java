/*
 * Shows a vehicle's recorded trip segments as a pull-to-refresh list, either paged or limited to
 * one chosen day, and lets the user delete them. onCreate reads the car from the intent and wires
 * a PageHelper. Its onNextPage callback sends a paged request or a single-day request, depending
 * on mIsSelectDate. Both response handlers fill the adapter, switch the delete button, plate label
 * and loading view, and start reverse geocoding for segments without addresses, redrawing the list
 * as each address arrives. Tapping a row opens a playback screen. Delete mode, switched by
 * contrlView, lets rows be checked and deleted by id, or clears every trace of the global car,
 * after which the list reloads from page one.
 */
package com.fennovel.app.modules.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.LogUtil;
import com.fennovel.app.common.PageHelper;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.entitys.Segment;
import com.fennovel.app.entitys.Segments;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.map.adapter.TrackHistoryAdapter;
import com.fennovel.app.modules.webmap.PlaybackWebActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.DateSelectDialog;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.fennovel.map.Map;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.listener.OnGetAddressCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen layout comes from the xUtils ContentView annotation; fields marked with ViewInject are
 * bound to views of that layout instead of being looked up by hand. The class is its own
 * PageHelper listener and LoadingView retry listener.
 */
@ContentView(R.layout.map_track_history_activity)
public class TrackHistoryActivity extends BaseActivity implements PageHelper.onPageHelperListener, LoadingView.onNetworkRetryListener {
    @ViewInject(R.id.common_listview)
    private PullToRefreshListView mListView;
    private TrackHistoryAdapter mAdapter;
    /**
     * Read from the "car" extra; its imei keys both segment queries and is passed to playback,
     * while the plate label and the clear-all request read GlobalData.getCar() instead.
     */
    private Car mCar;
    @ViewInject(R.id.common_loadingview)
    private LoadingView mLoadingView;
    private PageHelper mPageHelper;
    @ViewInject(R.id.fb_delete)
    private Button mDeleteButton;
    @ViewInject(R.id.ll_menu)
    private LinearLayout mMenu;
    /**
     * True while the list is not in edit mode. contrlView stores the inverse of the mode it
     * switches to, so the fb_delete button either enters edit mode or, once inside it, checks
     * every row.
     */
    private boolean mShowCheck = true;
    /**
     * Day string from the date dialog or from an activity result; sent as both the start and end
     * of segmentByTime, so a query covers that single day.
     */
    private String mSelectDate;
    /**
     * Starts false and is only ever set to true here, so after a date is picked every refresh and
     * network retry keeps using the single-day query.
     */
    private boolean mIsSelectDate = false;
    @ViewInject(R.id.car_no)
    private TextView mCarNo;

    /**
     * The right button labelled here opens the date picker handled under nav_right_btn in onClick.
     */
    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("text_track_history"));
        getNavigation().setShowRightButton(true);
        getNavigation().getRightButton().setText(mLanguageUtil.getString("track_history_right_text"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCar = (Car) this.getIntent().getSerializableExtra("car");
        // The listener must be set before nextPage, because nextPage reaches onNextPage through
        // it.
        mPageHelper = new PageHelper();
        mPageHelper.setOnPageHelperListener(this);
        // initView runs before the first nextPage since the response handlers write into mAdapter
        // and mListView, which initView sets up.
        initView();
        mPageHelper.nextPage();
    }

    public void initView() {
        // The adapter starts with no data; the first successful page replaces it through setData.
        mAdapter = new TrackHistoryAdapter(this, null);
        mListView.setAdapter(mAdapter);
        // BOTH lets a pull from the top reload page one and a pull from the bottom load the next
        // page; date mode narrows this in onNextPage.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mLoadingView.setNetworkRetryListener(this);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Header shown means a pull-down: paging restarts at page one and any edit mode is
                // left.
                if (refreshView.isHeaderShown()) {
                    mPageHelper.reset();
                    mPageHelper.nextPage();
                    contrlView(false);
                } else {
                    // With no further page no request is sent, so the refresh indicator has to be
                    // closed here or it would keep spinning.
                    if (!mPageHelper.hasNextPage()) {
                        showToast(LanguageUtil.getInstance().getString("data_nomore"));
                        mListView.onRefreshComplete();
                    } else {
                        mPageHelper.nextPage();
                    }
                }

            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The row object is copied into a new Segment before going into the bundle. If
                // copying throws, the trace is printed and the new Segment is still sent with
                // whatever was set.
                Segment vObject = (Segment) parent.getItemAtPosition(position);
                Segment vSegment = new Segment();
                try {
                    AppUtil.copyProperties(vObject, vSegment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bundle.putSerializable("Segment", vSegment);
                bundle.putString("car", mCar.imei);
                // The web playback screen is used only when the map type is "google", ignoring
                // case, and the webview preference is on; all other cases use PlaybackMapActivity.
                if (Constant.MAP_TYPE.equalsIgnoreCase("google") && SharedPre.getInstance(TrackHistoryActivity.this).getUseWebview()) {
                    startActivity(PlaybackWebActivity.class, bundle);
                } else {
                    startActivity(PlaybackMapActivity.class, bundle);
                }
            }
        });
    }

    /**
     * Called by PageHelper for each page it asks for. In date mode the page and pageSize are
     * ignored, because one request returns the whole day, and only pull-from-start stays enabled.
     */
    @Override
    public void onNextPage(int page, int pageSize) {
        if (mIsSelectDate) {
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            RequestApi.Device.segmentByTime(this, mCar.imei, mSelectDate, mSelectDate, SelectDateGetTrackObjectHttpResponseHandler);
        } else {
            RequestApi.Device.segmentPage(this, mCar.imei, "" + page, "" + pageSize, MyObjectHttpResponseHandler);
        }
    }

    /**
     * Retry from the loading view always restarts at page one with whichever query mode is active.
     */
    @Override
    public void onNetworkRetryEvent() {
        mPageHelper.reset();
        mPageHelper.nextPage();
    }

    /**
     * Handles paged results: page one replaces the list, later pages append to it.
     */
    private ObjectHttpResponseHandler<PackageModel<Segments>> MyObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel<Segments>>() {
        @Override
        public void onSuccess(PackageModel<Segments> pModel) {
            if (pModel.data != null) {
                mCarNo.setVisibility(View.VISIBLE);
                // The label prefers the plate number and falls back to the imei when the plate is
                // null or empty.
                if (GlobalData.getCar().plateNum != null && !GlobalData.getCar().plateNum.isEmpty()) {
                    mCarNo.setText(GlobalData.getCar().plateNum);
                } else {
                    mCarNo.setText(GlobalData.getCar().imei);
                }

                // An empty first page hides the delete button and label and shows the no-result
                // view. An empty later page appends nothing but still shows the button.
                if (mPageHelper.getCurPageIdx() == 1) {
                    if (pModel.data.segment.size() == 0) {
                        mDeleteButton.setVisibility(View.GONE);
                        mCarNo.setVisibility(View.GONE);
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoadingView.showNoResultData();
                    } else {
                        mAdapter.setData(pModel.data.segment);
                        mLoadingView.setVisibility(View.GONE);
                        mDeleteButton.setVisibility(View.VISIBLE);
                        mCarNo.setVisibility(View.VISIBLE);
                    }
                } else {
                    mAdapter.addData(pModel.data.segment);
                    mDeleteButton.setVisibility(View.VISIBLE);
                    mCarNo.setVisibility(View.VISIBLE);
                }
                //逆地址解析
                for (final Segment vSegment : pModel.data.segment) {
                    // Only segments whose start address is null or empty are geocoded. startLat
                    // and startLng must be numeric strings, since Double.parseDouble throws on
                    // anything else. The callback stores the address on this segment and redraws
                    // the list, so addresses fill in one by one.
                    if (vSegment.startAddr == null || vSegment.startAddr.length() == 0) {
                        vSegment.startLatLng = new MyLatLng(Double.parseDouble(vSegment.startLat), Double.parseDouble(vSegment.startLng));
                        Map.getAddress(TrackHistoryActivity.this, vSegment.startLatLng, new SPUtil(TrackHistoryActivity.this).getString("FLAG", ""),
                                mLanguageUtil.getString("search_empty"), SharedPre.getInstance(TrackHistoryActivity.this).getParseaddressoption(),
                               SharedPre.getInstance(TrackHistoryActivity.this).getGoogleKey() ,new OnGetAddressCallback() {
                            @Override
                            public void onGetAddress(String pAddr) {
                                vSegment.startAddr = pAddr;
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    // Same lookup for the end point, using endLat and endLng.
                    if (vSegment.endAddr == null || vSegment.endAddr.length() == 0) {
                        vSegment.endLatLng = new MyLatLng(Double.parseDouble(vSegment.endLat), Double.parseDouble(vSegment.endLng));
                        Map.getAddress(TrackHistoryActivity.this, vSegment.endLatLng, new SPUtil(TrackHistoryActivity.this).getString("FLAG", ""),
                                mLanguageUtil.getString("search_empty"), SharedPre.getInstance(TrackHistoryActivity.this).getParseaddressoption(),
                                SharedPre.getInstance(TrackHistoryActivity.this).getGoogleKey() ,new OnGetAddressCallback() {
                            @Override
                            public void onGetAddress(String pAddr) {
                                vSegment.endAddr = pAddr;
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                // The number of rows received is passed to PageHelper once the list has been
                // updated.
                mPageHelper.pageDone(pModel.data.segment.size());
                mAdapter.notifyDataSetChanged();
            } else {
                mCarNo.setVisibility(View.GONE);
                mDeleteButton.setVisibility(View.GONE);
                showToast(pModel.msg);
            }
            // Reached on both branches so the pull indicator stops even when data is null and only
            // the server message is shown.
            mListView.onRefreshComplete();
        }

        // pageFail runs before the page index is read. The full-screen network error is shown only
        // when that index is one; later page failures just show a toast over the existing rows.
        @Override
        public void onFailure(int pCode, String pMessage, Throwable pThrowable) {
            mDeleteButton.setVisibility(View.GONE);
            mPageHelper.pageFail();
            mListView.onRefreshComplete();
            if (mPageHelper.getCurPageIdx() == 1) mLoadingView.showNetworkError();
            showToast(pMessage);
        }
    };

    //选择日期之后返回数据
    private ObjectHttpResponseHandler<PackageModel<Segments>> SelectDateGetTrackObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel<Segments>>() {
        // Follows the paged handler step for step but ends by scrolling to the top, since a newly
        // chosen day replaces what was shown.
        @Override
        public void onSuccess(PackageModel<Segments> pModel) {
            if (pModel.data != null) {
                mCarNo.setVisibility(View.VISIBLE);
                if (GlobalData.getCar().plateNum != null && !GlobalData.getCar().plateNum.isEmpty()) {
                    mCarNo.setText(GlobalData.getCar().plateNum);
                } else {
                    mCarNo.setText(GlobalData.getCar().imei);
                }
                if (mPageHelper.getCurPageIdx() == 1) {
                    if (pModel.data.segment.size() == 0) {
                        mDeleteButton.setVisibility(View.GONE);
                        mCarNo.setVisibility(View.GONE);
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoadingView.showNoResultData();
                    } else {
                        mAdapter.setData(pModel.data.segment);
                        mLoadingView.setVisibility(View.GONE);
                        mDeleteButton.setVisibility(View.VISIBLE);
                        mCarNo.setVisibility(View.VISIBLE);
                    }
                } else {
                    mAdapter.addData(pModel.data.segment);
                    mDeleteButton.setVisibility(View.VISIBLE);
                    mCarNo.setVisibility(View.VISIBLE);
                }
                // Reverse geocoding works as in the paged handler: only empty addresses are looked
                // up, and each callback writes into its segment and redraws.
                for (final Segment vSegment : pModel.data.segment) {
                    if (vSegment.startAddr == null || vSegment.startAddr.length() == 0) {
                        vSegment.startLatLng = new MyLatLng(Double.parseDouble(vSegment.startLat), Double.parseDouble(vSegment.startLng));
                        Map.getAddress(TrackHistoryActivity.this, vSegment.startLatLng, new SPUtil(TrackHistoryActivity.this).getString("FLAG", ""), mLanguageUtil.getString("search_empty"),
                                SharedPre.getInstance(TrackHistoryActivity.this).getParseaddressoption(), SharedPre.getInstance(TrackHistoryActivity.this).getGoogleKey(), new OnGetAddressCallback() {
                            @Override
                            public void onGetAddress(String pAddr) {
                                vSegment.startAddr = pAddr;
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    if (vSegment.endAddr == null || vSegment.endAddr.length() == 0) {
                        vSegment.endLatLng = new MyLatLng(Double.parseDouble(vSegment.endLat), Double.parseDouble(vSegment.endLng));
                        Map.getAddress(TrackHistoryActivity.this, vSegment.endLatLng, new SPUtil(TrackHistoryActivity.this).getString("FLAG", ""), mLanguageUtil.getString("search_empty"),
                                SharedPre.getInstance(TrackHistoryActivity.this).getParseaddressoption(), SharedPre.getInstance(TrackHistoryActivity.this).getGoogleKey(), new OnGetAddressCallback() {
                            @Override
                            public void onGetAddress(String pAddr) {
                                vSegment.endAddr = pAddr;
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                mPageHelper.pageDone(pModel.data.segment.size());
                mAdapter.notifyDataSetChanged();
                // Position zero of the inner ListView is selected so the new day's list starts at
                // its first row.
                mListView.getRefreshableView().setSelection(0);
            } else {
                mDeleteButton.setVisibility(View.GONE);
                mCarNo.setVisibility(View.GONE);
                showToast(pModel.msg);
            }
            mListView.onRefreshComplete();
        }

        @Override
        public void onFailure(int pCode, String pMessage, Throwable pThrowable) {
            mDeleteButton.setVisibility(View.GONE);
            mPageHelper.pageFail();
            mListView.onRefreshComplete();
            if (mPageHelper.getCurPageIdx() == 1) mLoadingView.showNetworkError();
            showToast(pMessage);
        }
    };

    /**
     * 按钮的事件监听
     */
    @OnClick({R.id.nav_back_btn, R.id.nav_right_btn, R.id.fb_delete, R.id.bt_cancle, R.id.bt_clear, R.id.bt_delete})
    public void onClick(View view) {
        // Each case acts on one of the annotated view ids: back closes the screen, the right
        // button picks a date, and the others drive delete mode.
        switch (view.getId()) {
            case R.id.nav_back_btn:
                finish();
                break;
            case R.id.nav_right_btn:
                final DateSelectDialog vdialog = new DateSelectDialog(this);
                vdialog.setBirthdayListener(new DateSelectDialog.OnBirthListener() {
                    @Override
                    public void onClick(String year, String month, String day) {
                        vdialog.dismiss();
                        // Month and day are zero padded through addZero, so month "3" and day "15"
                        // give "-03-15" after the year.
                        mSelectDate = String.format("%s-%s-%s", year, addZero(month), addZero(day), Locale.ENGLISH);
                        mIsSelectDate = true;
                        mCarNo.setVisibility(View.GONE);
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoadingView.showLoadingView();
                        // Resetting and then calling nextPage makes onNextPage see mIsSelectDate
                        // as true and send segmentByTime.
                        mPageHelper.reset();
                        mPageHelper.nextPage();
                    }
                });
                vdialog.show();
                break;
            case R.id.fb_delete:
                // Outside edit mode this enters it; inside edit mode the same button checks every
                // row through setAll(true).
                if (mShowCheck) {
                    contrlView(mShowCheck);
                } else {
                    mAdapter.setAll(true);
                    mAdapter.notifyDataSetChanged();
                }

                break;
            case R.id.bt_cancle:
                // In edit mode mShowCheck is false, so passing it leaves edit mode.
                contrlView(mShowCheck);
                break;
            case R.id.bt_clear:
                showProgressDialog(mLanguageUtil.getString("delete_ing"));
                // Clears every trace for the global car's imei. On code 0 the list reloads from
                // page one and edit mode ends; any other code or a failure only shows a failure
                // toast.
                RequestApi.setting.deleteTraceByImei(this, GlobalData.getCar().imei, new ObjectHttpResponseHandler<PackageModel>() {
                    @Override
                    public void onSuccess(PackageModel pModel) {
                        closeProgressDialog();
                        if (pModel.code == 0) {
                            showToast(mLanguageUtil.getString("delete_success"));
                            // The pull indicator is shown here; the page response handler closes
                            // it through onRefreshComplete.
                            mListView.setRefreshing();
                            mPageHelper.reset();
                            mPageHelper.nextPage();
                            contrlView(false);
                        } else {
                            showToast(mLanguageUtil.getString("delete_failure"));
                        }
                    }

                    @Override
                    public void onFailure(int pCode, String pMessage, Throwable pThrowable) {
                        closeProgressDialog();
                        showToast(mLanguageUtil.getString("delete_failure"));
                    }
                });
                break;
            case R.id.bt_delete:
                // Collects the ids of rows whose isCheck flag was set while in edit mode.
                List<String> delList = new ArrayList<>();
                for (Segment vsg : mAdapter.getData()) {
                    if (vsg.isCheck) {
                        delList.add(vsg.id);
                    }
                }
                // With nothing checked a toast is shown and the switch is left before any request
                // or progress dialog.
                if (delList.size() > 0) {
                } else {
                    showToast("请选择要删除项");
                    break;
                }
                showProgressDialog(LanguageUtil.getInstance().getString("delete_ing"));
                // Ids are joined with commas and no comma after the last. For ids a, b, c the
                // counter matches size minus one only at c, giving "a,b,c".
                StringBuilder sb = new StringBuilder();
                int i = 0;
                for (String id : delList) {
                    sb.append(id);
                    if (i != delList.size() - 1) {
                        sb.append(",");
                    }
                    i++;
                }
                LogUtil.e("lun", "===== casshu =====: " + sb.toString());
                // On code 0 the list reloads from page one and edit mode ends, as after clear-all;
                // other codes and failures only show a toast.
                RequestApi.setting.deleteSegmentBySegId(this, sb.toString(), new ObjectHttpResponseHandler<PackageModel>() {
                    @Override
                    public void onSuccess(PackageModel pModel) {
                        closeProgressDialog();
                        if (pModel.code == 0) {
                            showToast(mLanguageUtil.getString("ftp_delete_success"));
                            mListView.setRefreshing();
                            mPageHelper.reset();
                            mPageHelper.nextPage();
                            contrlView(false);
                        } else {
                            showToast(mLanguageUtil.getString("ftp_delete_failure"));
                        }
                    }

                    @Override
                    public void onFailure(int pCode, String pMessage, Throwable pThrowable) {
                        closeProgressDialog();
                        showToast(mLanguageUtil.getString("ftp_delete_failure"));
                    }
                });
                break;
        }
    }

    /**
     * 刪除时显示或者隐藏编辑框
     */
    public void contrlView(boolean pIsEdit) {
        // Entering edit mode relabels the delete button, tells the adapter to show checkboxes and
        // reveals the action menu.
        if (pIsEdit) {
            mDeleteButton.setText("全选");
            mAdapter.setFlag(pIsEdit);
            mAdapter.notifyDataSetChanged();
            mMenu.setVisibility(View.VISIBLE);
        } else {
            // Leaving edit mode clears the adapter's select-all flag and each segment's isCheck,
            // so rows do not come back checked the next time edit mode opens.
            mAdapter.setAll(false);
            for (Segment vsg : mAdapter.getData()) {
                vsg.isCheck = false;
            }
            mDeleteButton.setText("删除");
            mAdapter.setFlag(pIsEdit);
            mAdapter.notifyDataSetChanged();
            mMenu.setVisibility(View.GONE);
        }
        // Stored as the inverse so onClick knows which action the delete button takes next.
        mShowCheck = !pIsEdit;
    }


    /**
     * Pads single-digit values that lack a leading zero: "7" becomes "07", while "07" and "12"
     * stay as they are. Integer.parseInt throws on non-numeric input.
     */
    public String addZero(String pS) {
        return Integer.parseInt(pS) < 10 && !pS.startsWith("0") ? "0" + pS : pS;
    }

    /**
     * For request code 1 with RESULT_OK, the day comes from the "wheelDateResult" extra and the
     * list reloads in date mode, as after the date dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    mSelectDate = (String) extras.get("wheelDateResult");
                    mIsSelectDate = true;
                    mCarNo.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingView.showLoadingView();
                    mPageHelper.reset();
                    mPageHelper.nextPage();
                }
                break;

        }

    }
}

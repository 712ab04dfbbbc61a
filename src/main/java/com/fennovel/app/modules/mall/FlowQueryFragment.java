/*
 * Shows the data-plan records for the SIM number of the car held in GlobalData and offers a
 * recharge page. Setup registers for EventBus events, creates a PageHelper with this fragment as
 * listener, then reads the SIM. With no SIM it opens DeviceOrSIMAdd with type 2 and request code
 * 100, and the SIM returned in onActivityResult is stored back on the car before the read is
 * repeated. With a SIM, a load resets the PageHelper and asks for the next page; the request goes
 * out in onNextPage, and mFlowQueryRequest fills the adapter or the loading view.
 */
package com.fennovel.app.modules.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.NetUtil;
import com.fennovel.app.common.PageHelper;
import com.fennovel.app.entitys.EventBusModel;
import com.fennovel.app.entitys.FlowInfoModel;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.modules.device.DeviceOrSIMAdd;
import com.fennovel.app.modules.mall.adapter.FlowQueryAdater;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 流量查询
 */
public class FlowQueryFragment extends BaseFragment implements View.OnClickListener, PageHelper.onPageHelperListener, LoadingView.onNetworkRetryListener {

    @ViewInject(R.id.common_listview)
    PullToRefreshListView mFlowPlan;
    @ViewInject(R.id.recharge)
    TextView mRecharge;
    @ViewInject(R.id.common_loadingview)
    LoadingView mLoadingview;
    @ViewInject(R.id.sim_no)
    TextView nSimNo;

    PageHelper mPageHelper;

    FlowQueryAdater mAdapter;
    private MainActivity mMainActivity;

    /**
     * A single instance, reused on every tap of the recharge button.
     */
    private RechargeFragment mRechargeFragment = new RechargeFragment();

    /**
     * The SIM number sent with each query; it stays empty until a car with a SIM, or a SIM-add
     * result, supplies one.
     */
    private String mSim = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mMainActivity = (MainActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mall_flow_query, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with the unregister in onDestroy; events arrive in onEventMainThread.
        EventBus.getDefault().register(this);
        mPageHelper = new PageHelper();
        mPageHelper.setOnPageHelperListener(this);
        initSimNumber();
        initView();
    }

    private void initSimNumber() {
        mLoadingview.setVisibility(View.VISIBLE);
        mLoadingview.showLoadingView();
        // No car, a null SIM or an empty SIM all count as missing: the list shows no data, the
        // label gets an empty number, and the SIM-add screen opens, answering in onActivityResult
        // with request code 100.
        if (GlobalData.getCar() == null || GlobalData.getCar().sim == null || GlobalData.getCar().sim.isEmpty()) {
            mLoadingview.showNoResultData(getString(R.string.no_data));
            nSimNo.setText(String.format(getResources().getString(R.string.sim_no), ""));
            Bundle bundle = new Bundle();
            bundle.putInt("type", 2);
            startActivity(DeviceOrSIMAdd.class, bundle, 100);
        } else {
            mSim = GlobalData.getCar().sim;
            nSimNo.setText(String.format(getResources().getString(R.string.sim_no), mSim));
            initData();
        }
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(R.string.flow_ctrl);
        getNavigation().getRightButton().setText(R.string.bundle_sim);
        getNavigation().setShowRightButton(true);
        getNavigation().getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                startActivity(DeviceOrSIMAdd.class, bundle, 100);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again, the title bar is rebuilt and the SIM is read
        // afresh, since the current car in GlobalData may have changed.
        if (!hidden) {
            initNavigationBar();
            initSimNumber();
        }
    }

    private void initView() {
        mRecharge.setOnClickListener(this);
        mLoadingview.setNetworkRetryListener(this);
        mAdapter = new FlowQueryAdater(getActivity(), null);
        mFlowPlan.setAdapter(mAdapter);
        // Only pull-down is enabled, and a pull restarts paging from the first page rather than
        // appending.
        mFlowPlan.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mFlowPlan.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (refreshView.isHeaderShown()) {
                    mPageHelper.reset();
                    mPageHelper.nextPage();
                }
            }
        });
    }

    private void initData() {
        // The load is skipped with a toast only when both checks report no network; otherwise it
        // goes on to a full reload.
        if (!NetUtil.isNetworkAvailable(mMainActivity) && NetUtil.getNetworkState(mMainActivity) == Functions.NETWORN_NONE) {
            showToast(getString(R.string.check_no_network));
            return;
        }
        onNetworkRetryEvent();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recharge:
                // isRoot must be false before the push so the recharge page shows a back button
                // and registers its view with the drag menu.
                mRechargeFragment.isRoot = false;
                mMainActivity.pushFragment(mRechargeFragment);
                break;
        }
    }

    @Override
    public void onNetworkRetryEvent() {
        mPageHelper.reset();
        mPageHelper.nextPage();
    }

    @Override
    public void onNextPage(int cur_page, int size) {
        // The page number and size are not sent; each query carries only the SIM number.
        RequestApi.Mall.getFlowQuery(mMainActivity, mSim, mFlowQueryRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data from the SIM-add screen counts. The new SIM is written to
        // the current car in GlobalData, where RechargeFragment also reads it for its header, and
        // then the label and list are reloaded.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            mSim = data.getStringExtra("sim");
            GlobalData.getCar().sim = mSim;
            initSimNumber();
        }
    }

    /**
     * Posted by RechargeFragment.LoadWebUrl when it shows an order result; ignored while this
     * fragment is hidden.
     */
    public void onEventMainThread(EventBusModel eventBusModel) {
        if (eventBusModel.type == EventBusModel.TYPE_REF_FLOW_LIST) {
            if (isVisible()) {
                initData();
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private ObjectHttpResponseHandler<PackageModel<List<FlowInfoModel>>> mFlowQueryRequest = new ObjectHttpResponseHandler<PackageModel<List<FlowInfoModel>>>() {
        @Override
        public void onSuccess(PackageModel<List<FlowInfoModel>> packageModel) {
            // With code 0 and data on the first page, an empty list shows the no-result view and a
            // non-empty one replaces the adapter contents; later pages append. The data size then
            // goes to pageDone. Null data, or a non-zero code, shows no data, and a non-zero code
            // also toasts the server message.
            if (packageModel.code == 0) {
                if (packageModel.data != null) {
                    if (mPageHelper.getCurPageIdx() == 1) {
                        if (packageModel.data.size() == 0) {
                            mLoadingview.setVisibility(View.VISIBLE);
                            mLoadingview.showNoResultData();
                        } else {
                            mAdapter.setData(packageModel.data);
                            mLoadingview.setVisibility(View.GONE);
                        }
                    } else {
                        mAdapter.addData(packageModel.data);
                    }
                    mPageHelper.pageDone(packageModel.data.size());
                    mAdapter.notifyDataSetChanged();
                } else {
                    mLoadingview.setVisibility(View.VISIBLE);
                    mLoadingview.showNoResultData(getString(R.string.no_data));
                }
            } else {
                showToast(packageModel.msg);
                mLoadingview.showNoResultData(getString(R.string.no_data));
            }
            // This runs on every success path, so the pull-to-refresh header always stops.
            mFlowPlan.onRefreshComplete();
        }

        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
            mPageHelper.pageFail();
            mFlowPlan.onRefreshComplete();
            // When the page index reads 1 after pageFail, the whole list area shows the network
            // error; otherwise only the refresh indicator stops.
            if (mPageHelper.getCurPageIdx() == 1) {
                mLoadingview.showNetworkError();
            }
        }

    };

}

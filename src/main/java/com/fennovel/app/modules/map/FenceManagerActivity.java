/*
 * Shows the user's geofences in a pull-to-refresh list and reloads them after a pull down, a
 * network retry, a successful delete, or a return from the create screen. getNetData is the single
 * fetch path. It needs a logged-in user and closes the screen without one. Fetch results go either
 * to the adapter or to the loading view's empty and error states. The delete handler is passed
 * into the adapter, and a successful delete response starts a new fetch. The navigation bar's
 * right button opens FenceAddOrEditActivity with request code 101, and a 99 result for that code
 * triggers a refresh.
 */
package com.fennovel.app.modules.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.RetCode;
import com.fennovel.app.entitys.GEOBean_New;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.map.adapter.FenceMangerAdapter;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

@ContentView(R.layout.device_fence_manager_activity)
public class FenceManagerActivity extends BaseActivity implements LoadingView.onNetworkRetryListener,PullToRefreshBase.OnRefreshListener{
    private FenceMangerAdapter mAdapter;  //适配器

    @ViewInject(R.id.common_listview)
    PullToRefreshListView mRefreshView;   //下拉-上拉列表
    @ViewInject(R.id.common_loadingview)
    LoadingView mLoadingView;

    /**
     * An empty list shows the no-result view without calling setData. Every path, success or
     * failure, ends the pull-to-refresh indicator.
     */
    private ObjectHttpResponseHandler<PackageModel<List<GEOBean_New>>> mObjectHttpResponseHandler=new ObjectHttpResponseHandler<PackageModel<List<GEOBean_New>>>(){

        @Override
        public void onSuccess(PackageModel<List<GEOBean_New>> object) {
            if (object.code == 0) {
                List<GEOBean_New> bean_news = object.data;
                if (bean_news.size() == 0) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingView.showNoResultData();
                } else {
                    mAdapter.setData(bean_news);
                    mLoadingView.setVisibility(View.GONE);
                }
            } else {
                showToast(RetCode.getCodeMsg(FenceManagerActivity.this,object.code));
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.showNoResultData();
            }
            mRefreshView.onRefreshComplete();
        }

        @Override
        public void onFailure(int statusCode, String error_msg, Throwable t) {
            showToast(mLanguageUtil.getString("common_network_error1"));
            mLoadingView.showNetworkError();
            mRefreshView.onRefreshComplete();
        }
    };

    //删除电子围栏
    private ObjectHttpResponseHandler<PackageModel> deletemObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel>() {
        @Override
        public void onSuccess(PackageModel object) {
            // Only code 0 refetches and shows that code's message. Other codes produce no
            // feedback.
            if (object.code == 0) {

                getNetData();
                showToast(RetCode.getCodeMsg(FenceManagerActivity.this,object.code));
            }
        }

        @Override
        public void onFailure(int statusCode, String msg, Throwable t) {
            showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initview();
        getNetData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @SuppressLint("NewApi")
    private void initview() {
        mLoadingView.setNetworkRetryListener(this);
        // The adapter starts with no data and keeps the delete handler, so deletions made from
        // list rows report back here.
        mAdapter = new FenceMangerAdapter(this,null,deletemObjectHttpResponseHandler);
        // Rows are separated by 10 dp, converted to pixels.
        mRefreshView.getRefreshableView().setDividerHeight(dip2px(10));
        mRefreshView.setAdapter(mAdapter);
        mRefreshView.setOnRefreshListener(this);
        // Ten times the platform scroll friction makes flings stop sooner.
        mRefreshView.getRefreshableView().setFriction(ViewConfiguration.getScrollFriction() * 10);
    }

    private void getNetData() {
        // With no logged-in user there is no id to send, so the screen closes instead.
        if (GlobalData.getUser() != null) {
            RequestApi.setting.GetGeoSetInfo(FenceManagerActivity.this, GlobalData.getUser().id, mObjectHttpResponseHandler);
        } else {
            finish();
        }
    }

    @Override
    public void initNavigationBar() {
        // The create button is sized as a 25 dp square.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dip2px(25), dip2px(25));
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("common_fence"));
        getNavigation().setShowRightButton(true);
        getNavigation().getRightButton().setLayoutParams(layoutParams);
        getNavigation().getRightButton().setBackgroundResource(R.drawable.fence_new_create);
        getNavigation().getRightButton().setGravity(Gravity.START);
        getNavigation().getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("imei", "");
                // Request code 101 is the one onActivityResult checks. The empty "imei" extra is
                // sent with it.
                startActivity(FenceAddOrEditActivity.class,bundle,101);

            }
        });

    }

    @Override
    public void onNetworkRetryEvent() {
        getNetData();
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Only a pull from the header reloads. Releasing from the footer does nothing.
        if (refreshView.isHeaderShown()) {
            getNetData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==101&&resultCode==99){
            // The refresh header is shown before the reload, and the fetch handler hides it when
            // the response arrives.
            mRefreshView.setRefreshing();
            getNetData();
        }
    }
}

/*
 * Shows the user's alarm messages as a paged pull-to-refresh list and lets them delete selected
 * messages or clear all of them. PageHelper tracks the page index and calls back into onNextPage,
 * which requests a page. The shared handler mMsgRequest then replaces the data on page 1 or
 * appends it on later pages. The navigation right button and the bottom menu switch between normal
 * and edit mode through contrlView, which flips mShowCheck each time. A successful load also
 * clears the unread flag and all notifications. EventBus and onHiddenChanged trigger reloads from
 * outside.
 */
package com.fennovel.app.modules.message;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.LogUtil;
import com.fennovel.app.common.PageHelper;
import com.fennovel.app.entitys.AlarmMsg;
import com.fennovel.app.entitys.AlarmMsgInfo;
import com.fennovel.app.entitys.EventBusModel;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.modules.message.adapter.MsgAdapter;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 警报消息
 */

public class AlarmMessageFragment extends BaseFragment implements PageHelper.onPageHelperListener, LoadingView.onNetworkRetryListener {


    @ViewInject(R.id.common_listview)
    PullToRefreshListView mMsgListview;/*消息列表*/
    private MsgAdapter mAdapter;/*消息适配器*/
    @ViewInject(R.id.common_loadingview)
    LoadingView mLoadingview;/*加载动画*/
    @ViewInject(R.id.ll_menu)
    LinearLayout mMenu;/*底部删除菜单*/
    private PageHelper mPageHelper;/*分页加载类*/
    private NotificationManager mNotificationManager;/*通知管理器*/
    /**
     * contrlView always stores the negation of its argument. After entering edit mode this is
     * false, so the next right-button tap selects all instead of entering edit mode again.
     */
    private boolean mShowCheck = true;//true表示编辑 false 表示删除
    /**
     * One handler serves every page request and branches on mPageHelper.getCurPageIdx(), so the
     * page index must still be the requested one when the response arrives.
     */
    private ObjectHttpResponseHandler<PackageModel<AlarmMsg<AlarmMsgInfo>>> mMsgRequest = new ObjectHttpResponseHandler<PackageModel<AlarmMsg<AlarmMsgInfo>>>() {
        @Override
        public void onSuccess(PackageModel<AlarmMsg<AlarmMsgInfo>> responseModel) {
            // This re-enables the button that onRefresh disables while a later page loads.
            getNavigation().getRightButton().setEnabled(true);
            if (responseModel.data != null) {
                // A null result list means the server returned no data. The empty view is shown
                // and the right button is made unclickable so edit mode cannot be entered.
                if (responseModel.data.result == null) {/*无数据*/
                    mLoadingview.setVisibility(View.VISIBLE);
                    mLoadingview.showNoResultData();
                    getNavigation().getRightButton().setClickable(false);
                } else {/* 有数据*/
                    // Page 1 replaces the list, shows the delete button only for the baidu map
                    // type, and leaves edit mode. An empty first page shows the no-data view
                    // instead.
                    if (mPageHelper.getCurPageIdx() == 1) {/*第一页*/
                        if (responseModel.data.result.size() > 0){
                            mAdapter.setData(responseModel.data.result);
                            mLoadingview.setVisibility(View.GONE);
                            if(Constant.MAP_TYPE.equalsIgnoreCase("baidu")){
                                getNavigation().setShowRightButton(true);
                            }
                            getNavigation().getRightButton().setClickable(true);
                            contrlView(false);
                        }else{
                            mLoadingview.setVisibility(View.VISIBLE);
                            mLoadingview.showNoResultData();
                            getNavigation().getRightButton().setClickable(false);
                        }
                    } else {/*非第一页*/
                        // Later pages append their items, and an empty page only shows a "no more"
                        // toast.
                        if (responseModel.data.result.size() > 0) {
                            mAdapter.addData(responseModel.data.result);
                        } else {
                            showToast(mLanguageUtil.getString("data_nomore"));
                        }
                        mLoadingview.setVisibility(View.GONE);
                        getNavigation().getRightButton().setClickable(true);
                    }
                  // The result size is handed to PageHelper so it can update its paging state. It
                  // runs for first and later pages alike.
                  mPageHelper.pageDone(responseModel.data.result.size()); // 修改页码情况
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                showToast(responseModel.msg);
            }
            // Runs for every successful response, including ones with null data. It clears the
            // unread flag that onHiddenChanged checks and cancels every notification, so
            // initNavigationBar must have set mNotificationManager before any response arrives.
            mMsgListview.onRefreshComplete();
            MainActivity.hasUnreadMessages = false;
            //清除所有通知栏
            mNotificationManager.cancelAll();
        }

        @Override
        public void onFailure(int errorNo, String strMsg, Throwable t) {
            // pageFail runs before the page index is read. On page 1 the network error view
            // appears and the button stays unclickable; on later pages the button is restored.
            getNavigation().getRightButton().setClickable(false);
            mMsgListview.onRefreshComplete();
            mPageHelper.pageFail();
            if (mPageHelper.getCurPageIdx() == 1) {
                mLoadingview.showNetworkError();
            } else {
                getNavigation().getRightButton().setEnabled(true);
                getNavigation().getRightButton().setClickable(true);
            }

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_alarm_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered before the first load so onEventMainThread can receive refresh events, and
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
        // initView must run before nextPage because it creates mPageHelper and sets this fragment
        // as its listener.
        initView();
        mPageHelper.nextPage();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads only when the fragment becomes visible while MainActivity.hasUnreadMessages is set. onSuccess
        // clears the flag.
        if (hidden == false && MainActivity.hasUnreadMessages) {
            mMsgListview.setRefreshing();
            mPageHelper.refreshPage();
        }
    }

    /**
     * 初始化界面
     */
    private void initView() {
        mPageHelper = new PageHelper();
        mPageHelper.setOnPageHelperListener(this);
        mLoadingview.setNetworkRetryListener(this);
        mAdapter = new MsgAdapter(getActivity(), null);
        mMsgListview.setAdapter(mAdapter);
        // BOTH enables pull-down (header) for a full refresh and pull-up (footer) for the next
        // page.
        mMsgListview.setMode(PullToRefreshBase.Mode.BOTH);
        mMsgListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down restarts at page 1 and always leaves edit mode, clearing every
                // selection.
                if (refreshView.isHeaderShown()) {// 下拉刷新
                    mPageHelper.reset();
                    mPageHelper.nextPage();
                    contrlView(false);//下拉刷新 退出编辑状态
                } else {// 上拉翻页
                    // When no page is left, the footer spinner is stopped here, because no request
                    // will complete it.
                    if (!mPageHelper.hasNextPage()) {
                        showToast(mLanguageUtil.getString("data_nomore"));
                        mMsgListview.onRefreshComplete();
                    } else {
                        mPageHelper.nextPage();
                        // Disabled while a later page loads. onSuccess or onFailure enables it again.
                        getNavigation().getRightButton().setEnabled(false);
                    }
                }
            }
        });
    }

    @Override
    public void initNavigationBar() {
        // Fetched here because the success handler calls cancelAll on it.
        mNotificationManager = (NotificationManager) getActivity().getSystemService(Activity.NOTIFICATION_SERVICE);
        getNavigation().setVisibility(View.VISIBLE);
        getNavigation().setShowBackButton(false);
        getNavigation().setNavTitle(mLanguageUtil.getString("msg_center"));
        // Only the baidu map type gets the delete button. It starts hidden and appears once the
        // first page has data.
        if(Constant.MAP_TYPE.equalsIgnoreCase("baidu")){
            getNavigation().setShowRightButton(false);
            getNavigation().getRightButton().setBackgroundResource(R.drawable.delectbg);
            getNavigation().getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap enters edit mode. While in edit mode, mShowCheck is false, so
                    // further taps switch on select-all.
                    if (mShowCheck) {
                        contrlView(mShowCheck);
                    } else {
                        /*全选状态*/
                        mAdapter.setAll(true);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

    }
    /**
     * Ids that match no case below do nothing.
     */
    @OnClick({2131231266, 2131231274, 2131230828, 2131230830, 2131230829})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_cancle: //取消
                // While in edit mode mShowCheck is false, so this call leaves edit mode.
                contrlView(mShowCheck);
                break;
            case R.id.bt_delete:// 删除已选中项目
                List<String> ids = new ArrayList<>();
                for (AlarmMsgInfo item : mAdapter.getData()) {
                    // With select-all on, every loaded item is included whatever its own flag.
                    // Items on pages not yet loaded are not included.
                    if (item.isCheck || mAdapter.getCheckAll()) {
                        ids.add(item.id);
                    }
                }
                // An empty selection stops here with a prompt, before any progress dialog or
                // request.
                if (ids.size() <= 0) {
                    showToast(mLanguageUtil.getString("alarm_delete_choose"));//请选择要删除的消息
                    return;
                }
                showProgressDialog(mLanguageUtil.getString("delete_ing"));
                // Joins the ids with commas between them and none at the end, so ["7","9","12"]
                // becomes "7,9,12".
                StringBuilder sb = new StringBuilder();
                int i = 0;
                for (String str : ids) {
                    sb.append(str);
                    if (i != (ids.size() - 1)) {
                        sb.append(",");
                    }
                    i = i + 1;
                }
                LogUtil.e("lun","===== casshu =====: "+sb.toString());
                RequestApi.setting.deleteAlertInfoById(getActivity(), sb.toString(), new ObjectHttpResponseHandler<PackageModel>() {
                    @Override
                    public void onSuccess(PackageModel responseModel) {
                        closeProgressDialog();
                        // Code 0 is success. The list reloads from page 1 and edit mode is left.
                        if (responseModel.code == 0) {
                            showToast(mLanguageUtil.getString("ftp_delete_success"));
                            /*删除成功后 刷新页面*/
                            mMsgListview.setRefreshing();
                            mPageHelper.reset();
                            mPageHelper.nextPage();
                            contrlView(false);
                        } else {
                            showToast(mLanguageUtil.getString("ftp_delete_failure"));
                        }
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg, Throwable t) {
                        closeProgressDialog();
                        showToast(mLanguageUtil.getString("ftp_delete_failure"));
                    }
                });
                break;
            // Clear sends no ids and needs no selection. It uses the same reload sequence on
            // success.
            case R.id.bt_clear: //清空
                showProgressDialog(mLanguageUtil.getString("delete_ing"));
                RequestApi.setting.clearAlertInfo(getActivity(), new ObjectHttpResponseHandler<PackageModel>() {
                    @Override
                    public void onSuccess(PackageModel responseModel) {
                        closeProgressDialog();
                        if (responseModel.code == 0) {
                            showToast(mLanguageUtil.getString("delete_success"));
                            /*删除成功后 刷新页面*/
                            mMsgListview.setRefreshing();
                            mPageHelper.reset();
                            mPageHelper.nextPage();
                            contrlView(false);
                        } else {
                            showToast(mLanguageUtil.getString("delete_failure"));
                        }
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg, Throwable t) {
                        closeProgressDialog();
                        showToast(mLanguageUtil.getString("delete_failure"));
                    }
                });
                break;

        }
    }

    /*是否显示删除按钮 控制*/
    public void contrlView(boolean mShowCheck) {
        // Edit mode turns the right button into a text "select all" button, shows checkboxes
        // through the adapter, and shows the bottom menu.
        if (mShowCheck) {
            /*编辑状态*/
            getNavigation().getRightButton().setText(mLanguageUtil.getString("alarm_delete_select_all"));//全选
            getNavigation().getRightButton().setBackgroundResource(0);

            mAdapter.setFlag(mShowCheck);
            mAdapter.notifyDataSetChanged();
            mMenu.setVisibility(View.VISIBLE);
        } else {//删除状态
            // Leaving edit mode drops select-all and every item's flag, so the next edit session
            // starts with nothing selected.
            mAdapter.setAll(false);
            for (AlarmMsgInfo item : mAdapter.getData()) {
                item.isCheck = false;
            }
            getNavigation().getRightButton().setBackgroundResource(R.drawable.delectbg);
            getNavigation().getRightButton().setText("");
            mAdapter.setFlag(mShowCheck);
            mAdapter.notifyDataSetChanged();
            mMenu.setVisibility(View.GONE);
        }
        this.mShowCheck = !mShowCheck;
    }

    @Override
    public void onNetworkRetryEvent() {
        // A retry from the error view always restarts at page 1.
        mPageHelper.reset();
        mPageHelper.nextPage();
    }

    @Override
    public void onNextPage(int curPageIdx, int pageSize) {
        // Without a logged-in user no request is sent.
        if (GlobalData.getUser() == null) {
            return;
        }
        /*导航栏右按钮点击失效*/
        getNavigation().getRightButton().setClickable(false);
        // The page index and size are sent as decimal strings.
        RequestApi.Message.getMsgList(getActivity(), "", GlobalData.getUser().id, "", curPageIdx + "", pageSize + "", mMsgRequest);
    }

    /**
     * 跳转到此页面刷新
     *
     * @param eventModel
     */
    public void onEventMainThread(EventBusModel eventModel) {
        // Only a visible fragment reloads. Hidden ones rely on onHiddenChanged and the unread flag
        // instead.
        if (eventModel.type == EventBusModel.TYPE_INFO_CENTER) {//下拉刷新 状态
            if (isVisible()) {
                log("onEventMainThread: 执行了下拉刷新" + isVisible());
                mPageHelper.refreshPage();
                mMsgListview.setRefreshing();
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

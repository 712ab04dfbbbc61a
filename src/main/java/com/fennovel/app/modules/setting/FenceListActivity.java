/*
 * Shows the fence list for the default device and lets the user add, edit or delete fences.
 * PageHelper drives every load: reset() followed by nextPage() ends in onNextPage, which requests
 * the list, and the success handler replaces mList wholesale. Tapping a row records the selected
 * fence, then opens a bottom menu dialog with request code REVISION. Its result either opens a
 * delete confirmation, whose OK button sends the delete request and then reloads, or opens the map
 * editor. The map editor is started with request code 1, and returning from it with RESULT_OK
 * reloads the list.
 */
package com.fennovel.app.modules.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.PageHelper;
import com.fennovel.app.entitys.FenceAlert;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.map.SetFenceListMapActivity;
import com.fennovel.app.modules.misc.ui.ActivityDialogInBottom;
import com.fennovel.app.modules.setting.adapter.FenceAlertAdapter;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.AlertDialog;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.setting_fence_alert_list)
public class FenceListActivity extends BaseActivity implements
        LoadingView.onNetworkRetryListener, View.OnClickListener, PageHelper.onPageHelperListener {

    @ViewInject(R.id.common_listview)
    PullToRefreshListView mListView;

    @ViewInject(R.id.common_loadingview)
    private LoadingView mLoadingView;

    FenceAlertAdapter mAlertAdapter;

    PageHelper mPageHelper;

    /**
     * Labels for the bottom menu. The index the dialog returns is looked up here and compared with
     * the fence_delete and fence_revision strings to choose an action.
     */
    String[] mMenuItems;
    private String mImei;
    /**
     * The selected row is kept in these fields because the menu and the confirmation run after the
     * click returns. Their results arrive later in onActivityResult and onClick, which read these
     * values.
     */
    private FenceAlert mFenceAlert;
    private String mGeoName;
    private String mGeoId;
    /**
     * Created anew each time delete is chosen in the menu, before its OK button can reach onClick.
     */
    private AlertDialog mDeleteDialog;

    /**
     * Backing list handed to the adapter. Each successful load clears and refills it rather than
     * appending, so the screen always shows exactly the last response.
     */
    List<FenceAlert> mList = new ArrayList<FenceAlert>();

    /**
     * REVISION serves both as the request code for the menu dialog and as the manipulation value
     * passed to the map editor. NEWFENCE is used only as a manipulation value.
     */
    public static final int REVISION = 2;
    public static final int NEWFENCE = 3;
    public static final String FENCE_ITEM_MODEL = "FenceItemModel";
    public static final String MANIPULATION = "manipulation";
    public static final String FENCE_ID = "fence_id";

    /**
     * Runs only for code 0. A non-empty list replaces the rows, an empty list clears them and
     * shows the no-fence message, and null data shows the generic no-result view. Any other code
     * leaves the list and loading view untouched. The pull indicator is stopped in every case.
     */
    private ObjectHttpResponseHandler<PackageModel<List<FenceAlert>>> mFnceAlarmListRequest = new ObjectHttpResponseHandler<PackageModel<List<FenceAlert>>>() {

        @Override
        public void onSuccess(PackageModel<List<FenceAlert>> car) {

            if (car.code == 0) {
                mLoadingView.setVisibility(View.GONE);

                if (car.data != null) {

                    if (car.data.size() > 0) {
                        mList.clear();
                        mList.addAll(car.data);
                        mAlertAdapter.setData(mList);
                        mAlertAdapter.notifyDataSetChanged();
                    } else {
                        mList.clear();
                        mAlertAdapter.setData(mList);
                        mAlertAdapter.notifyDataSetChanged();
                        // The view was hidden at the start of the code-0 branch, so it must be
                        // shown again to display the empty-list message.
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoadingView
                                .showNoResultData(getString(R.string.no_fence));
                    }
                } else {
                    mLoadingView.showNoResultData();
                }
            }
            mListView.onRefreshComplete();
        }

        @Override
        public void onFailure(int code, String error_msg,
                              Throwable arg3) {
            mPageHelper.pageFail();
            mListView.onRefreshComplete();
            // The full-screen network error appears only when PageHelper reports page 1, so the
            // user is never left with a blank list.
            if (mPageHelper.getCurPageIdx() == 1) {
                mLoadingView.showNetworkError();
            }
        }

    };
    /**
     * After a successful delete, the list is reloaded from the start, so the removed fence
     * disappears. The refresh indicator is shown while that reload runs.
     */
    private ObjectHttpResponseHandler<PackageModel<String>> mdeleteGeoRequest = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> model) {
            if (model.code == 0) {
                showToast(R.string.ftp_delete_success);
                mListView.setRefreshing();
                mPageHelper.reset();
                mPageHelper.nextPage();
            } else {
                showToast(R.string.ftp_delete_failure);
            }
        }

        @Override
        public void onFailure(int code, String error_msg,
                              Throwable arg3) {
            showToast(R.string.ftp_delete_failure);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The IMEI is read once here, and every list request in onNextPage reuses it.
        mImei = GlobalData.getDefCarIMEI();

        initView();
        // Must come after initView, because mPageHelper is created there and this call ends in
        // onNextPage, which issues the first request.
        mPageHelper.nextPage();
    }

    private void initView() {
        mPageHelper = new PageHelper();
        mPageHelper.setOnPageHelperListener(this);

        mMenuItems = Constant.fecneItem;

        // Starts with no data; the first successful load supplies rows through setData.
        mAlertAdapter = new FenceAlertAdapter(this, null);
        mListView.setAdapter(mAlertAdapter);
        // Only pulling from the top is allowed, so refreshes always go through the header branch
        // of the refresh listener.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        mLoadingView.setNetworkRetryListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mFenceAlert = (FenceAlert) parent.getAdapter().getItem(
                        position);

                mGeoName = mFenceAlert.geoname;
                mGeoId = mFenceAlert.id;
                Bundle bundle = new Bundle();
                bundle.putStringArray("menulist", mMenuItems);
                // Request code REVISION tells onActivityResult that the result is a menu choice.
                startActivity(ActivityDialogInBottom.class, bundle,
                        REVISION);
            }
        });

        mListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // A header pull restarts paging, so the list is fetched again from the
                        // first page.
                        if (refreshView.isHeaderShown()) {
                            mPageHelper.reset();
                            mPageHelper.nextPage();
                        }
                    }
                });

    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(R.string.fence_list);
        getNavigation().setShowBackButton(true);
        getNavigation().getRightButton().setText(R.string.add_fence);
        getNavigation().setShowRightButton(true);

        getNavigation().getRightButton().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // With NEWFENCE, goSetFenceAlertMapActivity attaches no fence model, so
                        // the editor starts empty.
                        goSetFenceAlertMapActivity(NEWFENCE);
                    }
                });
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Deletes the fence whose id was captured at the last row tap, then closes the
        // confirmation right away without waiting for the response.
        if (id == R.id.ok) {//确定
            RequestApi.setting.deleteGeozone(this,
                    mGeoId, mdeleteGeoRequest);
            mDeleteDialog.dismiss();
        }

    }

    @Override
    public void onNetworkRetryEvent() {
        mPageHelper.nextPage();
    }

    @Override
    public void onNextPage(int page, int pageSize) {
        RequestApi.setting.getFenceAlarmList(this, mImei,
                mFnceAlarmListRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The menu dialog returns the tapped index in dialogPosition. For example, if index 0
        // holds the same text as fence_delete, a confirmation naming mGeoName opens. The labels in
        // Constant.fecneItem must equal these strings for any action to happen.
        if (requestCode == REVISION && resultCode == RESULT_OK) {

            int position = data.getIntExtra("dialogPosition", -1);
            final String value = mMenuItems[position];

            if (value.equals(getString(R.string.fence_delete))) {//删除
                mDeleteDialog = new AlertDialog(this).createDialog();
                mDeleteDialog.setMsg(getString(R.string.sure_for_fence_delete,
                        mGeoName));
                // OK on the dialog is routed to this activity's onClick, which sends the delete
                // request.
                mDeleteDialog.setOkOnClickListener(this);
                mDeleteDialog.show();

            }

            if (value.equals(getString(R.string.fence_revision))) {//修改
                goSetFenceAlertMapActivity(REVISION);
            }

        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            mPageHelper.reset();
            mPageHelper.nextPage();
        }
    }

    /**
     * MANIPULATION tells the editor whether it is creating or revising a fence, and for a revision
     * the selected fence is attached serialized. The editor is always started with request code 1,
     * so its result goes to the reload branch.
     */
    private void goSetFenceAlertMapActivity(int manipulation) {

        Bundle bundle = new Bundle();

        bundle.putInt(MANIPULATION, manipulation);
        if (manipulation != NEWFENCE) {//修改
            bundle.putSerializable(FENCE_ITEM_MODEL, mFenceAlert);
        }

        startActivity(SetFenceListMapActivity.class, bundle, 1);
    }

}

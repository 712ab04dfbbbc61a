/*
 * Lets the user choose devices, grouped by organization, to attach to a geofence, then either
 * saves the choice to the server or hands it back to the calling screen. The group list loads on
 * create through GetOrganize. A group's devices load only when the group is first expanded, and
 * they are cached in mChildMap under the group id. A keyword search instead fetches groups with
 * their devices already filled in and expands every group. Save turns the adapter's selected or
 * deselected IMEIs into one comma-joined string. When no geofence bean arrives in the intent, the
 * choice goes back through setResult(99) rather than over the network.
 */
package com.fennovel.app.modules.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.RetCode;
import com.fennovel.app.common.ToastUtil;
import com.fennovel.app.entitys.GEOBean_New;
import com.fennovel.app.entitys.Organize;
import com.fennovel.app.entitys.OrganizeDetail;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.map.adapter.DeviceAddedExAdapter;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.LoadingView;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The layout is set by the ContentView annotation, and the ViewInject fields are bound before
 * onCreate's body uses them.
 */
@ContentView(R.layout.device_added_activity)
public class DeviceAddedActivity extends BaseActivity implements LoadingView.onNetworkRetryListener{

    /**
     * Same view id as mSelectAll, so both fields refer to one checkbox: this one only receives the
     * initial label, and mSelectAll is read and relabelled on clicks.
     */
    @ViewInject(R.id.device_add_all_btn)
    CheckBox chekedAll;
    @ViewInject(R.id.device_add_save_btn)
    Button mButtonSave;

    @ViewInject(R.id.device_add_all_btn)
    public CheckBox mSelectAll;

    private LoadingView mLoadingView;

    private ExpandableListView mExListView;
    private EditText mBoomText;

    //将组ID作为key，查询对应的设备集合
    private Map<String, List<OrganizeDetail>> mChildMap = new HashMap<>();
    //暂存请求回来的组集合
    private List<Organize> mOrganizes = new ArrayList<>();
    /**
     * Holds whichever device list arrived last. The cached copy that the adapter uses lives in
     * mChildMap.
     */
    private List<OrganizeDetail> mOrganizeDetails = new ArrayList<>();
    private DeviceAddedExAdapter mAdapter;

    /**
     * Null until the first search. A null or empty value means no filter, which is what lets the
     * select-all save path send "-1".
     */
    private String mKeyword = null;

    /**
     * Mirrors the checkbox state after each click, and search() uses it to decide whether a reset
     * is needed.
     */
    private boolean allSelect = false;

    /**
     * Read from the "geobean" extra. When it is null, both save paths call returnResult instead of
     * SaveGeoAlarmSet.
     */
    public GEOBean_New mGeoBean;
    private String mFilterImeis;

    public ArrayList<String> mImeis;
    /**
     * Taken from the first configureList entry, or "" when that list is empty. It stays null when
     * no bean was passed, and it is sent as the first argument of SaveGeoAlarmSet.
     */
    private String status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGeoBean = (GEOBean_New) getIntent().getSerializableExtra("geobean");
        mImeis = getIntent().getStringArrayListExtra("imeis");

        // initView already starts the group request, so status is filled in after that request
        // goes out but before any save click can read it.
        initView();
        if (mGeoBean != null) {
            if (mGeoBean.configureList != null && mGeoBean.configureList.size() > 0) {
                status = mGeoBean.configureList.get(0).status;
            } else {
                status = "";
            }
        }
    }

    private void initView() {
        chekedAll.setText(mLanguageUtil.getString("common_all_text"));
        mButtonSave.setText(mLanguageUtil.getString("common_save_text"));

        mAdapter = new DeviceAddedExAdapter(this);
        mExListView = (ExpandableListView)findViewById(R.id.ex_listview);
        mLoadingView = (LoadingView)findViewById(R.id.ex_loadingview);
        mLoadingView.setNetworkRetryListener(this);

        mExListView.setAdapter(mAdapter);
        // A null indicator removes the default expand arrow drawn beside each group row.
        mExListView.setGroupIndicator(null);
        mBoomText = (EditText)findViewById(R.id.device_group_bomb_edit);
        mBoomText.setHint(mLanguageUtil.getString("device_search_words"));

        mExListView.setAdapter(mAdapter);

        //-------------------控件点击事件-------------------
        mExListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // The adapter stores a GroupHolder as each group row's tag, and its progress bar
                // shows the loading state for that group.
                mHolder = (DeviceAddedExAdapter.GroupHolder)view.getTag();

                // Work is done only when a collapsed group is about to open. Collapsing an open
                // group falls straight through to the default handling.
                if (!expandableListView.isGroupExpanded(groupPosition)) {
                    mGroupId = mOrganizes.get(groupPosition).id;

                    // If the group's devices are already cached, they are reused with no request.
                    // Otherwise the row's spinner is shown and that group's devices are fetched.
                    if (mChildMap.size() >= 0 && mChildMap.containsKey(mOrganizes.get(groupPosition).id)){
                        mAdapter.setChildData(mChildMap);
                        mAdapter.notifyDataSetChanged();
                    }else{
                        mHolder.progressBar.setVisibility(View.VISIBLE);
                        // deviceHandlerFor captures this holder and group id, so the response
                        // lands on the right group even if another group is tapped meanwhile.
                        RequestApi.setting.GetDeviceByOrgId(DeviceAddedActivity.this, mOrganizes.get(groupPosition).id, deviceHandlerFor(mHolder, mGroupId));
                    }
                }

                // Returning false lets ExpandableListView carry out its normal expand or collapse.
                return false;
            }
        });

        //设备列表点击事件
        mExListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long id) {
                // Returning true consumes child clicks, so tapping a device row does nothing by
                // default.
                return true;
            }
        });
        // First load of the unfiltered group list, and the only request this screen sends on
        // create.
        RequestApi.setting.GetOrganize(DeviceAddedActivity.this, GlobalData.getUser().id, GetOrganizemObjectHttpResponseHandler);

        mBoomText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search. Returning false leaves the
                // editor's own handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                }
                return false;
            }
        });
    }

    @OnClick({R.id.device_add_save_btn, R.id.device_add_all_btn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_add_save_btn:
                // Example: mAllSelect is true, the keyword is null and the cancel list is
                // ["A","B"]. The call sent is SaveGeoAlarmSet(status, "-1", fenceId, "A,B").
                if (mAdapter.mAllSelect && (mKeyword == null || "".equals(mKeyword))) { // 页面默认全选的情况下 cancelSelectList 为保存全选后去除的imei 所以，cancelSelectList 为真实去除设备
                    if (mGeoBean != null ) {
                        RequestApi.setting.SaveGeoAlarmSet(DeviceAddedActivity.this, status, "-1", mGeoBean.fenceId,
                                appendList(mAdapter.mCancleSelectList),
                                SaveGeoAlarmSetmObjectHttpResponseHandler);
                    } else {
                        // With no fence yet, "-1" goes back to the caller together with the
                        // deselected IMEIs.
                        returnResult("-1");
                    }
                } else {
                    if (mGeoBean != null) {
                        // The selected IMEIs go in the device slot and the deselect slot is left
                        // empty. A saving dialog is shown here, and the save handler closes it.
                        RequestApi.setting.SaveGeoAlarmSet(DeviceAddedActivity.this, status, appendList(mAdapter.mSaveList),
                                mGeoBean.fenceId, "",
                                SaveGeoAlarmSetmObjectHttpResponseHandler);
                        showProgressDialog(mLanguageUtil.getString("saving_hint"));
                    } else {
                        returnResult("");
                    }
                }
                break;
            case R.id.device_add_all_btn:
                Log.e("yzy", "onClick: ");
                // A CheckBox has already toggled when its click listener runs, so an unchecked
                // state means the user just cleared select-all.
                if (!mSelectAll.isChecked()) {
                    mSelectAll.setText(mLanguageUtil.getString("common_all_text"));
                    allSelect = false;
                } else {
                    mSelectAll.setText(mLanguageUtil.getString("cancel_check_all"));
                    allSelect = true;
                }
                // The new flag and the current keyword go to the adapter, and the list is redrawn
                // so the row checkboxes follow.
                mAdapter.setAllSelect(allSelect, mKeyword);
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    // 获取由选中的imei转为字符串类型
    private String appendList(ArrayList<String> list) {
        // Example: the list is ["111","222","333"] and "222" is in appFlagList. The loop builds
        // "111,333,", and the trailing comma is cut, giving "111,333". When nothing remains, the
        // result is "".
        String imeiStr="";
        StringBuffer imeiStrBuffer = new StringBuffer();
        for (String item : list) {
            // 过滤掉已经被绑定过的imei
            if (!mAdapter.appFlagList.contains(item)) {
                imeiStrBuffer.append(item+",");
            }
        }

        // The guard keeps substring from running on an empty buffer, where length minus one would
        // be -1.
        if (imeiStrBuffer.length()!=0) {
            imeiStr=imeiStrBuffer.substring(0,imeiStrBuffer.length()-1);
        }

        return imeiStr;
    }

    /**
     * 没有围栏的情况下 返回此式
     * @param imei
     */
    private void returnResult(String imei) {
        // Builds the result intent for the case where no geofence exists. It is only called from
        // the save branch.
        Intent intent = new Intent();

        ArrayList<String> returnImeis = new ArrayList<>();

        // 去除已被绑定过的imei
        for (String item : mAdapter.mSaveList) {
            if (!mAdapter.appFlagList.contains(item)) {
                returnImeis.add(item);
            }
        }

        // The "imeis" extra always holds the selected list minus IMEIs in appFlagList, whichever
        // value "imei" carries.
        intent.putStringArrayListExtra("imeis", returnImeis);
        intent.putExtra("imei", imei);

        // 如果返回-1 表示取消了选中，同时返回取消选中的imei
        if (imei.equals("-1")) {
            intent.putStringArrayListExtra("cancle_imeis", mAdapter.mCancleSelectList);
        }
        // 99 is the same result code the save handler sets when a save succeeds.
        setResult(99, intent);
        finish();
    }

    private void search() {
        // The keyboard is hidden before anything else so the results are not covered.
        closeKeybord(mBoomText, this);
        mKeyword = mBoomText.getText().toString().trim();
        // A new search clears select-all in the adapter, the checkbox, its label and the local
        // flag together, so the four stay in step.
        if (allSelect) {
            mAdapter.setAllSelect(false);   // 有新的查询进来了，将选择状态进行重置
            mSelectAll.setChecked(false);
            mSelectAll.setText(mLanguageUtil.getString("common_all_text"));
            allSelect = false;
        }

        // An empty keyword reloads the full group list, whose handler collapses the groups again.
        if (mKeyword == null || mKeyword.isEmpty()) {
            RequestApi.setting.GetOrganize(DeviceAddedActivity.this, GlobalData.getUser().id, GetOrganizemObjectHttpResponseHandler);
        } else {
            RequestApi.setting.getOrgAndDevice(DeviceAddedActivity.this, GlobalData.getUser().id, mKeyword, getOrgAndDevicemObjectHttpResponseHandler);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks the input method service to hide the soft keyboard for the window that holds mEditText.
     */
    public void closeKeybord(EditText mEditText, Context mContext){
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("common_device_added_text"));
    }

    @Override
    public void onNetworkRetryEvent() {
        // A network retry always reloads the unfiltered groups, even when a keyword is set.
        RequestApi.setting.GetOrganize(DeviceAddedActivity.this, GlobalData.getUser().id, GetOrganizemObjectHttpResponseHandler);
    }

    private ObjectHttpResponseHandler<PackageModel<List<Organize>>> GetOrganizemObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel<List<Organize>>>() {
        @Override
        public void onSuccess(PackageModel<List<Organize>> object) {
            // Only code 0 replaces the groups and empties the cached devices.
            if (object.code == 0) {
                // Clearing the cache makes every group fetch its devices again on its next expand.
                mChildMap.clear();
                mAdapter.setChildData(mChildMap);
                mOrganizes = object.data;
                mAdapter.setGroupData(mOrganizes);
                mAdapter.notifyDataSetChanged();
                // Groups that a search opened close, so a tap loads their devices.
                for (int i = 0; i < mOrganizes.size(); i++) {
                    mExListView.collapseGroup(i);
                }
                mLoadingView.setVisibility(View.GONE);
            } else {
                // Any non-zero code shows the no-result view and a toast, and leaves the current
                // groups on screen.
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.showNoResultData();
                Toast.makeText(DeviceAddedActivity.this, mLanguageUtil.getString("common_not_result"), Toast.LENGTH_SHORT).show();
            }
        }


        @Override
        public void onFailure(int statusCode, String error_msg, Throwable t) {
            ToastUtil.showToast(DeviceAddedActivity.this, mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            mLoadingView.showNetworkError();
        }
    };

    /**
     * Shared by every group's device requests. It reads mHolder and mGroupId, which
     * deviceHandlerFor sets just before delegating here.
     */
    private ObjectHttpResponseHandler<PackageModel<List<OrganizeDetail>>> GetDeviceByOrgIdmObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel<List<OrganizeDetail>>>() {
        @Override
        public void onSuccess(PackageModel<List<OrganizeDetail>> object) {
            mLoadingView.setVisibility(View.GONE);
            closeProgressDialog();
            // mHolder points at the group this response belongs to.
            mHolder.progressBar.setVisibility(View.GONE);

            if (object.code == 0) {
                mOrganizeDetails = object.data;
                // Storing the list under the group id means the next expand of that group is
                // served from mChildMap.
                mChildMap.put(mGroupId, mOrganizeDetails);
                mAdapter.setChildData(mChildMap);
                mAdapter.notifyDataSetChanged();
            } else {
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.showNoResultData();
                Toast.makeText(DeviceAddedActivity.this, mLanguageUtil.getString("common_not_result"), Toast.LENGTH_SHORT).show();
            }
        }


        @Override
        public void onFailure(int statusCode, String msg, Throwable t) {
            ToastUtil.showToast(DeviceAddedActivity.this, mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            // No cache entry is written on failure, so expanding the group again issues a new
            // request.
            mHolder.progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Code 0 and code 5019 both close the screen with result 99, and 5019 shows a 5000 ms message
     * first. Any other code keeps the screen open and shows that code's text.
     */
    private ObjectHttpResponseHandler<PackageModel> SaveGeoAlarmSetmObjectHttpResponseHandler= new ObjectHttpResponseHandler<PackageModel>() {
        @Override
        public void onSuccess(PackageModel object) {
            closeProgressDialog();
            mLoadingView.setVisibility(View.GONE);
            if (object.code == 0) {
                Toast.makeText(DeviceAddedActivity.this, mLanguageUtil.getString("common_save_success"), Toast.LENGTH_SHORT).show();
                setResult(99);
                finish();
            } else if (object.code == 5019) {
                showToast(mLanguageUtil.getString("ret_code_5019"),5000);
                setResult(99);
                finish();
            } else {
                showToast(RetCode.getCodeMsg(DeviceAddedActivity.this,object.code));
            }
        }


        @Override
        public void onFailure(int statusCode, String msg, Throwable t) {
            ToastUtil.showToast(DeviceAddedActivity.this, mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            closeProgressDialog();
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.showNetworkError();
        }
    };

    /**
     * Group row that the device handler updates. Both the click listener and deviceHandlerFor
     * reassign it.
     */
    private DeviceAddedExAdapter.GroupHolder mHolder;
    private String mGroupId;

    /**
     * Example: the user taps group A, then group B. When A's response arrives, this wrapper resets
     * mHolder and mGroupId to A before delegating, so the devices are cached under A and A's
     * spinner is the one hidden.
     */
    private ObjectHttpResponseHandler<PackageModel<List<OrganizeDetail>>> deviceHandlerFor(
            final DeviceAddedExAdapter.GroupHolder holder, final String groupId) {
        return new ObjectHttpResponseHandler<PackageModel<List<OrganizeDetail>>>() {
            @Override
            public void onSuccess(PackageModel<List<OrganizeDetail>> object) {
                mHolder = holder;
                mGroupId = groupId;
                GetDeviceByOrgIdmObjectHttpResponseHandler.onSuccess(object);
            }

            @Override
            public void onFailure(int statusCode, String msg, Throwable t) {
                mHolder = holder;
                mGroupId = groupId;
                GetDeviceByOrgIdmObjectHttpResponseHandler.onFailure(statusCode, msg, t);
            }
        };
    }

    private ObjectHttpResponseHandler<PackageModel<List<Organize>>> getOrgAndDevicemObjectHttpResponseHandler =
            new ObjectHttpResponseHandler<PackageModel<List<Organize>>>() {

        @Override
        public void onSuccess(PackageModel<List<Organize>> object) {
            if (object.code == 0) {
                mOrganizes.clear();
                mChildMap.clear();
                mOrganizes = object.data;

                //将查询到的组和组内包含的设备分别放入暂存集合中
                for (Organize org : mOrganizes) {
                    // Each group's devList from the response becomes its cached child list, so
                    // expanding these groups later sends no request.
                    mChildMap.put(org.id, org.devList);
                }

                mAdapter.setGroupData(mOrganizes);
                mAdapter.setChildData(mChildMap);
                mAdapter.notifyDataSetChanged();

                //展开查询到的组
                for (int i = 0; i < mOrganizes.size(); i++) {
                    // Every matched group is opened. Because the click listener returns early for
                    // expanded groups, these rows show only the cached search results.
                    mExListView.expandGroup(i);
                }

                // The map stays empty only when no groups came back, and that is the case shown as
                // no result.
                if (mChildMap.size() == 0) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingView.showNoResultData();
                } else {
                    mLoadingView.setVisibility(View.GONE);
                }
            } else {
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.showNoResultData();
                Toast.makeText(DeviceAddedActivity.this, mLanguageUtil.getString("common_not_result"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, String msg, Throwable t) {
            ToastUtil.showToast(DeviceAddedActivity.this, mLanguageUtil.getString("protocol_send_failure_and_error_code"));
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.showNetworkError();
        }
    };
}

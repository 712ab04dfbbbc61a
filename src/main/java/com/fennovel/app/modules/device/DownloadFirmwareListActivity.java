/*
 * Shows the devices, identified by the IMEIs passed in, whose firmware needs an update, and lets
 * the user download each firmware package through the shared DownloadManager. A finished download
 * is handed to MainActivity for syncing to the car. onCreate fetches the list with RequestApi. The
 * success handler keeps only entries that need an update, then init sets up the download manager,
 * matches existing files and tasks to each entry, and sorts the list. DownloadListAdapter binds
 * each entry to a recycled DownloadItemViewHolder and registers a DownloadCallBack for unfinished
 * tasks, so progress redraws that row. Deletion goes through a bottom menu activity whose result
 * comes back in onActivityResult.
 */
package com.fennovel.app.modules.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.C;
import com.fennovel.app.common.FileUtil;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.NetUtil;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.FirmwareDownloadModel;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.misc.download.DownLoadXUtilImpl;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.misc.download.IDownloadListener;
import com.fennovel.app.modules.misc.ui.ActivityDialogInBottom;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.AlertDialog;
import com.fennovel.app.views.DownloadProgressView;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 固件下载列表
 */
@ContentView(R.layout.device_download_list)
public class DownloadFirmwareListActivity extends BaseActivity {

    @ViewInject(R.id.common_listview)
    PullToRefreshListView mListView;

    @ViewInject(R.id.common_loadingview)
    LoadingView mLoadingView;

    DownloadListAdapter mAdapter;
    private DownloadManager downloadManager;
    /**
     * Backing list for the adapter, so adapter positions index straight into it. It holds only
     * entries whose needUpdateVersion is true, reordered by sort.
     */
    private List<FirmwareDownloadModel> mDownloadData = new ArrayList<FirmwareDownloadModel>();
    /**
     * Labels passed to the bottom menu. onActivityResult maps the returned position back to a
     * label here, so the order must match what the menu shows.
     */
    private String[] mMenuItems;
    /**
     * Entry picked for deletion. It is set when the delet view is clicked and read once the menu
     * result comes back.
     */
    private FirmwareDownloadModel mDeleteDownloadInfo;
    /**
     * Returned as the notify flags by every DownloadCallBack. It is 16 while resumed, 1 after
     * onStop and 0 in onDestroy.
     */
    private int mGlobalDownLoadState = 16;
    /**
     * One dialog shared by all rows, and each view holder constructor replaces it. It serves both
     * the mobile-data confirmation and the download-finished prompt, so its message and OK
     * listener are reset before each show.
     */
    private AlertDialog mDoadlowDialog;
    /**
     * imei集合
     */
    private String imeis = "";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getExtras() returns null when the intent carries no extras, so this screen must be
        // started with a bundle holding "imeis".
        imeis = getIntent().getExtras().getString("imeis");
        mMenuItems = new String[]{getString(R.string.delete)};
        // initView must run before getData, because the response handler uses mAdapter and
        // mListView.
        initView();
        getData();
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(R.string.system_update);
        getNavigation().setShowBackButton(true);
    }

    private void getData(){
        // When offline, a toast is shown and the screen closes without sending a request.
        if(NetUtil.getNetworkState(DownloadFirmwareListActivity.this)==Functions.NETWORN_NONE){//判断当前是否是离线状态
            showToast("未连接网络");
            finish();
            return;
        }
        // The response arrives in mFirwareHandler.
        RequestApi.Device.getFirwareList(this,imeis,mFirwareHandler);
    }

    private ObjectHttpResponseHandler mFirwareHandler =new ObjectHttpResponseHandler<PackageModel<List<FirmwareDownloadModel>>>(){
        @Override
        public void onSuccess(PackageModel<List<FirmwareDownloadModel>> packageModel) {
            // Only code 0 counts as success; any other code shows the server message. Both paths
            // still call onRefreshComplete.
            if(packageModel.code==0){
                // Clearing first makes repeated calls, such as the refetch after a deletion,
                // replace the list rather than append to it.
                mDownloadData.clear();
                if(packageModel.data!=null&&packageModel.data.size()>0){
                    mLoadingView.setVisibility(View.GONE);
                    mDownloadData.addAll(packageModel.data);
                    // The loop iterates the response list while removing from mDownloadData, so
                    // the list being iterated is never modified. Example: data [A needs update, B
                    // not] leaves mDownloadData as [A].
                    for (FirmwareDownloadModel item:packageModel.data) {
                        if(!item.needUpdateVersion){
                            mDownloadData.remove(item);
                        }
                    }
                    // init runs only when the server returned entries. If the filter removed them
                    // all, sort closes the screen with the not_update toast.
                    init();
                }else{
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingView.showNoResultData(getString(R.string.no_data));
                }
                mAdapter.notifyDataSetChanged();
            }else{
                showToast(packageModel.msg);
            }
            mListView.onRefreshComplete();
        }
        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
            // Any request failure simply closes the screen.
            finish();
        }
    };

    private void init() {
        // The singleton gets its downloader class and save folder before iniFirDownload queries
        // its tasks.
        downloadManager = DownloadManager.getIntance();
        downloadManager.setDownloader(DownLoadXUtilImpl.class);
        downloadManager.setSaveFolder(C.invariant.DOWNLOAD_DIR+"firmware/");
        iniFirDownload();
        sort();
    }

    private void iniFirDownload(){
        for (FirmwareDownloadModel item : mDownloadData) {
            item.fileName = item.mcType+"@"+item.lastVersion;
            File dir = new File(C.invariant.DOWNLOAD_DIR+"firmware/");
            // The firmware folder is created when missing, so listFiles has a directory to read.
            if (!dir.exists() && !dir.isDirectory()) {
                dir.mkdir();
            }
            File[] files = dir.listFiles();
            if(files.length>0){
                for (File fileitem : files) {
                    if(fileitem!=null){
                        String fileName = fileitem.getName();
                        if(fileName.split("@")[0].equals(item.mcType)&&(!fileName.split("@")[1].startsWith(item.lastVersion))){
                            FileUtil.deleteFile(fileitem);
                        }
                    }
                }
            }

            // carName becomes the plate number of the car in GlobalData with the same IMEI. If
            // several match, the last one wins; if none match, it is left unchanged.
            for (Car itemCar : GlobalData.getAllList()) {
                if(item.imei.equals(itemCar.imei)){
                    item.carName = itemCar.plateNum;
                }
            }
            // Any existing task is looked up by filePath, the same key firmwareDownload uses when
            // adding tasks.
            item.downloadListenerImpl = downloadManager.getDownloadInfo(item.filePath);
            // A task whose saved file has vanished is deleted and detached. The row then shows as
            // not downloaded, and a new task can be added.
            if(item.downloadListenerImpl!=null&&!new File(item.downloadListenerImpl.mFileSavePath).exists()){//如果下载路径文件不存则删除任务
                try {
                    downloadManager.delTask(item.downloadListenerImpl);
                    item.downloadListenerImpl = null;
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showDailog() {
        Bundle extras = new Bundle();
        extras.putStringArray("menulist", mMenuItems);
        // Request code 2 ties the menu's result to the check in onActivityResult.
        startActivity(ActivityDialogInBottom.class, extras, 2);
    }

    private void initView() {
        mAdapter = new DownloadListAdapter(this);
        mListView.setAdapter(mAdapter);
        // Pull-to-refresh is disabled, so the list is filled only through getData.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            }
        });
    }

    private void sort() {
        // Reached from both init and DownloadCallBack.onFinish. An empty list ends the screen with
        // a not_update toast.
        if (mDownloadData.size() == 0) {
            showToast(R.string.not_update);
            finish();
            return;
        }
        SortComparator generalComparator = new SortComparator();
        // Orders entries by task state, ascending, with entries that have no task counted as 3.
        // Example: states 5, none, 1 become 1, none, 5. The adapter's header hints depend on this
        // grouping.
        Collections.sort(mDownloadData, generalComparator);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Position of the tapped menu entry, used as an index into mMenuItems.
            int index = data.getIntExtra("dialogPosition", -1);
            String string = mMenuItems[index];
            if (string.equals(getString(R.string.delete))) {
                try {
                    // Removes the task and the local entry, then refetches. getData rebuilds
                    // mDownloadData asynchronously, so the local removal only affects the
                    // immediate redraw.
                    downloadManager.delTask(mDeleteDownloadInfo.downloadListenerImpl);
                    mDownloadData.remove(mDeleteDownloadInfo);
                    getData();
                    mAdapter.notifyDataSetChanged();
                } catch (DbException e) {
                    log(e.getMessage(), e.toString());
                }
            }
        }
    }

    public void goToRemoteSync(Car car){
        // Makes the entry's car the current and default car and clears has_support_fir_port before
        // opening MainActivity with type 2.
        GlobalData.setCar(car);
        GlobalData.setDefCar(car.imei);
        GlobalData.has_support_fir_port = false;
        Intent intent = new Intent(DownloadFirmwareListActivity.this, MainActivity.class);
        intent.putExtra("type", 2);
        startActivity(intent);
    }

    private boolean isForeground(Context context, String className) {
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }

        // Returns true only when the top activity of the most recent running task has exactly this
        // class name.
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are redrawn from their tasks' current values when the screen returns, and the
        // notify flag goes back to 16.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mGlobalDownLoadState = 16;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Callbacks report 1 as their notify flags while the screen is stopped.
        mGlobalDownLoadState = 1;
    }

    @Override
    public void onDestroy() {
        // The flag becomes 0, and each attached task's mList is cleared before the activity is
        // torn down; entries without a task are skipped.
        mGlobalDownLoadState = 0;
        if(mDownloadData!=null&&mDownloadData.size()>0){
            for (FirmwareDownloadModel item : mDownloadData) {
                if(item.downloadListenerImpl!=null){
                    item.downloadListenerImpl.mList.clear();
                }
            }
        }
        super.onDestroy();
    }

    class SortComparator implements Comparator<FirmwareDownloadModel> {
        @Override
        public int compare(final FirmwareDownloadModel lhs,
                           final FirmwareDownloadModel rhs) {
            Integer lindex = Integer.valueOf(0), rindex = Integer.valueOf(0);
            // A missing task is counted as state 3, the same default the click handler and refresh
            // use.
            Integer lstate = lhs.downloadListenerImpl==null?Integer.valueOf(3):lhs.downloadListenerImpl.mState;
            Integer rstate = rhs.downloadListenerImpl==null?Integer.valueOf(3):rhs.downloadListenerImpl.mState;
            return lstate.compareTo(rstate);
        }
    }

    /**
     * One holder per inflated row. Its views are filled by ViewUtils.inject in getView, and update
     * rebinds mDownloadItem and downloadInfo when the row is recycled.
     */
    public class DownloadItemViewHolder {
        @ViewInject(R.id.download_label)
        TextView label;
        @ViewInject(R.id.update)
        View update;
        @ViewInject(R.id.delet)
        View delet;
        @ViewInject(R.id.all)
        TextView all;
        @ViewInject(R.id.hint)
        TextView hint;
        @ViewInject(R.id.img)
        ImageView img;
        @ViewInject(R.id.up_down_btn)
        CheckBox updownBtn;
        @ViewInject(R.id.download_state)
        TextView state;
        @ViewInject(R.id.progress_btn)
        DownloadProgressView progressBar;
        @ViewInject(R.id.ll_update_detail)
        LinearLayout updateDetail;

        public FirmwareDownloadModel mDownloadItem;
        public DownloadManager.DownloadListenerImpl downloadInfo;

        /**
         * Besides binding the entry, the constructor replaces the activity's shared dialog with a
         * fresh one.
         */
        public DownloadItemViewHolder(FirmwareDownloadModel downloadInfo) {
            this.mDownloadItem = downloadInfo;
            this.downloadInfo = downloadInfo.downloadListenerImpl;
            mDoadlowDialog = new AlertDialog(DownloadFirmwareListActivity.this).createDialog();
        }

        /**
         * getView passes 1 for the first row of the in-progress group and 2 for the first row of
         * the state-5 group. Any other value hides the hint.
         */
        public void setType(int type) {
            switch (type) {
                case 1:
                    hint.setText(getString(R.string.downloading));
                    hint.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    hint.setText(R.string.download_done);
                    hint.setVisibility(View.VISIBLE);
                    break;
                default:
                    hint.setVisibility(View.GONE);
                    break;
            }
        }

        @OnClick(R.id.progress_btn)
        public void stop(View view) {
            DownloadManager.DownloadListenerImpl info = this.downloadInfo;
            int downloadState = info==null?3:info.mState;
            switch (downloadState) {
                case 0:
                case 1:
                case 2:
                    try {
                        downloadManager.pause(info);
                    } catch (DbException e) {
                        LogUtils.e(e.getMessage(),e);
                    }
                    break;
                case 3:
                case 4:
                    try {
                        if(NetUtil.getNetworkState(DownloadFirmwareListActivity.this)==Functions.NETWORN_WIFI){//WIFI下直接下载
                            firmwareDownload();
                        }else{
                            mDoadlowDialog.setMsg(getString(R.string.firmwarelist_net_doalig));
                            mDoadlowDialog.setOkOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        mDoadlowDialog.dismiss();
                                        firmwareDownload();
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            mDoadlowDialog.show();
                        }
                    }catch (DbException e) {
                        LogUtils.e(e.getMessage(),e);
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

        private void firmwareDownload()throws DbException{
            // With no task attached, an existing manager task for filePath is resumed; otherwise a
            // new task is added if free space allows. The result is then attached to the entry.
            // With a task attached, it is simply played.
            if(downloadInfo==null){
                if(!downloadManager.isExist(mDownloadItem.filePath)){
                    // The free-size value times 1024*1024 is compared with fileSize; for example,
                    // a free size of 50 gives 52,428,800. Too little space shows a toast and adds
                    // nothing.
                    if(AppUtil.getSDFreeSize()*1024*1024>mDownloadItem.fileSize){
                        downloadManager.addTask(mDownloadItem.fileName, mDownloadItem.filePath,mDownloadItem.fileSize,1);
                    }else{
                        showToast(R.string.sdcard_not_enough_space);
                    }
                }else{
                    DownloadManager.DownloadListenerImpl downloadTask = downloadManager.getDownloadInfo(mDownloadItem.filePath);
                    downloadManager.play(downloadTask);
                }
                // Attaching the task lets the next getView register a DownloadCallBack for this
                // entry.
                mDownloadItem.downloadListenerImpl = downloadManager.getDownloadInfo(mDownloadItem.filePath);
                mAdapter.notifyDataSetChanged();
            }else{
                downloadManager.play(downloadInfo);
            }
        }

        /**
         * up_down_btn always toggles the detail panel, while the row itself toggles it only when a
         * task exists. update acts on the task state, delet opens the delete menu, and all pauses
         * every download.
         */
        @OnClick({ R.id.update, R.id.delet, R.id.all, R.id.item, R.id.up_down_btn })
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.up_down_btn:
                    if(updateDetail.getVisibility()==View.VISIBLE){
                        updateDetail.setVisibility(View.GONE);
                        // isShowDele records the expanded state on the entry, so refresh can
                        // restore it after the row view is recycled.
                        mDownloadItem.isShowDele = false;
                        updownBtn.setChecked(false);
                    }else{
                        updateDetail.setVisibility(View.VISIBLE);
                        mDownloadItem.isShowDele = true;
                        updownBtn.setChecked(true);
                    }
                    break;
                case R.id.item:
                    if(downloadInfo!=null){
                        if(updateDetail.getVisibility()==View.VISIBLE){
                            updateDetail.setVisibility(View.GONE);
                            mDownloadItem.isShowDele = false;
                            updownBtn.setChecked(false);
                        }else{
                            updateDetail.setVisibility(View.VISIBLE);
                            mDownloadItem.isShowDele = true;
                            updownBtn.setChecked(true);
                        }
                    }
                    break;
                case R.id.update:
                    // State 5 opens sync for the entry's car, and state 3 warns that the download
                    // is unfinished. Any other state, or no task, shows download_not_done.
                    if(mDownloadItem.downloadListenerImpl!=null&&mDownloadItem.downloadListenerImpl.mState==5){
                        goToRemoteSync(GlobalData.getCarforIMEI(mDownloadItem.imei));
                    }else if(mDownloadItem.downloadListenerImpl!=null&&mDownloadItem.downloadListenerImpl.mState==3){
                        showToast(R.string.firmwarelist_not_download_finish);
                    }else{
                        showToast(R.string.download_not_done);
                    }
                    break;
                case R.id.delet:// 删除
                    mDeleteDownloadInfo = mDownloadItem;
                    showDailog();
                    break;
                case R.id.all:
                    try {
                        downloadManager.pauseAll();
                        mAdapter.notifyDataSetChanged();
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        public void update(FirmwareDownloadModel item) {
            // A recycled holder is rebound to the new entry. The entry's callback is pointed at
            // this holder, so progress updates reach the row now showing it.
            this.mDownloadItem = item;
            this.downloadInfo = mDownloadItem.downloadListenerImpl;
            if (mDownloadItem.callBack != null) {
                mDownloadItem.callBack.holder = this;
            }
            refresh();
        }

        public void refresh() {
            if(mDownloadItem.isShowDele){
                updateDetail.setVisibility(View.VISIBLE);
            }else{
                updateDetail.setVisibility(View.GONE);
            }
            updownBtn.setChecked(mDownloadItem.isShowDele);
            label.setText(mDownloadItem.carName);
            img.setImageResource(R.drawable.default_file_icon);
            // With a task, the row shows bytes done over total. State 5 instead shows the done
            // time and the expand button.
            if (downloadInfo!=null) {
                state.setText(AppUtil.formateFileSize(downloadInfo.mProgress)+"/"+AppUtil.formateFileSize(downloadInfo.mFileLength));
                progressBar.setmState(downloadInfo.mState);
                if(downloadInfo.mState!=5){
                    progressBar.setVisibility(View.VISIBLE);
                    // Percent is progress*100/length; 3,000,000 of 12,000,000 gives 25. A zero
                    // length or progress beyond the length shows 0, which also avoids dividing by
                    // zero.
                    if (downloadInfo.mFileLength > 0 && downloadInfo.mProgress <= downloadInfo.mFileLength) {
                        long progress = downloadInfo.mProgress * 100 / downloadInfo.mFileLength;
                        progressBar.setmProgress((int) progress);
                    } else {
                        progressBar.setmProgress(0);
                    }
                    updownBtn.setVisibility(View.GONE);
                    state.setText(AppUtil.formateFileSize(downloadInfo.mProgress)+"/"+AppUtil.formateFileSize(downloadInfo.mFileLength));
                }else{
                    updownBtn.setVisibility(View.VISIBLE);
                    state.setText(downloadInfo.mDoneTime);
                }
            }else{
                // With no task, the row shows not-downloaded text and an empty bar in state 3.
                state.setText(getString(R.string.firmwarelist_not_download));
                updownBtn.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setmProgress(0);
                progressBar.setmState(3);
            }
        }
    }

    /**
     * Listener handed to DownloadManager.registerNotify. mItem stays fixed at creation, while
     * holder can be retargeted to whichever row currently shows that entry.
     */
    public class DownloadCallBack implements IDownloadListener {

        public DownloadItemViewHolder holder;
        private final FirmwareDownloadModel mItem;

        public DownloadCallBack(DownloadItemViewHolder holder) {
            this.holder = holder;
            this.mItem = holder.mDownloadItem;
        }

        /**
         * holder can be null, so the redraw is skipped then.
         */
        private void refreshListItem() {

            if (holder != null) {
                holder.refresh();
            }
        }

        @Override
        public void onFinish() {
            // When the finished length matches fileSize, the user is offered sync for the car,
            // unless the shared dialog is already showing. Otherwise the task is deleted.
            if(mItem.fileSize==mItem.downloadListenerImpl.mFileLength){//下载完成是否大小相同，相同则继续，不同则删除任务
                if(!mDoadlowDialog.isShowing()){
                    mDoadlowDialog.setMsg(getString(R.string.firmwarelist_finish_doalig));
                    mDoadlowDialog.setOkOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mDoadlowDialog.dismiss();
                            goToRemoteSync(GlobalData.getCarforIMEI(mItem.imei));
                        }
                    });
                    mDoadlowDialog.show();
                }
            }else{
                try {
                    DownloadManager.getIntance().delTask(mItem.downloadListenerImpl);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
            // Rescanning detaches tasks whose files are gone, then the list is re-sorted so the
            // finished entry moves into its group before the redraw.
            iniFirDownload();
            sort();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onProgress(long progress) {
                // The progress value is ignored; refresh reads the numbers from the holder's task.
                refreshListItem();
        }

        @Override
        public void onStateChange(int state) {
                refreshListItem();
        }

        @Override
        public void onError(int state) {
            // The row is redrawn from its task before the failure toast is shown.
            refreshListItem();
            showToast(R.string.download_fail);
        }

        @Override
        public int getNotifyFlags() {
            // Reflects the activity's lifecycle: 16 while resumed, 1 after onStop, 0 after
            // onDestroy.
            return  mGlobalDownLoadState;
        }
    }

    /**
     * Adapter over mDownloadData. Rows are recycled through view holders stored as view tags.
     */
    private class DownloadListAdapter extends BaseAdapter {
        private final Context mContext;

        private DownloadListAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return mDownloadData.size();
        }

        @Override
        public Object getItem(int position) {
            return mDownloadData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DownloadItemViewHolder itemHolder = null;
            FirmwareDownloadModel mDownloadItemInfo = (FirmwareDownloadModel) getItem(position);
            DownloadManager.DownloadListenerImpl downloadInfo = mDownloadItemInfo.downloadListenerImpl;
            // A new view is inflated, gets a holder and injection, and is tagged. Any existing
            // callback is pointed at the new holder before the first refresh. Recycled views go
            // through update instead.
            if (convertView == null) {
                convertView = getLayout(R.layout.device_update_firmware_item);
                itemHolder = new DownloadItemViewHolder(mDownloadItemInfo);
                ViewUtils.inject(itemHolder, convertView);
                convertView.setTag(itemHolder);
                if (itemHolder.mDownloadItem.callBack != null) {
                    itemHolder.mDownloadItem.callBack.holder = itemHolder;
                }
                itemHolder.refresh();
            } else {
                itemHolder = (DownloadItemViewHolder) convertView.getTag();
                itemHolder.update(mDownloadItemInfo);
            }
            // 1: 下载中提示, 2: 已下载提示, 0: 不显示提示
            if (position == 0) {
                if (downloadInfo!=null&&downloadInfo.mState==5) {
                    itemHolder.setType(2);
                } else {
                    itemHolder.setType(1);
                }
            } else if(downloadInfo!=null&&downloadInfo.mState==5){
                if(mDownloadData.get(position-1).downloadListenerImpl!=null&&mDownloadData.get(position-1).downloadListenerImpl.mState==5){
                    itemHolder.setType(0);
                }else{
                    itemHolder.setType(2);
                }
            }else {
                itemHolder.setType(0);
            }

            // A callback is registered at most once per entry, and only for a task not in state 5.
            // Storing it on the entry makes later getView calls skip registration.
            if (downloadInfo!=null&&itemHolder.mDownloadItem.callBack == null&&downloadInfo.mState!=5) {
                DownloadCallBack callBack = new DownloadCallBack(itemHolder);
                downloadManager.registerNotify(downloadInfo, callBack);
                itemHolder.mDownloadItem.callBack = callBack;
            }
            itemHolder.img.setImageResource(R.drawable.default_file_icon);
            return convertView;
        }
    }

}

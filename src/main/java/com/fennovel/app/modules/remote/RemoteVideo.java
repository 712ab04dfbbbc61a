/*
 * Shows the videos the current car has uploaded, loaded page by page from the server and grouped
 * into one adapter row per calendar day, and lets the user share one local file or delete a
 * selection or every loaded item. A recording starts with sendCommand; its reply stores a result
 * id, and mHandler then polls getResult every five seconds until the server reports a finished
 * upload or a failure, or until two minutes pass. A finished recording is queued with the shared
 * DownloadManager and page 1 is reloaded. Live view and playback go through sendDVRCommand or
 * requestFileList, chosen by the car's showSetting. mGlobalDownLoadState is 16 while the page is
 * resumed and 0 once it is paused or destroyed.
 */
package com.fennovel.app.modules.remote;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.C;
import com.fennovel.app.common.DateToStringUtils;
import com.fennovel.app.common.FileUtil;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.NetUtil;
import com.fennovel.app.common.PageHelper;
import com.fennovel.app.common.RetCode;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.entitys.MediaBean;
import com.fennovel.app.entitys.MsgInfo;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.entitys.ResultBean;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.misc.download.DownLoadXUtilImpl;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.misc.ui.ActivityDialogInBottom;
import com.fennovel.app.modules.remote.adapter.RemoteVideoListAdapter;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.AlertDialog;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 录像页面
 */
@ContentView(R.layout.remote_video)
public class RemoteVideo extends BaseActivity implements View.OnClickListener, PageHelper.onPageHelperListener,
        LoadingView.onNetworkRetryListener {

    /**
     * Shown on page 1 for an empty result or a network error; its retry callback reloads page 1
     * through onNetworkRetryEvent.
     */
    @ViewInject(R.id.common_loadingview)
    private LoadingView mLoadingView;

    /**
     * Pull-to-refresh works at both ends: pulling the header reloads page 1 and pulling the footer
     * loads the next page.
     */
    @ViewInject(R.id.common_listview)
    PullToRefreshListView mListView;

    /**
     * Toggles choose mode; its label switches between the delete text and the cancel text.
     */
    @ViewInject(R.id.choose_btn)
    Button mChooseBtn;

    /**
     * The current label picks the action in onClick: the share label enters choose mode, the OK
     * label shares the single selected video, the delete-all label selects every loaded video, and
     * any other label opens the delete menu.
     */
    @ViewInject(R.id.delet_btn)
    public Button mDeletBtn;

    /**
     * When checked, sendCommand sends camera code 1; otherwise it sends 2.
     */
    @ViewInject(R.id.interior)
    RadioButton mInteriorTv;

    /**
     * Sends the record command and then closes the record dialog.
     */
    @ViewInject(R.id.affirm)
    public Button affirm;

    @ViewInject(R.id.cancel)
    public Button cancel;

    @ViewInject(R.id.external)
    RadioButton external;
    /**
     * Created in initView; each row is a MsgInfo whose result list holds the videos of one day.
     */
    RemoteVideoListAdapter mAdapter;

    /*
     * 下载相关
     */
    public DownloadManager mDownloadManager;

    /**
     * Cover size for one cell of a four-column row, computed once in init.
     */
    public RelativeLayout.LayoutParams mImgLayoutParams;

    /**
     * 全局下载标示
     */
    public int mGlobalDownLoadState = 16;
    /**
     * Passed to PageHelper, so every getFileList request asks for up to 30 items.
     */
    private final int PAGE_SIZE = 30;

    /**
     * Id returned by the record command. Polling in mHandler continues only while it is non-null;
     * it is cleared when a new command is sent and when the result finishes or fails.
     */
    private String mResultId;
    /**
     * Url of the most recent finished recording, set in mGetResultHandler before its download is
     * queued.
     */
    public String mCurrentDownloadUrl = "";
    /**
     * The seek bar runs from 0 to MAX - MIN, and MIN is added back when sending, so durations
     * range from 3 to 10 seconds; progress 4 means 7 seconds.
     */
    final int MIN = 3;
    final int MAX = 10;

    /**
     * Created lazily in tipsDialog and reused on later calls, so its OK listener is registered
     * only once.
     */
    private AlertDialog mAlertDialog;

    /**
     * Single-entry menu for the bottom dialog, rebuilt before each launch with the selection
     * count, for example the delete text followed by (3).
     */
    private String[] mMenuItems;
    /**
     * Overlay that holds the record options; its child at index 1 is the panel that gets animated.
     */
    @ViewInject(R.id.dialog)
    ViewGroup mDialog;

    /**
     * Duration picker; onCreate rotates it by 180 degrees for the ar, fa and iw language flags.
     */
    @ViewInject(R.id.time_sb)
    SeekBar mTimeSb;

    Animation mAnimationIn;

    /**
     * Its end listener hides mDialog, so a dialog being closed stays visible until this animation
     * ends.
     */
    Animation mAnimationOut;

    /**
     * Flipped by the choose and delete buttons; the adapter is refreshed after each change.
     */
    public boolean isChooseModel;

    /**
     * This activity is registered as its listener in init, so page loads requested through
     * nextPage arrive in onNextPage.
     */
    private PageHelper mPageHelper;

    /**
     * Reset to false on every successful DVR reply and passed to RealTimeVideo as the "support"
     * extra.
     */
    private boolean isSupportNoVedio = false;// 无声录像 大于等于4.12支持

    /**
     * While true, tapping the record button shows a toast instead of opening the dialog.
     */
    private boolean isTranscribe = false;// 当前是否正在录制视频

    private long mStartTime = 0;// 开始录像时间

    /**
     * Compared in mHandler against the time elapsed since mStartTime.
     */
    private final long TIMEOUT = 120000;// 录像超时

    /**
     * Current selection used by both share and delete; initDeletData clears it.
     */
    public List<MediaBean> mDeletMediaBeans = new ArrayList<>();

    /**
     * Flat list of every loaded video; the delete-all action copies it into the selection.
     */
    public List<MediaBean> mMediaBeans = new ArrayList<>();

    private final int RIGHT_VIEW_ID = 1001;

    /**
     * File names handed to VideoPlaybackActivity under the "files" key; requestFileList clears and
     * refills it.
     */
    private ArrayList<String> mFiles = new ArrayList<>();

    /**
     * Raw list from the playback file reply; it is cast to ArrayList, so the reply must deliver
     * that type.
     */
    private ArrayList<String> mPaths = new ArrayList<>();

    /**
     * Set to true when the 30-second wait for the file list expires, so a reply that arrives later
     * does not open playback.
     */
    private boolean isOpenPlaybacked = false;

    /**
     * The button labels are set before init, which then fills in the remaining texts and starts
     * loading page 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChooseBtn.setText(mLanguageUtil.getString("common_delete"));
        mDeletBtn.setText(mLanguageUtil.getString("common_app_share"));
        init();

        if (new SPUtil(RemoteVideo.this).getString("FLAG", "").equals("ar")
                || new SPUtil(RemoteVideo.this).getString("FLAG", "").equals("fa")
                || new SPUtil(RemoteVideo.this).getString("FLAG", "").equals("iw")) {
            mTimeSb.setRotation(180);
        }
    }

    /**
     * Drops the download flag first, then empties mList on every task the shared manager holds,
     * before the base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        // 页面销毁时即设适配器为无下载状态
        mGlobalDownLoadState = 0;

        List<DownloadManager.DownloadListenerImpl> infoList = mDownloadManager.getDownloadInfoList();
        for (DownloadManager.DownloadListenerImpl info : infoList) {
            info.mList.clear();
        }
        super.onDestroy();
    }

    /**
     * Drops the download flag while the page is not in front; onResume restores it to 16.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mGlobalDownLoadState = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGlobalDownLoadState = 16;
    }

    /**
     * initView must run before the first nextPage call at the end, because the page reply writes
     * into mAdapter. setResult(12) is the result the caller receives unless something later
     * replaces it.
     */
    private void init() {
        mInteriorTv.setText(mLanguageUtil.getString("remote_video_internal_camera"));
        external.setText(mLanguageUtil.getString("remote_video_external_camera"));
        affirm.setText(mLanguageUtil.getString("common_ok"));
        cancel.setText(mLanguageUtil.getString("common_cancel_text"));
        mMenuItems = new String[1];

        initAnimation();
        initView();

        setResult(12);

        // 四列，每列宽度
        int devWidth = (GlobalData.screenWidth - Functions.dip2px(this, 2) * 3) / 4;

        // 封面高度
        int imgHeigh = devWidth * 3 / 4;
        mImgLayoutParams = new RelativeLayout.LayoutParams(devWidth, imgHeigh);

        // The manager is a shared instance; the save folder and the downloader class are set again
        // every time this page opens.
        mDownloadManager = DownloadManager.getIntance();
        // 设置存储目录
        mDownloadManager.setSaveFolder(C.invariant.VIDEO_DIR);

        // 设置下载类
        mDownloadManager.setDownloader(DownLoadXUtilImpl.class);

        // 初始化分页
        mPageHelper = new PageHelper(1, PAGE_SIZE);
        mPageHelper.setOnPageHelperListener(this);
        mPageHelper.nextPage();
    }

    /**
     * mAdapter is still null at the first setAdapter call; the adapter built just after it is the
     * one the list keeps.
     */
    private void initView() {
        // Max of 7 gives progress values 0 to 7, which map to 3 to 10 seconds.
        mTimeSb.setMax(MAX - MIN);
        mListView.setAdapter(mAdapter);

        mAdapter = new RemoteVideoListAdapter(this, getImageLoaderHelper());
        mListView.setAdapter(mAdapter);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mLoadingView.setNetworkRetryListener(this);

        // 设置下拉刷新
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A header pull restarts paging at page 1. A footer pull either loads the next
                // page or, when there is none, shows a toast and ends the refresh spinner itself,
                // because no request will end it.
                if (refreshView.isHeaderShown()) {
                    mPageHelper.reset();
                    mPageHelper.nextPage();
                } else {
                    if (!mPageHelper.hasNextPage()) {
                        showToast(mLanguageUtil.getString("data_nomore"));
                        mListView.onRefreshComplete();
                    } else {
                        mPageHelper.nextPage();
                    }
                }
            }
        });
    }

    /**
     * Only the out animation has a listener, because closing must hide the overlay once the panel
     * has slid away.
     */
    private void initAnimation() {
        mAnimationIn = AnimationUtils.loadAnimation(this, R.anim.in);
        mAnimationOut = AnimationUtils.loadAnimation(this, R.anim.out);
        mAnimationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDialog.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The online-video button gets a click listener only when MAP_TYPE is google; otherwise
     * tapping it does nothing. The record button is always wired.
     */
    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(mLanguageUtil.getString("remote_video"));
        getNavigation().setShowBackButton(true);
        getNavigation().setShowRightButton(false);
        LinearLayout linearLayout = (LinearLayout) (getLayout(R.layout.remote_video_imgbtn));
        ImageButton img_vedio = (ImageButton) linearLayout.findViewById(R.id.img_vedio);
        ImageButton img_online_vedio = (ImageButton) linearLayout.findViewById(R.id.img_online_vedio);
        if (Constant.MAP_TYPE.equalsIgnoreCase("google")) {
            // googleMap
            img_online_vedio.setOnClickListener(this);
        }
        img_vedio.setOnClickListener(this);
        getNavigation().addRightBar(linearLayout);

    }

    /**
     * Returns early when the dialog is already visible, so a repeated tap does not restart the in
     * animation.
     */
    private void showDailog() {
        if (mDialog.getVisibility() == View.VISIBLE) {
            return;
        }
        mDialog.setVisibility(View.VISIBLE);
        mDialog.getChildAt(1).startAnimation(mAnimationIn);
    }

    /**
     * Only starts the out animation; the GONE visibility is applied by that animation's end
     * listener.
     */
    private void closeDailog() {
        if (mDialog.getVisibility() == View.GONE) {
            return;
        }
        mDialog.getChildAt(1).startAnimation(mAnimationOut);
    }

    /**
     * Besides the annotated views, clicks arrive from the navigation buttons and the alert
     * dialog's OK button, both wired with setOnClickListener.
     */
    @OnClick({R.id.affirm, R.id.cancel, R.id.dialog, R.id.choose_btn, R.id.delet_btn})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_vedio:
                if (isTranscribe) {
                    showToast(mLanguageUtil.getString("remote_video_recording_a_video"));
                    return;
                }
                showDailog();
                break;
            case R.id.affirm:
                sendCommand();
                closeDailog();
                break;
            case R.id.img_online_vedio:
                // A car status of 0 is treated as offline, and a missing or empty devUUID as no
                // online support.
                if (GlobalData.getCar().status == 0) {
                    showToast(mLanguageUtil.getString("remote_video_device_offline"));
                    return;
                }
                if (GlobalData.getCar().devUUID == null || GlobalData.getCar().devUUID.isEmpty()) {
                    showToast(mLanguageUtil.getString("remote_video_online_unsupported"));
                    return;

                } else {
                    // On mobile data the user must confirm first; the dialog's OK button, handled
                    // in the R.id.ok case, then takes the same showSetting branch.
                    if (NetUtil.getNetworkState(getApplicationContext()) == Functions.NETWORN_MOBILE) {
                        tipsDialog();
                    } else {
                        // A showSetting of "1" fetches the playback file list; any other value,
                        // null included, sends the DVR command.
                        if (GlobalData.getCar().showSetting != null && GlobalData.getCar().showSetting.equals("1")) {
                            requestFileList();
                        } else {
                            sendDVRCommand();
                        }
                    }
                }

                break;
            case R.id.ok:
                mAlertDialog.dismiss();
                if (GlobalData.getCar().showSetting != null && GlobalData.getCar().showSetting.equals("1")) {
                    requestFileList();
                } else {
                    sendDVRCommand();
                }
                break;
            case R.id.cancel:
                closeDailog();
                break;
            case R.id.dialog:
                closeDailog();
                break;
            case R.id.choose_btn:
                // Leaving choose mode through initDeletData also clears the selection and restores
                // the default labels.
                isChooseModel = !isChooseModel;

                if (isChooseModel) {
                    mChooseBtn.setText(mLanguageUtil.getString("common_cancel_text"));
                    mDeletBtn.setText(mLanguageUtil.getString("remote_video_delete_all"));
                } else {
                    initDeletData();
                }

                mAdapter.notifyDataSetChanged();
                break;
            case R.id.delet_btn:

                if (mDeletBtn.getText().toString().equals(mLanguageUtil.getString("common_app_share"))) {
                    isChooseModel = true;
                    mDeletBtn.setText(mLanguageUtil.getString("common_text_OK"));
                    mChooseBtn.setText(mLanguageUtil.getString("common_cancel_text"));
                    mAdapter.notifyDataSetChanged();

                } else if (mDeletBtn.getText().toString().equals(mLanguageUtil.getString("common_text_OK"))) {
                    // Sharing needs exactly one selected video; zero and several each get their
                    // own toast.
                    if (mDeletMediaBeans.size() == 0) {
                        showToast(mLanguageUtil.getString("remote_video_share_tip"));
                    } else if (mDeletMediaBeans.size() == 1) {
                        if (!FileUtil.isExist(mDeletMediaBeans.get(0).path)) {
                            showToast(mLanguageUtil.getString("remote_video_share_tip3"));
                        } else {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("video/*");
                            final File vFile = new File(mDeletMediaBeans.get(0).path);
                            Uri uri = Uri.fromFile(vFile);

                            // Files not ending in .3gp are copied to the same path plus ".3gp" on
                            // a background thread that is not awaited. The intent keeps the
                            // original file's uri, because parsing the uri's own string yields the
                            // same uri.
                            if (!(mDeletMediaBeans.get(0).path.endsWith(".3gp"))) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            copyFile(vFile, new File(mDeletMediaBeans.get(0).path + ".3gp"));
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                                uri = Uri.parse(uri.toString());
                            }

                            Log.e("print", "video: " + uri.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, uri);

                            startActivity(Intent.createChooser(intent, mLanguageUtil.getString("common_app_share")));
                        }
                    } else if (mDeletMediaBeans.size() > 1) {
                        showToast(mLanguageUtil.getString("remote_video_share_tip2"));
                    }
                } else if (mDeletBtn.getText().toString().equals(mLanguageUtil.getString("remote_video_delete_all"))) {
                    // Selects everything in mMediaBeans, which is replaced when page 1 loads and
                    // extended by each later page.
                    mDeletMediaBeans.clear();
                    mDeletMediaBeans.addAll(mMediaBeans);
                    int size = mDeletMediaBeans.size();
                    mMenuItems[0] = mLanguageUtil.getString("common_delete") + "(" + size + ")";
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("menulist", mMenuItems);
                    // Request code 2 is what onActivityResult checks to run deleteFiles.
                    startActivity(ActivityDialogInBottom.class, bundle, 2);
                } else {
                    // Opens the same delete menu with the current selection count, without
                    // changing the selection.
                    int size = mDeletMediaBeans.size();
                    mMenuItems[0] = mLanguageUtil.getString("common_delete") + "(" + size + ")";
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("menulist", mMenuItems);
                    startActivity(ActivityDialogInBottom.class, bundle, 2);
                }
                break;
        }
    }

    /**
     * Sends the "DVR,ON" pass-through command to the default car; mSendDVRcommanddHandler handles
     * the reply and opens live view or playback.
     */
    private void sendDVRCommand() {
        showProgressDialog(mLanguageUtil.getString("remote_video_open_tachograph"));
        RequestApi.Remote.sendCarPass(this, GlobalData.getDefCarIMEI(), "DVR,ON", mSendDVRcommanddHandler);
    }

    /**
     * Copies src to dst through a 1 MiB buffer, overwriting dst if it exists. Both streams are
     * closed in finally, so they are closed whether or not the copy fails, and an IOException
     * reaches the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try {
            // 新建文件输入流并对它进行缓冲
            inBuff = new BufferedInputStream(new FileInputStream(src));

            // 新建文件输出流并对它进行缓冲
            outBuff = new BufferedOutputStream(new FileOutputStream(dst));

            // 缓冲数组
            byte[] b = new byte[1024 * 1024];
            int len;
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            outBuff.flush();
        } finally {
            // 关闭流
            if (inBuff != null)
                inBuff.close();
            if (outBuff != null)
                outBuff.close();
        }
    }

    // 初始化删除图片数据
    private void initDeletData() {
        // isChooseModel is not touched here; each caller sets it.
        mDeletMediaBeans.clear();
        mChooseBtn.setText(mLanguageUtil.getString("common_delete"));
        mDeletBtn.setText(mLanguageUtil.getString("common_app_share"));
    }

    /**
     * Without a logged-in user there is no id to query with, so the page closes instead.
     */
    @Override
    public void onNextPage(int curPageIndex, int pageSize) {
        if (GlobalData.getUser() != null) {
            RequestApi.Remote.getFileList(this, GlobalData.getDefCarIMEI(), GlobalData.getUser().id, 2, // type=2代表视频
                    curPageIndex, pageSize, mGetFileListHandler);
        } else {
            finish();
        }
    }

    /**
     * Restarts paging from page 1 after the loading view's retry button.
     */
    @Override
    public void onNetworkRetryEvent() {
        mPageHelper.reset();
        mPageHelper.nextPage();
    }

    /**
     * 获取文件列表
     */
    ObjectHttpResponseHandler<PackageModel<MsgInfo<MediaBean>>> mGetFileListHandler = new ObjectHttpResponseHandler<PackageModel<MsgInfo<MediaBean>>>() {

        // Page 1 replaces all rows, while later pages are merged into the rows already shown. A
        // null data or result shows the server message, and the refresh spinner is ended in every
        // case.
        @Override
        public void onSuccess(PackageModel<MsgInfo<MediaBean>> model) {
            List<MediaBean> mediaBeanList = model.data == null ? null : model.data.result;

            if (mediaBeanList != null) {
                // Both buttons stay disabled for an empty first page, since there is nothing to
                // select or share.
                if (mPageHelper.getCurPageIdx() == 1) {
                    mChooseBtn.setEnabled(false);
                    mDeletBtn.setEnabled(false);

                    if (mediaBeanList.size() == 0) {
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoadingView.showNoResultData(mLanguageUtil.getString("remote_video_no_video"));
                    } else {
                        // Old rows may still have download callbacks registered, so they are
                        // unregistered before those rows are replaced.
                        clearCallback();
                        mChooseBtn.setEnabled(true);
                        mDeletBtn.setEnabled(true);

                        // 重新排序
                        mMediaBeans = mediaBeanList;
                        // mMediaBeans now refers to the reply list itself, which sort goes on to
                        // fill with paths and download info.
                        ArrayList<MsgInfo<MediaBean>> list = sort(mediaBeanList);
                        mAdapter.setData(list);
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setShowIndicator(true);
                    }
                } else {
                    // Example: if the last row holds videos of day D and the new page brings two
                    // videos of D followed by one of E, the two are appended to the last row and
                    // the third becomes a new row for E.
                    if (mediaBeanList.size() > 0) {
                        mMediaBeans.addAll(mediaBeanList);
                        List<MsgInfo<MediaBean>> datas = new ArrayList<MsgInfo<MediaBean>>();
                        datas.addAll(mAdapter.getList());
                        // Later pages only arrive after a non-empty page 1, so the adapter list
                        // has at least one row here.
                        MsgInfo<MediaBean> lastMsgInfo = datas.get(datas.size() - 1);

                        List<MediaBean> list = new ArrayList<>();
                        list.addAll(mediaBeanList);
                        String firstDatadate = DateToStringUtils.dateStr2StrYMD(list.get(0).createAt);
                        String lastDataDate = DateToStringUtils
                                .dateStr2StrYMD((lastMsgInfo.result).get(0).createAt);

                        if (lastDataDate.equals(firstDatadate)) {
                            // 与上一页最后一天相同日期的数据并入该组
                            List<MediaBean> lastDateData = getLastMediaBeens(list, firstDatadate);
                            lastMsgInfo.result.addAll(lastDateData);
                            // The merged videos are removed so that sort groups only the rest of
                            // the page.
                            list.removeAll(lastDateData);
                            datas.addAll(sort(list));
                            mAdapter.setData(datas);
                        } else {
                            // The reply starts on a new day, so its rows can be appended as they
                            // are.
                            mAdapter.addData(sort(model.data.result));
                        }
                    }
                }

                // Reports the number of items received to PageHelper, which the footer pull then
                // checks through hasNextPage.
                mPageHelper.pageDone(mediaBeanList.size());
                mAdapter.notifyDataSetChanged();
            } else {
                showToast(model.msg);
            }

            mListView.onRefreshComplete();

        }

        // Returns the leading run of videos whose day equals firstDataDate, stopping at the first
        // other day. These videos never pass through sort, so their path and download info are
        // filled in here the same way.
        private List<MediaBean> getLastMediaBeens(List<MediaBean> list, String firstDataDate) {
            List<MediaBean> lastDateData = new ArrayList<>();
            for (MediaBean bean : list) {
                String date = DateToStringUtils.dateStr2StrYMD(bean.createAt);
                if (date.equals(firstDataDate)) {
                    if (bean.url != null && bean.url.length() > 0) {
                        String fileName = FileUtil.getCacheFileName(bean.createAt, bean.url, ".mp4");
                        bean.path = mDownloadManager.getSaveFolder() + fileName;
                        DownloadManager.DownloadListenerImpl info = mDownloadManager.getDownloadInfo(bean.url);
                        // 本地文件不存在时，删除任务
                        if (isTaskExists(info)) {
                            bean.downloadInfo = info;
                        }
                    }
                    lastDateData.add(bean);
                } else {
                    break;
                }
            }
            return lastDateData;
        }

        // The error view is shown only for page 1; a failed later page just ends the spinner and
        // leaves the rows already loaded.
        @Override
        public void onFailure(int arg0, String arg1, Throwable arg2) {
            mPageHelper.pageFail();
            mListView.onRefreshComplete();
            if (mPageHelper.getCurPageIdx() == 1) {
                mLoadingView.showNetworkError();
            }

        }
    };

    /**
     * Unregisters every row video that has both a download task and a callback, so the manager no
     * longer notifies rows that are about to be dropped.
     */
    private void clearCallback() {
        List<MsgInfo<MediaBean>> list = mAdapter.getList();
        if (list != null && list.size() > 0) {
            for (MsgInfo<MediaBean> info : list) {
                List<MediaBean> mediaBeanList = info.result;
                if (mediaBeanList != null && mediaBeanList.size() > 0) {
                    for (MediaBean bean : mediaBeanList) {
                        if (bean.downloadInfo != null && bean.callBack != null) {
                            mDownloadManager.unRegisterNotify(bean.downloadInfo, bean.callBack);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a new row whenever a video's day differs from the previous video's, comparing
     * neighbours only, so the input must be ordered by date. Days D, D, E, D give three rows: two
     * videos, then one, then one. An empty list gives no rows, and result is always created at
     * index 0 before its first use.
     */
    private ArrayList<MsgInfo<MediaBean>> sort(List<MediaBean> mediaBeanList) {
        ArrayList<MsgInfo<MediaBean>> msgInfoList = new ArrayList<>();
        List<MediaBean> result = null;

        for (int i = 0; i < mediaBeanList.size(); i++) {

            MediaBean mediaBean = mediaBeanList.get(i);

            if (i == 0) {
                MsgInfo<MediaBean> msgInfo = new MsgInfo<>();
                result = new ArrayList<>();
                msgInfo.result = result;
                msgInfoList.add(msgInfo);
            } else {
                String date = DateToStringUtils.dateStr2StrYMD(mediaBean.createAt);
                String lastDate = DateToStringUtils.dateStr2StrYMD(mediaBeanList.get(i - 1).createAt);
                if (!date.equals(lastDate)) {
                    MsgInfo<MediaBean> msgInfo = new MsgInfo<>();
                    result = new ArrayList<>();
                    msgInfo.result = result;
                    msgInfoList.add(msgInfo);
                }
            }

            // 添加视频
            if (mediaBean.url != null && mediaBean.url.length() > 0) {
                String fileName = FileUtil.getCacheFileName(mediaBean.createAt, mediaBean.url, ".mp4");
                mediaBean.path = mDownloadManager.getSaveFolder() + fileName;
                DownloadManager.DownloadListenerImpl downloadInfo = mDownloadManager.getDownloadInfo(mediaBean.url);

                if (isTaskExists(downloadInfo)) {
                    mediaBean.downloadInfo = downloadInfo;
                }
            }
            result.add(mediaBean);
        }
        return msgInfoList;
    }

    /**
     * A missing task returns true, which only sets downloadInfo to null. A task in state 5 whose
     * file is gone from disk is deleted and reported as absent; every other case keeps the task.
     */
    private boolean isTaskExists(DownloadManager.DownloadListenerImpl info) {
        if (info == null) {
            return true;
        }
        if (info.mState.intValue() == 5) {
            File file = new File(info.mFileSavePath);
            if (!file.exists()) {
                // 本地文件不存在时，删除任务
                try {
                    mDownloadManager.delTask(info);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 透传发送录像指令
     */
    private void sendCommand() {
        // Clearing mResultId stops a poll that is still running until the new reply arrives.
        showProgressDialog(mLanguageUtil.getString("common_sending_request"));

        mResultId = null;
        // Sends the camera code, type 2, the duration as a string and the car's mcType; for
        // example, progress 2 sends "5".
        RequestApi.Remote.sendCommand(this, GlobalData.getDefCarIMEI(), GlobalData.getUser().id,
                mInteriorTv.isChecked() ? 1 : 2, 2, mTimeSb.getProgress() + MIN + "", GlobalData.getCar().mcType, // 车型
                mSendCommandHandler);
    }

    /**
     * On success it parses firmware support for silent recording and then opens live view or
     * playback. On error, data is parsed as an integer code and shown as its mapped message.
     */
    ObjectHttpResponseHandler<PackageModel<String>> mSendDVRcommanddHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {
        @Override
        public void onSuccess(PackageModel<String> model) {
            closeProgressDialog();
            // 发送车指令成功
            if (model.code == 0) {

                isSupportNoVedio = false;

                if (model.data.equalsIgnoreCase("255")) {

                    // Parsing happens only when data is "255" and msg has more than two
                    // space-separated words. The first word, minus its last character, is split on
                    // dots and compared part by part against 4.1.2, e.g. "4.1.2x" passes. A parse
                    // failure leaves silent recording off.
                    String[] v = model.msg.split(" ");

                    if (v.length > 2) {
                        boolean supported = false;
                        try {
                            String[] ver = v[0].substring(0, v[0].length() - 1).split("\\.");
                            supported = RemoteControl.isVersionAtLeast(ver, 4, 1, 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (supported) {
                            isSupportNoVedio = true;
                        }
                    }
                }

                // Wi-Fi and mobile data take the same route: a showSetting of "0" opens
                // RealTimeVideo, and anything else opens playback with the current mFiles. Any
                // other network state does nothing here.
                if (NetUtil.getNetworkState(getApplicationContext()) == Functions.NETWORN_NONE) {
                    showToast(mLanguageUtil.getString("check_no_network"));
                } else if (NetUtil.getNetworkState(getApplicationContext()) == Functions.NETWORN_WIFI) {

                    if (GlobalData.getCar().showSetting != null && GlobalData.getCar().showSetting.equals("0")) {
                        Intent intent = new Intent(RemoteVideo.this, RealTimeVideo.class);
                        intent.putExtra("support", isSupportNoVedio);
                        startActivity(intent);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("files", mFiles);
                        startActivity(VideoPlaybackActivity.class, bundle);
                    }
                } else if (NetUtil.getNetworkState(getApplicationContext()) == Functions.NETWORN_MOBILE) {

                    if (GlobalData.getCar().showSetting != null && GlobalData.getCar().showSetting.equals("0")) {

                        Intent intent = new Intent(RemoteVideo.this, RealTimeVideo.class);
                        intent.putExtra("support", isSupportNoVedio);
                        startActivity(intent);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("files", mFiles);
                        startActivity(VideoPlaybackActivity.class, bundle);
                    }

                }

            } else {
                model.msg = RetCode.getCodeMsg(getApplicationContext(), Integer.parseInt(model.data));
                showToast(model.msg);
            }

        }

        @Override
        public void onFailure(int arg0, String arg1, Throwable arg2) {
            showToast(LanguageUtil.getInstance().getString("protocol_send_failure_and_error_code"));
            closeProgressDialog();
        }
    };

    /**
     * On success the first poll is scheduled once the recording duration has passed, and the start
     * time for the two-minute limit is recorded.
     */
    ObjectHttpResponseHandler<PackageModel<String>> mSendCommandHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> model) {
            closeProgressDialog();
            if (model.code == 0) {
                mResultId = model.data;

                // Example: progress 2 means 2 + 3 = 5 seconds, so the first poll comes after 5000
                // ms.
                mHandler.sendEmptyMessageDelayed(0, (mTimeSb.getProgress() + MIN) * 1000);

                isTranscribe = true;

                mStartTime = System.currentTimeMillis();

                showToast(mLanguageUtil.getString("remote_video_refresh_hint_vedio"));
            } else {
                model.msg = RetCode.getCodeMsg(getApplicationContext(), Integer.parseInt(model.data));
                showToast(model.msg);
            }

        }

        @Override
        public void onFailure(int arg0, String arg1, Throwable arg2) {
            closeProgressDialog();
        }
    };

    /**
     * Handles a reply exactly as mSendCommandHandler does, starting the same polling loop.
     */
    ObjectHttpResponseHandler<PackageModel<String>> mSendCarPassHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> model) {
            closeProgressDialog();
            if (model.code == 0) {
                mResultId = model.data;

                mHandler.sendEmptyMessageDelayed(0, (mTimeSb.getProgress() + MIN) * 1000);

                isTranscribe = true;

                mStartTime = System.currentTimeMillis();

                showToast(mLanguageUtil.getString("remote_video_refresh_hint_vedio"));
            } else {
                model.msg = RetCode.getCodeMsg(getApplicationContext(), Integer.parseInt(model.data));
                showToast(model.msg);
            }

        }

        @Override
        public void onFailure(int arg0, String arg1, Throwable arg2) {
            closeProgressDialog();
        }
    };

    /**
     * Drives result polling on the thread that created it. It first checks the two-minute limit
     * against mStartTime, and after that limit it schedules nothing more. Otherwise it requests a
     * result and reschedules itself every 5000 ms while mResultId is set and the activity is
     * alive.
     */
    Handler mHandler = new Handler() {
        @TargetApi(17)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (System.currentTimeMillis() - mStartTime > TIMEOUT) {
                if (isTranscribe) {
                    // The timeout toast is shown only if a recording was still marked as in
                    // progress.
                    showToast(mLanguageUtil.getString("remote_picture_time_out"));
                }
                isTranscribe = false;
                return;
            }
            if (mResultId != null) {
                getResult();
                if (!isDestroyed()) {
                    sendEmptyMessageDelayed(0, 5000);
                }
            }

        }
    };

    /**
     * 请求录像结果
     */
    @TargetApi(17)
    private void getResult() {
        // Also removes any queued poll messages, so the loop ends once the page is destroyed.
        if (isDestroyed()) {
            mHandler.removeMessages(0);
            return;
        }
        RequestApi.Remote.getResult(this, GlobalData.getDefCarIMEI(), mResultId, mGetResultHandler);
    }

    /**
     * 录像结果Handler
     */
    ObjectHttpResponseHandler<PackageModel<ResultBean>> mGetResultHandler = new ObjectHttpResponseHandler<PackageModel<ResultBean>>() {

        // Status 0 with a url is a finished recording, and status 0 without a url or status 2 is a
        // failure. Any other status keeps mResultId, so the next scheduled poll asks again.
        @Override
        public void onSuccess(PackageModel<ResultBean> model) {

            if (model.code == 0) {
                ResultBean resultBean = model.data;

                switch (resultBean.status) {
                    case 0:
                        if (resultBean.url != null && resultBean.url.length() > 0) {
                            isTranscribe = false;

                            mCurrentDownloadUrl = resultBean.url;

                            String fileName = FileUtil.getCacheFileName(resultBean.createAt, resultBean.url,
                                    ".mp4");
                            // A name that cannot be derived ends the flow before anything is
                            // downloaded or reloaded.
                            if (fileName.length() <= 0) {
                                showToast(mLanguageUtil.getString("remote_video_wrap"));
                                mResultId = null;
                                return;
                            }
                            // Downloads start only on Wi-Fi and only when AppUtil reports more
                            // than 5 free; page 1 is reloaded either way, so the new video appears
                            // in the list.
                            if (NetUtil.getNetworkState(getApplicationContext()) == Functions.NETWORN_WIFI) {
                                if (AppUtil.getSDFreeSize() > 5) {
                                    download(fileName, resultBean.url);
                                    showToast(mLanguageUtil.getString("remote_video_start_download"));
                                } else {
                                    showToast(mLanguageUtil.getString("remote_video_sdcard_not_enough_space"));
                                }
                            } else {
                                showToast(mLanguageUtil.getString("remote_video_wrap"));
                            }
                            mListView.setRefreshing();
                            mPageHelper.reset();
                            mPageHelper.nextPage();
                        } else {
                            showToast(mLanguageUtil.getString("remote_picture_upload_fail"));
                        }
                        mResultId = null;
                        break;
                    case 2:
                        mResultId = null;
                        isTranscribe = false;
                        showToast(mLanguageUtil.getString("remote_picture_upload_fail"));
                        break;
                    default:
                        break;
                }
            } else {
                showToast(model.msg);
            }

        }

        @Override
        public void onFailure(int arg0, String arg1, Throwable arg2) {

        }
    };

    /**
     * Returns the manager's task for the url when addTask accepts it, and null otherwise.
     */
    public DownloadManager.DownloadListenerImpl download(String fileName, String downloadUrl) {
        // 下载
        if (mDownloadManager.addTask(fileName, downloadUrl, 0, 0)) {
            return mDownloadManager.getDownloadInfo(downloadUrl);
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 is the bottom menu; position 0 is its only entry, the delete item.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data.getIntExtra("dialogPosition", -1) == 0) {
                deleteFiles();
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (mDeletBtn.getText().toString().equals(mLanguageUtil.getString("remote_video_delete_all"))) {
                mDeletMediaBeans.clear();
            }
        }

    }

    /**
     * Ids are joined with a trailing comma, so ids 7 and 9 become "7,9,"; an empty selection sends
     * an empty string. Type "2" refers to videos.
     */
    private void deleteFiles() {
        showProgressDialog(mLanguageUtil.getString("common_sending_request"));
        String IDS = "";

        if (mDeletMediaBeans.size() > 0) {

            for (MediaBean bean : mDeletMediaBeans) {
                IDS += bean.id + ",";
            }

            log(IDS);

        }

        RequestApi.Remote.deleteFiles(this, GlobalData.getUser().id, GlobalData.getDefCarIMEI(), IDS, "2", "",
                mDelFileHandler);
    }

    /**
     * After a successful delete, choose mode ends, the selection is cleared and paging restarts at
     * page 1 so the removed videos disappear.
     */
    ObjectHttpResponseHandler<PackageModel> mDelFileHandler = new ObjectHttpResponseHandler<PackageModel>() {

        @Override
        public void onSuccess(PackageModel model) {
            closeProgressDialog();
            if (model.code == 0) {
                showToast(mLanguageUtil.getString("common_delete"));
                // 清空mPageHelper，重新请求第一页
                mListView.setRefreshing();
                mPageHelper.reset();
                mPageHelper.nextPage();
                isChooseModel = false;
                initDeletData();
            } else {
                showToast(model.msg);
            }
        }

        @Override
        public void onFailure(int arg0, String arg1, Throwable arg2) {
            closeProgressDialog();

        }
    };

    /**
     * Warns about mobile data; its OK button is handled in onClick under R.id.ok.
     */
    private void tipsDialog() {
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog(this).createDialog();
            mAlertDialog.setMsg(mLanguageUtil.getString("firmwarelist_net_dialog"));
            mAlertDialog.setOkButtonText(mLanguageUtil.getString("public_continue"));
            mAlertDialog.setOkOnClickListener(this);
        }
        mAlertDialog.show();
    }

    /**
     * Sends the "FILELIST" pass-through command; mFileListCommandHandler then starts fetching the
     * list and the 30-second timeout.
     */
    private void sendFileListCommand() {
        showProgressDialog(R.string.video_playback_connecting);
        RequestApi.Remote.sendCarPass(this, GlobalData.getDefCarIMEI(), "FILELIST", mFileListCommandHandler);
    }

    /**
     * Message 0 fetches the playback file list. Message 1 is the timeout: it closes the progress
     * dialog, marks playback as given up and removes any queued fetch.
     */
    private Handler mRefreshFilesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    requestFileList();
                    break;

                case 1:
                    closeProgressDialog();
                    isOpenPlaybacked = true;
                    showToast(mLanguageUtil.getString("common_not_result"));
                    mRefreshFilesHandler.removeMessages(0);
                    break;
            }
        }
    };

    /**
     * Clears mFiles before refilling it from the reply. An empty list still opens playback, unless
     * the timeout has already fired.
     */
    private void requestFileList() {
        showProgressDialog(mLanguageUtil.getString("remote_video_connect_device"));
        RequestApi.Remote.getVideoplaybackFiles(this, GlobalData.getDefCarIMEI(),
                new ObjectHttpResponseHandler<PackageModel<List<String>>>() {

                    @Override
                    public void onSuccess(PackageModel<List<String>> model) {

                        mFiles.clear();
                        if (model.code == 0) {
                            mPaths = (ArrayList<String>) model.data;
                            if (mPaths.size() > 0) {
                                closeProgressDialog();
                                for (String file : mPaths) {
                                    mFiles.add(file);
                                }
                                if (!isOpenPlaybacked) {
                                    isOpenPlaybacked = false;
                                    Bundle bundle = new Bundle();
                                    bundle.putStringArrayList("files", mFiles);
                                    startActivity(VideoPlaybackActivity.class, bundle);
                                }
                            } else {
                                closeProgressDialog();
                                for (String file : mPaths) {
                                    mFiles.add(file);
                                }
                                if (!isOpenPlaybacked) {
                                    isOpenPlaybacked = false;
                                    Bundle bundle = new Bundle();
                                    bundle.putStringArrayList("files", mFiles);
                                    startActivity(VideoPlaybackActivity.class, bundle);
                                }
                            }
                        } else {
                            closeProgressDialog();
                            String errMsg = "";
                            // Code 4012 is shown with the message for code 228; every other code
                            // uses its own message.
                            if (model.code == 4012) {
                                errMsg = RetCode.getCodeMsg(getApplicationContext(), 228);
                            } else {
                                errMsg = RetCode.getCodeMsg(getApplicationContext(), model.code);
                            }
                            showToast(errMsg);
                        }

                    }

                    @Override
                    public void onFailure(int arg0, String arg1, Throwable arg2) {

                        closeProgressDialog();
                        showToast(LanguageUtil.getInstance().getString("protocol_send_failure_and_error_code"));

                    }
                });

    }

    /**
     * On success it clears the timeout flag, fetches the list at once and queues the 30-second
     * timeout. On error, data is parsed as an integer code and shown as its message.
     */
    ObjectHttpResponseHandler<PackageModel<String>> mFileListCommandHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> model) {
            if (model.code != 0) {
                closeProgressDialog();
                model.msg = RetCode.getCodeMsg(RemoteVideo.this, Integer.parseInt(model.data));
                showToast(model.msg);
            } else {
                isOpenPlaybacked = false;
                mRefreshFilesHandler.sendEmptyMessage(0);

                mRefreshFilesHandler.sendEmptyMessageDelayed(1, 30 * 1000);
            }
        }

        @Override
        public void onFailure(int arg0, String arg1, Throwable arg2) {
            closeProgressDialog();
        }
    };

}

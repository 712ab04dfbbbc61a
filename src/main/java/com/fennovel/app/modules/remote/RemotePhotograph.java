/*
 * Shows the photos stored for the user's default device as a pull-to-refresh list, can ask the
 * device to take a new photo, and lets the user share or delete chosen photos. Each page of the
 * file list comes back through mGetFileListHandler, which groups photos into one section per
 * calendar day and either replaces the adapter's data (page 1) or merges the page into it. Taking
 * a photo goes from the bottom menu dialog to sendCommand and mSendCommandHandler, then mHandler
 * polls getResult until a result arrives or 60 seconds pass, and a found photo reloads page 1 and
 * opens in PhotoBrowse. The text on mDeletBtn acts as the mode for sharing and deleting, and the
 * static mMediasMap, filled while grouping, gives mFileNameGenerator the date and url it needs to
 * name cached images.
 */
package com.fennovel.app.modules.remote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.C;
import com.fennovel.app.common.DateToStringUtils;
import com.fennovel.app.common.FileUtil;
import com.fennovel.app.common.PageHelper;
import com.fennovel.app.common.RetCode;
import com.fennovel.app.entitys.MediaBean;
import com.fennovel.app.entitys.MsgInfo;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.entitys.ResultBean;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.misc.ui.ActivityDialogInBottom;
import com.fennovel.app.modules.remote.adapter.RemotePhotographListAdapter;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the state shared by the click handlers and the response handlers: paging, the pending
 * photo command (mResultId, isTranscribe, mStartTime, mCurrentUrl) and the selection
 * (isChooseModel, mDeletMediaBeans).
 */
@ContentView(R.layout.remote_video)
public class RemotePhotograph extends BaseActivity implements View.OnClickListener, PageHelper.onPageHelperListener, LoadingView.onNetworkRetryListener {
    RemotePhotographListAdapter mAdapter;
    @ViewInject(R.id.common_listview)
    PullToRefreshListView mListView;
    @ViewInject(R.id.common_loadingview)
    private LoadingView mLoadingView;
    private PageHelper mPageHelper;
    /**
     * Flat list of every bean loaded so far. Page 1 replaces it and later pages append to it. The
     * delete-all branch copies it into the selection.
     */
    public List<MediaBean> mMediaBeans = new ArrayList<>();
    private final int PAGE_SIZE = 30;
    /**
     * True from the moment the device accepts a photo command until a result or the timeout
     * arrives. While true, the camera menu cannot be opened again.
     */
    private boolean isTranscribe = false;
    private long mStartTime = 0;
    /**
     * Milliseconds allowed after mStartTime before mHandler stops polling for the photo result.
     */
    private final long TIMEOUT = 60000; //截图超时时间

    /**
     * Id returned when a photo command is accepted. mHandler keeps polling only while it is
     * non-null, and the page-1 handler clears it once the new photo has been opened.
     */
    private String mResultId;
    /**
     * Maps an image url to its bean. It is filled by sort and getLastMediaBeens, which keep the
     * first bean seen for each url. It is static so that the static file name generator can read
     * it.
     */
    public static Map<String, MediaBean> mMediasMap = new HashMap<>();
    /**
     * Names a cached image file from the bean's createAt and url, using the same FileUtil naming
     * as the bean.path built in sort. A url not yet in mMediasMap gets an empty name.
     */
    public static Md5FileNameGenerator mFileNameGenerator = new Md5FileNameGenerator() {
        @Override
        public String generate(String imageUri) {
            MediaBean media = mMediasMap.get(imageUri);
            if (media == null) {
                return "";
            }
            return FileUtil.getCacheFileName(media.createAt, media.url, ".jpg");
        }
    };

    /**
     * Url of the photo the device reported. After page 1 reloads, it is compared with the newest
     * photo in the list.
     */
    private String  mCurrentUrl;
    @ViewInject(R.id.choose_btn)
    Button mChooseBtn;
    @ViewInject(R.id.delet_btn)
    public Button mDeletBtn;
    public boolean                 isChooseModel;
    /**
     * One-entry menu whose only item is rewritten with the selection count each time the delete
     * dialog opens.
     */
    private String[]               mDelMenuItems;
    private String[]               mPhotoMenuItems;
    /**
     * Beans the user picked. The same list serves both sharing and deleting.
     */
    public List<MediaBean>         mDeletMediaBeans      = new ArrayList<>();
    private DownloadManager        mDownloadManager;//下载管理器
    /**
     * Id given to the navigation bar's camera button so that onClick can tell it apart from the
     * layout buttons.
     */
    private final int              RIGHT_VIEW_ID         = 1001;
    public RelativeLayout.LayoutParams mImgLayoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout buttons start as delete and share. onClick later compares these texts to
        // decide which step to run, so they must come from the same mLanguageUtil keys.
        mChooseBtn.setText(mLanguageUtil.getString("common_delete"));
        mDeletBtn.setText(mLanguageUtil.getString("common_app_share"));

        init();
    }

    @Override
    protected void onDestroy() {
        getImageLoaderHelper().initImageLoader();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void init() {
        // Sends image loader caching to the picture folder with mFileNameGenerator. This runs
        // before the adapter is built, so the adapter's images are named by date and url.
        getImageLoaderHelper().setCacheDir(C.invariant.PICTURE_DIR, mFileNameGenerator);
        mDelMenuItems = new String[1];
        mPhotoMenuItems = new String[]{mLanguageUtil.getString("remote_video_internal_camera") , mLanguageUtil.getString("remote_video_external_camera")};
        initView();
        setResult(12);
        // Thumbnail size for four per row with three 2dp gaps. For example, a 1080px screen where
        // 2dp is 6px gives (1080 - 18) / 4 = 265 wide (integer division) and 265 * 3 / 4 = 198
        // high.
        int width  = (GlobalData.screenWidth - Functions.dip2px(this, 2) * 3) / 4;
        int height = width * 3 / 4;
        mImgLayoutParams = new RelativeLayout.LayoutParams(width,height);
        // Paging starts at page 1 with 30 items per page. This activity is registered as the
        // listener, so page loads arrive through onNextPage.
        mPageHelper = new PageHelper(1, PAGE_SIZE);
        mPageHelper.setOnPageHelperListener(this);
        mPageHelper.nextPage();
    }

    private void initView() {
        mDownloadManager = DownloadManager.getIntance();
        mAdapter = new RemotePhotographListAdapter(this, getImageLoaderHelper());
        mListView.setAdapter(mAdapter);
        // BOTH allows a pull-down refresh from the header and a pull-up load-more from the footer.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mLoadingView.setNetworkRetryListener(this);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull from the header reloads from page 1. A pull from the footer loads the
                // next page, or, when no page is left, shows a toast and ends the refresh at once,
                // because no response will arrive to end it.
                if (refreshView.isHeaderShown()) {// 下拉
                    mPageHelper.reset();
                    mPageHelper.nextPage();
                } else {// 上拉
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

    @Override
    public void initNavigationBar() {
        getNavigation().setNavTitle(mLanguageUtil.getString("remote_photograph"));
        getNavigation().setShowBackButton(true);
        getNavigation().setShowRightButton(false);
        // Inflates the camera button, tags it with RIGHT_VIEW_ID and sends its clicks to onClick.
        ImageButton btn = (ImageButton) getLayout(R.layout.remote_photo_imgbtn);
        btn.setId(RIGHT_VIEW_ID);
        btn.setOnClickListener(this);
        getNavigation().addRightBar(btn);
    }

    /**
     * Handles the two injected layout buttons and the navigation camera button.
     */
    @OnClick({R.id.choose_btn, R.id.delet_btn})
    public void onClick(View view) {
        int id = view.getId();
        switch(id){
            case RIGHT_VIEW_ID:
                // Blocks a second photo request while one is pending. Otherwise it opens the
                // camera choice menu with request code 1, and onActivityResult handles the answer.
                if(isTranscribe){
                    showToast(mLanguageUtil.getString("remote_picture_recording_a_picture"));
                    return;
                }
                Bundle choosemenu = new Bundle();
                choosemenu.putStringArray("menulist", mPhotoMenuItems);
                startActivity(ActivityDialogInBottom.class, choosemenu, 1);
                break;
            case R.id.choose_btn:
                //选择删除
                isChooseModel = isChooseModel ? false : true;
                if(isChooseModel){
                    mChooseBtn.setText(mLanguageUtil.getString("common_cancel_text"));
                    mDeletBtn.setText(mLanguageUtil.getString("remote_video_delete_all"));
                }else{
                    initDeletData();
                }
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.delet_btn:
                //现在直接调用系统分享
                if(mDeletBtn.getText().toString().equals(mLanguageUtil.getString("common_app_share"))){
                    //分享按钮
                    isChooseModel = true;
                    mDeletBtn.setText(mLanguageUtil.getString("common_text_OK"));
                    mChooseBtn.setText(mLanguageUtil.getString("common_cancel_text"));
                    mAdapter.notifyDataSetChanged();
                }else if(mDeletBtn.getText().toString().equals(mLanguageUtil.getString("common_text_OK"))){
                    // One selected photo is sent with ACTION_SEND and a single EXTRA_STREAM. Two
                    // or more use ACTION_SEND_MULTIPLE with a list of uris.
                    boolean isSendMore = mDeletMediaBeans.size() > 1;
                    if(mDeletMediaBeans.size() == 0){
                        showToast(mLanguageUtil.getString("remote_video_share_tip"));
                    }else{
                        Intent shareIntent = new Intent(isSendMore ? Intent.ACTION_SEND_MULTIPLE :  Intent.ACTION_SEND);//批量发送有SEND_MULTPLE
                        shareIntent.setType("image/*");
                        ArrayList<Uri> imageUris = new ArrayList<Uri>();
                        for(MediaBean bean : mDeletMediaBeans){
                            final File image = new File(bean.path);
                            Uri imageUri = Uri.fromFile(image);
                            if(!bean.path.endsWith(".jpg")){
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            RemoteVideo.copyFile(image, new File(bean.path + ".jpg"));//.jpg
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                                try {
                                    thread.join();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                imageUri = Uri.parse(imageUri.toString() + ".jpg");//android分享格式判断是使用.jpg
                            }
                            Log.e("print", "image: " + imageUri.toString());
                            imageUris.add(imageUri);
                        }
                        if(isSendMore){
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        }else{
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                        }
                        startActivity(Intent.createChooser(shareIntent, mLanguageUtil.getString("common_app_share")));
                    }
                }else{
                    //删除按钮
                    if(mDeletBtn.getText().toString().equals(mLanguageUtil.getString("remote_video_delete_all"))){
                        mDeletMediaBeans.clear();
                        mDeletMediaBeans.addAll(mMediaBeans);
                    }
                    int number = mDeletMediaBeans.size();
                    mDelMenuItems[0] = mLanguageUtil.getString("common_delete") + "(" + number + ")";
                    final Bundle deletemenu = new Bundle();
                    deletemenu.putStringArray("menulist", mDelMenuItems);
                    startActivity(ActivityDialogInBottom.class, deletemenu,2);
                }
                break;

        }
    }
    /**
     * Clears the selection and restores the share and delete labels. It leaves isChooseModel
     * alone, so callers must set that themselves.
     */
    private void initDeletData() {
        mDeletMediaBeans.clear();
        mChooseBtn.setText(mLanguageUtil.getString("common_delete"));
        mDeletBtn.setText(mLanguageUtil.getString("common_app_share"));
    }

    @Override
    public void onNextPage(int totalPage, int curPage) {
        // Requests one page of the file list for the default device and the current user, passing
        // the page numbers the helper supplies.
        RequestApi.Remote.getFileList(this, GlobalData.getDefCarIMEI(), GlobalData.getUser().id, 1, totalPage, curPage, mGetFileListHandler);
    }
    ObjectHttpResponseHandler mGetFileListHandler = new ObjectHttpResponseHandler<PackageModel<MsgInfo<MediaBean>>>() {

        @Override
        public void onSuccess(PackageModel<MsgInfo<MediaBean>> response) {
            // A null data or result list counts as a failure, and the server's message is shown
            // instead.
            List<MediaBean> data = response.data == null ? null : response.data.result;
            if (data != null) {
                // On page 1 both buttons stay disabled unless the page has photos. An empty page
                // shows the no-picture view in place of the list.
                if (mPageHelper.getCurPageIdx() == 1) {
                    mChooseBtn.setEnabled(false);
                    mDeletBtn.setEnabled(false);
                    if (data.size() == 0) {
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoadingView.showNoResultData(mLanguageUtil.getString("remote_picture_no_picture"));//没有拍照信息
                    } else {
                        mChooseBtn.setEnabled(true);
                        mDeletBtn.setEnabled(true);
                        // Keeps a flat copy for delete-all, while the adapter gets the photos
                        // grouped by day from sort.
                        mMediaBeans = new ArrayList<>(data);
                        mAdapter.setData(sort(data));
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setShowIndicator(true);
                        //一键拍照处理
                        List<MediaBean> oneCamera = mAdapter.getList().get(0).result;
                        if(mResultId != null && mCurrentUrl != null && mCurrentUrl.equals(oneCamera.get(0).url)){
                            toPhotoBrowse(0,oneCamera);
                            showToast(mLanguageUtil.getString("remote_video_wrap"));
                            mResultId = null;
                        }

                    }
                } else {
                    // For later pages, the first new photo's day is compared with the day of the
                    // last group. If they match, the leading run of that day joins the last group
                    // and the rest form new groups. For example, with a last group of day D and a
                    // new page of [D, D, E], two photos join the last group and E starts a new
                    // one. Otherwise the whole page is grouped and appended.
                    if (data.size() > 0) {
                        mMediaBeans.addAll(data);

                        List<MsgInfo<MediaBean>> infoList = new ArrayList<>();
                        infoList.addAll(mAdapter.getList());
                        MsgInfo<MediaBean> lastInfo = infoList.get(infoList.size() - 1);
                        List<MediaBean> newData = new ArrayList<>();
                        newData.addAll(data);
                        String newDate = DateToStringUtils.dateStr2StrYMD(newData.get(0).createAt);
                        boolean isSame = DateToStringUtils.dateStr2StrYMD(lastInfo.result.get(0).createAt).equals(newDate);
                        if (isSame) {
                            List<MediaBean> beans = getLastMediaBeens(newData, newDate);
                            lastInfo.result.addAll(beans);
                            newData.removeAll(beans);
                            infoList.addAll(sort(newData));
                            mAdapter.setData(infoList);
                        } else {
                            mAdapter.addData(sort(response.data.result));
                        }
                    }
                }
                // Hands the number of received items to the page helper after either branch.
                mPageHelper.pageDone(data.size());
                mAdapter.notifyDataSetChanged();
            } else {
                showToast(response.msg);
            }
            // Ends the pull indicator whether or not data came back.
            mListView.onRefreshComplete();
        }

        // Collects the photos at the start of newData whose day equals newDate and stops at the
        // first that differs, so the same day appearing later in the page is left for sort. Each
        // collected photo is also registered in mMediasMap.
        private List<MediaBean> getLastMediaBeens(List<MediaBean> newData, String newDate) {
            List<MediaBean> lastMediaBeens = new ArrayList<>();

            for (MediaBean media : newData) {
                String date = DateToStringUtils.dateStr2StrYMD(media.createAt);
                if (date.equals(newDate)) {
                    if (!mMediasMap.containsKey(media.url)) {
                        mMediasMap.put(media.url, media);
                    }
                    lastMediaBeens.add(media);
                } else {
                    break;
                }
            }
            return lastMediaBeens;
        }

        @Override
        public void onFailure(int failureCode, String content, Throwable error) {
            // A failed page is reported to the helper. Only a failure on page 1 swaps the list for
            // the retry view, whose button calls onNetworkRetryEvent.
            mPageHelper.pageFail();
            mListView.onRefreshComplete();
            if (mPageHelper.getCurPageIdx() == 1) {
                mLoadingView.showNetworkError(); // 显示retry
            }
        }
    };

    /**
     * 重试点击事件
     */
    @Override
    public void onNetworkRetryEvent() {
        // Retrying always restarts from page 1.
        mPageHelper.reset();
        mPageHelper.nextPage();
    }
    /**
     * Opens the photo browser on the given photo index, passing the urls of the photos in the
     * given group.
     */
    public void toPhotoBrowse(int position, List<MediaBean> data) {
        List<String> urls = new ArrayList<>();
        for (MediaBean mediaBean : data) {
            urls.add(mediaBean.url);
        }
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putSerializable("list", (Serializable) urls);
        startActivity(PhotoBrowse.class, b);
    }
    /**
     * 对数据分组
     */
    private ArrayList<MsgInfo<MediaBean>> sort(List<MediaBean> data) {
        ArrayList<MsgInfo<MediaBean>> newList = new ArrayList<>();
        MsgInfo<MediaBean> msgInfo = null;
        List<MediaBean> medias = null;
        for (int i = 0; i < data.size(); i++) {
            MediaBean bean = data.get(i);
            if (i == 0 || !DateToStringUtils.dateStr2StrYMD(bean.createAt).equals(DateToStringUtils.dateStr2StrYMD(data.get(i - 1).createAt))) {
                msgInfo = new MsgInfo<>();
                medias = new ArrayList<>();
                msgInfo.result = medias;
                newList.add(msgInfo);
            }
            if (bean.url != null && bean.url.length() > 0) {
                //创建文件名
                String fileName = FileUtil.getCacheFileName(bean.createAt, bean.url,".jpg");
                // Local path made from the download manager's picture folder and the same FileUtil
                // name that mFileNameGenerator produces. The share branch in onClick reads this
                // path.
                bean.path = mDownloadManager.getSavePicFolder()+ fileName;
            }
            if (!mMediasMap.containsKey(bean.url)) {
                mMediasMap.put(bean.url, bean);
            }
            medias.add(bean);
        }
        return newList;
    }
    ObjectHttpResponseHandler mSendCommandHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> response) {
            closeProgressDialog();
            // On success, data holds the result id. The first poll is scheduled after one second,
            // the request is marked pending, any earlier url is cleared and the timeout clock
            // starts. On failure, data is read as a numeric return code and turned into a message.
            if (response.code == 0) {
                mResultId = response.data;
                mHandler.sendEmptyMessageDelayed(0, 1000);
                isTranscribe = true;
                mCurrentUrl = null;
                mStartTime = System.currentTimeMillis();
                showToast(mLanguageUtil.getString("remote_picture_refresh_hint_pictrue"));
            } else {
                response.msg = RetCode.getCodeMsg(getApplicationContext(), Integer.parseInt(response.data));
                showToast(response.msg);
            }
        }

        @Override
        public void onFailure(int failureCode, String content, Throwable error) {
            closeProgressDialog();
        }
    };
    ObjectHttpResponseHandler mSendCarPassHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

        @Override
        public void onSuccess(PackageModel<String> response) {
            closeProgressDialog();
            if (response.code == 0) {
                mResultId = response.data;
                mHandler.sendEmptyMessageDelayed(0, 1000);
                isTranscribe = true;
                mCurrentUrl = null;
                mStartTime = System.currentTimeMillis();
                showToast(mLanguageUtil.getString("remote_picture_refresh_hint_pictrue"));
            } else {
                response.msg = RetCode.getCodeMsg(getApplicationContext(), Integer.parseInt(response.data));
                showToast(response.msg);
            }
        }

        @Override
        public void onFailure(int failureCode, String content, Throwable error) {
            closeProgressDialog();
        }
    };
    /**
     * Polling loop. Each message first checks the timeout: once more than 60 s have passed, it
     * stops without rescheduling and shows the timeout toast only if the request is still pending.
     * Otherwise it polls and reschedules every 5 s. Starting at 0 s, the polls run at 1, 6, …, 56
     * s, which is twelve in all, and the message at 61 s ends the loop. A null mResultId also ends
     * it.
     */
    Handler mHandler = new Handler() {

        @TargetApi(17)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //判断超时
            if(System.currentTimeMillis() - mStartTime > TIMEOUT){
                if(isTranscribe){
                    showToast(mLanguageUtil.getString("remote_picture_time_out"));
                }
                isTranscribe = false;
                return;
            }
            if(mResultId != null){
                getResult();
                // isDestroyed needs API 17, which the TargetApi annotations account for. No new
                // message is queued once the activity is destroyed.
                if(!isDestroyed()){
                    sendEmptyMessageDelayed(0, 5000);
                }
            }
        }
    };

    /**
     * 获取截图结果
     */
    @TargetApi(17)
    private void getResult() {
        // Also drops any queued poll messages if the activity has already been destroyed.
        if(isDestroyed()){
            mHandler.removeMessages(0);
            return;
        }
        RequestApi.Remote.getResult(this, GlobalData.getDefCarIMEI(), mResultId, mGetResultHandler);
    }

    ObjectHttpResponseHandler mGetResultHandler = new ObjectHttpResponseHandler<PackageModel<ResultBean>>() {

        @Override
        public void onSuccess(PackageModel<ResultBean> response) {
            if (response.code == 0) {
                ResultBean resultBean = response.data;
                // Status 0 means finished. An empty url counts as a failed upload, while a url is
                // stored and page 1 reloads so the page handler can open the photo. Status 1 means
                // still working, and the loop keeps going. Status 2 means failure, and clearing
                // mResultId stops the loop.
                switch (resultBean.status) {
                    case 0:
                        //请求成功
                        if(resultBean.url == null || resultBean.url.length() <= 0){
                            showToast(mLanguageUtil.getString("remote_picture_upload_fail"));
                            isTranscribe = false;
                            mResultId = null;
                        }else{
                            isTranscribe = false;
                            mCurrentUrl = resultBean.url;
                            mListView.setRefreshing();
                            mPageHelper.reset();
                            mPageHelper.nextPage();
                        }
                        break;
                    case 1:
                        //继续等待
                        break;
                    case 2:
                        //请求失败
                        mResultId = null;
                        isTranscribe = false;
                        showToast(mLanguageUtil.getString("remote_picture_upload_fail"));
                        break;
                }

            } else {
                showToast(response.msg);
            }
        }

        @Override
        public void onFailure(int failureCode, String content, Throwable error) {
        }
    };
    ObjectHttpResponseHandler mDelFileHandler = new ObjectHttpResponseHandler<PackageModel>() {

        @Override
        public void onSuccess(PackageModel response) {
            closeProgressDialog();
            if (response.code == 0) {
                // After a delete, page 1 reloads and selection mode ends with the labels restored.
                showToast(mLanguageUtil.getString("common_delete"));
                mListView.setRefreshing();
                mPageHelper.reset();
                mPageHelper.nextPage();
                isChooseModel = false;
                initDeletData();
            } else {
                showToast(response.msg);
            }
        }

        @Override
        public void onFailure(int failureCode, String content, Throwable error) {
            closeProgressDialog();
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog returns the chosen row as dialogPosition, or -1 if it is missing. For request
        // 1, row 0 sends command parameter 1 and any other value sends 2. For request 2, only row
        // 0 confirms the delete.
        if (resultCode == Activity.RESULT_OK) {
            int index = data.getIntExtra("dialogPosition", -1);
            switch (requestCode) {
                case 1:
                    sendCommand(index == 0?1:2);
                    break;
                case 2:
                    if(index == 0){
                        deleteFiles();
                    }
                    break;
            }
        }else if(resultCode == Activity.RESULT_CANCELED){
            // Cancelling the delete dialog under the delete-all label drops the selection that the
            // delete-all branch filled with every bean.
            if(mDeletBtn.getText().toString().equals(mLanguageUtil.getString("remote_video_delete_all"))){
                mDeletMediaBeans.clear();
            }
        }
    }


    // 向设备发送远程指令
    private void sendCommand(int param) {
        showProgressDialog(mLanguageUtil.getString("common_sending_request"));
        // Clears any earlier result id before sending, so mHandler does not poll an old id while
        // the new command is in flight.
        mResultId = null;
        RequestApi.Remote.sendCommand(this, GlobalData.getDefCarIMEI(), GlobalData.getUser().id, param, 1, "", GlobalData.getCar().mcType, mSendCommandHandler);
    }
    private void sendCarPass(String pass) {
        showProgressDialog(mLanguageUtil.getString("common_sending_request"));
        mResultId = null;
        RequestApi.Remote.sendCarPass(this, GlobalData.getDefCarIMEI(), pass, mSendCarPassHandler);
    }

    /**
     * 删除图片
     */
    private void deleteFiles() {
        showProgressDialog(mLanguageUtil.getString("common_sending_request"));
        // Joins the selected ids with a comma after each one, so ids 7 and 9 become "7,9,".
        String ids = "";
        if (mDeletMediaBeans.size() > 0) {
            for (MediaBean bean : mDeletMediaBeans) {
                ids = ids + bean.id + ",";
            }
            log(ids);
        }
        RequestApi.Remote.deleteFiles(this, GlobalData.getUser().id, GlobalData.getDefCarIMEI(), ids, "1", "", mDelFileHandler);
    }
}

/*
 * Shows remote videos grouped into rows: each row takes one MsgInfo and shows the date of its
 * first MediaBean above a grid that gets its own new RemoteVideoMediaAdapter. A tap on a grid cell
 * takes one of several paths. In the activity's choose mode it toggles the bean in the delete
 * list. Otherwise it plays a file that is already on disk, starts a download based on the network
 * type, or pauses or resumes a download that already exists. mIsFirstLoad is shared by all rows,
 * so once the mobile-data dialog has been confirmed, later downloads over mobile data start with
 * only a toast.
 */
package com.fennovel.app.modules.remote.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.DateToStringUtils;
import com.fennovel.app.common.FileUtil;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.NetUtil;
import com.fennovel.app.entitys.MediaBean;
import com.fennovel.app.entitys.MsgInfo;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.remote.RemoteVideo;
import com.fennovel.app.modules.remote.VideoPlayer;
import com.fennovel.app.views.AlertDialog;
import com.fennovel.app.views.NoScrollGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class RemoteVideoListAdapter extends BaseViewHolderAdapter<MsgInfo<MediaBean>, RemoteVideoListAdapter.ViewHolder> {

    /**
     * The context must be the RemoteVideo activity, because the cast throws ClassCastException for
     * any other context; every download, toast and choose-mode check goes through it.
     */
    public RemoteVideoListAdapter(Context ctx, ImageHelper imageLoader) {
        super(ctx, imageLoader);
        mRemoteVideo  = (RemoteVideo) ctx;
    }

    @Override
    public View createItemView(LayoutInflater inflater, int position) {
        return inflater.inflate(R.layout.remote_video_item, null);
    }

    @Override
    public ViewHolder createAndBindViewHolder(View view, int position) {
        ViewHolder vh=new ViewHolder();
        // Fills the @ViewInject fields of the holder by looking up their ids in the inflated row.
        ViewUtils.inject(vh, view);
        return vh;
    }

    @Override
    public void bindDataToView(ViewHolder holder, MsgInfo<MediaBean> value, int position) {
        holder.update(value);
    }


    //网络提示框
    private AlertDialog mAlertDialog;

    private RemoteVideo mRemoteVideo;

    //第一次加载
    private boolean mIsFirstLoad = true;

    /**
     * The dialog is built on the first call only; its OK listener is set on each call, so it
     * downloads the item just tapped.
     */
    private void showDialog(final MediaBean v, final String name, final String url) {

        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog(mRemoteVideo).createDialog();
            mAlertDialog.setMsg(mLanguageUtil.getString("firmwarelist_net_dialog"));
            mAlertDialog.setOkButtonText(mLanguageUtil.getString("public_download"));
        }
        mAlertDialog.setOkOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //OK
                mRemoteVideo.showToast(mLanguageUtil.getString("online_state"));
                // Clearing this flag is what lets later taps on mobile data skip the dialog, in
                // this row or any other.
                mIsFirstLoad = false;
                // Storing the returned listener on the bean sends the next tap to the pause/resume
                // branch and lets the media adapter attach its progress callback.
                v.downloadInfo = mRemoteVideo.download(name, url);
                mAlertDialog.dismiss();
            }
        });

        mAlertDialog.show();
    }

    /**
     * Resumes an existing download through the activity's DownloadManager; a DbException is only
     * logged, and the grid is redrawn either way.
     */
    private void startDownload (RemoteVideoMediaAdapter adapter,DownloadManager.DownloadListenerImpl info){

        try {
            mRemoteVideo.mDownloadManager.play(info);
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
        adapter.notifyDataSetChanged();
    }

    class ViewHolder{
        @ViewInject(R.id.remote_video_date)
        public  TextView mDate;
        @ViewInject(R.id.remote_video_media)
        public  NoScrollGridView mImgsGV;

        MsgInfo<MediaBean> mMsgInfo;
        public void update(MsgInfo<MediaBean> msgInfo){
            mMsgInfo=msgInfo;
            refresh();
        }

        public void refresh(){
            List<MediaBean> mediaBeans=mMsgInfo.result;
            // The row date comes from the first bean only, so result must hold at least one item
            // or get(0) throws.
            String dateStr = DateToStringUtils.dateStr2StrYMD(mediaBeans.get(0).createAt);
            mDate.setText(dateStr);
            // A new grid adapter is built on every refresh, so a recycled row never keeps the
            // previous group's adapter or beans.
            final RemoteVideoMediaAdapter mediaAdapter=new RemoteVideoMediaAdapter(mCtx, mImageLoader);

            mImgsGV.setAdapter(mediaAdapter);

            mImgsGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The bean and adapter are read from the clicked grid rather than captured, so
                    // the listener acts on whatever the grid holds when it fires.
                    MediaBean v = (MediaBean)parent.getItemAtPosition(position);
                    RemoteVideoMediaAdapter adapter = (RemoteVideoMediaAdapter) parent.getAdapter();
                    Log.d(TAG, "onItemClick: "+parent+","+view+","+position);

                    // In choose mode a tap only toggles selection and redraws; it never plays or
                    // downloads.
                    if(mRemoteVideo.isChooseModel){
                        v.isChoose  = !v.isChoose;
                        if(v.isChoose){
                            mRemoteVideo.mDeletMediaBeans.add(v);
                        }else {
                            mRemoteVideo.mDeletMediaBeans.remove(v);
                        }
                        // The label is left alone while it reads the OK text; otherwise it becomes
                        // the delete label when at least one bean is chosen and the delete-all
                        // label when none are, so choosing one item and then unchoosing it ends on
                        // delete-all.
                        if(!mRemoteVideo.mDeletBtn.getText().toString().equals(mLanguageUtil.getString("common_text_OK"))){
                            mRemoteVideo.mDeletBtn.setText(mRemoteVideo.mDeletMediaBeans.size() > 0 ? mLanguageUtil.getString("common_delete") : mLanguageUtil.getString("remote_video_delete_all"));
                        }
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // Beans with status 1 or 2 ignore taps outside choose mode; the media adapter
                    // also hides their progress view.
                    if(v.status == 1 || v.status == 2){
                        return;
                    }
                    //播放
                    if(v.url == null || v.url.length() == 0){
                        mRemoteVideo.showToast(mLanguageUtil.getString("protocol_data_error"));
                        return;
                    }

                    // A missing local file leads to the download branches; an existing one is
                    // played directly.
                    if (!FileUtil.isExist(v.path)) {

                        DownloadManager.DownloadListenerImpl info = v.downloadInfo ;
                        if (info == null) {

                            //开始下载
                            String name = FileUtil.getCacheFileName(v.createAt,v.url, ".mp4");
                            // An empty cache file name is treated like a bad URL and only shows
                            // the data-error toast.
                            if(name.length() > 0) {
                                if (NetUtil.getNetworkState(mRemoteVideo) == Functions.NETWORN_NONE) {
                                    mRemoteVideo.showToast(mLanguageUtil.getString("check_no_network"));
                                    return;
                                } else if (NetUtil.getNetworkState(mRemoteVideo) == Functions.NETWORN_WIFI){

                                    //wifi环境下
                                    v.downloadInfo = mRemoteVideo.download(name, v.url);
                                } else if (NetUtil.getNetworkState(mRemoteVideo) == Functions.NETWORN_MOBILE){
                                    // On mobile data the first download needs confirmation through
                                    // showDialog; after that it starts at once with a toast.
                                    if(!mIsFirstLoad){
                                        mRemoteVideo.showToast(mLanguageUtil.getString("online_state"));
                                        v.downloadInfo = mRemoteVideo.download(name, v.url);
                                    }else {
                                        //手机网络环境下
                                        showDialog(v,name,v.url);
                                    }
                                }
                            }else {
                                mRemoteVideo.showToast(mLanguageUtil.getString("protocol_data_error"));
                            }
                            // The grid is redrawn even when no download started, so the toast
                            // paths also refresh the cell.
                            adapter.notifyDataSetChanged();
                        } else {
                            // A stored listener with state 0, 1 or 2 is paused and with 3 or 4 is
                            // resumed; any other state does nothing, and a pause failure is only
                            // logged.
                            switch (info.mState) {
                                case 0:
                                case 1:
                                case 2:
                                    //暂停
                                    try {
                                        mRemoteVideo.mDownloadManager.pause(info);
                                    } catch (DbException e) {
                                        LogUtils.e(e.getMessage(), e);
                                    }
                                    break;
                                case 3:
                                case 4:
                                    //继续
                                    startDownload(adapter, info);
                                    break;

                                default:
                                    break;

                            }
                        }
                    } else {
                        //播放
                        Bundle bundle = new Bundle();
                        // The local file path goes to the player under the key "path".
                        bundle.putString("path", v.path);
                        mRemoteVideo.startActivity(VideoPlayer.class, bundle);
                    }
                }
            });

            // Each bean keeps a reference to its grid adapter so that DownloadCallBack can redraw
            // the right grid when download events arrive.
            for(MediaBean i:mediaBeans){
                i.adapter = mediaAdapter;
            }
            mediaAdapter.setData(mediaBeans);
            mediaAdapter.notifyDataSetChanged();
        }
    }

    private static final String TAG = "Remote";
}

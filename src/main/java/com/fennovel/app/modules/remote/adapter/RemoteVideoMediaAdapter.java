/*
 * Draws one grid cell per MediaBean, showing a thumbnail, a time label, a selection mark and a
 * download progress view. When a bean with a download listener is bound, a DownloadCallBack is
 * attached to that listener, at most once per bean. Each download event makes the callback redraw
 * its holder and the bean's grid adapter. When a download finishes, the callback checks the file
 * by MD5 or by size and deletes the task if the check fails. If the finished download matches the
 * activity's current download URL, it opens the player.
 */
package com.fennovel.app.modules.remote.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.FileUtil;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.common.ToastUtil;
import com.fennovel.app.entitys.MediaBean;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.misc.download.IDownloadListener;
import com.fennovel.app.modules.remote.RemoteVideo;
import com.fennovel.app.modules.remote.VideoPlayer;
import com.fennovel.app.views.DownloadProgressView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RemoteVideoMediaAdapter extends BaseViewHolderAdapter<MediaBean, RemoteVideoMediaAdapter.ViewHolder> {

    RemoteVideo mRemoteVideo;
    /**
     * The context must be a RemoteVideo, since the cell layout params, choose mode and download
     * manager are all read from it.
     */
    public RemoteVideoMediaAdapter(Context ctx, ImageHelper imageLoader) {
        super(ctx, imageLoader);
        mRemoteVideo = (RemoteVideo) ctx;
    }

    @Override
    public View createItemView(LayoutInflater inflater, int position) {
        return inflater.inflate(R.layout.remote_video_gridview_item, null);
    }

    @Override
    public ViewHolder createAndBindViewHolder(View view, int position) {
        ViewHolder vh=new ViewHolder();
        ViewUtils.inject(vh, view);
        return vh;
    }

    @Override
    public void bindDataToView(ViewHolder holder, MediaBean value, int position) {
        holder.update(value);
        DownloadManager.DownloadListenerImpl downloadInfo = value.downloadInfo;
        // The callBack check stops a second listener from being added each time the cell is
        // rebound; state 5 gets no callback, and the callback stays tied to the holder it was
        // created with.
        if(downloadInfo != null && value.callBack == null && downloadInfo.mState.intValue() != 5) {
            DownloadCallBack c = new DownloadCallBack(holder);
            downloadInfo.mList.add(c);
            value.callBack =c;
        }
    }

    class ViewHolder{

        @ViewInject(R.id.img)
        public ImageView mImg;
        @ViewInject(R.id.progress_btn)
        public DownloadProgressView mProgresView;
        @ViewInject(R.id.cloose_iv)
        public ImageView mClooseIv;
        @ViewInject(R.id.tv_time)
        public TextView tv_time;
        MediaBean mValue;
        public void update(MediaBean value){
            mValue=value;
            refresh();
        }
        public void refresh(){
            mImg.setLayoutParams(mRemoteVideo.mImgLayoutParams);

            mImageLoader.loadImage(mValue.thumbnail, mImg);

            // When the car's showSetting is "1" the time label is blanked.
            if (GlobalData.getCar().showSetting != null && GlobalData.getCar().showSetting.equals("1")) {
                tv_time.setText("");
            } else {
                Date date = null;
                try {
                    // The text is read as a 24-hour time and shown as 12-hour with an English
                    // AM/PM marker, so 14:05:09 becomes "02:05:09 PM"; if parsing fails the date
                    // stays null and the label is empty.
                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mValue.updateAt);      //把String转成可以格式化日期为指定的格式
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                SimpleDateFormat day = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
                String days = date == null ? "" : day.format(date);
                tv_time.setText(days);
            }
            // Choose mode hides progress, shows the check mark only on chosen beans, and returns
            // before any download state is drawn.
            if(mRemoteVideo.isChooseModel){
                mProgresView.setVisibility(View.GONE);
                mClooseIv.setVisibility(mValue.isChoose ? View.VISIBLE : View.GONE);
                return;
            }

            mClooseIv.setVisibility(View.GONE);
            // Outside choose mode every redraw clears isChoose, so selections do not survive
            // leaving choose mode.
            mValue.isChoose = false;
            mProgresView.setVisibility(View.VISIBLE);
            DownloadManager.DownloadListenerImpl downloadInfo = mValue.downloadInfo;
            // Only status 0 sets progress and state; status 1 and 2 hide the view, and any other
            // value leaves it visible with its previous values.
            switch (mValue.status) {
                case 0:
                    if (!FileUtil.isExist(mValue.path)) {
                        // With no listener, or one in state 5, the cell shows progress 0 in state
                        // 3 and the listener is dropped, so the next tap starts a fresh download.
                        if (downloadInfo == null || downloadInfo.mState.intValue() == 5) {
                            mProgresView.setmProgress(0);
                            mProgresView.setmState(3);
                            mValue.downloadInfo = null;
                        }else{
                            if (downloadInfo.mFileLength > 0) {
                                // The multiplication is done in long before the cast, and the
                                // length check avoids division by zero; progress 512 of length
                                // 2048 gives 25.
                                mProgresView.setmProgress((int) (downloadInfo.mProgress * 100 / downloadInfo.mFileLength));
                            } else  {
                                mProgresView.setmProgress( 0);
                            }
                            mProgresView.setmState( downloadInfo.mState);
                        }
                    }
                    else {
                        // When the file is already on disk the cell shows state 0 with no
                        // progress.
                        mProgresView.setmProgress( 0);
                        mProgresView.setmState(0);
                    }
                    break;
                case 1:
                case 2:
                    mProgresView.setVisibility(View.GONE);
                    break;
            }
        }
    }
    public class DownloadCallBack implements IDownloadListener {

        ViewHolder mHolder;

        public DownloadCallBack(ViewHolder holder) {
            mHolder = holder;
        }

        private void refreshListItem() {
            if(mHolder != null) {
                mHolder.refresh();
                // The holder's own refresh is followed by a redraw of the whole grid adapter that
                // the list adapter stored on the bean.
                if(mHolder.mValue!=null && mHolder.mValue.adapter!=null) {
                    mHolder.mValue.adapter.notifyDataSetChanged( );
                }
                DownloadManager.DownloadListenerImpl downloadInfo = mHolder.mValue.downloadInfo;
                // Only a finished download whose URL matches the activity's current download URL
                // opens the player, and only while the activity is alive.
                if(downloadInfo != null && downloadInfo.mState.intValue() == 5
                        && downloadInfo.mUrl.equals(mRemoteVideo.mCurrentDownloadUrl) && !mRemoteVideo.isDestroyed()){
                    ToastUtil.showToast(mCtx ,mLanguageUtil.getString("remote_video_wrap") );
                    Bundle bundle = new Bundle();
                    bundle.putString("path", mHolder.mValue.path);
                    mRemoteVideo.startActivity(VideoPlayer.class ,bundle);
                }

            }
        }

        @Override
        public void onFinish( ) {
            if (mHolder != null) {
                boolean isSuccess = false;
                // When qiliuIs is 0 the file's MD5 must equal fileMd5; when it is 1 the file
                // length must equal fsize, and any existing file passes if fsize is null; any
                // other value counts as failed.
                if(mHolder.mValue.qiliuIs == 0) {
                    if (mHolder.mValue.fileMd5 != null && mHolder.mValue.fileMd5.equals(FileUtil.getFileMD5(mHolder.mValue.path))){
                        isSuccess = true;
                    }
                }else if( mHolder.mValue.qiliuIs == 1){
                    File file = new File(mHolder.mValue.path);
                    Log.e("test" ,file.exists() +"***" +file.length() + "***" +mHolder.mValue.fsize);
                    if (file.exists() && file.length() == (mHolder.mValue. fsize == null ? file.length():Long.parseLong(mHolder.mValue. fsize))){
                        isSuccess = true;
                    }
                }
                if (!isSuccess) {//校验失败，删除该下载任务
                    try {
                        // The task is looked up again by URL and deleted. Clearing downloadInfo
                        // and callBack makes the cell draw as not downloaded and lets a later bind
                        // attach a new callback.
                        mRemoteVideo.mDownloadManager.delTask(mRemoteVideo.mDownloadManager.getDownloadInfo(mHolder.mValue.url));
                        mHolder.mValue.downloadInfo = null;
                        mHolder.mValue.callBack = null;
                    } catch (DbException e) {
                        e.printStackTrace( );
                    }
                }
            }
            refreshListItem();
        }

        @Override
        public void onProgress(long progress) {
            refreshListItem();
        }

        @Override
        public void onStateChange(int status) {
            refreshListItem();
        }

        @Override
        public void onError(int error) {
            refreshListItem();
        }

        @Override
        public int getNotifyFlags() {
            // The notify flags come from the activity's mGlobalDownLoadState, so all callbacks use
            // one shared setting.
            return mRemoteVideo.mGlobalDownLoadState ;
        }
    }
}

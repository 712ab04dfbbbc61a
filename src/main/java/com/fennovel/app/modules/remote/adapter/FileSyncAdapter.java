/*
 * Binds each remote FileBean from an FTP listing to a list row that shows an icon, the name, the
 * modified time and buttons to delete, download or preview it. Pictures not yet stored in the
 * local FTP folder are queued on the shared DownloadManager as soon as their row is bound, and a
 * DownloadCallBack redraws the thumbnail when that download finishes. The download button queues
 * the file with a different last argument and also queues a companion entry found in mDatList, so
 * setmDatList should be called before rows are bound. The delete and preview buttons hand their
 * work back to the owning FileSyncFragment, either through its filename and filetype fields or by
 * starting an activity.
 */
package com.fennovel.app.modules.remote.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.Base64Util;
import com.fennovel.app.common.C;
import com.fennovel.app.common.DateToStringUtils;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.entitys.FileBean;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.app.modules.misc.download.DownLoadFTPImpl;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.misc.download.IDownloadListener;
import com.fennovel.app.modules.remote.FileSyncFragment;
import com.fennovel.app.modules.remote.PhotoBrowse;
import com.fennovel.app.modules.remote.VideoPlayer;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSyncAdapter extends BaseViewHolderAdapter<FileBean, FileSyncAdapter.ViewHolder> {
    /**
     * Owning fragment: row clicks write its filename and filetype fields, use its mHandler for
     * delayed work and read its mFtpManager for the streaming URL prefix.
     */
    private FileSyncFragment mFileSyncFragment;
    /**
     * Process-wide singleton, so the downloader class and save folder set here also apply to every
     * other user of the manager.
     */
    private DownloadManager mDownloadManager = DownloadManager.getIntance();
    /**
     * Starts empty, so no companion entry is found until setmDatList supplies the full listing.
     */
    private List<FileBean> mDatList = new ArrayList<>();
    /**
     * Returned by getNotifyFlags of every DownloadCallBack this adapter creates, so changing it
     * affects all of them.
     */
    public int mGlobalDownLoadState = 1;

    public void setmDatList(List<FileBean> mDatList) {
        this.mDatList = mDatList;
    }

    public FileSyncAdapter(Context cxt, FileSyncFragment mFileSyncFragment, ImageHelper mHelper) {
        super(cxt, mHelper);
        this.mFileSyncFragment = mFileSyncFragment;
    }

    @Override
    public View createItemView(LayoutInflater inflater, int pos) {
        return inflater.inflate(R.layout.file_sync_list_group_item, null);
    }

    @Override
    public ViewHolder createAndBindViewHolder(View itemView, int pos) {
        ViewHolder holder = new ViewHolder();
        ViewUtils.inject(holder, itemView);
        return holder;
    }

    @Override
    public void bindDataToView(ViewHolder holder, FileBean fileBean, int pos) {
        // Picks a companion entry whose absPath contains this file's path up to and including its
        // first dot. For example, "/a/b/clip.mp4" gives "/a/b/clip.", which matches "/a/b/clip.jpg"
        // but not "/a/b/clip1.jpg". A dot earlier
        // in the path cuts the prefix there. The last match in mDatList wins, and the row's own
        // bean matches if it is in the list.
        FileBean datBean = null;
        for (FileBean datBean1 : mDatList)
        {

            // Recomputed for every candidate although it depends only on fileBean; with no dot in
            // the path, str[0] is the whole path.
            String[] str = fileBean.absPath.split("\\.");
            if(datBean1.absPath.contains(str[0] + "."))
            {
                 datBean = datBean1;
            }
        }
        // Sets the type-based icon first; showListIamage below may then replace it with a
        // thumbnail or a video icon.
        filterFile(fileBean, holder);
        holder.mBindBean = fileBean;
        holder.file_name.setText(fileBean.fileInfo.getName());
        holder.file_creation.setText(DateToStringUtils.date2Str(fileBean.fileInfo.getModifiedDate(), "yyyy-MM-dd HH:mm"));
        holder.file_sync_del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFileSyncFragment.filename = fileBean.absPath;
                mFileSyncFragment.filetype = fileBean.fileInfo.getType();
                mFileSyncFragment.showDelDialog();
            }
        });
        // The local copy is looked up by name alone, so two remote files with the same name in
        // different folders share one local path.
        File file = new File(C.invariant.FTP_DIR + fileBean.fileInfo.getName());
        // isPicture checks only lowercase .jpg and .png, so ".JPG" files skip the automatic
        // download and go straight to showListIamage.
        if (isPicture(fileBean.fileInfo.getName()) && !file.exists()) {
            // The preview stays hidden until the download finishes and DownloadCallBack.onFinish
            // calls showListIamage.
            holder.file_sync_preview_btn.setVisibility(View.GONE);
            mDownloadManager.setDownloader(DownLoadFTPImpl.class);
            mDownloadManager.setSaveFolder(C.invariant.FTP_DIR);
            // Tasks are keyed by the remote absPath, so binding the same row again does not queue
            // a second download.
            if (!mDownloadManager.isExist(fileBean.absPath)) {
                // Automatic thumbnail downloads pass 0 as the last argument, while the download
                // button passes 1.
                if (mDownloadManager.addTask(fileBean.fileInfo.getName(), fileBean.absPath, fileBean.fileInfo.getSize(), 0)) {
                    DownloadManager.DownloadListenerImpl downloadInfo = mDownloadManager.getDownloadInfo(fileBean.absPath);
                    // 绑定一个监听显示图片
                    DownloadCallBack back = new DownloadCallBack(holder, downloadInfo, fileBean);
                    // The callback is registered only when this bind created the task; rows bound
                    // later for a task that already exists get no callback.
                    downloadInfo.mList.add(back);
                }
            } else {
                // This toast appears each time the row is bound while the task is still known to
                // the manager, for example when the list scrolls back to it.
                mFileSyncFragment.showToast(mLanguageUtil.getString("medium_syn_task_existed"));
                // Only a task whose mState is 4 is handed to play; a DbException from play is
                // printed and otherwise ignored.
                if (mDownloadManager.getDownloadInfo(fileBean.absPath).mState.intValue() == 4) {
                    try {
                        mDownloadManager.play(mDownloadManager.getDownloadInfo(fileBean.absPath));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Reached when the file is not a lowercase picture or its local copy already exists.
            showListIamage(fileBean, holder.file_icon, holder.file_sync_preview_btn);
        }
        holder.file_sync_download_btn.setText(mLanguageUtil.getString("public_download"));
        holder.file_sync_preview_btn.setText(mLanguageUtil.getString("medium_preview"));
        holder.file_sync_del_btn.setText(mLanguageUtil.getString("common_delete"));
        // Copy for the click listener below; stays null when mDatList holds no matching entry.
        final FileBean finalDatBean = datBean;
        holder.file_sync_download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDownloadManager.setDownloader(DownLoadFTPImpl.class);
                mDownloadManager.setSaveFolder(C.invariant.FTP_DIR);
                // addTask returns false when the task is rejected, which is reported to the user
                // as an existing task.
                if(mDownloadManager.addTask(fileBean.fileInfo.getName(), fileBean.absPath, fileBean.fileInfo.getSize(), 1))
                {
                    final Dialog mydialog = AppUtil.createAddTransimDialog(mCtx, mLanguageUtil.getString("has_added_to_transmit"));
                    mydialog.show();
                    // The confirmation dialog is dismissed after 500 ms through the fragment's
                    // handler.
                    mFileSyncFragment.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mydialog.dismiss();
                        }
                    }, 500);
                }
                else
                {
                    mFileSyncFragment.showToast(mLanguageUtil.getString("medium_syn_task_existed"));
                }
                // The companion is queued with last argument 0 whether or not the main task was
                // added, and its result is ignored.
                if (finalDatBean != null) {
                    mDownloadManager.addTask(finalDatBean.fileInfo.getName(), finalDatBean.absPath, finalDatBean.fileInfo.getSize(), 0);
                }
            }
        });
    }

    private boolean isPicture(String fileName) {
        return fileName.endsWith(".jpg") || fileName.endsWith(".png");
    }

    class ViewHolder {
        @ViewInject(R.id.opration_layout)
        public View opration_layout;
        @ViewInject(R.id.file_icon)
        public ImageView file_icon;

        @ViewInject(R.id.file_state)
        public ImageView file_state;

        @ViewInject(R.id.file_name)
        public TextView file_name;
        @ViewInject(R.id.file_creation)
        public TextView file_creation;
        @ViewInject(R.id.file_sync_download_btn)
        public TextView file_sync_download_btn;
        @ViewInject(R.id.file_sync_preview_btn)
        public TextView file_sync_preview_btn;
        @ViewInject(R.id.file_sync_del_btn)
        public TextView file_sync_del_btn;
        /**
         * Records the bean this row shows at the moment, so a finished download can tell whether
         * the row still belongs to its file.
         */
        public FileBean mBindBean;
    }

    /**
     * A directory gets a storage icon chosen by path, a file an icon chosen by extension, and any
     * other type the default icon.
     */
    private void filterFile(FileBean filebean, ViewHolder holder) {
        if (filebean.fileInfo.getType() == FTPFile.TYPE_DIRECTORY) {
            // Directories under /mnt/sdcard2 get remote_file_icon, except those under the USB
            // recorder folder; every other directory gets remote_file_icon_out.
            if (filebean.absPath.startsWith("/mnt/sdcard2")) {
                holder.file_icon.setImageResource(R.drawable.remote_file_icon);
                if(filebean.absPath.startsWith("/mnt/sdcard2/DVRMEDIA/CarRecorder/USB/")){
                    holder.file_icon.setImageResource(R.drawable.remote_file_icon_out);
                }
            } else {
                holder.file_icon.setImageResource(R.drawable.remote_file_icon_out);
            }
            holder.opration_layout.setVisibility(View.GONE);

        } else if (filebean.fileInfo.getType() == FTPFile.TYPE_FILE) {
            if (filebean.isopen) {
                holder.opration_layout.setVisibility(View.VISIBLE);
                holder.file_state.setImageResource(R.drawable.file_expand_open);
            } else {
                holder.opration_layout.setVisibility(View.GONE);
                holder.file_state.setImageResource(R.drawable.file_expand_close);
            }
            // Both cases are accepted here, unlike isPicture and showListIamage, which check
            // lowercase only.
            if (filebean.fileInfo.getName().endsWith(".png") || filebean.fileInfo.getName().endsWith(".PNG") || filebean.fileInfo.getName().endsWith(".jpg") || filebean.fileInfo.getName().endsWith(".JPG")) {
                holder.file_icon.setImageResource(R.drawable.default_photo_icon);
            } else if (filebean.fileInfo.getName().endsWith(".3gp") || filebean.fileInfo.getName().endsWith(".mp4") || filebean.fileInfo.getName().endsWith(".mp3") || filebean.fileInfo.getName().endsWith(".avi")) {
                holder.file_icon.setImageResource(R.drawable.default_video_icon);
            } else {
                holder.file_icon.setImageResource(R.drawable.default_file_icon);
            }
        } else {
            holder.file_icon.setImageResource(R.drawable.default_file_icon);
        }
        // This block runs for every type, so the final layout visibility and expand arrow always
        // follow isopen, including for directories.
        if (filebean.isopen) {
            holder.opration_layout.setVisibility(View.VISIBLE);
            holder.file_state.setImageResource(R.drawable.file_expand_open);
        } else {
            holder.opration_layout.setVisibility(View.GONE);
            holder.file_state.setImageResource(R.drawable.file_expand_close);
        }
    }

    private void showListIamage(final FileBean fileBean, ImageView icon, TextView filePreviewButton) {
        // Points at the expected local copy, which exists only after a download has completed.
        final String filePath = "file://" + C.invariant.FTP_DIR + fileBean.fileInfo.getName();
        // Only lowercase extensions match. Other files, including .mp3, leave the icon as it was
        // and hide the preview button.
        if (filePath.endsWith(".3gp") || filePath.endsWith(".mp4") || filePath.endsWith(".avi")) {
            icon.setImageResource(R.drawable.default_video_icon);
            // Video preview is offered only when the device reports RTSP support.
            if(GlobalData.has_support_rtsp_port) {
                filePreviewButton.setVisibility(View.VISIBLE);
                filePreviewButton.setEnabled(true);
            }else{
                filePreviewButton.setVisibility(View.GONE);
                filePreviewButton.setEnabled(false);
            }
            if(filePath.endsWith(".avi")){  //avi格式不支持播放
                filePreviewButton.setVisibility(View.GONE);
                filePreviewButton.setEnabled(false);
            }
            filePreviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Video is streamed from the device: the remote absPath is Base64 encoded and
                    // appended to the FTP manager's RTSP prefix, without using the local copy.
                    String path =  mFileSyncFragment.mFtpManager.getRtspUrlPrefix() + Base64Util.getBase64(fileBean.absPath);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    // Sent to VideoPlayer as false, since a stream is played here rather than a
                    // local file.
                    bundle.putBoolean("isshowseekbar", false);
                    mFileSyncFragment.startActivity(VideoPlayer.class, bundle);
                }
            });
        } else if (filePath.endsWith(".jpg") || filePath.endsWith(".png")) {
            mImageLoader.loadImage(filePath, icon);
            filePreviewButton.setVisibility(View.VISIBLE);
            filePreviewButton.setEnabled(true);
            filePreviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", filePath);
                    mFileSyncFragment.startActivity(PhotoBrowse.class, bundle);
                }
            });
        } else {
            filePreviewButton.setVisibility(View.GONE);
            // Removing the listener keeps a click from reusing a handler set up for another file.
            filePreviewButton.setOnClickListener(null);
        }
    }


    /**
     * Attached to a picture's download task; it keeps the holder from the bind that created the
     * task and compares mBindBean to check that the row still shows that file.
     */
    public class DownloadCallBack implements IDownloadListener {
        ViewHolder holder;
        DownloadManager.DownloadListenerImpl mDownloadListener;
        FileBean mFileBean;

        public DownloadCallBack(ViewHolder holder, DownloadManager.DownloadListenerImpl mDownloadListener, FileBean mFileBean) {
            this.holder = holder;
            this.mDownloadListener = mDownloadListener;
            this.mFileBean = mFileBean;
        }

        @Override
        public void onFinish() {
            // Redraws through the holder captured when the task was created, if it still shows this file.
            if (holder.mBindBean != null && holder.mBindBean.absPath.equals(mFileBean.absPath)) {
                showListIamage(mFileBean, holder.file_icon, holder.file_sync_preview_btn);
            }
        }

        @Override
        public void onProgress(long pos) {
            refreshListItem();
        }

        @Override
        public void onStateChange(int mState) {
            refreshListItem();
        }

        @Override
        public void onError(int error) {
            refreshListItem();
        }

        private void refreshListItem() {
        }

        @Override
        public int getNotifyFlags() {
            // Reads the adapter-wide mGlobalDownLoadState each time it is called, so later changes
            // to that field take effect.
            return mGlobalDownLoadState;
        }
    }

}

/*
 * Binds each DownloadItem's DownloadListenerImpl to a row that shows name, size, progress and
 * state. It registers one shared IDownloadListener on every bound task, so any progress, state,
 * finish or error event redraws the list. The progress button pauses or resumes through the owning
 * DownloadList's DownloadManager. The delete button records the item on that activity before
 * asking it to confirm. Which events arrive depends on the activity's mGlobalDownLoadState,
 * returned as the notify flags.
 */
package com.fennovel.app.modules.remote.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.entitys.DownloadItem;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.misc.download.IDownloadListener;
import com.fennovel.app.modules.remote.DownloadList;
import com.fennovel.app.views.DownloadProgressView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 传输列表适配器：一行一个下载任务，点进度按钮暂停或继续，删除时交给 DownloadList 确认
 */
public class DownloadListAdapter extends BaseViewHolderAdapter<DownloadItem, DownloadListAdapter.ViewHolder> {

    private DownloadList mActivity;

    public DownloadListAdapter(DownloadList activity, ImageHelper imageHelper) {
        super(activity, imageHelper);
        mActivity = activity;
    }

    @Override
    public View createItemView(LayoutInflater inflater, int position) {
        return inflater.inflate(R.layout.download_list_item, null);
    }

    @Override
    public ViewHolder createAndBindViewHolder(View view, int position) {
        ViewHolder holder = new ViewHolder();
        ViewUtils.inject(holder, view);
        return holder;
    }

    @Override
    public void bindDataToView(ViewHolder holder, final DownloadItem item, int position) {
        final DownloadManager.DownloadListenerImpl info = item.mDownloadListenerImpl;
        holder.mName.setText(info.mFileName);
        holder.mDelete.setText(mLanguageUtil.getString("common_delete"));
        // State 5 is a finished task, so only the total size is shown; otherwise the downloaded
        // and total sizes are shown separated by a slash.
        if (info.mState.intValue() == 5) {
            holder.mSize.setText(AppUtil.formateFileSize(info.mFileLength));
        } else {
            holder.mSize.setText(AppUtil.formateFileSize(info.mProgress) + "/" + AppUtil.formateFileSize(info.mFileLength));
        }
        holder.mProgress.setmState(info.mState);
        // The percentage is computed in long before the cast, e.g. 512 of 2048 bytes gives 25; a
        // length of 0 gives 0 instead of dividing by zero.
        holder.mProgress.setmProgress(info.mFileLength > 0 ? (int) (info.mProgress * 100 / info.mFileLength) : 0);
        // Rows are rebound on every refresh, so this check keeps the listener from being added
        // again and firing several redraws per event.
        if (!info.mList.contains(mCallBack)) {
            info.mList.add(mCallBack);
        }
        holder.mProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // 0~2 暂停，3、4 继续
                    if (info.mState.intValue() <= 2) {
                        mActivity.mDownloadManager.pause(info);
                    } else if (info.mState.intValue() != 5) {
                        mActivity.mDownloadManager.play(info);
                    }
                } catch (DbException e) {
                    LogUtils.e(e.getMessage(), e);
                }
                // Redraws even when pause or play threw, so the button reflects whatever state the
                // manager left.
                notifyDataSetChanged();
            }
        });
        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before showDailog is called, so the activity's mDeleteDownloadInfo names
                // this row's task when the dialog appears.
                mActivity.mDeleteDownloadInfo = item;
                mActivity.showDailog();
            }
        });
    }

    /** 任务的进度、状态变化时刷新列表；通知范围由页面的 mGlobalDownLoadState 决定 */
    private IDownloadListener mCallBack = new IDownloadListener() {
        @Override
        public void onFinish() {
            notifyDataSetChanged();
        }

        @Override
        public void onProgress(long progress) {
            notifyDataSetChanged();
        }

        @Override
        public void onStateChange(int state) {
            notifyDataSetChanged();
        }

        @Override
        public void onError(int error) {
            notifyDataSetChanged();
        }

        @Override
        public int getNotifyFlags() {
            // Read on each call, so a change to the activity's flag takes effect without
            // registering again.
            return mActivity.mGlobalDownLoadState;
        }
    };

    /**
     * The fields are filled from the view ids by ViewUtils.inject in createAndBindViewHolder.
     */
    static class ViewHolder {
        @ViewInject(R.id.file_name)
        TextView mName;
        @ViewInject(R.id.file_size)
        TextView mSize;
        @ViewInject(R.id.progress_btn)
        DownloadProgressView mProgress;
        @ViewInject(R.id.file_sync_del_btn)
        Button mDelete;
    }
}

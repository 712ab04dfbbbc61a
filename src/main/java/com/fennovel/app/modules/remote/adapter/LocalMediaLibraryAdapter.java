/*
 * Shows finished local downloads as a list, one row per video or image, each with a thumbnail, a
 * tap action that plays or views the file, and a check box that reveals share and delete buttons.
 * Thumbnails come from the owning fragment's mBitmapThumbnails list, read by the same position as
 * the row, so that list must stay in step with the adapter's items. Deleting a row goes through
 * the fragment's DownloadManager, then removes the item, its thumbnail and any companion .dat
 * track file. The file type is chosen only from the end of mFileSavePath: mp4, 3gp and avi count
 * as video, jpg and png as image.
 */
package com.fennovel.app.modules.remote.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.FileUtil;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.entitys.DownloadItem;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.remote.LocalMediaLibraryFragment;
import com.fennovel.app.modules.remote.PhotoBrowse;
import com.fennovel.app.modules.remote.PlayvideoAndTrackplayActivity;
import com.fennovel.app.modules.remote.VideoPlayer;
import com.lidroid.xutils.exception.DbException;

import java.io.File;

/**
 * 说明:  本地媒体列表适配器
 */
public class LocalMediaLibraryAdapter extends BaseViewHolderAdapter<DownloadItem, LocalMediaLibraryViewHolder> {


    /**
     * Owning fragment; supplies the thumbnails, the list view, the download manager and the
     * progress dialog.
     */
    private LocalMediaLibraryFragment mFragment;

    public LocalMediaLibraryAdapter(Context context, BaseFragment baseFragment, ImageHelper imageHelper) {
        super(context, imageHelper);
        // The fragment passed in must be a LocalMediaLibraryFragment, or this cast throws
        // ClassCastException.
        this.mFragment = (LocalMediaLibraryFragment) baseFragment;
    }

    @Override
    public View createItemView(LayoutInflater inflater, int viewType) {

        // Inflated with no parent, so the row's root layout parameters from the XML are not
        // applied against a parent here.
        return inflater.inflate(R.layout.remote_localmediallibrary_item, null);
    }

    @Override
    public LocalMediaLibraryViewHolder createAndBindViewHolder(View view, int viewType) {
        // Looks up each child view once so that later binds reuse these references instead of
        // searching again.
        LocalMediaLibraryViewHolder localMediaLibraryViewHolder = new LocalMediaLibraryViewHolder();

        localMediaLibraryViewHolder.mText = (TextView) view.findViewById(R.id.localmedia_text);
        localMediaLibraryViewHolder.mAvatar = (ImageView) view.findViewById(R.id.iv_localmedia);
        localMediaLibraryViewHolder.mMain = (LinearLayout) view.findViewById(R.id.ll_main);
        localMediaLibraryViewHolder.mCheckBox = (CheckBox) view.findViewById(R.id.up_down_btn);
        localMediaLibraryViewHolder.mDelete = (Button) view.findViewById(R.id.delet);
        localMediaLibraryViewHolder.mShare = (Button) view.findViewById(R.id.share);

        return localMediaLibraryViewHolder;
    }

    /**
     * setBackground needs API 16, which is why the method carries this target.
     */
    @TargetApi(16)
    @Override
    public void bindDataToView(final LocalMediaLibraryViewHolder holder, final DownloadItem downloadItem, final int position) {
        final DownloadManager.DownloadListenerImpl downloadListener = downloadItem.mDownloadListenerImpl;
        // Only items whose listener state is 5 get text, thumbnails and listeners; for any other
        // state the view is left as it was.
        if (downloadListener.mState == 5) {

            holder.mText.setText(downloadItem.mDownloadListenerImpl.mFileName);
            // A thumbnail exists only if the list is longer than this position; otherwise a
            // default icon is shown. With three thumbnails, rows 0 to 2 get bitmaps and row 3 gets
            // a default icon.
            if (mFragment.mBitmapThumbnails.size() > position ) {
                // endsWith has no dot and is case-sensitive, so "clip.MP4" matches neither branch
                // and the avatar is left unchanged.
                if (downloadListener.mFileSavePath.endsWith("mp4") || downloadListener.mFileSavePath.endsWith("3gp") || downloadListener.mFileSavePath.endsWith("avi")) {
                    // For videos, the frame goes in as the background and the play overlay icon is
                    // drawn on top of it as the image.
                    BitmapDrawable drawable = new BitmapDrawable(mCtx.getResources(), mFragment.mBitmapThumbnails.get(position));
                    holder.mAvatar.setBackground(drawable);
                    holder.mAvatar.setImageResource(R.drawable.water_video_icon);
                } else if (downloadListener.mFileSavePath.endsWith("jpg") || downloadListener.mFileSavePath.endsWith("png")) {
                    holder.mAvatar.setImageBitmap(mFragment.mBitmapThumbnails.get(position));
                }
            } else {
                if (downloadListener.mFileSavePath.endsWith("mp4") || downloadListener.mFileSavePath.endsWith("3gp") || downloadListener.mFileSavePath.endsWith("avi")) {
                    holder.mAvatar.setImageResource(R.drawable.default_video_icon);
                } else if (downloadListener.mFileSavePath.endsWith("jpg") || downloadListener.mFileSavePath.endsWith("png")) {
                    holder.mAvatar.setImageResource(R.drawable.default_photo_icon);
                }
            }

            holder.mMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap action uses the same extension test as the thumbnail: videos open a
                    // player and images open a browser.
                    if (downloadListener.mFileSavePath.endsWith("mp4") || downloadListener.mFileSavePath.endsWith("3gp") || downloadListener.mFileSavePath.endsWith("avi")) {
                        // 有同名dat轨迹文件时，视频与轨迹同步播放
                        if (FileUtil.isExist(FileUtil.datBase(downloadListener.mFileSavePath) + ".dat")) {
                            mCtx.startActivity(new Intent(mCtx, PlayvideoAndTrackplayActivity.class).putExtra("filepath", downloadListener.mFileSavePath));
                            return;
                        }
                        Intent intet = new Intent(mCtx, VideoPlayer.class);
                        intet.putExtra("path", downloadListener.mFileSavePath);
                        mCtx.startActivity(intet);
                    } else if (downloadListener.mFileSavePath.endsWith("jpg") || downloadListener.mFileSavePath.endsWith("png")) {
                        Intent intet = new Intent(mCtx, PhotoBrowse.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", "file://" + downloadListener.mFileSavePath);
                        intet.putExtras(bundle);
                        mCtx.startActivity(intet);
                    }
                }
            });

            // Checking the box shows the share and delete buttons for this row; unchecking hides
            // them again.
            holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        holder.mShare.setVisibility(View.VISIBLE);
                        holder.mDelete.setVisibility(View.VISIBLE);
                        // The scroll is posted to the list view, so smoothScrollToPosition runs on
                        // the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                mFragment.mListView.getRefreshableView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Scrolls to the row after this one.
                                        mFragment.mListView.getRefreshableView().smoothScrollToPosition(position + 1);
                                    }
                                });
                            }
                        }).start();

                    } else {
                        holder.mDelete.setVisibility(View.GONE);
                        holder.mShare.setVisibility(View.GONE);
                    }
                }
            });

            holder.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Deletion waits for the user to confirm in a dialog; the negative button only
                    // closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
                    builder.setMessage(mLanguageUtil.getString("delete_comfir"));

                    builder.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                mFragment.showProgressDialog(mLanguageUtil.getString("delete_ing"));
                                // delTask reports success as a boolean and can throw DbException;
                                // in each outcome the progress dialog is closed.
                                if (mFragment.mDownloadManager.delTask(downloadListener)) {
                                    removeItem(downloadItem);
                                    if (mFragment.mBitmapThumbnails.size() > position) {
                                        // Removing the thumbnail at the same index keeps the
                                        // remaining thumbnails lined up with the rows that move
                                        // up.
                                        mFragment.mBitmapThumbnails.remove(position);
                                    }
                                    // The companion .dat path is the file path without its
                                    // extension, e.g. "/x/clip.mp4" gives "/x/clip.dat".
                                    String index = FileUtil.datBase(downloadListener.mFileSavePath);
                                    String extraPath = index + ".dat";
                                    if (FileUtil.isExist(extraPath)) {
                                        FileUtil.deleteFile(new File(extraPath));
                                    }
                                    // Redraws the list only after the item, thumbnail and track
                                    // file are gone, so rows bind against the new positions.
                                    notifyDataSetChanged();
                                    mFragment.closeProgressDialog();
                                    // Unchecks the box and hides delete, because this holder's
                                    // view may be reused for the row that now takes this position.
                                    holder.mCheckBox.setChecked(false);
                                    holder.mDelete.setVisibility(View.GONE);
                                    // When the last item has been deleted, the fragment's hinit is
                                    // called.
                                    if (getCount() <= 0) {
                                        mFragment.hinit();
                                    }
                                } else {
                                    mFragment.closeProgressDialog();
                                }
                            } catch (DbException e) {
                                e.printStackTrace();
                                mFragment.closeProgressDialog();
                            }
                        }
                    });

                    builder.setNegativeButton(mLanguageUtil.getString("common_cancel_text"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            });

            holder.mShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shares with ACTION_SEND, using a MIME type from the extension and the file
                    // URI as the stream; other extensions get no type set.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    if (downloadListener.mFileSavePath.endsWith("mp4") || downloadListener.mFileSavePath.endsWith("3gp") || downloadListener.mFileSavePath.endsWith("avi")) {
                        intent.setType("video/*");
                    } else if (downloadListener.mFileSavePath.endsWith("jpg") || downloadListener.mFileSavePath.endsWith("png")) {
                        intent.setType("image/*");
                    }

                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(downloadListener.mFileSavePath)));
                    mCtx.startActivity(Intent.createChooser(intent, mLanguageUtil.getString("common_app_share")));
                }
            });
            // Button labels are set on each bind from the language helper, not from layout
            // resources.
            holder.mShare.setText(mLanguageUtil.getString("common_app_share"));
            holder.mDelete.setText(mLanguageUtil.getString("common_delete"));
        }
    }
}

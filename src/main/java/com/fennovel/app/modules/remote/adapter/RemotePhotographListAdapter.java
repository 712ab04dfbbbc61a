/*
 * Lists remote photo results grouped into rows, each row showing a date and a grid of images
 * backed by its own RemotePhotographMediaAdapter. The context must be a RemotePhotograph activity;
 * its isChooseModel flag, mDeletMediaBeans list and delete button are shared with the grid click
 * handler. In choose mode a tap toggles a picture's selection for deletion; otherwise it opens the
 * photo browser if the picture has a URL.
 */
package com.fennovel.app.modules.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fennovel.app.R;
import com.fennovel.app.common.DateToStringUtils;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.entitys.MediaBean;
import com.fennovel.app.entitys.MsgInfo;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.app.modules.remote.RemotePhotograph;
import com.fennovel.app.views.NoScrollGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 远程拍照 图片列表
 */
public class RemotePhotographListAdapter extends BaseViewHolderAdapter<MsgInfo<MediaBean>, RemotePhotographListAdapter.ViewHolder> {

   private RemotePhotograph mRemotePhoto;
    Gson gson;

    public RemotePhotographListAdapter(Context ctx, ImageHelper imgHelper) {
        super(ctx, imgHelper);
        // The constructor casts the context to RemotePhotograph, so the adapter only works inside
        // that activity.
        mRemotePhoto = (RemotePhotograph) ctx;
        gson = new Gson();

    }


    @Override
    public View createItemView(LayoutInflater inflater, int viewType) {
        return inflater.inflate(R.layout.remote_video_item, null);
    }


    @Override
    public ViewHolder createAndBindViewHolder(View view, int viewType) {
        ViewHolder viewHolder = new ViewHolder();
        // Fills the @ViewInject fields of the holder from the row view through xUtils annotations.
        ViewUtils.inject(viewHolder, view);
        return viewHolder;
    }

    @Override
    public void bindDataToView(ViewHolder viewHolder, MsgInfo<MediaBean> value, int position) {
        viewHolder.update(value);
    }

    class ViewHolder {

        @ViewInject(R.id.remote_video_date)
        public TextView mDate;

        @ViewInject(R.id.remote_video_media)
        public NoScrollGridView mImgsGV;


        MsgInfo<MediaBean> mMsgInfo;

        public void update(MsgInfo<MediaBean> value) {
            this.mMsgInfo= value;
            refresh();
        }

        public void refresh() {
            List<MediaBean> mList = mMsgInfo.result;
            // The row date comes from the first MediaBean's createAt, so each group's result must
            // hold at least one item.
            mDate.setText(DateToStringUtils.dateStr2StrYMD(mList.get(0).createAt));
            // A new grid adapter is built on each refresh, so the grid always shows only this
            // row's group.
            final RemotePhotographMediaAdapter mRemotePAdapter = new RemotePhotographMediaAdapter(mCtx, mImageLoader);
            mImgsGV.setAdapter(mRemotePAdapter);
            mImgsGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MediaBean gridItem = (MediaBean) parent.getItemAtPosition(position);
                    RemotePhotographMediaAdapter medOpt = (RemotePhotographMediaAdapter) parent.getAdapter();
                    // In choose mode a tap flips the picture's isChoose flag and adds it to, or
                    // removes it from, the activity's delete list.
                    if (mRemotePhoto.isChooseModel) {
                        gridItem.isChoose = !gridItem.isChoose;
                        if (gridItem.isChoose) {
                            mRemotePhoto.mDeletMediaBeans.add(gridItem);
                        } else {
                            mRemotePhoto.mDeletMediaBeans.remove(gridItem);
                        }
                        // The delete button label switches between delete and delete-all by
                        // selection count, but stays as it is while it shows the OK text.
                        if (!mRemotePhoto.mDeletBtn.getText().toString().equals(mLanguageUtil.getString("common_text_OK"))) {
                            mRemotePhoto.mDeletBtn.setText(mRemotePhoto.mDeletMediaBeans.size() > 0 ? mLanguageUtil.getString("common_delete") : mLanguageUtil.getString("remote_video_delete_all"));
                        }
                        // Redraws only this grid so the tapped cell's check mark follows isChoose.
                        medOpt.notifyDataSetChanged();
                    } else {
                        // Outside choose mode, status 1 or 2 ignores the tap, an empty URL shows a
                        // toast, and any other picture opens the browser at the tapped index
                        // within this grid's list.
                        if (gridItem.status == 1 || gridItem.status == 2) {

                        } else if(gridItem.url == null || gridItem.url.length() == 0) {
                            mRemotePhoto.showToast(mLanguageUtil.getString("ret_code_240"));
                        } else {
                            mRemotePhoto.toPhotoBrowse(position, medOpt.getList());
                        }
                    }
                }
            });
            for (MediaBean mValue : mList) {
                // Each MediaBean keeps a reference to the grid adapter that shows it.
                mValue.adapter = mRemotePAdapter;
            }
            mRemotePAdapter.setData(mList);
            mRemotePAdapter.notifyDataSetChanged();
        }

    }
}

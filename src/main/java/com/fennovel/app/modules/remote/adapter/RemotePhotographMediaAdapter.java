/*
 * Binds one cell of the remote photo grid: it loads the image from its URL, shows a time label,
 * and shows a check mark when the cell is selected in choose mode. Cell size and the choose-mode
 * flag are read from the RemotePhotograph activity that owns the adapter, so all cells share one
 * layout size.
 */
package com.fennovel.app.modules.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.entitys.MediaBean;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.app.modules.remote.RemotePhotograph;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 说明:  远程拍照图片网格视图适配器
 */
public class RemotePhotographMediaAdapter extends BaseViewHolderAdapter<MediaBean, RemotePhotographMediaAdapter.ViewHolder> {

    RemotePhotograph mRemotePhoto;

    public RemotePhotographMediaAdapter(Context ctx, ImageHelper imgHelper) {
        super(ctx, imgHelper);
        // The context must be a RemotePhotograph, since cell size and choose mode are read from
        // it.
        mRemotePhoto = (RemotePhotograph) ctx;
    }

    @Override
    public View createItemView(LayoutInflater inflater, int viewType) {
        return inflater.inflate(R.layout.remote_photograph_gridview_item, null);
    }


    @Override
    public ViewHolder createAndBindViewHolder(View view, int viewType) {
        ViewHolder viewHolder = new ViewHolder();
        ViewUtils.inject(viewHolder, view);
        return viewHolder;
    }

    @Override
    public void bindDataToView(ViewHolder viewHolder, MediaBean value, int position) {
        viewHolder.update(value);
    }

    class ViewHolder {

        @ViewInject(R.id.img)
        public ImageView mImg;

        @ViewInject(R.id.cloose_iv)
        public ImageView mClooseIv;

        @ViewInject(R.id.tv_time)
        public TextView tv_time;


        MediaBean mValue;

        public void update(MediaBean value) {
            this.mValue = value;
            refresh();
        }

        public void refresh() {
            // Every cell uses the activity's shared mImgLayoutParams, so each grid item has the
            // same size.
            mImg.setLayoutParams(mRemotePhoto.mImgLayoutParams);
            mImageLoader.loadImage(mValue.url, mImg);
            // When the car's showSetting is "1", the time label is cleared instead of showing a
            // time.
            if (GlobalData.getCar().showSetting!=null && GlobalData.getCar().showSetting.equals("1")){
                tv_time.setText("");
            }else {
                Date date = null;
                try {
                    if (mValue.updateAt != null) {
                        // updateAt is parsed as "yyyy-MM-dd HH:mm:ss"; a null value or a parse
                        // failure leaves date null, and the label ends up empty.
                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mValue.updateAt);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Reformats to a 12-hour English clock, so a time of 14:05:09 is shown as
                // "02:05:09 PM".
                String strTime = date != null ? new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH).format(date) : "";
                tv_time.setText(strTime);
            }

            // The check mark is visible only in choose mode for a picture that is selected.
            if (mRemotePhoto.isChooseModel) {
                mClooseIv.setVisibility(mValue.isChoose ? View.VISIBLE : View.GONE);
            } else {
                mClooseIv.setVisibility(View.GONE);
                // Outside choose mode each bind clears isChoose, so a picture does not come back
                // marked when choose mode is turned on again.
                mValue.isChoose = false;
            }
        }

    }
}

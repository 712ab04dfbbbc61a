/*
 * Adapts alarm message entries to list rows. The item layout is inflated, and its child views are
 * looked up once into a MsgViewHolder. Each row is then filled from an AlarmMsgInfo every time it
 * is bound. Two caller-set flags, delete mode and check-all, are read only at bind time, so rows
 * change only when they are bound again. Each row's checked state lives on its AlarmMsgInfo
 * (isCheck), so selections outlast view reuse.
 */
package com.fennovel.app.modules.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.entitys.AlarmMsgInfo;
import com.fennovel.app.modules.BaseViewHolderAdapter;

public class MsgAdapter extends BaseViewHolderAdapter<AlarmMsgInfo, MsgViewHolder> {
    /**
     * When false, each bind hides the checkbox group and clears the bound item's isCheck, so
     * leaving delete mode drops selections as rows are rebound.
     */
    private boolean mShowDelete = false;
    /**
     * When true, each bind marks its item checked whatever isCheck held before.
     */
    private boolean mcheckAll = false;

    public MsgAdapter(Context context, ImageHelper imageHelper) {
        super(context, imageHelper);
    }

    /**
     * Rows already on screen keep their look until they are bound again.
     */
    public void setFlag(boolean flag){
        mShowDelete = flag;
    }

    public void setAll(boolean flag){
        mcheckAll = flag;
    }

    public boolean getCheckAll(){
        return mcheckAll;
    }




    @Override
    public View createItemView(LayoutInflater layoutInflater, int type) {
        return layoutInflater.inflate(R.layout.item_msg, null);
    }

    @Override
    public MsgViewHolder createAndBindViewHolder(View view, int type) {
        // Each child view is found once per row view, so binding never repeats findViewById.
        MsgViewHolder vh = new MsgViewHolder();
        vh.mTime = (TextView) view.findViewById(R.id.tv_msg_pushTime);
        vh.mMsg = (TextView) view.findViewById(R.id.tv_msg_content);
        vh.statusName = (TextView) view.findViewById(R.id.tv_msg_statusName);
        vh.mImage = (ImageView) view.findViewById(R.id.iv_msg_left);
        vh.cb_checkbox = (CheckBox) view.findViewById(R.id.cb_checkbox);
        vh.ll_checkbox_group = (LinearLayout) view.findViewById(R.id.ll_checkbox_group);
        vh.phone_img = (ImageView) view.findViewById(R.id.phone_img);
        return vh;
    }

    @Override
    public void bindDataToView(MsgViewHolder vh, final AlarmMsgInfo info,int position) {
        // Order matters: with mShowDelete false and mcheckAll true, the first block clears isCheck
        // and the second sets it back to true while the group stays hidden.
        if (mShowDelete){
            vh.ll_checkbox_group.setVisibility(View.VISIBLE);
        }else {
            vh.ll_checkbox_group.setVisibility(View.GONE);
            vh.cb_checkbox.setChecked(false);
            info.isCheck = false;
        }
        if (mcheckAll){
            vh.cb_checkbox.setChecked(true);
            info.isCheck = true;
        }else {
            // The checkbox is restored from the item, because a reused row may still show the
            // previous item's state.
            vh.cb_checkbox.setChecked(info.isCheck);
        }
        String status = info.status;
        // Matching is exact and case-sensitive; a null or unlisted status falls through to the
        // default icon.
        if ("geozone".equals(status)){
            vh.mImage.setImageResource(R.drawable.alarm_weilan_icon);
        }else if ("cardflowsell".equals(status)){
            vh.mImage.setImageResource(R.drawable.msg_center);
        }else if ("cardflowshort".equals(status)){
            vh.mImage.setImageResource(R.drawable.alarm_obd_icon);
        }else if ("hditshake".equals(status)){
            vh.mImage.setImageResource(R.drawable.alarm_other_icon);
        }else if ("obd".equals(status)){
            vh.mImage.setImageResource(R.drawable.alarm_obd_icon);
        }else if ("overSpeed".equals(status)){
            vh.mImage.setImageResource(R.drawable.overspeed);
        }else if ("1".equals(status)){
            vh.mImage.setImageResource(R.drawable.sos);
        }else if ("15".equals(status)){
            vh.mImage.setImageResource(R.drawable.other);
        }else if ("3".equals(status) || "128".equals(status)){
            vh.mImage.setImageResource(R.drawable.vibration);
        }else if ("6".equals(status)){
            vh.mImage.setImageResource(R.drawable.overspeed);
        }else if ("out".equals(status)){
            vh.mImage.setImageResource(R.drawable.fence);
        }else if ("in".equals(status)){
            vh.mImage.setImageResource(R.drawable.fence);
        }else if ("ACC_ON".equals(status)){
            vh.mImage.setImageResource(R.drawable.engine);
        }else if ("ACC_OFF".equals(status)){
            vh.mImage.setImageResource(R.drawable.engine);
        }else{
            vh.mImage.setImageResource(R.drawable.other);
        }
        vh.mTime.setText(info.pushTime);
        // devName is used when non-empty, else imei; with devName "" and imei "123", the format is
        // filled with "123". devName must not be null.
        vh.mMsg.setText(String.format(mLanguageUtil.getString("alarm_content_a"), info.devName.length() > 0 ? info.devName : info.imei));
        vh.statusName.setText(info.statusName);

        // A new listener each bind replaces the old one on the reused checkbox, so a tap updates
        // the item now shown. It flips isCheck rather than reading the checkbox, which stays in
        // step because the lines above set both together.
        vh.cb_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                info.isCheck = !info.isCheck;
            }
        });

        // Only createType "2" shows the phone icon; the field must be non-null.
        if (info.createType.equals("2")){
            vh.phone_img.setVisibility(View.VISIBLE);
        }else {
            vh.phone_img.setVisibility(View.GONE);
        }
    }

}

/*
 * Binds recorded trip segments into history rows showing start and end time, start and end
 * address, and distance. A delete mode swaps the right-hand panel for a checkbox group, and a
 * check-all flag forces every row checked. Selection lives on each Segment's isCheck field, not on
 * the views. Because of that, callers set the flags with setFlag and setAll and then rebind the
 * list so the new state reaches every row.
 */
package com.fennovel.app.modules.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.entitys.Segment;
import com.fennovel.app.modules.BaseViewHolderAdapter;

import java.util.HashMap;
import java.util.Map;

public class TrackHistoryAdapter extends BaseViewHolderAdapter<Segment, TrackHistoryViewHoder> {
    /**
     * True while rows show checkboxes for deletion.
     */
    private boolean mShowDelete = false;
    /**
     * When true, every row bound is checked, and its model is marked as checked as well.
     */
    private boolean mcheckAll = false;
    private Map<Integer, Boolean> ischoose;

    public TrackHistoryAdapter(Context context, ImageHelper imageDownloader) {
        super(context, imageDownloader);
        ischoose = new HashMap<Integer, Boolean>();
    }

    public void setFlag(boolean showDelete) {
        this.mShowDelete = showDelete;
    }

    public void setAll(boolean checkAll) {
        this.mcheckAll=checkAll;

    }

    @Override
    public View createItemView(LayoutInflater inflater, int itemType) {
        return inflater.inflate(R.layout.map_track_history_item, null);
    }

    @Override
    public TrackHistoryViewHoder createAndBindViewHolder(View view, int itemType) {
        TrackHistoryViewHoder hoder = new TrackHistoryViewHoder();
        hoder.start_text_time = (TextView) view.findViewById(R.id.start_text_time);
        hoder.start_address = (TextView) view.findViewById(R.id.start_address);
        hoder.end_text_time = (TextView) view.findViewById(R.id.end_text_time);
        hoder.end_address = (TextView) view.findViewById(R.id.end_address);
        hoder.distance_text = (TextView) view.findViewById(R.id.distance_text);
        hoder.cb_checkbox = (CheckBox) view.findViewById(R.id.cb_checkbox);
        hoder.ll_checkbox_group = (LinearLayout) view.findViewById(R.id.ll_checkbox_group);
        hoder.right_layout= (LinearLayout) view.findViewById(R.id.right_layout);
        return hoder;

    }

    @Override
    public void bindDataToView(TrackHistoryViewHoder holder, final Segment model, int position) {
        // Leaving delete mode clears each bound model's isCheck, so a selection does not survive
        // into a later delete session.
        if (mShowDelete) {
            holder.ll_checkbox_group.setVisibility(View.VISIBLE);
            holder.right_layout.setVisibility(View.GONE);
        } else {
            holder.ll_checkbox_group.setVisibility(View.GONE);
            holder.right_layout.setVisibility(View.VISIBLE);
            holder.cb_checkbox.setChecked(false);
            model.isCheck=false;
        }
        // Check-all writes true into the model as well as the view, so the model flag stays true
        // even after check-all is switched off again.
        if (mcheckAll) {
            holder.cb_checkbox.setChecked(true);
            model.isCheck = true;
        } else {
            holder.cb_checkbox.setChecked(model.isCheck);
        }
        String startTime = Functions.strToHourAndMinStr1(model.startTime);//时间处理
        holder.start_text_time.setText(String.format(mLanguageUtil.getString("item_start_time_text"), startTime));
        holder.start_address.setText(model.startAddr);
        String endTime = Functions.strToHourAndMinStr1(model.endTime);//时间处理
        holder.end_text_time.setText(String.format(mLanguageUtil.getString("item_end_time_text"), endTime));
        holder.end_address.setText(model.endAddr);
        // Distance arrives in meters; for example, 12345 becomes 12.345 km.
        Float mDistance = (float) (model.distance / 1000.0); //里程 单位米,转换成Km
        String distanceStr = "";
        // The "km" token in the format string is swapped for the chosen unit, and the value is
        // scaled. For example, 12.345 km becomes about 7.67 mi with factor 0.621, or 6.67 nmi with
        // factor 0.54. Any other unit setting keeps km.
        if (new SPUtil(MainActivity.instance).getString("unit", "").equals("mi,mph")) {
            distanceStr = String.format(mLanguageUtil.getString("item_distance_all").replace("km", "mi"), mDistance * 0.621);//单位在string里面拼接过了
        }else if (new SPUtil(MainActivity.instance).getString("unit", "").equals("nmi,knot")){
            distanceStr = String.format(mLanguageUtil.getString("item_distance_all").replace("km", "nmi"), mDistance * 0.54);
        }else {
            distanceStr = String.format(mLanguageUtil.getString("item_distance_all"),mDistance);
        }holder.distance_text.setText(distanceStr);

        // A new listener is set on every bind because row views are reused. The CheckBox toggles
        // its own checked state, and this keeps the bound Segment's flag in step with it.
        holder.cb_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.isCheck = !model.isCheck;
            }
        });


    }

}

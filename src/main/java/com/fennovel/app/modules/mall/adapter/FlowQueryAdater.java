/*
 * Fills one list row per FlowInfoModel with a data package's title, expiry date, remaining, used
 * and total flow, and a progress bar. The base adapter inflates a row with createItemView and
 * looks up its views once with createAndBindViewHolder. It then calls bindDataToView for each item
 * shown, which overwrites every field so that recycled rows never keep old values.
 */
package com.fennovel.app.modules.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.entitys.FlowInfoModel;
import com.fennovel.app.modules.BaseViewHolderAdapter;

public class FlowQueryAdater extends BaseViewHolderAdapter<FlowInfoModel, FlowViewHoder> {

    public FlowQueryAdater(Context context, ImageHelper imgHelper) {
        super(context, imgHelper);
    }

    @Override
    public View createItemView(LayoutInflater inflater, int position) {
        return inflater.inflate(R.layout.mall_flow_query_item, null);
    }

    @Override
    public FlowViewHoder createAndBindViewHolder(View view, int position) {
        FlowViewHoder holder = new FlowViewHoder();
        holder.mLimitTime = (TextView) view.findViewById(R.id.end_time);
        holder.mData = (TextView) view.findViewById(R.id.flow_size);

        holder.mOverplusHint = (TextView) view.findViewById(R.id.flow_overplus_hint);
        // The hint text from the layout is kept in the view's tag, so bindDataToView can restore
        // it when a recycled row that showed the monthly hint is bound to another package type.
        holder.mOverplusHint.setTag(holder.mOverplusHint.getText());
        holder.mOverplus = (TextView) view.findViewById(R.id.flow_overplus);

        holder.mUsed = (TextView) view.findViewById(R.id.flow_used);
        holder.mAll = (TextView) view.findViewById(R.id.flow_all);

        holder.mProgressBar = (ProgressBar) view.findViewById(R.id.progress_flow);
        return holder;
    }

    @Override
    public void bindDataToView(FlowViewHoder holder, FlowInfoModel item, int position) {
        holder.mData.setText(item.packageTitle);

        // The maximum is the package total and the progress is the remaining amount, so the bar
        // shows what is left: a total of 1024 with 256 remaining fills a quarter.
        holder.mProgressBar.setMax(item.packageFlow);
        holder.mProgressBar.setProgress(item.packageRemFlow);

        // Only type 1 replaces the hint. Any other type shows the hint text from the layout.
        if (item.packageType == 1) {
            holder.mOverplusHint.setText(R.string.month_overplus);
        } else {
            holder.mOverplusHint.setText((CharSequence) holder.mOverplusHint.getTag());
        }
        // The remaining amount is shown as the raw number, while the used and total amounts use
        // the model's preformatted strings.
        holder.mOverplus.setText(item.packageRemFlow + "");
        holder.mUsed.setText(item.packageUseFlowStr);
        holder.mAll.setText(item.packageFlowStr);
        holder.mLimitTime.setText(item.expiryDateStr);
    }
}

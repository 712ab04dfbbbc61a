/*
 * Binds nearby-search results into list rows. Each row has a large text showing the result's
 * keywords and a small text showing its address. The first match of the current search text inside
 * the keywords is wrapped in a red font tag and rendered through Html.fromHtml. setmActext must be
 * called with the search text before rows are bound.
 */
package com.fennovel.app.modules.map.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.map.LocationResult;

/**
 * 搜索周边Adapter
 */
public class SertchNearestAdapter extends
        BaseViewHolderAdapter<LocationResult, SertchNearestViewHolder> {
    /**
     * Current search text. It must be non-null when rows bind, because bindDataToView passes it to
     * String.contains.
     */
    private String mActext;



    public SertchNearestAdapter(Context context, ImageHelper imageDownloader) {
        super(context, imageDownloader);
    }

    public void setmActext(String mActext) {
        this.mActext=mActext;
    }
    @Override
    public View createItemView(LayoutInflater inflater, int itemType) {
        return inflater.inflate(R.layout.map_sertchnearest_item, null);

    }

    @Override
    public SertchNearestViewHolder createAndBindViewHolder(View view, int itemType) {
        SertchNearestViewHolder holder = new SertchNearestViewHolder();
        holder.mBigAddress = (TextView) view.findViewById(R.id.tv_address_big);
        holder.mSmallAddress = (TextView) view.findViewById(R.id.tv_address_small);
        return holder;
    }

    @Override
    public void bindDataToView(SertchNearestViewHolder holder, LocationResult model, int position) {
        // The small address line is hidden when the address is empty or contains the substring
        // "null" anywhere, so real addresses that include those letters are hidden too.
        if(model.address.indexOf("null")!=-1 || "".equals(model.address)){
            holder.mSmallAddress.setVisibility(View.GONE);
        }else{
            holder.mSmallAddress.setVisibility(View.VISIBLE);
        }
        String keywords = model.keywords;
        // 高亮显示与搜索内容匹配的部分
        if (keywords.contains(mActext)) {
            // Only the first occurrence is highlighted. For example, keywords "Central Park" and
            // search "Park" give i=8, front "Central ", middle "Park" and last "".
            int i = keywords.indexOf(mActext);
            String front=keywords.substring(0, i);
            String middle=keywords.substring(i,mActext.length()+i);
            String last=keywords.substring(mActext.length()+i);
            holder.mBigAddress.setText(Html.fromHtml(front+"<font color=red>" + middle + "</font>"+last));
        } else {
            holder.mBigAddress.setText(keywords);
        }
        String address = model.address;
        holder.mSmallAddress.setText(address);

    }


}

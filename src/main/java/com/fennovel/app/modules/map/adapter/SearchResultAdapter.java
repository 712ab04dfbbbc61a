/*
 * Shows location search results as keyword and address rows, with xUtils filling the holder's two
 * TextViews from their annotated ids when a row is first created.
 */
package com.fennovel.app.modules.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.map.LocationResult;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class SearchResultAdapter extends BaseViewHolderAdapter<LocationResult, SearchResultAdapter.ViewHolder> {

    public SearchResultAdapter(Context context, ImageHelper imageHelper) {
        super(context, imageHelper);
    }

    @Override
    public View createItemView(LayoutInflater mInflater, int viewType) {
        return mInflater.inflate(R.layout.device_search_foot_item, null);
    }

    @Override
    public ViewHolder createAndBindViewHolder(View convertView, int position) {
        ViewHolder holder = new ViewHolder();
        ViewUtils.inject(holder, convertView);
        return holder;
    }

    @Override
    public void bindDataToView(ViewHolder holder, LocationResult poiItem, int position) {
        holder.keywords.setText(poiItem.keywords);
        // Any address containing the text "null" is shown blank; the address must not be null,
        // because contains is called on it directly.
        if (poiItem.address.contains("null")) {
            holder.address.setText("");
        } else {
            holder.address.setText(poiItem.address);
        }

    }

    /**
     * Each field is injected from the view id in its annotation by ViewUtils.inject in
     * createAndBindViewHolder.
     */
    static class ViewHolder {
        @ViewInject(R.id.device_fence_search_key)
        public TextView keywords;
        @ViewInject(R.id.device_fence_search_addr)
        public TextView address;
    }
}

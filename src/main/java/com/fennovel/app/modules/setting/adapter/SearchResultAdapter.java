/*
 * Shows map search results as rows of keywords, address and distance, with the row fields filled
 * by xUtils injection from their annotations.
 */
package com.fennovel.app.modules.setting.adapter;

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

public class SearchResultAdapter extends BaseViewHolderAdapter<LocationResult,SearchResultAdapter.ViewHolder>{

	public SearchResultAdapter(Context context,ImageHelper imagehelper) {
		super(context,imagehelper);
	}

	@Override
	public View createItemView(LayoutInflater inflater,int type) {
		return inflater.inflate(R.layout.map_fence_search_results_item, null);
	}

	@Override
	public ViewHolder createAndBindViewHolder(View view, int position) {
		ViewHolder holder = new ViewHolder();
		// Finds each @ViewInject id in the inflated row and stores the matching TextView in the
		// holder.
		ViewUtils.inject(holder, view);
		return holder;
	}

	@Override
	public void bindDataToView(ViewHolder holder,LocationResult pEntity,int position) {
		holder.keywords.setText(pEntity.keywords);
		// Any address containing the text "null" anywhere is shown blank, so "null null" displays
		// as empty; other addresses are shown unchanged.
		if(pEntity.address.contains("null")){
			holder.address.setText("");
		}else{
			holder.address.setText(pEntity.address);
		}
		holder.distance.setText(pEntity.distance);
	}
	
	static class ViewHolder{
		@ViewInject(R.id.keywords)
		public TextView keywords;
		@ViewInject(R.id.address)
		public TextView address;
		@ViewInject(R.id.distance)
		public TextView distance;
	}
}

/*
 * Shows location search results as name and address rows. The base adapter inflates each row,
 * creates a holder and binds it, and the row whose position equals the activity's static
 * instance's mPosition is highlighted and shows its confirm button.
 */
package com.fennovel.app.modules.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.app.modules.map.RemoteNavigationActivity;
import com.fennovel.map.LocationResult;

public class RemoreNavigationAdapter extends BaseViewHolderAdapter<LocationResult, RemoreNavigationViewHoder> {
	private View.OnClickListener mListener;

	public RemoreNavigationAdapter(Context context, ImageHelper imageHelper) {
		super(context, imageHelper);
	}

	/**
	 * Must be set before rows are bound, because each bind hands this listener to the confirm
	 * button.
	 */
	public void setmListener(View.OnClickListener mListener) {
		this.mListener = mListener;
	}

	@Override
	public View createItemView(LayoutInflater mInflater, int viewType) {
		return mInflater.inflate(R.layout.map_remotenavigation_item, null);
	}

	@Override
	public RemoreNavigationViewHoder createAndBindViewHolder(View convertView, int position) {
		RemoreNavigationViewHoder holder = new RemoreNavigationViewHoder();

		holder.mItem = (RelativeLayout) convertView.findViewById(R.id.rl_item);
		holder.mOk = (Button) convertView.findViewById(R.id.ok);
		holder.mName = (TextView) convertView.findViewById(R.id.name);
		holder.mAddress = (TextView) convertView.findViewById(R.id.address);
		return holder;
	}

	@Override
	public void bindDataToView(RemoreNavigationViewHoder holder, LocationResult poiItem, int position) {

		holder.mName.setText(poiItem.keywords);
		// The address view is hidden when the address is null or contains the text "null", but the
		// text is still set either way.
		if (poiItem.address == null || poiItem.address.indexOf("null") != -1) {
			holder.mAddress.setVisibility(View.GONE);
		} else {
			holder.mAddress.setVisibility(View.VISIBLE);
		}
		holder.mAddress.setText(poiItem.address);

		// Reads the activity's static instance, so that activity must exist while this list binds
		// rows.
		if (RemoteNavigationActivity.mInstance.mPosition == position) {
			holder.mItem.setBackgroundResource(R.color.btn_p);
			holder.mOk.setVisibility(View.VISIBLE);
		} else {
			holder.mItem.setBackgroundResource(R.color.white);
			holder.mOk.setVisibility(View.GONE);
		}
		holder.mOk.setOnClickListener(this.mListener);
	}
}

/*
 * Fills one row of the device list per Car. Each row is inflated from the list-item layout, and
 * xUtils fills the ViewHolder fields through their @ViewInject ids. bindDataToView then sets the
 * status icon and text, a marker for the car GlobalData currently holds, and a display label.
 */
package com.fennovel.app.modules.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class CarListAdapter extends BaseViewHolderAdapter<Car, CarListAdapter.ViewHolder> {
	public CarListAdapter(Context ct, ImageHelper imageHelper) {
		super(ct, imageHelper);
	}

	@Override
	public View createItemView(LayoutInflater inflater, int pos) {
		return inflater.inflate(R.layout.device_car_list_item, null);
	}

	@Override
	public ViewHolder createAndBindViewHolder(View v, int pos) {
		ViewHolder holder = new ViewHolder();
		ViewUtils.inject(holder, v);
		return holder;
	}

	@Override
	public void bindDataToView(ViewHolder holder, Car car, int pos) {
		// status 0 means offline
		if (car.status == 0) {
			holder.img.setImageResource(R.drawable.device_offline_car);
			holder.state.setText(mLanguageUtil.getString("main_device_status_offline"));
		}else{
			holder.img.setImageResource(R.drawable.device_online_car);
			holder.state.setText(mLanguageUtil.getString("common_online"));
		}
        // This runs after the online/offline branch, so when expirationStr is false the expired
        // text replaces the status text while the online or offline icon stays.
        if(!car.expirationStr){
			holder.state.setText(mLanguageUtil.getString("device_expired"));
        }
		// The marker shows only when this row's imei equals the imei of GlobalData's current car;
		// INVISIBLE rather than GONE keeps the row layout the same either way.
		if (GlobalData.getCar() != null && (GlobalData.getCar().imei != null && GlobalData.getCar().imei.equals(car.imei))) {
			holder.sign.setVisibility(View.VISIBLE);
		} else {
			holder.sign.setVisibility(View.INVISIBLE);
		}

		// The label falls back from plate number to device name to imei, skipping null or empty
		// values: plateNum "" and deviceName "Van" gives "Van".
		if (car.plateNum != null && car.plateNum.length() != 0) {
			holder.no.setText(car.plateNum);
		} else if (car.deviceName != null && car.deviceName.length() != 0) {
			holder.no.setText(car.deviceName);
		} else {
			holder.no.setText(car.imei);
		}
	}

	static class ViewHolder {

		@ViewInject(R.id.img)
		public ImageView img;

		@ViewInject(R.id.sign)
		public ImageView sign;

		@ViewInject(R.id.no)
		public TextView no;

		@ViewInject(R.id.state)
		public TextView state;

	}

}

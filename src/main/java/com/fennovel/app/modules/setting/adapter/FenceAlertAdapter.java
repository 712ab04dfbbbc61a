/*
 * Shows the saved fences as rows of a name plus a status icon, with the row fields filled by
 * xUtils injection from their annotations.
 */
package com.fennovel.app.modules.setting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.entitys.FenceAlert;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class FenceAlertAdapter extends BaseViewHolderAdapter<FenceAlert,FenceAlertAdapter.ViewHolder>{

	public FenceAlertAdapter(Context context,ImageHelper imagehelper) {
		super(context,imagehelper);
	}

	@Override
	public View createItemView(LayoutInflater inflater,int type) {
		return inflater.inflate(R.layout.fecen_alert_list_item, null);
	}

	@Override
	public ViewHolder createAndBindViewHolder(View view, int position) {
		ViewHolder holder = new ViewHolder();
		// Looks up each @ViewInject id in the row view and stores the matching view in the holder
		// field.
		ViewUtils.inject(holder, view);
		return holder;
	}

	@Override
	public void bindDataToView(ViewHolder holder,FenceAlert pEntity,int position) {
		// The icon follows the global car status and not the fence, so all rows show the same
		// icon. Status 0 gives the offline one and any other value gives the online one.
		if (GlobalData.getCar().status == 0)
			holder.mState.setImageResource(R.drawable.offline_fence);//离线
		else
			holder.mState.setImageResource(R.drawable.online_fence);//在线
		holder.mName.setText(pEntity.geoname);
	}
	
	static class ViewHolder{
		@ViewInject(R.id.img)
		public ImageView mState;
		@ViewInject(R.id.name)
		public TextView mName;
		@ViewInject(R.id.toleft)
		public ImageView mToleft;
	}
}

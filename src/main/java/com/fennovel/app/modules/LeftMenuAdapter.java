/*
 * Fills the slide-out menu list with one row per icon in Constant.images, each row showing an icon
 * and a label. The labels are built in the constructor, and which set is used depends on the
 * running package name. Rows are recycled through a ViewHolder stored in each view's tag. A red
 * dot marks the message-centre row while MainActivity reports unread messages.
 */
package com.fennovel.app.modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.Constant;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SPUtil;

public class LeftMenuAdapter extends BaseAdapter {
	Context mContext;
	private int[] images = Constant.images;
	/**
	 * Both branches of the constructor replace this value, so the default from Constant is never
	 * shown.
	 */
	private String[] menuNames = Constant.menuNames;

	public LeftMenuAdapter(Context context) {
		this.mContext = context;

		// One particular package name gets 10 labels, the last being a fixed literal. Every other
		// package gets 14 labels, and the last five of those come from Android string resources
		// rather than LanguageUtil.
		if(mContext.getPackageName().equals("com.carcam.mirrorcam.triponist")){
			menuNames = new String[]{LanguageUtil.getInstance().getString("left_device_location"),
					LanguageUtil.getInstance().getString("device_car_list"),
					LanguageUtil.getInstance().getString("left_fence_center"),
					LanguageUtil.getInstance().getString("remote_video_realtime"),
					LanguageUtil.getInstance().getString("remote_photograph"),
					LanguageUtil.getInstance().getString("remote_video"),
					LanguageUtil.getInstance().getString("left_media_center"),
					LanguageUtil.getInstance().getString("msg_center"),
					LanguageUtil.getInstance().getString("setting"),
					"N2P Dialer"
					};
		}else{

		menuNames = new String[]{LanguageUtil.getInstance().getString("left_device_location"),
				LanguageUtil.getInstance().getString("device_car_list"),
				LanguageUtil.getInstance().getString("left_fence_center"),
				LanguageUtil.getInstance().getString("remote_video_realtime"),
				LanguageUtil.getInstance().getString("remote_photograph"),
				LanguageUtil.getInstance().getString("remote_video"),
				LanguageUtil.getInstance().getString("left_media_center"),
				LanguageUtil.getInstance().getString("msg_center"),
				LanguageUtil.getInstance().getString("setting"),
				mContext.getString(R.string.emergency_rescue),
				mContext.getString(R.string.flow_ctrl),
				mContext.getString(R.string.recharge),
				mContext.getString(R.string.xczs_mall),
				mContext.getString(R.string.home)};
		
		}
	}

	@Override
	public int getCount() {
		// The row count follows the images array, not menuNames.
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		// Rows have no data object, and callers work from the position instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A new row inflates the layout and caches its four child views in a holder. A recycled
		// row reuses the cached holder and skips the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_mainview_menu_listitem, null);

			holder.menuImage = (ImageView) convertView.findViewById(R.id.imgv_menu_listitem);
			holder.menuTextView = (TextView) convertView.findViewById(R.id.tv_menu_listitem);
			holder.redPoint = (ImageView) convertView.findViewById(R.id.imgv_menu_new_notify);
			holder.imgv_menu_next_step = (ImageView) convertView.findViewById(R.id.imgv_menu_next_step);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.menuImage.setBackgroundResource(images[position]);
		holder.menuTextView.setText(menuNames[position]);
		// The red dot row is found by comparing label text with the localized message-centre
		// string, not by position. It is set in both branches, so a recycled row never keeps a
		// stale dot.
		if(MainActivity.hasUnreadMessages && menuNames[position].equals(LanguageUtil.getInstance().getString("msg_center")))
			holder.redPoint.setVisibility(View.VISIBLE);
		else
			holder.redPoint.setVisibility(View.INVISIBLE);

		// For the same "ar", "fa" or "iw" setting used by BaseFragment, the arrow image is
		// mirrored horizontally to point the other way.
		if(new SPUtil(mContext).getString("FLAG", "").equals("ar") || new SPUtil(mContext).getString("FLAG", "").equals("fa") || new SPUtil(mContext).getString("FLAG", "").equals("iw")){
			holder.imgv_menu_next_step.setRotationY(180);
		}

		return convertView;
	}

	class ViewHolder {
		ImageView menuImage;
		TextView menuTextView;
		ImageView redPoint;
		ImageView imgv_menu_next_step;
	}
}

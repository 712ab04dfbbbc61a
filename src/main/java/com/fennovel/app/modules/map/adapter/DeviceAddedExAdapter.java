/*
 * Backs an expandable list whose groups are organizations and whose children are device rows with
 * checkboxes, and tracks which device IMEIs are selected. Selection lives in public string lists:
 * mSaveList holds chosen IMEIs and is seeded at construction from the host activity. In select-all
 * mode a row shows checked unless its IMEI is in mCancleSelectList or appFlagList. appFlagList is
 * filled as child rows are drawn, so a device counts as unusable only after its row has been
 * bound. Group data must be set alongside child data, because every child lookup keys the map by
 * the group's id, and each click edits the lists and then calls notifyDataSetChanged so rows
 * redraw from that state.
 */
package com.fennovel.app.modules.map.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.ToastUtil;
import com.fennovel.app.entitys.Organize;
import com.fennovel.app.entitys.OrganizeDetail;
import com.fennovel.app.entitys.SignDevice;
import com.fennovel.app.modules.map.DeviceAddedActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 可展开的ListView
 * 
 */
public class DeviceAddedExAdapter extends BaseExpandableListAdapter {

	/**
	 * Supplies the inflation context, the initial device list read by initMSaveList, and the
	 * select-all checkbox that row clicks update.
	 */
	private DeviceAddedActivity mActivity;

	/** 一级节点数据 */
	private List<Organize> mOrganizes = new ArrayList<Organize>();
	/** 二级节点数据 */
	private Map<String, List<OrganizeDetail>> mMapChild = new HashMap<String, List<OrganizeDetail>>();

	/**
	 * 全选
	 */
	public boolean mAllSelect = false;

	/**
	 * 全选后，记录取消的item
	 */
	public ArrayList<String> mCancleSelectList = new ArrayList<String>();

	/**
	 * 记录保存的改变后的item
	 */
	public ArrayList<String> mSaveList = new ArrayList<String>();

	/**
	 * 全选后，记录备份原始数据
	 */
	public ArrayList<String> mBackUpSaveList = new ArrayList<String>();

	/**
	 * 不可用的设备
	 */
	public HashSet<String> appFlagList = new HashSet<String>();

	/**
	 * Set only by the two-argument setAllSelect; when non-empty, clicks in select-all mode also
	 * toggle the IMEI in mSaveList.
	 */
	private String mKeyword = null;
	/**
	 * Holds the holder of the row being bound; initCheckBox reads it, so getChildView must assign
	 * it before calling that method.
	 */
	private ChildHolder mChildHolder;

	private final ImageHelper mImageHelper;

	public DeviceAddedExAdapter(DeviceAddedActivity mActivity) {
		this.mActivity = mActivity;
		this.mImageHelper = new ImageHelper(this.mActivity);
		// Runs after mActivity is assigned, because seeding reads the activity's fields.
		this.initMSaveList();
	}

	/**
	 * Appends the backup taken by the two-argument overload back into mSaveList, then empties the
	 * backup. IMEIs already present in mSaveList are skipped.
	 */
	public void setAllSelect(boolean isAll) {
		this.mAllSelect = isAll;

		for (String imei : mBackUpSaveList) {
			if (!mSaveList.contains(imei)) {
				mSaveList.add(imei);
			}
		}
		mBackUpSaveList.clear();
	}

	/**
	 * Moves the current selection into mBackUpSaveList, clears mSaveList and mCancleSelectList,
	 * and with select-all on and a non-empty keyword refills mSaveList with every usable device in
	 * all groups. Example: saved [A], devices A and B with B disabled, keyword "x" gives backup
	 * [A] and saved [A]. The backup is appended to, not replaced, until the one-argument overload
	 * empties it.
	 */
	public void setAllSelect(boolean isAll, String mKeyword) {
		this.mAllSelect = isAll;

		this.mKeyword = mKeyword;

		mBackUpSaveList.addAll(mSaveList);
		this.mSaveList.clear();
		this.mCancleSelectList.clear();

		if (mAllSelect && mKeyword != null && !"".equals(mKeyword)) {
			for (Organize organize : mOrganizes) {
				// Every group id must have an entry in mMapChild here, or get returns null and the
				// loop throws.
				for (OrganizeDetail detail : mMapChild.get(organize.id)) {
					// A device is left out when any one of the three conditions holds.
					if (detail.shutDownStatus.equalsIgnoreCase("DISABLE") || detail.status.equalsIgnoreCase("DISABLE") || detail.appFlag.equals("0"))
						continue;
					mSaveList.add(detail.imei);
				}
			}
		}
	}

	/**
	 * 更新一级节点数据
	 * 
	 * @param datas
	 */
	public void setGroupData(List<Organize> datas) {
		// Copies the items, so later changes to the caller's list do not reach the adapter.
		this.mOrganizes.clear();
		this.mOrganizes.addAll(datas);
	}

	/**
	 * 在仪器List更新的时候，更新mMapChild中存储的数据
	 * 
	 * @param datas
	 */
	public void setChildData(Map<String, List<OrganizeDetail>> datas) {
		this.mMapChild.clear();
		this.mMapChild.putAll(datas);
	}

	private int childSize;

	@Override
	public int getGroupCount() {
		return this.mOrganizes.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose id has no child list reports zero children instead of failing in getChild.
		if (mMapChild.size() > 0 && this.mMapChild.containsKey(this.mOrganizes.get(groupPosition).id)) {
			this.childSize = this.mMapChild.get(this.mOrganizes.get(groupPosition).id).size();
			return this.mMapChild.get(this.mOrganizes.get(groupPosition).id).size();
		} else
			return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.mOrganizes.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.mMapChild.get(this.mOrganizes.get(groupPosition).id).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	public class GroupHolder {
		ImageView mGtoupAddImg;// 分组右边展开/合并图标
		TextView groupName;// 分组名称
		TextView gropuTotal;// 分组设备数量
		public ProgressBar progressBar;// 水平进度条
		View ui_Require;
		View getUi_Require_two;

	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final GroupHolder groupHolder;
		if (convertView == null) {
			// Inflates and looks up the views only for a new row; a recycled row reuses the holder
			// stored in its tag.
			convertView = LayoutInflater.from(this.mActivity).inflate(R.layout.misc_ui_devicegroup_bomb_parent_item, null);
			groupHolder = new GroupHolder();

			groupHolder.mGtoupAddImg = (ImageView) convertView.findViewById(R.id.iv_groupaddimg);
			groupHolder.groupName = (TextView) convertView.findViewById(R.id.tv_groupname);
			groupHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			groupHolder.gropuTotal = (TextView) convertView.findViewById(R.id.tv_total);

			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
		}
		// 根据展开状态切换图标
		if (isExpanded) {
			groupHolder.mGtoupAddImg.setBackgroundResource(R.drawable.selected_drop_down);
		} else {
			groupHolder.mGtoupAddImg.setBackgroundResource(R.drawable.selected_up_down);
		}

		// 绑定数据
		String total = this.mOrganizes.get(groupPosition).total;

		// Count fallback: a null total with a non-empty devList uses the list size, e.g. 3 devices
		// show "(3)"; a null or empty total otherwise shows "(0)".
		if (total == null && mOrganizes.get(groupPosition).devList != null && mOrganizes.get(groupPosition).devList.size() > 0) {
			total = mOrganizes.get(groupPosition).devList.size() + "";
		} else if (total == null || total.equalsIgnoreCase("")) {
			total = "0";
		}
		// Only a group whose name equals this literal gets the localized default_group label; all
		// others show their own name.
		if ("默认组".equals(this.mOrganizes.get(groupPosition).organizeName)) {
			groupHolder.groupName.setText(LanguageUtil.getInstance().getString("default_group"));
			groupHolder.gropuTotal.setText("(" + total + ")");
		} else {
			groupHolder.groupName.setText(mOrganizes.get(groupPosition).organizeName);
			groupHolder.gropuTotal.setText("(" + total + ")");
		}
		return convertView;
	}

	// 二级节点View的定义和引用
	public class ChildHolder {
		View layoutView;
		ImageView childIcon;
		TextView childName;
		TextView childImei;

		CheckBox childSelect;

		View child_divider;

		View ui_require_divider;

	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		if (mMapChild.size() > 0 && this.mMapChild.containsKey(this.mOrganizes.get(groupPosition).id)) {
			mChildHolder = null;

			// Reuses a recycled row only when it already carries a holder tag; otherwise inflates
			// a fresh one.
			if (convertView != null && convertView.getTag() != null) {
				this.mChildHolder = (ChildHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(this.mActivity).inflate(R.layout.sub_select_item_layout, null);
				this.mChildHolder = new ChildHolder();
				this.mChildHolder.layoutView = convertView.findViewById(R.id.common_item_selected_rl);

				this.mChildHolder.childIcon = (ImageView) convertView.findViewById(R.id.device_list_item_car_img);
				this.mChildHolder.childName = (TextView) convertView.findViewById(R.id.device_list_item_car_name);
				this.mChildHolder.childImei = (TextView) convertView.findViewById(R.id.device_list_item_car_imei);

				this.mChildHolder.childSelect = (CheckBox) convertView.findViewById(R.id.common_list_item_checked_iv);
				this.mChildHolder.childSelect.setVisibility(View.VISIBLE);

				convertView.setTag(this.mChildHolder);
			}

			// 绑定数据
			final OrganizeDetail organizeDetail = this.mMapChild.get(this.mOrganizes.get(groupPosition).id).get(childPosition);

			this.mChildHolder.childName.setText(organizeDetail.deviceName);
			this.mChildHolder.childImei.setText(organizeDetail.imei);

			// Builds the icon URL from the device's vehicle icon name and the screen width.
			String pngName = getPngName(organizeDetail.vehicleIcon);

			this.mImageHelper.loadImage(pngName, mChildHolder.childIcon);

			final String childImei = organizeDetail.imei;

			// A device is unusable when its shutdown status or status is DISABLE, ignoring case,
			// or appFlag is "0"; it is recorded so the checkbox logic below can exclude it.
			if (organizeDetail.shutDownStatus.equalsIgnoreCase("DISABLE") || organizeDetail.status.equalsIgnoreCase("DISABLE") || organizeDetail.appFlag.equals("0")) {
				appFlagList.add(childImei);
			}

			// The cancel-list check runs after the default, so a cancelled IMEI stays unchecked
			// even though the device is usable.
			if (mAllSelect) {
				if (this.appFlagList.contains(childImei)) {
					mChildHolder.childSelect.setChecked(false);
					mChildHolder.layoutView.setSelected(false);
				} else {
					mChildHolder.childSelect.setChecked(true);
					mChildHolder.layoutView.setSelected(true);
				}

				if (mCancleSelectList.contains(childImei)) {
					mChildHolder.childSelect.setChecked(false);
					mChildHolder.layoutView.setSelected(false);
				}

			} else {
				// Outside select-all, a row is checked only when its IMEI is saved and not marked
				// unusable.
				initCheckBox(childImei);
			}

			// A new listener is set on every bind so that it captures this row's device rather
			// than the one from a recycled row.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Disabled devices get a stop-use toast and inactive ones (appFlag "0") an
					// unactivated toast; neither changes any selection.
					if (!organizeDetail.shutDownStatus.equalsIgnoreCase("DISABLE") && !organizeDetail.status.equalsIgnoreCase("DISABLE")) {
						if (organizeDetail.appFlag.equals("0")) {
							ToastUtil.showToast(mActivity, LanguageUtil.getInstance().getString("device_unactivated_or_expired"));
							return;
						}
						if (mAllSelect) {
							// 全选状态
							if (mKeyword != null && !"".equals(mKeyword)) {
								if (mSaveList.contains(childImei)) {
									mSaveList.remove(childImei);
								} else if (!mSaveList.contains(childImei)) {
									mSaveList.add(childImei);
								}
							}

							// Toggles the IMEI in the cancel list. An empty list means every
							// device is selected again, so the activity checkbox is set to checked
							// with the cancel text; otherwise it is unchecked only if it was
							// checked.
							if (mCancleSelectList.contains(childImei)) {
								mCancleSelectList.remove(childImei);
							} else {
								mCancleSelectList.add(childImei);
							}

							// 判断为全选还是取消全选
							if (mCancleSelectList.size() == 0) {
								mActivity.mSelectAll.setText(LanguageUtil.getInstance().getString("cancel_check_all"));
								mActivity.mSelectAll.setChecked(true);
							} else {
								if (mActivity.mSelectAll.isChecked()) {
									mActivity.mSelectAll.setText(LanguageUtil.getInstance().getString("common_all_text"));
									mActivity.mSelectAll.setChecked(false);
								}
							}
						} else {
							// 在非全选状态，选中一个

							if (mSaveList.contains(childImei)) {
								mSaveList.remove(childImei);
							} else if (!mSaveList.contains(childImei)) {
								mSaveList.add(childImei);
							}
						}
						// Redraws every visible row so checkbox states match the updated lists.
						notifyDataSetChanged();
					} else {
						ToastUtil.showToast(mActivity, LanguageUtil.getInstance().getString("device_stop_use"));
					}
				}

			});
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	/**
	 * 根据数据源更新，ListView中显示的CheckBox的选中状态，点击选择框后，会修改Item中选中状态的数据对象，再更新界面
	 */
	private void initCheckBox(String childImei) {
		// Requires mChildHolder to be the current row's holder.
		if (this.mSaveList.contains(childImei) && !appFlagList.contains(childImei)) {
			mChildHolder.childSelect.setChecked(true);
			mChildHolder.layoutView.setSelected(true);
		} else {
			mChildHolder.childSelect.setChecked(false);
			mChildHolder.layoutView.setSelected(false);
		}
	}

	/**
	 * 初始化已关联的设备
	 */
	private void initMSaveList() {
		// The geo bean's configured devices take priority; the activity's IMEI array is used only
		// when the bean is null or its list is empty, and duplicate IMEIs are skipped.
		if (this.mActivity.mGeoBean != null && this.mActivity.mGeoBean.configureList.size() > 0) {
			for (SignDevice device : this.mActivity.mGeoBean.configureList) {
				if (!mSaveList.contains(device.imei)) {
					mSaveList.add(device.imei);
				}
			}
		} else if (this.mActivity.mImeis != null) {
			for (String imei : this.mActivity.mImeis) {
				if (!mSaveList.contains(imei)) {
					mSaveList.add(imei);
				}
			}
		}
	}

	/**
	 * 获取pngName
	 * 
	 * @param vehicleIcon 车辆图标名
	 * @return 图标地址
	 */
	private String getPngName(String vehicleIcon) {
		// Example: icon "car" on a screen wider than 720 px gives ICON_HOST + "list_car_3.png"; an
		// empty name at 720 px or less gives ICON_HOST + "list_other_2.png".
		StringBuffer buffer = new StringBuffer(Constant.ICON_HOST);
		buffer.append(vehicleIcon.isEmpty() ? "list_other" : "list_" + vehicleIcon);
		if (GlobalData.screenWidth > 720) {
			buffer.append("_3" + ".png");
		} else {
			buffer.append("_2" + ".png");
		}
		return buffer.toString();
	}
}

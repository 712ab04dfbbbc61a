/*
 * Shows a caller-supplied string array as a list along the bottom of the screen and reports the
 * tapped index through the activity result. The caller starts it for a result with the array in
 * the "menulist" extra and reads "dialogPosition" on RESULT_OK. Cancel finishes without setting a
 * result, so the caller gets the default RESULT_CANCELED.
 */
package com.fennovel.app.modules.misc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.modules.BaseActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 底部弹出菜单：列出传入的 menulist，点选后返回所选位置 dialogPosition，取消则不返回
 */
@ContentView(R.layout.misc_dialog_in_bottom)
public class ActivityDialogInBottom extends BaseActivity implements AdapterView.OnItemClickListener {
	// 菜单列表
	@ViewInject(R.id.dialog_menu_list)
	private ListView mMenuList;
	// 取消
	@ViewInject(R.id.dialog_menu_cancel)
	private TextView mCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full width, content height and bottom gravity make the window sit like a sheet along the
		// bottom edge.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.BOTTOM);

		String[] menulist = getIntent().getStringArrayExtra("menulist");
		mMenuList.setAdapter(new ArrayAdapter<String>(this, R.layout.misc_dialog_in_bottom_item, menulist));
		mMenuList.setOnItemClickListener(this);
		mCancel.setText(mLanguageUtil.getString("common_cancel_text"));
	}

	@Override
	public void initNavigationBar() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 返回选择结果
		Intent intent = new Intent();
		// position is the index into menulist, so the caller can look it up in the same array it
		// passed.
		intent.putExtra("dialogPosition", position);
		setResult(RESULT_OK, intent);
		finish();
	}

	@OnClick(R.id.dialog_menu_cancel)
	public void cancel(View v) {
		finish();
	}
}

/*
 * Lets the user choose one string from a list passed in the intent, with the "type" extra shown as
 * the title. The wheel listener stores the last item it reports in mSelected. Confirm returns that
 * item under "wheelResult", falling back to the first item if the wheel never reported one. Both
 * buttons play the out animation and finish only when it ends.
 */
package com.fennovel.app.modules.misc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.views.WheelView;

import java.util.ArrayList;

/**
 * 滚轮选择
 */
public class WheelViewActivity extends BaseActivity implements View.OnClickListener {
	// 取消
	private TextView mCancle;
	// 确定
	private TextView mCommit;
	// 使用类型
	private TextView mType;
	// 子局
	private LinearLayout mBox;
	// 传入信息
	private String mTypeString;
	// 传入的数据
	private ArrayList<String> mSelectData;
	// 选择了什么
	private String mSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msic_wheelactivity);

		mTypeString = getIntent().getStringExtra("type");
		// getStringArrayListExtra returns null when the extra is missing, and both setItems and
		// the confirm fallback expect a non-empty list.
		mSelectData = getIntent().getStringArrayListExtra("selectData");

		mBox = (LinearLayout) findViewById(R.id.ll_wheelavtivity);
		WheelView box = (WheelView) findViewById(R.id.wl_wheelactivity);
		mCancle = (TextView) findViewById(R.id.tv_wheel_cancle);
		mType = (TextView) findViewById(R.id.tv_wheel_type);
		mCommit = (TextView) findViewById(R.id.tv_wheel_yes);
		// 开启动画
		Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.in);
		mBox.setAnimation(loadAnimation);

		mType.setText(mTypeString);

		mCancle.setOnClickListener(this);
		mCommit.setOnClickListener(this);

		// 设置数据
		box.setOffset(1);
		box.setItems(mSelectData);
		box.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				// Remains null until the listener fires, which confirm handles.
				mSelected = item;
			}
		});

	}

	@Override
	public void initNavigationBar() {
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(-1, -1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_wheel_cancle:
			// Cancel sets no result, so the caller receives the default RESULT_CANCELED after the
			// animation.
			closeWindown();
			break;
		case R.id.tv_wheel_yes:
			// 判断是否沒有選擇滾輪
			if (mSelected == null) {
				// Falls back to the first entry, since no selection has been recorded yet.
				mSelected = mSelectData.get(0);
			}
			// 返回选择结果
			Intent mIntent = new Intent();
			mIntent.putExtra("wheelResult", mSelected);
			setResult(RESULT_OK, mIntent);
			closeWindown();
			break;
		}
	}

	/**
	 * 关闭窗口
	 */
	private void closeWindown() {
		Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.out);
		mBox.startAnimation(loadAnimation);
		// finish runs only in onAnimationEnd, so the panel finishes sliding out before the
		// activity closes.
		loadAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}
		});
	}
}

/*
 * Shows a date picker with year, month and day wheels, all starting on today's date. Each wheel's
 * listener writes its selected text into mYear, mMonth or mDay. Confirm joins these into a
 * "yyyy-MM-dd" string, clamps the day to the chosen month's length, and returns it under
 * "wheelDateResult". The activity then plays the out animation and finishes. Tapping the outer
 * layout closes the same way without setting a result, while cancel finishes at once.
 */
package com.fennovel.app.modules.misc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.views.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 滚轮(日期选择)
 */
public class WheelDateActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Holds the last string built by confirm, which is also what gets returned.
	 */
	private String mDate;
	// 取消
	private TextView mCancle;
	// 确定
	private TextView mCommit;
	// 年月日类型
	private TextView mType;
	// 窗口父局
	private RelativeLayout mRl;
	// 子局
	private LinearLayout mLL;
	/**
	 * Seeded from today in onCreate, then replaced by wheel items, so month and day stay two-digit
	 * strings such as "03".
	 */
	private String mYear;
	private String mMonth;
	private String mDay;
	/**
	 * Upper bound is exclusive, so getData lists 2010 through 2050, which is 41 years.
	 */
	private int maxYear = 2051;
	private int minYear = 2010;
	// 当前年
	private int mCurYear;
	// 当前月
	private int mCurMonth;
	// 当前日
	private int mCurDay;
	// 年份
	private ArrayList<String> years;
	// 月份
	private ArrayList<String> months;
	// 天
	private ArrayList<String> days;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.misc_wheeldate_activity);

		// 获取系统时间
		Calendar calendar = Calendar.getInstance();
		mCurYear = calendar.get(Calendar.YEAR);
		// Seeding today's year lets confirm return a full date even if the year wheel is never
		// moved.
		mYear = mCurYear + "";

		Integer month = calendar.get(Calendar.MONTH);
		// Calendar.MONTH counts from zero, so March gives 2 and is stored as 3.
		mCurMonth = month + 1;

		// Padding makes the seed match the wheel entries "01".."12", so both sources produce the
		// same format.
		if (mCurMonth < 10) {
			mMonth = "0" + (mCurMonth) + "";
		} else {
			mMonth = mCurMonth + "";
		}

		Integer day = calendar.get(Calendar.DAY_OF_MONTH);
		mCurDay = day;

		if (mCurDay < 10) {
			mDay = "0" + mCurDay + "";
		} else {
			mDay = mCurDay + "";
		}

		mRl = (RelativeLayout) findViewById(R.id.rl_wheeldate);
		mRl.setOnClickListener(this);
		mLL = (LinearLayout) findViewById(R.id.ll_wheeldate);
		WheelView yeayWV = (WheelView) findViewById(R.id.wv_wheeldate_year);
		WheelView monthWV = (WheelView) findViewById(R.id.wv_wheeldate_month);
		WheelView dayWV = (WheelView) findViewById(R.id.wv_wheeldate_day);

		mCancle = (TextView) findViewById(R.id.tv_wheel_cancle);
		mType = (TextView) findViewById(R.id.tv_wheel_type);
		mCommit = (TextView) findViewById(R.id.tv_wheel_yes);

		// 开启动画
		Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.in);
		mLL.setAnimation(loadAnimation);

		mCancle.setOnClickListener(this);
		mCommit.setOnClickListener(this);

		// Must run before the setItems calls below, because the three lists are only created here.
		getData();

		yeayWV.setOffset(1);
		yeayWV.setItems(years);
		// Index is year minus 2010, so 2024 selects entry 14, "2024". It lands inside the list
		// only while the current year is 2010 to 2050.
		yeayWV.setSeletion(mCurYear - minYear);
		yeayWV.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				mYear = item;
			}
		});

		monthWV.setOffset(1);
		monthWV.setItems(months);
		// months.get(0) is "01", so the index is month minus one; for example month 3 selects
		// index 2.
		monthWV.setSeletion(mCurMonth - Integer.parseInt(months.get(0)));
		monthWV.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				mMonth = item;
			}
		});

		dayWV.setOffset(1);
		// The day list always has 31 entries whatever the month, so invalid days are clamped on
		// confirm instead.
		dayWV.setItems(days);
		dayWV.setSeletion(mCurDay - Integer.parseInt(days.get(0)));
		dayWV.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				mDay = item;
			}
		});
	}

	/**
	 * 获取需要项
	 */
	private void getData() {
		years = new ArrayList<String>();
		months = new ArrayList<String>();
		days = new ArrayList<String>();
		for (int i = minYear; i < maxYear; i++) {
			years.add("" + i);
		}

		for (int i = 1; i < 13; i++) {

			months.add(i < 10 ? "0" + i + "" : i + "");
		}

		for (int i = 1; i < 32; i++) {
			days.add(i < 10 ? "0" + i + "" : i + "");
		}
	}

	@Override
	public void initNavigationBar() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the backdrop closes with the out animation but sets no result.
		case R.id.rl_wheeldate:
			closeWindown();
			break;
		case R.id.tv_wheel_cancle:
			finish();
			break;
		case R.id.tv_wheel_yes:
			StringBuilder builder = new StringBuilder();

			if (mYear == null) {
				builder.append(minYear).append("-");
			} else {
				builder.append(mYear).append("-");
			}

			if (mMonth == null) {
				builder.append("01").append("-");
			} else {
				builder.append(mMonth).append("-");
			}

			if (mDay == null) {
				builder.append("01");
			} else {
				// Finds the chosen month's length. For example, 2023, "02" and day "31" give a
				// maximum of 28, so "2023-02-28" is returned.
				Calendar cal = Calendar.getInstance();
				// Clearing first leaves only the year, month and day fields set below.
				cal.clear();
				cal.set(mYear == null ? minYear : Integer.parseInt(mYear),
						(mMonth == null ? 1 : Integer.parseInt(mMonth)) - 1, 1);
				int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				builder.append(Integer.parseInt(mDay) > maxDay ? maxDay + "" : mDay);
			}

			mDate = builder.toString();
			// 返回时间
			Intent mIntent = new Intent();
			mIntent.putExtra("wheelDateResult", mDate);
			// The result is set before the closing animation, so the caller gets it once finish
			// runs.
			setResult(RESULT_OK, mIntent);
			closeWindown();
			break;
		}

	}

	// 关闭窗口
	private void closeWindown() {
		Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.out);
		mLL.startAnimation(loadAnimation);
		// finish waits for the animation's end, so the panel slides out before the activity
		// closes.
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

	@Override
	public void finish() {
		super.finish();
		// Called right after super.finish() so it applies to this activity's exit transition.
		overridePendingTransition(-1, -1);
	}

}

/*
 * Shows a DatePicker capped at the current time. The OK button hands the picked date to the
 * listener as decimal strings, with the month shifted from DatePicker's 0-based value.
 */
package com.fennovel.app.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;

/**
 * 选择日期的对话框，确定后把年、月（1-12）、日交给监听者
 */
public class DateSelectDialog extends Dialog {

	private OnBirthListener mListener;
	private DatePicker mDatePicker;

	public interface OnBirthListener {
		void onClick(String year, String month, String day);
	}

	public DateSelectDialog(Context context) {
		super(context, R.style.my_dialog);
		View view = LayoutInflater.from(context).inflate(R.layout.date_select_dialog, null);
		setContentView(view);
		mDatePicker = (DatePicker) view.findViewById(R.id.date_picker);
		// Dates after the moment the dialog is built cannot be picked.
		mDatePicker.setMaxDate(System.currentTimeMillis());
		Button ok = (Button) view.findViewById(R.id.ok);
		ok.setText(LanguageUtil.getInstance().getString("common_text_OK"));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// getMonth() is 0-based, so January arrives as "1". The values are not
					// zero-padded, for example "2020", "3", "7".
					mListener.onClick("" + mDatePicker.getYear(), "" + (mDatePicker.getMonth() + 1), "" + mDatePicker.getDayOfMonth());
				}
			}
		});
	}

	public void setBirthdayListener(OnBirthListener listener) {
		mListener = listener;
	}
}

/*
 * Shows a modal loading dialog with an animated image and an optional message, and keeps one
 * Dialog at a time. show replaces any dialog still showing, and the other methods act on the
 * current one.
 */
package com.fennovel.app.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.Functions;

public class WaitProgressDialog {

	private Dialog mDailog;

	public Dialog getPd() {
		return mDailog;
	}

	public void setPd(ProgressDialog pd) {
		this.mDailog = pd;
	}

	public void show(Activity context, CharSequence message,
			boolean isCancelBackable) {

		// A finishing activity can no longer host a new window, so nothing is shown.
		if (context.isFinishing()) {
			return;
		}
		final View v = LayoutInflater.from(context).inflate(
				R.layout.common_progress_dialog, null);
		final LinearLayout layout = (LinearLayout) v
				.findViewById(R.id.dialog_view);
		final ImageView img = (ImageView) v.findViewById(R.id.img);
		final TextView ts = (TextView) v.findViewById(R.id.tipTextView);
		// The text view is hidden when Functions.isEmpty reports the message as empty, and a null
		// message is passed to it as null.
		if (Functions.isEmpty(message == null ? null : message.toString())) {
			ts.setVisibility(View.GONE);
		} else {
			ts.setVisibility(View.VISIBLE);
		}
		// The image's background must be an AnimationDrawable, or this cast throws.
		AnimationDrawable ad = (AnimationDrawable) img.getBackground();
		ad.start();
		ts.setText(message);

		// Dismissing first closes any previous dialog before the field is overwritten.
		dismiss();
		mDailog = new Dialog(context, R.style.loading_dialog);
		mDailog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mDailog.setCancelable(isCancelBackable); // 设置点返回键关闭Dialog
		mDailog.setCanceledOnTouchOutside(false);
		mDailog.show();
	}

	// 隐藏Dialog
	public void dismiss() {
		if (mDailog != null && mDailog.isShowing()) {
			mDailog.dismiss();
		}
	}

	public boolean isShow() {
		return mDailog != null && mDailog.isShowing();
	}

	/**
	 * These two change only the current dialog; the next show sets cancelable from its argument
	 * and touch-outside back to false.
	 */
	public void setCancelable(boolean cancelable) {
		if (mDailog != null) {
			mDailog.setCancelable(cancelable);
		}
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		if (mDailog != null) {
			mDailog.setCanceledOnTouchOutside(cancel);
		}
	}

}

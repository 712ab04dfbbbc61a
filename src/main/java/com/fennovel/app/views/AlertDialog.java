/*
 * Builds a modal dialog with a message and OK and Cancel buttons, sized to 70% of the screen
 * width. A caller constructs it, calls createDialog to inflate the layout and look up the views,
 * then sets the message and listeners. Every setter uses the views found in createDialog, so
 * createDialog must run first. Button labels come from LanguageUtil.
 */
package com.fennovel.app.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;

public class AlertDialog extends Dialog {

	private Button cancel, ok;
	private TextView msg;
	private Activity mContext;

	public AlertDialog(Activity mContext, int theme) {
		super(mContext, theme);
		this.mContext = mContext;
	}

	public AlertDialog(Activity mContext) {
		this(mContext, R.style.my_dialog);
		this.mContext = mContext;

	}

	public AlertDialog createDialog() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.alert_dialog, null);

		setContentView(view);

		final Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Example: a 1080-pixel-wide display gives (int)(1080 * 0.7) = 756 pixels; the cast drops
		// any fraction.
		lp.width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.7);
		window.setAttributes(lp);

		msg = (TextView) view.findViewById(R.id.msg);
		cancel = (Button) view.findViewById(R.id.cancel);
		ok = (Button) view.findViewById(R.id.ok);

		ok.setText(LanguageUtil.getInstance().getString("common_text_OK"));
		cancel.setText(LanguageUtil.getInstance().getString("common_cancel_text"));

		// Cancel dismisses by default. setCancelOnClickListener replaces that listener, so a
		// custom listener must dismiss the dialog itself if that is wanted.
		cancel.setOnClickListener(mOnClickListener);

		return this;
	}

	public void setMsg(CharSequence str) {
		msg.setText(str);
	}

	public void setCancelOnClickListener(android.view.View.OnClickListener listener) {
		cancel.setOnClickListener(listener);
	}

	public void setOkOnClickListener(android.view.View.OnClickListener listener) {
		ok.setOnClickListener(listener);
	}

	public void setOkButtonText(String text){
		ok.setText(text);
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			default:
				break;
			}

			// Whatever view was clicked, the dialog is dismissed.
			AlertDialog.this.dismiss();
		}
	};
}

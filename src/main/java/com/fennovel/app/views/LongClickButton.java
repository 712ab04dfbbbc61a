/*
 * After a long press, posts a runnable that calls repeatAction and reposts itself every
 * REPEAT_INTERVAL ms while the button stays pressed. Releasing the button ends the loop at the
 * next tick.
 */
package com.fennovel.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * 长按时每 100 ms 重复一次动作，松开停止
 */
public class LongClickButton extends Button {

	private static final long REPEAT_INTERVAL = 100;
	private LongClickRepeatListener mRepeatListener;

	public interface LongClickRepeatListener {
		void repeatAction();
	}

	public LongClickButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				post(mRepeat);
				// Returning true consumes the long press, so no ordinary click is fired on
				// release.
				return true;
			}
		});
	}

	private final Runnable mRepeat = new Runnable() {
		@Override
		public void run() {
			// A null listener also ends the loop, even while the button is still pressed.
			if (isPressed() && mRepeatListener != null) {
				mRepeatListener.repeatAction();
				postDelayed(this, REPEAT_INTERVAL);
			}
		}
	};

	public void setLongClickRepeatListener(LongClickRepeatListener listener) {
		mRepeatListener = listener;
	}
}

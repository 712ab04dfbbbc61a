/*
 * A message dialog whose content view is built in createHint. setTitle and setMsg write into the
 * TextViews found there, and OK dismisses the dialog.
 */
package com.fennovel.app.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;

/**
 * 提示框：标题、内容和一个确定按钮
 */
public class HintDialog extends Dialog {

	private TextView title, msg;
	private Context mContext;

	public HintDialog(Context mContext) {
		super(mContext, R.style.my_dialog);
		this.mContext = mContext;
	}

	/**
	 * 须在 setTitle、setMsg 之前调用
	 */
	public HintDialog createHint() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.hint_dialog, null);
		setContentView(view);
		title = (TextView) view.findViewById(R.id.title);
		msg = (TextView) view.findViewById(R.id.msg);
		Button ok = (Button) view.findViewById(R.id.ok);
		ok.setText(LanguageUtil.getInstance().getString("common_text_OK"));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return this;
	}

	/**
	 * A String argument selects this overload over Dialog's own setTitle, so the text goes to the
	 * layout's title view. Before createHint, title is null and this throws a
	 * NullPointerException.
	 */
	public void setTitle(String str) {
		title.setText(str);
	}

	public void setMsg(String str) {
		msg.setText(str);
	}
}

/*
 * Builds an input dialog around one layout that is inflated per Builder. The setters write text
 * straight into that layout's views and store the listeners. create() wraps the same layout in a
 * new CustomDialog and attaches a click handler to each of the three buttons. Each handler
 * forwards the click to its stored listener, passing the dialog and a DialogInterface button
 * constant.
 */
package com.fennovel.app.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fennovel.app.R;

/**
 * 带输入框的对话框：标题、输入内容、取消和确定按钮；按钮点击不会自动关闭对话框
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, R.style.my_dialog);
    }

    /**
     * Setters may run in any order before create(). A text setter called after create() still
     * changes the shown views, because the dialog displays this same layout. A listener set after
     * create() is not picked up, because bind captured the earlier value.
     */
    public static class Builder {
        private Context context;
        public View layout;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener cleanListener;

        public Builder(Context context) {
            this.context = context;
            // Inflated once with no parent, and every setter and create() work on this same view
            // tree.
            layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
        }

        public Builder setTitle(String title) {
            ((TextView) layout.findViewById(R.id.title)).setText(title);
            return this;
        }

        public Builder setMessage(String message) {
            ((TextView) layout.findViewById(R.id.message)).setText(message);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            ((TextView) layout.findViewById(R.id.positiveButton)).setText(text);
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            ((TextView) layout.findViewById(R.id.negativeButton)).setText(text);
            negativeListener = listener;
            return this;
        }

        /** 输入框旁的清除按钮，设置后才显示 */
        public Builder setContentClean(DialogInterface.OnClickListener listener) {
            // The clean button stays hidden unless this is called. bind still attaches a handler
            // to it, and that handler does nothing while cleanListener is null.
            layout.findViewById(R.id.content_clean).setVisibility(View.VISIBLE);
            cleanListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            dialog.setContentView(layout);
            bind(dialog, R.id.positiveButton, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, R.id.negativeButton, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            // The clean button reports BUTTON_NEUTRAL, so a listener shared by several buttons can
            // tell them apart by its which argument.
            bind(dialog, R.id.content_clean, cleanListener, DialogInterface.BUTTON_NEUTRAL);
            return dialog;
        }

        /**
         * Captures the listener value at create() time. A null listener leaves a click handler
         * that does nothing, rather than no handler at all.
         */
        private void bind(final CustomDialog dialog, int id, final DialogInterface.OnClickListener listener, final int which) {
            layout.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}

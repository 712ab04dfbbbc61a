/*
 * A shared singleton with trimmed-text emptiness and length checks for form TextViews.
 */
package com.fennovel.app.common;

import android.widget.TextView;

/**
 * 表单检查
 */
public class CheckForm {
    private static CheckForm mInstance = new CheckForm();

    public static CheckForm getInstance() {
        return mInstance;
    }

    /** 内容为空（去掉首尾空格）时为 true */
    public boolean isEmpty(TextView view) {
        return view.getText().toString().trim().length() == 0;
    }

    /** 任一为空时为 true */
    public boolean isEmptys(TextView... views) {
        for (TextView view : views) {
            if (isEmpty(view)) {
                return true;
            }
        }
        return false;
    }

    /** 长度不超过 max 时为 true */
    public boolean isGreater(int max, TextView view) {
        // True when the trimmed length is within max: with max 6, "abc" gives true and "abcdefg"
        // gives false.
        return max >= view.getText().toString().trim().length();
    }
}

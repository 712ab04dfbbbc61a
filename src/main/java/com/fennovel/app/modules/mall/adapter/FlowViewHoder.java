/*
 * Holds the text views and the progress bar of one data plan row, so an adapter can fill them
 * without looking them up again.
 */
package com.fennovel.app.modules.mall.adapter;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 流量套餐条目
 */
class FlowViewHoder {
    TextView mLimitTime;
    TextView mData;
    TextView mOverplusHint;
    TextView mOverplus;
    TextView mUsed;
    TextView mAll;
    ProgressBar mProgressBar;
}

/*
 * Keeps references to a row's two text views; no logic.
 */
package com.fennovel.app.modules.map.adapter;

import android.widget.TextView;

/**
 * 搜索建议列表的一行：地点名称和地址
 */
class SertchNearestViewHolder {
    TextView mBigAddress;
    TextView mSmallAddress;
}

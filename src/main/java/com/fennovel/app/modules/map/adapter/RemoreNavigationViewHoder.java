/*
 * Keeps references to one row's container, button and two text views; no logic.
 */
package com.fennovel.app.modules.map.adapter;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 远程导航地点列表的一行
 */
class RemoreNavigationViewHoder {
    RelativeLayout mItem;
    Button mOk;
    TextView mName;
    TextView mAddress;
}

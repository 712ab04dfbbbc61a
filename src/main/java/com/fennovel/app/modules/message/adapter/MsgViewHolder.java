/*
 * Holds a row's child views, found once by MsgAdapter and reused on each bind.
 */
package com.fennovel.app.modules.message.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class MsgViewHolder {
    TextView mTime;
    TextView mMsg;
    TextView statusName;
    ImageView mImage;
    CheckBox cb_checkbox;
    LinearLayout ll_checkbox_group;
    ImageView phone_img;
}

/*
 * Holds the views of one trip-history row, filled once by
 * TrackHistoryAdapter.createAndBindViewHolder and reused on every bind.
 */
package com.fennovel.app.modules.map.adapter;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

class TrackHistoryViewHoder {
    TextView start_text_time;
    TextView start_address;
    TextView end_text_time;
    TextView end_address;
    TextView distance_text;
    CheckBox cb_checkbox;
    LinearLayout ll_checkbox_group;
    LinearLayout right_layout;

}

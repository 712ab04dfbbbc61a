/*
 * Plain public fields for one firmware list row: a layout, two images and five text views, all set
 * and read by callers.
 */
package com.fennovel.app.modules.remote.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 固件列表条目
 */
public class FirmwareViewHolder {
    public View opration_layout;
    public ImageView file_icon, file_state;
    public TextView file_name, file_creation, file_sync_del_btn, file_size, file_sync_updata_btn;
}

/*
 * Plain public fields for one local media library row: a text, an avatar image, the main layout, a
 * checkbox, and delete and share buttons.
 */
package com.fennovel.app.modules.remote.adapter;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 本地媒体库一行的控件
 */
public class LocalMediaLibraryViewHolder {
    public TextView mText;
    public ImageView mAvatar;
    public LinearLayout mMain;
    public CheckBox mCheckBox;
    public Button mDelete;
    public Button mShare;
}

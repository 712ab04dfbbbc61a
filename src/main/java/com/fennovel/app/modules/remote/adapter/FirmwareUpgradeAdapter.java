/*
 * Binds local firmware files, wrapped as FirewareFilebean, to expandable list rows that show the
 * name, formatted size, modified time and delete and upgrade buttons. The adapter's context must
 * be a FirmwareUpgradeActivity, because every row casts it to that type. Both buttons first store
 * the row's absPath in the activity's filePath field and then call the activity's showDelDialog or
 * uploadFile. Because the path passes through that one shared field, those activity methods act on
 * whichever row was clicked last.
 */
package com.fennovel.app.modules.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.DateToStringUtils;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.entitys.FirewareFilebean;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.app.modules.remote.FirmwareUpgradeActivity;

public class FirmwareUpgradeAdapter extends BaseViewHolderAdapter<FirewareFilebean, FirmwareViewHolder> {


    public FirmwareUpgradeAdapter(Context cxt, ImageHelper mHelper) {
        super(cxt,  mHelper);
    }

    @Override
    public View createItemView(LayoutInflater inflater, int pos) {
        return inflater.inflate(R.layout.file_updata_apk_list_item, null);
    }

    @Override
    public FirmwareViewHolder createAndBindViewHolder(View itemView, int pos) {
        // Views are looked up directly with findViewById, unlike the annotation injection
        // FileSyncAdapter uses.
        FirmwareViewHolder holder = new FirmwareViewHolder();

        holder.opration_layout = itemView.findViewById(R.id.opration_layout);
        holder.file_icon = (ImageView) itemView.findViewById(R.id.file_icon);
        holder.file_state = (ImageView) itemView.findViewById(R.id.file_state);
        holder.file_name = (TextView) itemView.findViewById(R.id.file_name);
        holder.file_creation = (TextView) itemView.findViewById(R.id.file_creation);
        holder.file_sync_del_btn = (TextView) itemView.findViewById(R.id.file_sync_del_btn);
        holder.file_size = (TextView) itemView.findViewById(R.id.file_size);
        holder.file_sync_updata_btn = (TextView) itemView.findViewById(R.id.file_sync_updata_btn);
        return holder;
    }

    @Override
    public void bindDataToView(final FirmwareViewHolder holder, final FirewareFilebean fileBean, int pos) {
        // Throws ClassCastException when the adapter was created with any other Context.
        final FirmwareUpgradeActivity activity = (FirmwareUpgradeActivity)mCtx;
        // isopen decides both whether the button row is shown and which expand arrow is drawn.
        if (fileBean.isopen) {
            holder.opration_layout.setVisibility(View.VISIBLE);
            holder.file_state.setImageResource(R.drawable.file_expand_open);
        } else {
            holder.opration_layout.setVisibility(View.GONE);
            holder.file_state.setImageResource(R.drawable.file_expand_close);
        }
        holder.file_name.setText(fileBean.file.getName());
        holder.file_icon.setImageResource(R.drawable.default_file_icon);
        // The size comes from File.length(), which is 0 for a file that does not exist.
        holder.file_size.setText(AppUtil.formateFileSize(fileBean.file.length()));
        holder.file_creation.setText(DateToStringUtils.longToDateFormat(fileBean.file.lastModified(), "yyyy-MM-dd HH:mm") + " 更新");
        holder.file_sync_del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.filePath = fileBean.absPath;
                activity.showDelDialog();
            }
        });

        holder.file_sync_updata_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.filePath = fileBean.absPath;
                // The upgrade button is disabled before uploadFile is called, so a second tap
                // cannot start another upload from this row.
                activity.enableButton(holder.file_sync_updata_btn, false);
                activity.uploadFile();
            }
        });
    }

}

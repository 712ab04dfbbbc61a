/*
 * Renders each fence as a row showing its name, radius and device count, with edit, devices and
 * delete buttons. Edit and devices start FenceAddOrEditActivity or DeviceAddedActivity for a
 * result, with the fence bean under "geobean". Delete asks for confirmation first and then sends
 * the delete request, and the response goes to the handler the owner passed in.
 */
package com.fennovel.app.modules.map.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.entitys.GEOBean_New;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.app.modules.map.DeviceAddedActivity;
import com.fennovel.app.modules.map.FenceAddOrEditActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.AlertDialog;

/**
 * 围栏列表：修改围栏、选择围栏的设备（请求码 101，返回 99 时列表刷新）、删除围栏
 */
public class FenceMangerAdapter extends BaseViewHolderAdapter<GEOBean_New, FenceMangerAdapter.ViewHolder> {

    /**
     * The delete response goes only to this handler; the adapter itself never removes the row.
     */
    private ObjectHttpResponseHandler<PackageModel> mDeleteHandler;

    public FenceMangerAdapter(Context context, ImageHelper imageHelper, ObjectHttpResponseHandler<PackageModel> deleteHandler) {
        super(context, imageHelper);
        mDeleteHandler = deleteHandler;
    }

    @Override
    public View createItemView(LayoutInflater inflater, int position) {
        // With a null parent, the row root's layout params from the XML are not applied.
        return inflater.inflate(R.layout.fence_manager_item, null);
    }

    @Override
    public ViewHolder createAndBindViewHolder(View view, int position) {
        ViewHolder holder = new ViewHolder();
        holder.mName = (TextView) view.findViewById(R.id.fence_name);
        holder.mInfo = (TextView) view.findViewById(R.id.fence_info);
        holder.mEdit = (Button) view.findViewById(R.id.fence_edit);
        holder.mDevices = (Button) view.findViewById(R.id.fence_devices);
        holder.mDelete = (Button) view.findViewById(R.id.fence_delete);
        // Button texts are set once per created row, because they are the same for every fence.
        holder.mEdit.setText(R.string.fence_revision);
        holder.mDevices.setText(R.string.fence_devices);
        holder.mDelete.setText(R.string.fence_delete);
        return holder;
    }

    @Override
    public void bindDataToView(ViewHolder holder, final GEOBean_New bean, int position) {
        holder.mName.setText(bean.fenName);
        // The radius is cast to an int, so a fractional part is dropped, and a null configureList
        // counts as zero devices.
        holder.mInfo.setText(mCtx.getString(R.string.fence_info, (int) bean.radius,
                bean.configureList == null ? 0 : bean.configureList.size()));
        // Listeners are replaced on every bind, so a recycled row acts on the fence it now shows,
        // not the one it showed before.
        holder.mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(FenceAddOrEditActivity.class, bean);
            }
        });
        holder.mDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(DeviceAddedActivity.class, bean);
            }
        });
        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter context is cast to Activity here and in start, so it must be an
                // Activity.
                final AlertDialog dialog = new AlertDialog((Activity) mCtx).createDialog();
                dialog.setMsg(mCtx.getString(R.string.sure_for_fence_delete, bean.fenName));
                dialog.setOkOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the request is sent, and the handler alone
                        // deals with the outcome.
                        dialog.dismiss();
                        RequestApi.setting.deleteGeozone(mCtx, bean.fenceId, mDeleteHandler);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Request code 101 lets the owning activity recognise results from both the edit screen and
     * the devices screen.
     */
    private void start(Class<?> cls, GEOBean_New bean) {
        Intent intent = new Intent(mCtx, cls);
        intent.putExtra("geobean", bean);
        ((Activity) mCtx).startActivityForResult(intent, 101);
    }

    static class ViewHolder {
        TextView mName;
        TextView mInfo;
        Button mEdit;
        Button mDevices;
        Button mDelete;
    }
}

/*
 * Shows a list of alarm types, each with a checkbox for whether that alarm is received, and passes
 * checkbox taps to the owning settings activity. The activity decides what a tap does and can
 * write the new value back with setAppconfig, so a later bind of that row shows the stored state.
 */
package com.fennovel.app.modules.setting.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.entitys.AlarmReceiveEntity;
import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.app.modules.setting.AlarmReceiveSettingActivity;

public class AlarmReceiveSettingAdapter extends BaseViewHolderAdapter<AlarmReceiveEntity,AlarmReceiveSettingAdapter.ViewHolder>{
    private AlarmReceiveSettingActivity mActivity;
    public AlarmReceiveSettingAdapter(AlarmReceiveSettingActivity context) {
        super(context, null);
        this.mActivity = context;
    }

    @Override
    public View createItemView(LayoutInflater inflater, int type) {
        return inflater.inflate(R.layout.alarm_receive_setting_item, null);
    }

    @Override
    public ViewHolder createAndBindViewHolder(View view, int position) {
        ViewHolder holder = new ViewHolder();
        holder.alarmType = (TextView)view.findViewById(R.id.alarm_receive_setting_item_tv);
        holder.alarmStatu = (CheckBox)view.findViewById(R.id.alarm_receive_setting_item_cb);
        return holder;
    }

    @Override
    public void bindDataToView(ViewHolder holder, final AlarmReceiveEntity pEntity, final int position) {
        holder.alarmType.setText(pEntity.getValue());
        // Only the exact string "0" leaves the box unchecked; "1", any other value or a null
        // config shows it checked.
        if ("0".equals(pEntity.getAppConfig())){
            holder.alarmStatu.setChecked(false);
        }else{
            holder.alarmStatu.setChecked(true);
        }
        // A new listener is set on every bind, so a view bound again reports the entity, position
        // and checkbox of its current row rather than an earlier one.
        holder.alarmStatu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.onAlarmClick(pEntity,position,holder.alarmStatu);
            }
        });
    }

    public void setAppconfig(int position,String appConfig){
        // Changes the entity held in the adapter's list in place; this call does not notify the
        // list, so the row keeps its look until it is bound again.
        mDatas.get(position).setAppConfig(appConfig);
    }

     class ViewHolder{
        TextView alarmType;
        CheckBox alarmStatu;
    }
}

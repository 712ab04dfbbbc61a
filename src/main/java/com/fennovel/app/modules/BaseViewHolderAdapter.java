package com.fennovel.app.modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.common.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：子类建行视图、建并绑定 ViewHolder、把数据填进 ViewHolder
 */
public abstract class BaseViewHolderAdapter<T, VH> extends BaseAdapter {
    protected Context mContext;
    protected ImageHelper mImageHelper;
    protected LanguageUtil mLanguageUtil = LanguageUtil.getInstance();
    private List<T> mData = new ArrayList<T>();

    public BaseViewHolderAdapter(Context context, ImageHelper imageHelper) {
        this.mContext = context;
        this.mImageHelper = imageHelper;
    }

    public abstract View createItemView(LayoutInflater inflater, int pos);

    public abstract VH createAndBindViewHolder(View v, int pos);

    public abstract void bindDataToView(VH holder, T data, int pos);

    public void setData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
    }

    public void addData(List<T> data) {
        mData.addAll(data);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        if (convertView == null) {
            convertView = createItemView(LayoutInflater.from(mContext), position);
            holder = createAndBindViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        bindDataToView(holder, getItem(position), position);
        return convertView;
    }
}

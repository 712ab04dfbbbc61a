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
 * 列表适配器基类：子类建行视图、建 ViewHolder、把数据绑到 ViewHolder；行视图用 tag 复用 ViewHolder
 */
public abstract class BaseViewHolderAdapter<T, VH> extends BaseAdapter {
    protected Context mCtx;
    protected ImageHelper mImageLoader;
    protected LanguageUtil mLanguageUtil = LanguageUtil.getInstance();
    private LayoutInflater mInflater;
    private List<T> mData = new ArrayList<T>();

    public BaseViewHolderAdapter(Context context, ImageHelper imageHelper) {
        mCtx = context;
        mImageLoader = imageHelper;
        mInflater = LayoutInflater.from(context);
    }

    public abstract View createItemView(LayoutInflater inflater, int itemType);

    public abstract VH createAndBindViewHolder(View view, int itemType);

    public abstract void bindDataToView(VH holder, T model, int position);

    /** 替换数据（null 为空列表），需调用 notifyDataSetChanged 刷新 */
    public void setData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
    }

    public void addData(List<T> data) {
        if (data != null) {
            mData.addAll(data);
        }
    }

    public List<T> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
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
            int type = getItemViewType(position);
            convertView = createItemView(mInflater, type);
            holder = createAndBindViewHolder(convertView, type);
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        bindDataToView(holder, mData.get(position), position);
        return convertView;
    }
}

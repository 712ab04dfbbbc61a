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
 * 列表适配器基类：子类建行视图、建 ViewHolder（存于行视图的 tag）、把数据绑定到 ViewHolder
 */
public abstract class BaseViewHolderAdapter<T, VH> extends BaseAdapter {
    protected Context mContext;
    protected ImageHelper mImageHelper;
    protected LanguageUtil mLanguageUtil = LanguageUtil.getInstance();
    protected List<T> mDatas = new ArrayList<T>();
    private LayoutInflater mLayoutInflater;

    public BaseViewHolderAdapter(Context context, ImageHelper imageHelper) {
        mContext = context;
        mImageHelper = imageHelper;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public abstract View createItemView(LayoutInflater inflater, int type);

    public abstract VH createAndBindViewHolder(View view, int type);

    public abstract void bindDataToView(VH holder, T data, int position);

    public void setData(List<T> datas) {
        mDatas = datas == null ? new ArrayList<T>() : new ArrayList<T>(datas);
        notifyDataSetChanged();
    }

    public void addData(List<T> datas) {
        if (datas != null) {
            mDatas.addAll(datas);
        }
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mDatas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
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
            convertView = createItemView(mLayoutInflater, getItemViewType(position));
            holder = createAndBindViewHolder(convertView, getItemViewType(position));
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        bindDataToView(holder, mDatas.get(position), position);
        return convertView;
    }
}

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
 * 列表适配器基类：子类创建条目视图、ViewHolder，并把数据绑定到视图
 */
public abstract class BaseViewHolderAdapter<T, VH> extends BaseAdapter {
    protected Context mCtx;
    protected ImageHelper mImageLoader;
    protected LanguageUtil mLanguageUtil = LanguageUtil.getInstance();
    protected List<T> mDatas = new ArrayList<T>();

    public BaseViewHolderAdapter(Context context, ImageHelper imageHelper) {
        mCtx = context;
        mImageLoader = imageHelper;
    }

    public abstract View createItemView(LayoutInflater inflater, int position);

    public abstract VH createAndBindViewHolder(View view, int position);

    public abstract void bindDataToView(VH holder, T item, int position);

    /** 替换数据（保留调用方的列表对象） */
    public void setData(List<T> list) {
        mDatas = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    /** 追加数据（分页） */
    public void addData(List<T> list) {
        if (list != null) {
            mDatas.addAll(list);
        }
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mDatas;
    }

    public List<T> getList() {
        return mDatas;
    }

    public void removeItem(T item) {
        mDatas.remove(item);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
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
            convertView = createItemView(LayoutInflater.from(mCtx), position);
            holder = createAndBindViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        bindDataToView(holder, getItem(position), position);
        return convertView;
    }
}

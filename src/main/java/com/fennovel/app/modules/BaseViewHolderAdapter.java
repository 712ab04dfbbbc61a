/*
 * Implements the ListView view-holder pattern once for all subclasses. getView inflates a row and
 * builds its holder only when no recycled view is passed in, stores the holder as the view's tag,
 * and binds the current item on every call. The data lives in one mutable list: setData replaces
 * it, addData extends it and removeItem shrinks it, and each of them refreshes the list
 * afterwards.
 */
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
 * 列表适配器基类：子类建行视图和 ViewHolder，并把一条数据绑定到 ViewHolder 上。
 * @param <T> 数据类型
 * @param <VH> ViewHolder 类型
 */
public abstract class BaseViewHolderAdapter<T, VH> extends BaseAdapter {
    protected Context mCtx;
    protected ImageHelper mImageLoader;
    protected LanguageUtil mLanguageUtil;
    /**
     * setData keeps this non-null by substituting an empty list for null, so getCount and addData
     * can use it directly.
     */
    protected List<T> mDatas = new ArrayList<T>();

    public BaseViewHolderAdapter(Context context, ImageHelper imageHelper) {
        mCtx = context;
        mImageLoader = imageHelper;
        mLanguageUtil = LanguageUtil.getInstance();
    }

    /** 建一行的视图 */
    public abstract View createItemView(LayoutInflater inflater, int position);

    /** 建 ViewHolder 并找到其中的控件 */
    public abstract VH createAndBindViewHolder(View view, int position);

    /** 把数据显示到 ViewHolder 上 */
    public abstract void bindDataToView(VH holder, T item, int position);

    /** 替换数据（保存同一个列表）并刷新列表 */
    public void setData(List<T> list) {
        // A null argument clears the adapter. A non-null list is used as it is, so later addData
        // calls append into the caller's own list, and that list must therefore be mutable.
        mDatas = list != null ? list : new ArrayList<T>();
        notifyDataSetChanged();
    }

    /** 在末尾加入数据（分页） */
    public void addData(List<T> list) {
        if (list != null) {
            mDatas.addAll(list);
        }
        notifyDataSetChanged();
    }

    public List<T> getList() {
        return mDatas;
    }

    public List<T> getData() {
        return mDatas;
    }

    public void removeItem(T item) {
        mDatas.remove(item);
        notifyDataSetChanged();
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
        // Row ids are positions, so an item's id changes when items before it are removed or
        // inserted.
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        // Only a fresh row runs the two abstract factory methods. A recycled row reuses the holder
        // saved in its tag, which is why the cast below is unchecked.
        if (convertView == null) {
            convertView = createItemView(LayoutInflater.from(mCtx), position);
            holder = createAndBindViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        // Binding runs for fresh and recycled rows alike, so bindDataToView must set every piece
        // of view state, listeners included, rather than rely on defaults.
        bindDataToView(holder, mDatas.get(position), position);
        return convertView;
    }
}

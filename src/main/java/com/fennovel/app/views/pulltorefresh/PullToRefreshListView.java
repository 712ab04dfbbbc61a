/*
 * Adapts a platform ListView to the pull-to-refresh base. The inner list is built with the base's
 * header and footer layouts already attached as non-selectable rows. The list answers whether it
 * sits exactly at its top or its bottom, so the base knows when a pull may begin. Both checks
 * treat a missing or empty adapter as ready, and the public methods pass straight through to the
 * inner list.
 */
package com.fennovel.app.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的 ListView；顶部加载中占列表第 0 行，数据从第 1 行起
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // 布局里写的 ListView 属性（分隔线等）交给内部的 ListView
        ListView listView = new ListView(context, attrs);
        // Gives the inner list the fixed id android.R.id.list, so code can look it up by that id.
        listView.setId(android.R.id.list);
        // The header is added before any adapter is set, so it holds position 0 and data rows
        // begin at 1; false keeps it from being selected.
        listView.addHeaderView(mHeaderLayout, null, false);
        listView.addFooterView(mFooterLayout, null, false);
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView listView = getRefreshableView();
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        if (listView.getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = listView.getChildAt(0);
        // Ready only when the first row has not scrolled above the top padding; a child top of -3
        // with padding 0 means partly scrolled, so no pull.
        return first == null || first.getTop() >= listView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView listView = getRefreshableView();
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        int last = listView.getLastVisiblePosition();
        if (last < listView.getCount() - 1) {
            return false;
        }
        // The child index is the adapter position minus the first visible position, because only
        // visible rows exist as children.
        View lastChild = listView.getChildAt(last - listView.getFirstVisiblePosition());
        return lastChild == null || lastChild.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /** 加在顶部加载中之后 */
    public void addHeaderView(View view) {
        getRefreshableView().addHeaderView(view);
    }
}

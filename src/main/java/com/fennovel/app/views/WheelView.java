/*
 * A vertical picker built from one TextView row per item, plus mOffset blank rows above and below,
 * inside a ScrollView. Row i + mOffset holds item i, so item i sits in the middle visible row when
 * scrollY equals i * mItemHeight. onScrollChanged turns the scroll offset into mSelectedIndex, and
 * refreshColors highlights that row. When the finger lifts, a delayed task snaps to the row and
 * reports the selection. setOffset must come before setItems, because setItems builds the rows and
 * sets the height.
 */
package com.fennovel.app.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennovel.app.common.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：上下各留 offset 个空行，松手后停到最近的一项并回调
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    /**
     * The single child a ScrollView allows; it holds every row, blank ones included.
     */
    private LinearLayout mViews;
    private List<String> mItems = new ArrayList<String>();
    private int mOffset = 1;
    private int mItemHeight;
    private int mSelectedIndex;
    private OnWheelViewListener mListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        // Row height is fixed at 40 dp, and every snap position is a multiple of it.
        mItemHeight = Functions.dp2px(context, 40);
        mViews = new LinearLayout(context);
        mViews.setOrientation(LinearLayout.VERTICAL);
        addView(mViews);
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public void setItems(List<String> items) {
        // The given list is kept as is rather than copied, and a null list becomes empty.
        mItems = items == null ? new ArrayList<String>() : items;
        mViews.removeAllViews();
        for (int i = 0; i < mOffset; i++) {
            mViews.addView(item(""));
        }
        for (String s : mItems) {
            mViews.addView(item(s));
        }
        for (int i = 0; i < mOffset; i++) {
            mViews.addView(item(""));
        }
        fitHeight();
        // Selection resets to the first item. With no items, setSeletion returns early and the old
        // index stays.
        setSeletion(0);
    }

    private TextView item(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mItemHeight));
        return tv;
    }

    private void fitHeight() {
        if (getLayoutParams() != null) {
            // Shows 2*offset+1 rows: with offset 1, three rows of 40 dp. This is skipped when the
            // view has no layout params yet.
            getLayoutParams().height = mItemHeight * (mOffset * 2 + 1);
        }
    }

    public void setSeletion(final int index) {
        // An out-of-range index is ignored and nothing scrolls.
        if (index < 0 || index >= mItems.size()) {
            return;
        }
        mSelectedIndex = index;
        refreshColors();
        // Posted so the scroll happens after layout, once the content is tall enough to reach that
        // position.
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, index * mItemHeight);
            }
        });
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Rounds to the nearest row. Example: row height 120 px and t = 190 give round(1.58) = 2.
        // With no items, min gives -1 and max lifts it to 0.
        mSelectedIndex = Math.max(0, Math.min(mItems.size() - 1, Math.round((float) t / mItemHeight)));
        refreshColors();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // 松手后停到最近的一项
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads mSelectedIndex when the task runs, 200 ms after the finger lifts, then
                    // aligns scrollY to that row.
                    smoothScrollTo(0, mSelectedIndex * mItemHeight);
                    // The size check covers an empty list, where mSelectedIndex is 0 but no item
                    // exists.
                    if (mListener != null && mSelectedIndex < mItems.size()) {
                        mListener.onSelected(mSelectedIndex, mItems.get(mSelectedIndex));
                    }
                }
            }, 200);
        }
        return handled;
    }

    /**
     * Child i shows item i - mOffset, so the highlight goes to child mSelectedIndex + mOffset and
     * blank rows are never highlighted.
     */
    private void refreshColors() {
        for (int i = 0; i < mViews.getChildCount(); i++) {
            ((TextView) mViews.getChildAt(i)).setTextColor(i == mSelectedIndex + mOffset ? Color.BLACK : Color.LTGRAY);
        }
    }
}

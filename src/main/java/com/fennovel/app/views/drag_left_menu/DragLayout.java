/*
 * Treats child 0 as a menu and child 1 as content. Opening shows the menu and shifts the content
 * right by 70% of the layout width; closing hides the menu and moves the content back.
 * onInterceptTouchEvent watches each gesture: a down inside a visible ignored view disables
 * dragging for that gesture. A horizontal move of more than 60 px in the matching direction takes
 * the touch, after which onTouchEvent switches the state.
 */
package com.fennovel.app.views.drag_left_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧滑菜单：第一个子视图是菜单，第二个是内容；向右滑动或 open() 打开菜单，
 * 被忽略的视图（如地图）上的滑动不拖动菜单
 */
public class DragLayout extends FrameLayout {
    private List<View> mIgnoredViews = new ArrayList<View>();
    private boolean mOpened;
    private float mDownX;

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void open(boolean animate) {
        mOpened = true;
        layoutContent();
    }

    public void close(boolean animate) {
        mOpened = false;
        layoutContent();
    }

    public boolean isOpen() {
        return mOpened;
    }

    public void addIgnoredView(View view) {
        mIgnoredViews.add(view);
    }

    public void removeIgnoredView(View view) {
        mIgnoredViews.remove(view);
    }

    /**
     * Expects at least two children, the menu first and the content second.
     */
    private void layoutContent() {
        View menu = getChildAt(0);
        View content = getChildAt(1);
        menu.setVisibility(mOpened ? VISIBLE : INVISIBLE);
        // Uses the current width, so opening before layout, when the width is 0, leaves the
        // content in place.
        content.setTranslationX(mOpened ? getWidth() * 0.7f : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // -1 marks a gesture that began on an ignored view. The x position of a down inside
            // this layout is never negative, so mDownX >= 0 means dragging is allowed.
            mDownX = isIgnored(ev) ? -1 : ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && mDownX >= 0) {
            float dx = ev.getX() - mDownX;
            // A rightward drag past 60 px opens a closed menu and a leftward one closes an open
            // menu; other moves stay with the children.
            return (!mOpened && dx > 60) || (mOpened && dx < -60);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE && mDownX >= 0) {
            float dx = ev.getX() - mDownX;
            if (!mOpened && dx > 60) {
                open(true);
            } else if (mOpened && dx < -60) {
                close(true);
            }
        }
        // Consumes every event that reaches here, including downs no child took, so later moves of
        // the same gesture also come here.
        return true;
    }

    private boolean isIgnored(MotionEvent ev) {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        for (View view : mIgnoredViews) {
            int[] v = new int[2];
            view.getLocationOnScreen(v);
            // Event coordinates are relative to this layout; adding its screen position makes them
            // comparable with each ignored view's screen bounds.
            float x = ev.getX() + loc[0], y = ev.getY() + loc[1];
            // Views that are not shown never block a drag.
            if (view.isShown() && x >= v[0] && x < v[0] + view.getWidth() && y >= v[1] && y < v[1] + view.getHeight()) {
                return true;
            }
        }
        return false;
    }
}

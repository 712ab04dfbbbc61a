/*
 * Wraps a view supplied by the subclass in a vertical LinearLayout and turns vertical drags at its
 * edges into refresh requests. A down records mDownY, and each move goes through checkPull. Once
 * the move passes the touch slop and the subclass reports it is at the top (or, in BOTH mode, at
 * the bottom), checkPull sets mPulling and the active end, and onInterceptTouchEvent takes the
 * gesture. onTouchEvent then shows that end's spinner and, on an ACTION_UP past mPullDistance,
 * enters the refreshing state and calls the listener. While refreshing, touches pass through until
 * onRefreshComplete clears the state.
 */
package com.fennovel.app.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * 下拉刷新、上拉加载的容器：顶部下拉或底部上拉超过一段距离后松手，回调 OnRefreshListener
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /** 松手时触发刷新的拉动距离（dp） */
    private static final int PULL_DISTANCE_DP = 60;

    public enum Mode {
        /** 不能拉动 */
        DISABLED,
        /** 只能下拉 */
        PULL_FROM_START,
        /** 下拉和上拉 */
        BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** 顶部、底部的加载中布局，由子类放进可刷新的控件 */
    protected final FrameLayout mHeaderLayout;
    protected final FrameLayout mFooterLayout;

    private final T mRefreshableView;
    /**
     * The minimum move before a drag counts as a pull, so taps and small jitters still reach the
     * child.
     */
    private final int mTouchSlop;
    /**
     * The pull distance converted to pixels: at density 3 it is 180 px.
     */
    private final float mPullDistance;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing;
    private boolean mHeaderShown;
    private boolean mPulling;
    private float mDownY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
        // Built before createRefreshableView, so the subclass can place them inside its view while
        // creating it.
        mHeaderLayout = createLoadingLayout(context);
        mFooterLayout = createLoadingLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The ProgressBar is child 0 of each loading layout, which setLoadingShown relies on.
     */
    private static FrameLayout createLoadingLayout(Context context) {
        FrameLayout layout = new FrameLayout(context);
        ProgressBar progress = new ProgressBar(context);
        progress.setVisibility(View.GONE);
        layout.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }

    /** 创建可刷新的控件；此时 mHeaderLayout、mFooterLayout 已建好 */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 已在顶部，可以下拉 */
    protected abstract boolean isReadyForPullStart();

    /** 已在底部，可以上拉 */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /** 本次刷新是否由下拉（顶部）发起；setRefreshing 也算下拉 */
    public boolean isHeaderShown() {
        return mHeaderShown;
    }

    /** 这里没有边缘的拉动指示箭头，设置不改变显示 */
    public void setShowIndicator(boolean showIndicator) {
    }

    /** 显示顶部的加载中；只改状态，不回调监听，调用方自己加载数据 */
    public void setRefreshing() {
        // Ignored while a refresh is running, so a repeated call does not change which end is
        // reported as shown.
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        mHeaderShown = true;
        // In DISABLED mode the refreshing state is still entered, but the spinner stays hidden.
        setLoadingShown(mHeaderLayout, mMode != Mode.DISABLED);
    }

    /** 结束刷新状态，收起加载中 */
    public void onRefreshComplete() {
        // Clears refreshing so touches are handled again, and hides both spinners whichever end
        // started the refresh.
        mRefreshing = false;
        mPulling = false;
        setLoadingShown(mHeaderLayout, false);
        setLoadingShown(mFooterLayout, false);
    }

    private static void setLoadingShown(FrameLayout layout, boolean shown) {
        layout.getChildAt(0).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing nothing is intercepted, so the child scrolls normally and no second
        // refresh can start.
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkPull(event.getY() - mDownY);
                break;
        }
        // Returning true once a pull is detected hands the rest of the gesture to onTouchEvent.
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        // Computed before the switch; for ACTION_DOWN it uses the old mDownY, but that value is
        // not read there.
        float dy = event.getY() - mDownY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 子控件没有接收按下时，由这里继续判断拉动
                mDownY = event.getY();
                mPulling = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Detects the pull here when the gesture reached this view without being
                // intercepted, for example when the child did not take the down.
                if (!mPulling) {
                    checkPull(dy);
                }
                if (mPulling) {
                    // The spinner appears as soon as a pull is detected, before the threshold is
                    // reached.
                    setLoadingShown(mHeaderShown ? mHeaderLayout : mFooterLayout, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mPulling) {
                    return true;
                }
                mPulling = false;
                // The distance is positive in the active direction: downward for the header,
                // upward for the footer. Example at density 2: mPullDistance is 120 px, so a
                // header drag ending 130 px below the down point refreshes and one ending 100 px
                // below cancels.
                float distance = mHeaderShown ? dy : -dy;
                // ACTION_CANCEL never starts a refresh; it hides the spinner like a short pull
                // does.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && distance >= mPullDistance) {
                    // The spinner stays visible and touches are passed through until
                    // onRefreshComplete.
                    mRefreshing = true;
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh(this);
                    }
                } else {
                    setLoadingShown(mHeaderShown ? mHeaderLayout : mFooterLayout, false);
                }
                return true;
        }
        return true;
    }

    private void checkPull(float dy) {
        // Downward pulls are checked first and are allowed in any enabled mode; upward pulls need
        // BOTH.
        if (dy > mTouchSlop && isReadyForPullStart()) {
            mPulling = true;
            mHeaderShown = true;
        } else if (dy < -mTouchSlop && mMode == Mode.BOTH && isReadyForPullEnd()) {
            mPulling = true;
            mHeaderShown = false;
        }
    }
}

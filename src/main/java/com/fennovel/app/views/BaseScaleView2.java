/*
 * Abstract base for a scrolling ruler view whose positions are reported as floats. Construction
 * reads min, max, tick spacing and tick height from XML, then calls initVar for subclass sizes.
 * Each draw runs the scale, line, pointer and centre hooks in that order with one Paint. A
 * Scroller, stepped by computeScroll, moves the content. setCurScale checks an integer against min
 * and max and passes it to the subclass's float scrollToScale.
 */
package com.fennovel.app.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.StyleableRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;

public abstract class BaseScaleView2 extends View {

    public interface OnScrollListener {
        public void onScaleScroll(float position, boolean fromUser,
                                  boolean isSelected);
    }

    protected int mMax;
    protected int mMin;
    protected float mCountScale;
    protected int mMidCountScale;
    protected int mRectWidth;
    protected int mRectHeight;
    protected int mScaleHeight;
    protected int mScaleMaxHeight;
    protected int mScaleScrollViewRange;
    protected int mScaleMargin;

    protected OnScrollListener mScrollListener;
    protected Scroller mScroller;

    protected int mTempScale;

    protected int mScrollLastX;
    protected int mDefScaleHeight;
    protected int mDefStrokeWidth;

    /**
     * The LF_SCALE_* constants below index into this array, so the order of the four attributes
     * must match them.
     */
    public static final int[] ATTR = new int[] {
            R.attr.lf_scale_view_min, R.attr.lf_scale_view_max,
            R.attr.lf_scale_view_margin, R.attr.lf_scale_view_height
    };
    @StyleableRes
    public static final int LF_SCALE_MIN = 0x0;
    @StyleableRes
    public static final int LF_SCALE_MAX = 0x1;
    @StyleableRes
    public static final int LF_SCALE_MARGIN = 0x2;
    @StyleableRes
    public static final int LF_SCALE_HEIGHT = 0x3;
    @StyleableRes
    public static final int LF_SCALE_CURRENT = 0x4;

    public BaseScaleView2(Context context) {
        super(context);
        init(null);
    }

    public BaseScaleView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BaseScaleView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseScaleView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    protected void init(AttributeSet attrs) {
        // Only screens wider than 720 pixels get 20-pixel ticks and 5-pixel strokes; a width of
        // exactly 720 gets 12 and 3. The tick height default applies only when the XML leaves it
        // unset.
        if (GlobalData.screenWidth > 720) {
            mDefScaleHeight = 20;
            mDefStrokeWidth = 5;
        }else {
            mDefScaleHeight = 12;
            mDefStrokeWidth = 3;
        }
        TypedArray array = getContext().obtainStyledAttributes(attrs, ATTR);
        mMin = array.getInteger(LF_SCALE_MIN, 0);
        mMax = array.getInteger(LF_SCALE_MAX, 1440);
        mScaleMargin = array
                .getDimensionPixelOffset(LF_SCALE_MARGIN, 8);
        mScaleHeight = array.getDimensionPixelOffset(LF_SCALE_HEIGHT,
                mDefScaleHeight);
        array.recycle();

        mScroller = new Scroller(getContext());

        // initVar runs inside the superclass constructor, before any subclass field initializers
        // run, so a field initializer in a subclass would overwrite values set here.
        initVar();
    }

    protected abstract void initVar();

    @Override
    protected void onDraw(Canvas canvas) {
        Paint mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(mDefStrokeWidth);
        mPaint.setAntiAlias(true);// 去锯齿
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);

        // Each hook draws over the ones before it, so the centre display is painted last and on
        // top.
        onDrawScale(canvas, mPaint);
        onDrawLine(canvas, mPaint);
        onDrawPointer(canvas, mPaint);
        onDrawCentre(canvas, mPaint);
        super.onDraw(canvas);
    }

    /**
     * 绘制中心的显示范围
     */
    protected abstract void onDrawCentre(Canvas canvas, Paint mPaint);

    /**
     * 绘制尺数
     */
    protected abstract void onDrawPointer(Canvas canvas, Paint mPaint);

    /**
     * 绘制尺子线
     */
    protected abstract void onDrawLine(Canvas canvas, Paint mPaint);

    /**
     * 绘制刻度
     */
    protected abstract void onDrawScale(Canvas canvas, Paint mPaint);

    public void setCurScale(int currentScale) {
        // The int must pass the inclusive range check and is widened to float for scrollToScale. A
        // value out of range is dropped without a redraw.
        if (currentScale >= mMin && currentScale <= mMax) {
            scrollToScale(currentScale);
            postInvalidate();
        }
    }

    /**
     * 滚动到刻度
     */
    public abstract void scrollToScale(float currentScale);

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Each step scrolls and invalidates, and the resulting draw calls computeScroll again
        // until the Scroller reports it has finished.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        }
    }

    public void smoothScrollBy(int dx, int dy) {
        // The motion is measured from where the previous one ends, so back-to-back calls stack. It
        // starts moving only once a redraw triggers computeScroll.
        mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx,
                dy);
    }

    public void smoothScrollTo(int fx, int fy) {
        // Example: if the last motion ends at x 40, smoothScrollTo(10, 0) scrolls by dx -30 and
        // moves back to 10.
        smoothScrollBy(fx - mScroller.getFinalX(), fy - mScroller.getFinalY());
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.mScrollListener = listener;
    }

}

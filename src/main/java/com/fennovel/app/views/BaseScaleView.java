/*
 * Abstract base for a scrolling ruler view whose subclasses supply the geometry and drawing.
 * Construction reads min, max, tick spacing and tick height from XML, then calls initVar for
 * subclass sizes. Each draw runs the scale, line, pointer and centre hooks in that order with one
 * Paint. A Scroller, stepped by computeScroll, moves the content. setCurScale range-checks a value
 * and passes it to the subclass's scrollToScale.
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

public abstract class BaseScaleView extends View {

    public interface OnScrollListener {
        public void onScaleScroll(int position, boolean fromUser,
                                  boolean isSelected);
    }

    protected int mMax;
    protected int mMin;
    protected int mCountScale;// 刻度数量
    protected int mMidCountScale;// 中间刻度的位置

    protected int mRectWidth;
    protected int mRectHeight;
    protected int mScaleHeight;// 刻度高度
    protected int mScaleMaxHeight;// 长刻度高度
    protected int mScaleScrollViewRange;// 屏幕刻度显示范围
    protected int mScaleMargin;// 刻度间的边距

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

    public BaseScaleView(Context context) {
        super(context);
        init(null);
    }

    public BaseScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BaseScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseScaleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    protected void init(AttributeSet attrs) {
        // Screens at least 720 pixels wide get 20-pixel ticks and 5-pixel strokes. The tick height
        // default applies only when the XML leaves lf_scale_view_height unset.
        if (GlobalData.screenWidth >= 720) {
            mDefScaleHeight = 20;
            mDefStrokeWidth = 5;
        }else {
            mDefScaleHeight = 10;
            mDefStrokeWidth = 2;
        }
        TypedArray array = getContext().obtainStyledAttributes(attrs, ATTR);
        mMin = array.getInteger(LF_SCALE_MIN, 0);
        mMax = array.getInteger(LF_SCALE_MAX, 1440);
        mScaleMargin = array
                .getDimensionPixelOffset(LF_SCALE_MARGIN, 20);
        mScaleHeight = array.getDimensionPixelOffset(LF_SCALE_HEIGHT,
                mDefScaleHeight);
        array.recycle();

        mScroller = new Scroller(getContext());

        // initVar runs inside the superclass constructor, before any subclass field initializers
        // run, so a subclass field with an initializer would overwrite what initVar set.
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

        // Later hooks paint over earlier ones, so the centre marker ends up on top of the scale,
        // line and pointer.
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
        // Both ends are inclusive; a value outside min..max is ignored, with no scroll and no
        // redraw.
        if (currentScale >= mMin && currentScale <= mMax) {
            scrollToScale(currentScale);
            postInvalidate();
        }
    }

    /**
     * 滚动到刻度
     */
    public abstract void scrollToScale(int currentScale);

    @Override
    public void computeScroll() {
        super.computeScroll();

        // While the Scroller is still moving, scrolling to its current position and invalidating
        // causes another draw, which calls computeScroll again until the motion ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        }
    }

    public void smoothScrollBy(int dx, int dy) {
        // The new motion starts from the previous motion's end point, not the current scroll
        // position, so repeated calls add up. startScroll only records the motion; nothing moves
        // until a redraw reaches computeScroll.
        mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx,
                dy);
    }

    public void smoothScrollTo(int fx, int fy) {
        // Example: if the last motion ends at x 100 and fx is 300, the view scrolls by dx 200,
        // from 100 to 300.
        smoothScrollBy(fx - mScroller.getFinalX(), fy - mScroller.getFinalY());
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.mScrollListener = listener;
    }

}

/*
 * Draws a horizontal time ruler inside a scrolling base view and reports which tick sits under its
 * centre pointer. initVar and onMeasure size the strip from the scale range and margin. They also
 * record the tick under the centre at zero scroll. onDrawScale paints hour, minor and file ticks.
 * onDrawPointer turns the scroller's final X into mCountScale, tells the scroll listener and draws
 * the pointer. Touch drags, toThisScale and the hour jumps all move the strip through
 * smoothScrollBy. On finger lift the scroller's final X is snapped to the nearest whole tick.
 */
package com.fennovel.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fennovel.app.R;
import com.fennovel.app.entitys.PlaybackFileModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 时间轴View
 */
public class HorizontalScaleScrollView extends BaseScaleView {

    /**
     * 刻度小时间距
     */
    private static final int mScaleNumber = 60;

    /**
     * 有回放文件的刻度
     */
    List<Integer> mContants = new ArrayList<Integer>();

    /**
     * Set only in onDrawPointer, when a move landed on a new tick that holds a file; it is cleared
     * again right after the listener is told.
     */
    private boolean mIsSelected = false;
    private boolean mIsHaveFile = false;
    /**
     * Raised by toThisScale or by lifting the finger and cleared after each pointer draw, so file
     * matching happens only on the draw that follows those events.
     */
    private boolean mIsSrollMove = false;

    /**
     * Starts at -1, meaning no tick has been recorded, so the first checked tick always counts as
     * a change.
     */
    private int mLastCount = -1;

    public HorizontalScaleScrollView(Context context) {
        super(context);
    }

    public HorizontalScaleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScaleScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalScaleScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initVar() {
        // One margin per scale unit: for example mMin 0, mMax 1440 and margin 10 give a 14400 px
        // strip.
        mRectWidth = (mMax - mMin) * mScaleMargin;// 刻度宽度
        mRectHeight = mScaleHeight * 8;// 控件高度
        mScaleMaxHeight = mScaleHeight * 2;// 下面标尺高度

        setLayoutParams(new ViewGroup.MarginLayoutParams(mRectWidth, mRectHeight));

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is capped at mRectHeight whatever the parent offers.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(mRectHeight, View.MeasureSpec.AT_MOST));
        mScaleScrollViewRange = getMeasuredWidth();
        // This is the tick under the centre when nothing is scrolled: a 1080 px width with margin
        // 10 gives 1080/10/2 = 54, plus mMin.
        mTempScale = mScaleScrollViewRange / mScaleMargin / 2 + mMin;
        mMidCountScale = mScaleScrollViewRange / mScaleMargin / 2 + mMin;
    }

    /**
     * 设置有回放文件的刻度
     *
     * @param list 回放文件列表
     */
    public void setContants(List<PlaybackFileModel> list) {
        mContants.clear();
        // The list must not be null, because size() is called on it; an empty list just clears the
        // marks.
        if (list.size() > 0) {
            for (PlaybackFileModel p : list) {
                mContants.add(p.getScaleNo());
            }
        }
        invalidate();
    }

    /**
     * 上一小时
     */
    public void toLastHour() {
        // If the target falls outside mMin..mMax, scrollToScale ignores it and the strip stays
        // put.
        toThisScale(mCountScale - mScaleNumber, true);
        invalidate();
    }

    /**
     * 下一小时
     */
    public void toNextHour() {
        toThisScale(mCountScale + mScaleNumber, true);
        invalidate();
    }

    @Override
    protected void onDrawScale(Canvas canvas, Paint paint) {
        paint.setTextSize(mRectHeight / 4);
        int min = mMin;
        // i is an offset from mMin, not an absolute scale, and mContants.contains(i) compares file
        // marks against that offset.
        for (int i = 0; i <= (mMax - mMin); i++) {
            float left = i * mScaleMargin;
            // Every 60th offset gets an hour tick and a label; min advances by 60 alongside it.
            if (i % mScaleNumber == 0) {
                // 当前整点时刻刻度上添加文件标志,当前刻度有文件的情况下画线
                if (mContants != null && mContants.contains(i))// 当前时刻有视频文件
                {
                    paint.setColor(getResources().getColor(R.color.color_scale_file));
                }

                paint.setStrokeWidth(1.5f);
                // With mRectHeight = 8 and mScaleMaxHeight = 2 scale heights, the hour tick runs
                // from 2 to 6 scale heights down from the top.
                canvas.drawLine(left, mRectHeight - (3 * mScaleMaxHeight), left, mRectHeight - (1 * mScaleMaxHeight), paint);

                // 绘制标注时间
                paint.setColor(Color.WHITE);
                // The label passes showMinute false, so it shows only the hour, as in "02:00:00".
                canvas.drawText(getTimeHour(min, false), left, mRectHeight, paint);
                min += 60;
            } else {
                // 画次小刻度
                paint.setStrokeWidth(1.0f);
                if (i % 10 == 0) {
                    // Minor ticks appear only on every 10th offset and span 2 to 4 scale heights.
                    canvas.drawLine(left, mRectHeight - 3 * mScaleMaxHeight, left, mRectHeight - 2 * mScaleMaxHeight, paint);
                }

                // 画刻度文件
                if (mContants != null && mContants.contains(i))
                {
                    paint.setStrokeWidth(1.0f);
                    paint.setColor(getResources().getColor(R.color.color_scale_file));

                    // File marks reach 5 scale heights, longer than minor ticks, so they stand
                    // out.
                    canvas.drawLine(left, mRectHeight - 3 * mScaleMaxHeight, left, mRectHeight - 1.5f * mScaleMaxHeight,
                            paint);
                }

                paint.setColor(Color.WHITE);
            }
        }
    }

    /**
     * 显示小时分钟
     *
     * @param time 从0点到现在的时间
     */
    public static String getTimeHour(int time, boolean showMinute) {
        StringBuilder strB = new StringBuilder();
        // For time 125 this gives h 2 and m 5, so the result is "02:05:00", or "02:00:00" when
        // showMinute is false.
        int h = time / 60;
        int m = time % 60;
        // time*60 is a multiple of 60, so s is 0 unless the product overflows.
        int s = time * 60 % 60;
        if (h >= 0 && h < 10) {
            strB.append("0");
            strB.append("" + h);
        } else {
            strB.append("" + h);
        }
        strB.append(":");
        if (showMinute) {
            if (m >= 0 && m < 10) {
                strB.append("0");
                strB.append("" + m);
            } else {
                strB.append("" + m);
            }
        } else {
            strB.append("00");
        }
        strB.append(":");
        if (s >= 0 && s < 10) {
            strB.append("0");
            strB.append("" + s);
        } else {
            strB.append("" + s);
        }

        return strB.toString();
    }

    @Override
    protected void onDrawPointer(Canvas canvas, Paint paint) {
        final int halfScale = mScaleScrollViewRange / mScaleMargin / 2;
        // The final X is used rather than the current one, so the reported tick is where the
        // scroll will settle.
        int currX = mScroller.getFinalX();
        double x = (double) currX / (double) mScaleMargin;

        // For example, final X 305 with margin 10 gives 30.5, and rint rounds half to even, giving
        // 30; adding halfScale 54 and mMin 0 gives tick 84.
        mCountScale = (int) Math.rint(x) + halfScale + mMin;// 当前刻度值

        if (mScrollListener != null) {
            if (mIsSrollMove)// 滑动刻度时才进行判断
            {
                // A file hit is flagged only when the tick differs from the one recorded last
                // time.
                if (mLastCount != mCountScale)// 如果当前时间轴文件和上一次时间刻度不一样，就开始判断
                {
                    if (mContants != null && mContants.contains(mCountScale))// 当前时刻有文件
                    {
                        mIsSelected = true;
                    }
                }
                mLastCount = mCountScale;// 记录当前刻度值
            }

            // Both the callback and the pointer run only when a scroll listener is set.
            mScrollListener.onScaleScroll(mCountScale, mIsSelected, mIsSrollMove);// 滑动时刻度值告知外部,用于在回调函数中改变图片
            mIsSelected = false;// 用于下一次判断
            mIsSrollMove = false;// 初始化滑动状态
            // 画指针
            paint.setColor(Color.RED);
            // currX plus half the visible width puts the line at the view's horizontal centre.
            canvas.drawLine(currX + halfScale * mScaleMargin, 0, currX + halfScale * mScaleMargin, mRectHeight, paint);
        }
    }

    /**
     * 获取当前刻度时间
     */
    public int getCountScale() {
        return mCountScale;
    }

    /**
     * 设置当前刻度值
     */
    public void toThisScale(int scale, boolean isSroolMove) {
        // The flag is set before scrolling so the next pointer draw checks the landing tick for a
        // file.
        mIsSrollMove = isSroolMove;// 滑动外层滑动条时候监听对应的状态
        scrollToScale(scale);
        invalidate();
    }

    @Override
    protected void onDrawLine(Canvas canvas, Paint paint) {
    }

    @Override
    protected void onDrawCentre(Canvas canvas, Paint paint) {
    }

    @Override
    public void scrollToScale(int countScale) {
        if (countScale < mMin || countScale > mMax)
            return;
        // The distance is a tick difference converted to pixels: from tick 84 to tick 144 with
        // margin 10 means scrolling 600 px right.
        smoothScrollBy((countScale - mCountScale) * mScaleMargin, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 判断当前的Scroller是否执行完（滑动翻页），false说明在度滑动，需要停止
                if (mScroller != null && !mScroller.isFinished()) {
                    // 强制执行完成
                    mScroller.abortAnimation();
                }
                mScrollLastX = x;
                // Returning true claims the gesture, so the MOVE and UP events that follow reach
                // this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // dx is positive when the finger moves left, which scrolls toward higher ticks.
                int dx = mScrollLastX - x;
                if (mCountScale - mTempScale <= 0) { // 向左滑动
                    // At the low edge, a drag toward lower ticks goes to the default handler
                    // without scrolling; the next block does the same at the high edge.
                    if (mCountScale <= mMin && dx <= 0) { // 超出最左边界
                        return super.onTouchEvent(event);
                    }
                }
                if (mCountScale - mTempScale >= 0) {
                    if (mCountScale >= mMax && dx >= 0) { // 超出最右边界
                        return super.onTouchEvent(event);
                    }
                }
                smoothScrollBy(dx, 0);
                mScrollLastX = x;
                postInvalidate();
                // Storing the current tick lets the next MOVE compare against it and tell which
                // edge applies.
                mTempScale = mCountScale;

                return true;
            case MotionEvent.ACTION_UP:
                // Marks the coming pointer draw as a move so the settled tick is checked for a
                // file.
                mIsSrollMove = true;
                if (mCountScale < mMin)
                    mCountScale = mMin;
                if (mCountScale > mMax)
                    mCountScale = mMax;
                // mMidCountScale is the centre tick at zero scroll, so tick 84 with mid 54 and
                // margin 10 gives final X 300, exactly on a tick.
                int dx1 = (mCountScale - mMidCountScale) * mScaleMargin;
                mScroller.setFinalX(dx1);// 矫正到最近刻度
                postInvalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}

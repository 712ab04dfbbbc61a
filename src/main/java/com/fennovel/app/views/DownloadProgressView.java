/*
 * Draws a circular progress ring with a state icon in the middle. setmProgress clamps its value to
 * 0..100 and setmState stores a state code; both redraw the view. The ring is a faint full circle
 * plus an arc that starts at the top and sweeps clockwise by the progress.
 */
package com.fennovel.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下载进度按钮：外圈为进度（0~100），中间按下载状态画图标。
 * 状态同 DownloadManager：0 等待、1 开始、2 下载中（画暂停），3 失败、4 暂停（画下载箭头），5 完成（画勾）
 */
public class DownloadProgressView extends View {
    private int mProgress;
    /**
     * Starts at 3, which draws the arrow icon and, while progress is 0, a zero-length blue arc.
     */
    private int mState = 3;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final Path mPath = new Path();

    public DownloadProgressView(Context context) {
        super(context);
    }

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setmState(int state) {
        mState = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller side sets the size, so the ring fits a non-square view. Nothing is drawn
        // before layout gives the view a size.
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float stroke = size / 12;
        // r leaves one stroke width of margin, half of which the stroke itself covers. Example: a
        // 120 px view gives stroke 10 and r 50.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2 - stroke;
        mOval.set(cx - r, cy - r, cx + r, cy + r);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.argb(120, 255, 255, 255));
        canvas.drawOval(mOval, mPaint);
        // Red marks a failed download that had already made progress; otherwise the arc is blue.
        mPaint.setColor(mState == 3 && mProgress > 0 ? Color.RED : Color.rgb(0x2e, 0x9c, 0xf0));
        // The sweep is progress/100 of 360 degrees, so 25 gives 90 degrees.
        canvas.drawArc(mOval, -90, mProgress * 360f / 100, false, mPaint);

        mPaint.setColor(Color.WHITE);
        float a = r / 2;
        mPath.reset();
        // States 0, 1 and 2 all show pause bars. Any code other than 0-2 and 5, including unknown
        // ones, falls through to the arrow.
        if (mState <= 2) {
            // 下载中：暂停图标
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(cx - a * 0.7f, cy - a, cx - a * 0.2f, cy + a, mPaint);
            canvas.drawRect(cx + a * 0.2f, cy - a, cx + a * 0.7f, cy + a, mPaint);
        } else if (mState == 5) {
            // 完成：勾
            mPath.moveTo(cx - a, cy);
            // The paint is still in STROKE style from the ring, so the tick is drawn as lines of
            // the stroke width rather than filled.
            mPath.lineTo(cx - a / 4, cy + a * 0.7f);
            mPath.lineTo(cx + a, cy - a * 0.6f);
            canvas.drawPath(mPath, mPaint);
        } else {
            // 未下载、失败、暂停：下载箭头
            mPaint.setStyle(Paint.Style.FILL);
            mPath.moveTo(cx - a, cy);
            mPath.lineTo(cx + a, cy);
            mPath.lineTo(cx, cy + a);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
            canvas.drawRect(cx - a / 4, cy - a, cx + a / 4, cy, mPaint);
        }
    }
}

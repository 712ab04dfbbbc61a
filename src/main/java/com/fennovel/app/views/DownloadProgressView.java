package com.fennovel.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 下载按钮：圆环显示进度，中间按状态画暂停（下载中）、下载箭头（未开始/已暂停）或对勾（已完成）
 */
public class DownloadProgressView extends View {
    private int mState = 3;
    private int mProgress;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DownloadProgressView(Context context) {
        this(context, null);
    }

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 下载状态：0-2 下载中，3-4 未开始或暂停，5 完成 */
    public void setmState(int state) {
        mState = state;
        invalidate();
    }

    /** 0..100 */
    public void setmProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), stroke = Math.min(w, h) / 10;
        RectF ring = new RectF(stroke, stroke, w - stroke, h - stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawOval(ring, mPaint);
        mPaint.setColor(mState == 5 ? Color.rgb(0x43, 0xA0, 0x47) : Color.rgb(0x1E, 0x6F, 0xB8));
        canvas.drawArc(ring, -90, mState == 5 ? 360 : mProgress * 3.6f, false, mPaint);
        float cx = w / 2, cy = h / 2, r = Math.min(w, h) / 5;
        if (mState <= 2) {
            canvas.drawLine(cx - r / 2, cy - r, cx - r / 2, cy + r, mPaint);
            canvas.drawLine(cx + r / 2, cy - r, cx + r / 2, cy + r, mPaint);
        } else if (mState == 5) {
            canvas.drawLine(cx - r, cy, cx - r / 3, cy + r * 2 / 3, mPaint);
            canvas.drawLine(cx - r / 3, cy + r * 2 / 3, cx + r, cy - r * 2 / 3, mPaint);
        } else {
            canvas.drawLine(cx, cy - r, cx, cy + r, mPaint);
            canvas.drawLine(cx - r * 2 / 3, cy + r / 3, cx, cy + r, mPaint);
            canvas.drawLine(cx + r * 2 / 3, cy + r / 3, cx, cy + r, mPaint);
        }
    }
}

/*
 * Draws a horizontal track from min to max, cut into sectionCount equal steps, with a dot and a
 * label at each step and a thumb at the current progress. Touches snap to the nearest step.
 * Settings live in a ConfigBuilder, and build() makes it the active config, clamps its progress,
 * and requests layout and a redraw. getConfigBuilder hands out a copy filled with the current
 * values, so callers can change a few fields and build again. An optional listener hears changes:
 * programmatic ones with fromUser false, drags with true, and a release through the action-up and
 * final callbacks.
 */
package com.fennovel.app.views.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 分段拖动条：min..max 分成 sectionCount 段，拖动时停在段点上，段点下方显示标签
 */
public class SignSeekBar extends View {
    /** 标签显示在每个段点下方 */
    public static final int BELOW_SECTION_MARK = 2;

    /**
     * onProgressChanged fires on programmatic sets and on each step change during a drag;
     * getProgressOnActionUp fires only when a touch ends; getProgressOnFinally fires after both
     * setProgress and a touch end.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /** 配置：各项设好后 build() 生效 */
    public class ConfigBuilder {
        /**
         * A bar built without changes runs from 0 to 100 in 10 steps, with progress at 0.
         */
        private float min = 0, max = 100, progress = 0;
        private int sectionCount = 10;
        private int thumbColor = Color.BLUE, sectionTextColor = Color.DKGRAY;
        private int sectionTextSize = 14;
        private int sectionTextPosition = BELOW_SECTION_MARK;
        private String unit = "";
        private String[] labels;

        public ConfigBuilder min(float min) {
            this.min = min;
            return this;
        }

        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        public ConfigBuilder progress(float progress) {
            this.progress = progress;
            return this;
        }

        public ConfigBuilder sectionCount(int sectionCount) {
            // Keeps at least one section, so the step (max - min) / sectionCount used in drawing
            // and touch never divides by zero.
            this.sectionCount = Math.max(1, sectionCount);
            return this;
        }

        public ConfigBuilder thumbColor(int color) {
            this.thumbColor = color;
            return this;
        }

        public ConfigBuilder sectionTextColor(int color) {
            this.sectionTextColor = color;
            return this;
        }

        /** sp */
        public ConfigBuilder sectionTextSize(int size) {
            this.sectionTextSize = size;
            return this;
        }

        public ConfigBuilder setUnit(String unit) {
            // Null becomes empty, so label() can always append the unit to a number.
            this.unit = unit == null ? "" : unit;
            return this;
        }

        public ConfigBuilder bottomSidesLabels(String[] labels) {
            // The array is kept by reference; label i shows at step i, and steps past its length
            // fall back to the number.
            this.labels = labels;
            return this;
        }

        public ConfigBuilder sectionTextPosition(int position) {
            this.sectionTextPosition = position;
            return this;
        }

        public void build() {
            // mConfig is set before clamp runs, so progress is clamped against the new min and
            // max, not the old ones.
            mConfig = this;
            mProgress = clamp(progress);
            requestLayout();
            invalidate();
        }
    }

    /**
     * The active config; build() replaces it as a whole.
     */
    private ConfigBuilder mConfig = new ConfigBuilder();
    /**
     * Progress in value units, clamped into min..max at each write; it is not rounded to an int.
     */
    private float mProgress;
    private OnProgressChangedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignSeekBar(Context context) {
        this(context, null);
    }

    public SignSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfigBuilder getConfigBuilder() {
        // A copy, not the active builder, so edits stay invisible until build(); progress comes
        // from the live value, and the labels array is shared.
        ConfigBuilder b = new ConfigBuilder();
        b.min = mConfig.min;
        b.max = mConfig.max;
        b.progress = mProgress;
        b.sectionCount = mConfig.sectionCount;
        b.thumbColor = mConfig.thumbColor;
        b.sectionTextColor = mConfig.sectionTextColor;
        b.sectionTextSize = mConfig.sectionTextSize;
        b.sectionTextPosition = mConfig.sectionTextPosition;
        b.unit = mConfig.unit;
        b.labels = mConfig.labels;
        return b;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    public int getProgress() {
        // Rounds to the nearest int, so 7.5 gives 8.
        return Math.round(mProgress);
    }

    public void setProgress(float progress) {
        // Clamped but not snapped to a step, unlike touch input.
        mProgress = clamp(progress);
        invalidate();
        if (mListener != null) {
            mListener.onProgressChanged(this, getProgress(), mProgress, false);
            mListener.getProgressOnFinally(this, getProgress(), mProgress, false);
        }
    }

    private float clamp(float value) {
        return Math.max(mConfig.min, Math.min(mConfig.max, value));
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private float textPx() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mConfig.sectionTextSize, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is 24dp for the track, plus 1.5 text sizes for labels, plus vertical padding;
        // width defaults to 200dp unless the parent fixes it.
        int height = (int) (dp(24) + textPx() * 1.5f + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize((int) dp(200), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float left() {
        // The 16dp inset on each side leaves room for the 9dp thumb and the end dots.
        return getPaddingLeft() + dp(16);
    }

    private float right() {
        return getWidth() - getPaddingRight() - dp(16);
    }

    private float xOf(float value) {
        float span = mConfig.max - mConfig.min;
        // A linear map from value to x; when min equals max every value lands at the left end.
        // With 0..100, left 16 and right 216, value 25 gives 16 + 0.25 * 200 = 66.
        return left() + (span == 0 ? 0 : (value - mConfig.min) / span * (right() - left()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track's centre line sits 12dp below the top padding, half of the 24dp measured for
        // it.
        float y = getPaddingTop() + dp(12);
        mPaint.setColor(Color.LTGRAY);
        mPaint.setStrokeWidth(dp(3));
        canvas.drawLine(left(), y, right(), y, mPaint);
        mPaint.setColor(mConfig.thumbColor);
        // The coloured part runs from the left end to the thumb.
        canvas.drawLine(left(), y, xOf(mProgress), y, mPaint);
        mPaint.setTextSize(textPx());
        mPaint.setTextAlign(Paint.Align.CENTER);
        // With 0..100 and 10 sections the step is 10, so marks sit at 0, 10, …, 100.
        float step = (mConfig.max - mConfig.min) / mConfig.sectionCount;
        for (int i = 0; i <= mConfig.sectionCount; i++) {
            float value = mConfig.min + step * i;
            float x = xOf(value);
            // Marks at or before the progress take the thumb colour.
            mPaint.setColor(value <= mProgress ? mConfig.thumbColor : Color.LTGRAY);
            canvas.drawCircle(x, y, dp(4), mPaint);
            boolean side = i == 0 || i == mConfig.sectionCount;
            // End marks always get a label; inner marks get one only in BELOW_SECTION_MARK mode.
            if (mConfig.sectionTextPosition == BELOW_SECTION_MARK || side) {
                mPaint.setColor(mConfig.sectionTextColor);
                // The label baseline sits 12dp plus one text size below the track.
                canvas.drawText(label(i, value), x, y + dp(12) + textPx(), mPaint);
            }
        }
        mPaint.setColor(mConfig.thumbColor);
        // The thumb is drawn last, so it covers the mark beneath it.
        canvas.drawCircle(xOf(mProgress), y, dp(9), mPaint);
    }

    private String label(int index, float value) {
        if (mConfig.labels != null && index < mConfig.labels.length) {
            return mConfig.labels[index];
        }
        // A number plus the unit: 30 with unit "s" gives "30s".
        return Math.round(value) + mConfig.unit;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float step = (mConfig.max - mConfig.min) / mConfig.sectionCount;
        // Maps finger x back to a value; a touch inside the insets falls outside min..max, and the
        // clamp below pulls it back in.
        float raw = mConfig.min + (event.getX() - left()) / (right() - left()) * (mConfig.max - mConfig.min);
        // 停在最近的段点上
        float snapped = clamp(mConfig.min + Math.round((raw - mConfig.min) / step) * step);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking over the drag once it starts here.
                getParent().requestDisallowInterceptTouchEvent(true);
                // During a drag the listener hears only real step changes.
                if (snapped != mProgress) {
                    mProgress = snapped;
                    invalidate();
                    if (mListener != null) {
                        mListener.onProgressChanged(this, getProgress(), mProgress, true);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel both commit the snapped value and notify even if the value did not
                // change.
                mProgress = snapped;
                invalidate();
                if (mListener != null) {
                    mListener.getProgressOnActionUp(this, getProgress(), mProgress);
                    mListener.getProgressOnFinally(this, getProgress(), mProgress, true);
                }
                return true;
        }
        // Any other action goes to View's default handling.
        return super.onTouchEvent(event);
    }
}

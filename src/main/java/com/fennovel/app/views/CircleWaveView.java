/*
 * Draws a fixed circle of radius minRadius. While animating, it also draws a second ring that
 * grows outward from that circle and fades, repeating each second as a pulse. startAnimation
 * drives the ring's radius and alpha through a ValueAnimator whose updates redraw the view;
 * stopAnimation cancels it and collapses the ring. onSizeChanged supplies the width that both the
 * radius formula and the circle centre depend on.
 */
package com.fennovel.app.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.fennovel.app.R;

/*
 在固定的内圆外，绘制一个半径从minRadius逐渐增大、同时逐渐变透明的圆环，循环播放形成波纹效果。
 */
public class CircleWaveView extends View{
    private static final String TAG = "CircleWaveView";

    public CircleWaveView(Context context) {
        this(context,null);
    }

    public CircleWaveView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CircleWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /*
        初始化画笔和麦克风图标
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setColor(0xff30d0f0);//高亮部分颜色
        mPaint.setStyle(Paint.Style.STROKE);//画笔风格
        mPaint.setStrokeWidth(8);

        paint = new Paint();
        paint.setColor(0xff30d0f0);//高亮部分颜色
        paint.setStyle(Paint.Style.STROKE);//画笔风格
        paint.setStrokeWidth(5);

        drawable = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.microphone);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    private ValueAnimator animator;

    private float radius = 0;
    private float minRadius = 50;
    private Paint mPaint,paint;
    private Drawable drawable;


    private int width,height;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both coordinates use the width, so the circles are centred width/2 from the left and
        // width/2 from the top.
        canvas.drawCircle(width/2,width/2,minRadius,paint);
        drawCircle(canvas);
    }

    private void drawCircle(Canvas canvas){
        canvas.drawCircle(width/2,width/2,radius,mPaint);
    }

    public void startAnimation(){
        Log.i(TAG, "startAnimation: ");
        // Each call cancels any earlier animator and creates a new one.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1.0f);
        animator.setDuration(1000);
        // The accelerating curve makes the ring expand slowly at first and faster toward the end
        // of each one-second cycle.
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = (float) animation.getAnimatedValue();
                // Example: with width 400, radius runs from 50 at percent 0 to (200 - 100) * 1 +
                // 50 = 150 at percent 1, while alpha falls from 255 to 0.
                radius = (width/2-minRadius*2)*percent+minRadius;
                mPaint.setAlpha((int) ((1-percent)*255));
                invalidate();
            }
        });

        // The animation repeats until stopAnimation or another startAnimation cancels it.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    public void stopAnimation(){
        Log.i(TAG, "stopAnimation: ");
        // animator is created only in startAnimation, so this call needs startAnimation to have
        // run first.
        animator.cancel();
        radius=0;
        invalidate();
    }

}

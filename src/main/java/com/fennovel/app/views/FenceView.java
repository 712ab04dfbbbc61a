/*
 * Draws a filled, outlined circle at the public fields mCx and mCy with radius mRadius, with the
 * name above the centre and the metre radius below it. setXY must follow any change of the centre,
 * because the name position is cached in mTextX and mTextY.
 */
package com.fennovel.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 地图上固定在屏幕中的圆形围栏：圆心（像素）、半径（像素）、名字和半径（米）
 */
public class FenceView extends View {
	public String mNameText = "";
	public int mCx, mCy;
	public int mRadiusText; // 米
	public float mRadius; // 像素
	private float mTextX, mTextY;
	private Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFill.setColor(Color.argb(60, 30, 111, 184));
		mStroke.setColor(Color.rgb(30, 111, 184));
		mStroke.setStyle(Paint.Style.STROKE);
		mStroke.setStrokeWidth(3);
		mText.setColor(Color.BLACK);
		mText.setTextSize(32);
		mText.setTextAlign(Paint.Align.CENTER);
	}

	/** 圆心确定后，名字写在圆心上方 */
	public void setXY() {
		mTextX = mCx;
		// Places the name's baseline one text size above the centre; onDraw puts the radius label
		// one text size below it.
		mTextY = mCy - mText.getTextSize();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A zero or negative radius draws nothing, not even the text.
		if (mRadius <= 0) {
			return;
		}
		canvas.drawCircle(mCx, mCy, mRadius, mFill);
		canvas.drawCircle(mCx, mCy, mRadius, mStroke);
		canvas.drawText(mNameText, mTextX, mTextY, mText);
		canvas.drawText(mRadiusText + "m", mCx, mCy + mText.getTextSize(), mText);
	}
}

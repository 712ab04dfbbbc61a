// Stand-in for the map SDK wrapper: the SDK's map view; a plain view drawing the map's state, holding the info window and panning when dragged.
package com.fennovel.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.List;

final class MyMapView extends FrameLayout {
    private static final int NORMAL_COLOR = 0xfff2efe9;
    private static final int SATELLITE_COLOR = 0xff3d4a3b;
    private static final int SHAPE_COLOR = 0xffe53935;
    private static final int PHONE_COLOR = 0xff1e88e5;

    private final Map mMap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mTouchSlop;
    private final float mDensity;
    /** Holds the info window view; laid out above its point. */
    FrameLayout mInfoHolder;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    MyMapView(Context context, Map map) {
        super(context);
        mMap = map;
        mDensity = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    float density() {
        return mDensity;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMap.onViewSized(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        MyLatLng at = mMap.infoWindowPosition();
        if (mInfoHolder != null && at != null) {
            Point p = mMap.getProjection().toScreenLocation(at);
            int w = mInfoHolder.getMeasuredWidth();
            int h = mInfoHolder.getMeasuredHeight();
            int bottomY = p.y + mMap.mInfoYOffset;
            mInfoHolder.layout(p.x - w / 2, bottomY - h, p.x - w / 2 + w, bottomY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mMap.mMapType == 2 ? SATELLITE_COLOR : NORMAL_COLOR);
        MyProjection projection = mMap.getProjection();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        for (MyPolyline line : mMap.mPolylines) {
            List<MyLatLng> points = line.mPoints;
            if (points.size() < 2) {
                continue;
            }
            mPath.reset();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) {
                    mPath.moveTo(p.x, p.y);
                } else {
                    mPath.lineTo(p.x, p.y);
                }
            }
            mPaint.setColor(line.mColor);
            mPaint.setStrokeWidth(line.mWidth);
            canvas.drawPath(mPath, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        for (MyMarker marker : mMap.mMarkers) {
            if (marker.mMyLatLng == null) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.mMyLatLng);
            canvas.save();
            canvas.rotate(marker.mRotation, p.x, p.y);
            Drawable icon = marker.mIcon == null ? null : marker.mIcon.getDrawable(getContext());
            Rect r = bounds(marker, p);
            if (icon != null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
                icon.setBounds(r);
                icon.draw(canvas);
            } else {
                mPaint.setColor(SHAPE_COLOR);
                canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 2f, mPaint);
            }
            canvas.restore();
        }
        MyLatLng phone = mMap.phonePosition();
        if (phone != null) {
            Point p = projection.toScreenLocation(phone);
            mPaint.setColor(0xffffffff);
            canvas.drawCircle(p.x, p.y, 8 * mDensity, mPaint);
            mPaint.setColor(PHONE_COLOR);
            canvas.drawCircle(p.x, p.y, 6 * mDensity, mPaint);
        }
    }

    /** Where a marker is drawn: its icon (or a small circle) standing on its point. */
    private Rect bounds(MyMarker marker, Point p) {
        Drawable icon = marker.mIcon == null ? null : marker.mIcon.getDrawable(getContext());
        int w = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (16 * mDensity);
        int h = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (16 * mDensity);
        return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
    }

    /** The topmost marker under a screen point, or null. */
    private MyMarker markerAt(float x, float y) {
        MyProjection projection = mMap.getProjection();
        List<MyMarker> markers = mMap.mMarkers;
        for (int i = markers.size() - 1; i >= 0; i--) {
            MyMarker marker = markers.get(i);
            if (marker.mMyLatLng != null
                    && bounds(marker, projection.toScreenLocation(marker.mMyLatLng)).contains((int) x, (int) y)) {
                return marker;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    mMap.dragStart();
                }
                if (mDragging) {
                    mMap.dragBy(mLastX - x, mLastY - y);
                }
                mLastX = x;
                mLastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mMap.dragEnd();
                } else {
                    MyMarker marker = markerAt(x, y);
                    if (marker != null) {
                        mMap.markerClicked(marker);
                    }
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mMap.dragEnd();
                }
                mDragging = false;
                return true;
            default:
                return super.onTouchEvent(e);
        }
    }
}

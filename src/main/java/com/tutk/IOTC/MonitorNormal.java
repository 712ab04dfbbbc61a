/*
 * Shows bitmaps from one Camera channel on a SurfaceView and lets the user pan and pinch-zoom
 * them, with the gyroscope able to pan sideways. attachCamera registers the view as a frame
 * listener and starts a RenderThread. receiveFrameData stores each bitmap in lastFrame and, when
 * the frame size changes, rebuilds canvasRect, the destination box inside monitorRect (the visible
 * surface area). The render thread redraws lastFrame into canvasRect about every 33 ms, so touch,
 * sensor and layout code only change canvasRect, scale and lastFrame, and the next pass shows the
 * result. The rendered* fields keep the unzoomed box that zoom steps scale from and that touches
 * compare against; deattachCamera and realease stop the thread with interrupt and join.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tutk.Logger.AVSDKLog;

/**
 * Acts as its own surface callback, touch listener, sensor listener and frame listener, so every
 * input path writes into the same fields that the render thread reads.
 */
public class MonitorNormal extends SurfaceView implements SensorEventListener,
        GestureDetector.OnGestureListener, SurfaceHolder.Callback, View.OnTouchListener,
        IRegisterIOTCListener {

    public static final String TAG = "Monitor";

    private Context context;
    /**
     * Read once in the constructor; its orientation picks the layout branch and decides whether
     * the zoom scale is reapplied after a layout change.
     */
    private Configuration cfg;

    private Sensor accelerometerSensor;
    private Sensor gyroscopeSensor;
    private SensorManager sensorManager;

    /**
     * Read only when a render thread starts, so a change takes effect with the next thread that
     * attachCamera creates.
     */
    public boolean mEnableDither = false;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Holds NONE, DRAG or ZOOM; ACTION_MOVE does nothing unless it is DRAG or ZOOM.
     */
    private int pinchedMode = NONE;    //捏合操作模式

    private PointF lastTouch = new PointF();    // last touch point while dragging
    private PointF originCenter = new PointF();
    private PointF renderCenter = new PointF();

    /**
     * Replaced after each zoom step, so each ACTION_MOVE multiplies scale by the change since the
     * previous step, not since the fingers went down.
     */
    private float origDist = 0.0f;                    //初始双指之间的距离
    /**
     * Total zoom relative to the rendered* base box; 1 means unzoomed, and ACTION_UP leaves DRAG
     * or ZOOM mode only when it is exactly 1.
     */
    private float scale = 1.0f;                    //缩放倍数
    /**
     * Clamps pinch zoom only; setFullScreen and the full-screen layout in receiveFrameData set
     * scale without checking it.
     */
    private float maxZoom = 2.0f;    //设置最大缩放比例

    private boolean fitXY = false;
    private SurfaceHolder holder=null;

    /**
     * The bitmap is stretched into this box; when zoomed it reaches past monitorRect, and the
     * surface edges crop the picture.
     */
    private Rect canvasRect = new Rect(); //画布区域
    /**
     * Sized to the whole surface in surfaceChanged; while its right and bottom are 0,
     * receiveFrameData computes no layout.
     */
    private Rect monitorRect = new Rect(); //显示区域(可视区域）

    /**
     * Time of the last completed zoom step; DRAG and ZOOM moves arriving within 33 ms of it are
     * dropped.
     */
    private  long lastMoveTime;

    /**
     * Accumulated rotation in radians per gyroscope axis, integrated in onSensorChanged; index 1
     * drives horizontal panning.
     */
    private float gyroAngles[] = new float[3];

    private Paint paint = new Paint();

    /**
     * Drawn on every render pass; replaced by each accepted frame or by setLastFrame and
     * setDefaultBitmap.
     */
    private Bitmap lastFrame;
    private Camera camera; //Camera Object
    /**
     * -1 after detach or release; receiveFrameData drops frames whose sessionChannel differs from
     * it.
     */
    private int avChannel = -1;
    /**
     * Stays 0 until the first frame is laid out; while either size is 0, surfaceChanged falls back
     * to a 4:3 box.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int backgroundColor = 0xFF000000;
    private RenderThread renderThread = null;

    private long lastTimestamp;

    /**
     * Registering as surface callback is what makes surfaceChanged size monitorRect; registering
     * as touch listener routes all touches to onTouch.
     */
    public MonitorNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        holder = this.getHolder();
        holder.addCallback(this);

        cfg = getResources().getConfiguration();

        this.setOnTouchListener(this);
        this.setLongClickable(true);
    }

    private boolean playBack=false;
    private OnMonitorNormalClickListener clickListener;



    public boolean isPlayBack() {
        return playBack;
    }

    /**
     * Same effect as setFitXY; the layout follows at the next surfaceChanged or the next frame
     * whose size differs.
     */
    public void setFixXY(boolean fitXY) {
        this.fitXY = fitXY;
    }

    /*
     * Set up the specified Camera object to current object.
     * @param camera - Camera object
     * @param channel - IOTC channel (LENS)
     */
    public void attachCamera(Camera camera, int channel){
        // Switching to another camera drops this view from the old one first; passing the same
        // camera skips the unregister and registers again.
        if (this.camera != null && this.camera != camera) {
            this.camera.unregisterIOTCListener(this);
        }
        this.camera = camera;
        this.camera.setIsUseMediaCodec(false);
        this.camera.registerIOTCListener(this);
        avChannel = channel;

        // At most one render thread; it keeps running across camera switches until deattachCamera
        // or realease stops it.
        if(renderThread == null) {
            renderThread = new RenderThread(this);
            renderThread.start();
        }
    }

    /*
     * Deattach current camera.
     */
    public void deattachCamera(){
        // Setting -1 first makes frames still arriving fail the channel check.
        avChannel = -1;
        if(camera != null) {
            camera.unregisterIOTCListener(this);
        }

        if(sensorManager != null){
            sensorManager.unregisterListener(this, accelerometerSensor);
            sensorManager.unregisterListener(this, gyroscopeSensor);
            accelerometerSensor = null;
            gyroscopeSensor = null;
            sensorManager = null;
        }

        if(renderThread != null) {
            // stopRendering clears running; the interrupt wakes the thread from its timed wait, so
            // join returns after at most one more pass.
            renderThread.stopRendering();
            try {
                renderThread.interrupt();
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The camera reference and lastFrame are kept, so the thread started by a later
            // attachCamera draws the last picture at once.
            renderThread.canvas = null;
            renderThread = null;
        }


    }

    /**
     * Full teardown: the deattachCamera steps, then recycling lastFrame and detaching from the
     * surface and touch events. The render thread is joined before the recycle, so it is not
     * drawing the bitmap when it is recycled.
     */
    public void realease() {
        avChannel = -1;
        if(camera != null) {
            camera.unregisterIOTCListener(this);
            camera = null;
        }

        if(sensorManager != null){
            sensorManager.unregisterListener(this, accelerometerSensor);
            sensorManager.unregisterListener(this, gyroscopeSensor);
            accelerometerSensor = null;
            gyroscopeSensor = null;
            sensorManager = null;
        }

        if(renderThread != null) {
            renderThread.stopRendering();
            try {
                renderThread.interrupt();
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            renderThread.canvas = null;
            renderThread = null;
        }

        if (lastFrame != null) {
            lastFrame.recycle();
            lastFrame = null;
        }

        if (cfg != null) {
            cfg = null;
        }

        // After this, surfaceChanged no longer runs for this view and holder is null.
        if (holder != null) {
            holder.removeCallback(this);
            holder.getSurface().release();
            holder = null;
        }
        this.setOnTouchListener(null);
    }

    /**
     * Takes effect on the next pinch step; a scale already above the new limit is only reduced
     * then.
     */
    public void setMaxZoom(float maxZoom_) {
        Log.e("hzx","-----setMaxZoom");
        this.maxZoom = maxZoom_;
    }

    /**
     * Only changes the flag; the layout follows at the next surfaceChanged or the next frame whose
     * size differs.
     */
    public void setFitXY(boolean fitXY_){
        this.fitXY=fitXY_;
        Log.e("hzx","-----setFitXY");
    }



    @Override
    public void surfaceChanged(SurfaceHolder holder_, int format, int width_, int height_) {

        // monitorRect becomes the whole surface and canvasRect starts equal to it; the branches
        // below shrink one dimension of canvasRect to the video shape and center it.
        this.canvasRect.set(0,0,width_,height_);
        Log.e("hzx","-----surfaceChanged");
        Log.i("Monitor", "surfaceChanged");
        synchronized (this) {
            this.monitorRect.set(0, 0, width_, height_);
            this.canvasRect.set(0,0,width_,height_);
            int c_width = this.getWidth();
            int c_height = this.getHeight();

            double ratio = 0;
            // With fitXY true and a known video size no branch runs, so the picture is stretched
            // over the whole surface.
            if (videoWidth != 0 && videoHeight != 0) {
                if (fitXY == false) {
                    if (monitorRect.bottom - monitorRect.top < monitorRect.right - monitorRect.left) {
                        AVSDKLog.d("IOTCamera", "Landscape layout");

                        // ratio is width over height times 4/3: a 1280x720 frame gives 5120/2160 ≈
                        // 2.37, and on a 1080-pixel-wide surface the box height becomes
                        // (int)(1080/2.37) = 455.
                        ratio = videoWidth * 4.0 / (videoHeight * 3);

                        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                            // When getWidth() equals the surface width, the offset below is 0 and
                            // the box fills the surface.
                            canvasRect.right = c_width;

                            canvasRect.offset((monitorRect.right - canvasRect.right) / 2, 0);
                        } else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {

                            // Playback fills the full view height instead of keeping the video
                            // shape.
                            if( isPlayBack() ) {
                                canvasRect.bottom = getHeight();  //照片全屏播放
                            }else{
                                canvasRect.bottom = (int) (monitorRect.right / ratio);
                            }

                            // Centers vertically: a bottom of 455 on a 1920-pixel-tall surface
                            // gives offset (1920-455)/2 = 732, so the box runs from 732 to 1187.
                            canvasRect.offset(0, (monitorRect.bottom - canvasRect.bottom) / 2);
                        }
                    } else {
                        AVSDKLog.d("IOTCamera", "Portrait layout");
                        if( isPlayBack() ) {
                            canvasRect.bottom = getHeight();  //照片全屏播放
                        }else{
                            ratio = videoWidth * 4.0 / (videoHeight * 3);

                            canvasRect.bottom = (int) (monitorRect.right / ratio);
                        }



                        canvasRect.offset(0, (monitorRect.bottom - canvasRect.bottom) / 2);
                    }
                }
            } else {
                // No frame size yet, so a centered 4:3 box: on 1920x1080 the width is 1080*4/3 =
                // 1440, offset (1920-1440)/2 = 240, giving (240,0,1680,1080).
                if (height_ < width_) {
                    canvasRect.right = height_ * 4 / 3;
                    canvasRect.offset((width_ - canvasRect.right) / 2, 0);
                } else {
                    // On 1080x1920 the height is 1080*3/4 = 810, offset (1920-810)/2 = 555, giving
                    // (0,555,1080,1365).
                    canvasRect.bottom = width_ * 3 / 4;
                    canvasRect.offset(0, (height_ - canvasRect.bottom) / 2);
                }
            }

            // Saves the unzoomed box: zoom steps scale from it, and ACTION_DOWN compares
            // canvasRect with it to tell whether the picture is zoomed or panned.
            this.renderedLeft = canvasRect.left;
            this.renderedTop = canvasRect.top;
            this.renderedRight = canvasRect.right;
            this.renderedBottom = canvasRect.bottom;

            midPoint(this.originCenter, this.renderedLeft, this.renderedTop, this.renderedRight, this.renderedBottom);
            midPoint(this.renderCenter, this.renderedLeft, this.renderedTop, this.renderedRight, this.renderedBottom);



                // In portrait the current scale is reapplied around the surface center, so a zoom
                // survives a layout change; in landscape the box stays unzoomed here while scale
                // keeps its value.
                if ( cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Log.e("hzx","-----cfg.orientation == Configuration.ORIENTATION_PORTRAIT");
                    int maxwidth = (this.renderedRight - this.renderedLeft) * 3;
                    int maxHeight = (this.renderedBottom - this.renderedTop) * 3;

                    int scaledWidth = (int) ((this.renderedRight - this.renderedLeft) * scale);
                    int scaledHeight = (int) ((this.renderedBottom - this.renderedTop) * scale);

                    int oW = this.renderedRight - this.renderedLeft;
                    int oH = this.renderedBottom - this.renderedTop;

                    // Scales each edge's distance from the surface center: base box
                    // (0,732,1080,1187) at scale 1.5 on 1080x1920 gives left 540-540*1.5 = -270
                    // and top 960-228*1.5 = 618, so the box becomes (-270,618,1350,1300).
                    int rcanvasLeft = (int) (this.monitorRect.width() / 2 - (this.monitorRect.width() / 2 - canvasRect.left) * scale);
                    int rcanvasTop  = (int) (this.monitorRect.height() / 2 - (this.monitorRect.height() / 2 - canvasRect.top) * scale);
                    int rcanvasRight= rcanvasLeft + scaledWidth;
                    int rcanvasBottom= rcanvasTop + scaledHeight;

                    // At 3 times or more the box is pinned to the base top-left corner at exactly
                    // 3 times the base size; if either scaled side is not larger than the base,
                    // the base box is used.
                    if (scaledWidth > oW && scaledHeight > oH){
                        if(scaledWidth >= maxwidth || scaledHeight >= maxHeight) {
                            rcanvasLeft = this.canvasRect.left;
                            rcanvasTop = this.canvasRect.top;
                            rcanvasRight = rcanvasLeft + maxwidth;
                            rcanvasBottom = rcanvasTop + maxHeight;
                        }

                    }else {
                        // 控制最小显示居中
                        rcanvasLeft = this.renderedLeft;
                        rcanvasTop = this.renderedTop;
                        rcanvasRight = this.renderedRight;
                        rcanvasBottom = this.renderedBottom;
                    }

                    this.canvasRect.set(rcanvasLeft,rcanvasTop,rcanvasRight,rcanvasBottom);

                    // Any drag or pinch in progress ends with the layout change.
                    pinchedMode = NONE;


                }
        }
    }

    long sleepTime = 0;

    public void setSleepTime(long sleepTime) {
        this.sleepTime = sleepTime;
    }

    /**
     * ARGB color filled before each frame is drawn, so it shows around the box; the default is
     * opaque black.
     */
    public void setMonitorBackgroundColor(int color){
        this.backgroundColor = color;
    }

    @Override
    public void receiveFrameData(Camera camera_, int sessionChannel, Bitmap bmp) {

        // Frames for other channels and null bitmaps are ignored before the lock is taken.
        if(avChannel != sessionChannel) return;
        if(bmp == null) return;

        synchronized (this) {

            // Every accepted frame replaces lastFrame even when the layout stays; the render
            // thread shows it on its next pass.
            lastFrame = bmp;

            // The layout is rebuilt only when the frame size changes and surfaceChanged has
            // already sized monitorRect; a frame arriving earlier leaves videoWidth at 0, so the
            // next frame tries again.
            if (bmp.getWidth() > 0 && bmp.getHeight() > 0 && monitorRect.right > 0 && monitorRect.bottom > 0 &&
                    (bmp.getWidth() != videoWidth || bmp.getHeight() != videoHeight)) {
                videoWidth = bmp.getWidth();
                videoHeight = bmp.getHeight();
                // Same shape rules as surfaceChanged, starting from the full monitorRect so the
                // box is computed from scratch.
                this.canvasRect.set(0, 0, this.monitorRect.right, this.monitorRect.bottom);
                if (fitXY == false) {
                    if (this.monitorRect.bottom - this.monitorRect.top < this.monitorRect.right - this.monitorRect.left) {
                        AVSDKLog.d("IOTCamera", "Landscape layout");
                        double ratio = videoWidth * 4.0 / (videoHeight * 3);
                        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            canvasRect.right = this.getWidth();
                            canvasRect.offset((monitorRect.right - canvasRect.right) / 2, 0);
                        } else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {

                            if( isPlayBack() ) {
                                canvasRect.bottom = getHeight();  //照片全屏播放
                            }else{
                                canvasRect.bottom = (int) (monitorRect.right / ratio);
                            }

                            canvasRect.offset(0, (monitorRect.bottom - canvasRect.bottom) / 2);
                            Log.i("monitor_ui", "canvas offset xxxxxxx(0 ," + (monitorRect.bottom - canvasRect.bottom) / 2 + ")");
                        }
                    } else {
                        AVSDKLog.d("IOTCamera", "Portrait layout");

                        double ratio = videoWidth * 4.0 / (videoHeight * 3);

                        if( isPlayBack() ) {
                            canvasRect.bottom = getHeight();  //照片全屏播放
                        }else{
                            canvasRect.bottom = (int) (monitorRect.right / ratio);
                        }

                        canvasRect.offset(0, (monitorRect.bottom - canvasRect.bottom) / 2);
                    }
                }

                // New unzoomed base box for later zoom steps and touch checks.
                renderedLeft = canvasRect.left;
                renderedTop = canvasRect.top;
                renderedRight = canvasRect.right;
                renderedBottom = canvasRect.bottom;

                if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {//如果是竖屏要计算适合的缩放比例
                    // Same scaling around the surface center as in surfaceChanged, keeping the
                    // current scale across a frame-size change.
                    int maxwidth = (this.renderedRight - this.renderedLeft) * 3;
                    int maxHeight = (this.renderedBottom - this.renderedTop) * 3;

                    int scaledWidth = (int) ((this.renderedRight - this.renderedLeft) * scale);
                    int scaledHeight = (int) ((this.renderedBottom - this.renderedTop) * scale);

                    int oW = this.renderedRight - this.renderedLeft;
                    int oH = this.renderedBottom - this.renderedTop;

                    int rcanvasLeft = (int) (this.monitorRect.width() / 2 - (this.monitorRect.width() / 2 - canvasRect.left) * scale);
                    int rcanvasTop  = (int) (this.monitorRect.height() / 2 - (this.monitorRect.height() / 2 - canvasRect.top) * scale);
                    int rcanvasRight= rcanvasLeft + scaledWidth;
                    int rcanvasBottom= rcanvasTop + scaledHeight;

                    if (scaledWidth > oW && scaledHeight > oH){
                        if(scaledWidth >= maxwidth || scaledHeight >= maxHeight) {
                            rcanvasLeft = this.canvasRect.left;
                            rcanvasTop = this.canvasRect.top;
                            rcanvasRight = rcanvasLeft + maxwidth;
                            rcanvasBottom = rcanvasTop + maxHeight;
                        }

                    }else {
                        // 控制最小显示居中
                        rcanvasLeft = this.renderedLeft;
                        rcanvasTop = this.renderedTop;
                        rcanvasRight = this.renderedRight;
                        rcanvasBottom = this.renderedBottom;
                    }

                    this.canvasRect.set(rcanvasLeft,rcanvasTop,rcanvasRight,rcanvasBottom);


                    pinchedMode = NONE;

                    //设置全屏模式
                    if ( isFullScreen ) {
                        // With scale at 1.6 from setFullScreen, dividing the scaled height by 1.6
                        // recovers the base height, and scale becomes what stretches that height
                        // over the view: a 728-pixel box gives 455, and a 1920-pixel view gives
                        // about 4.22. Only top and bottom are reset to 0 and getHeight(); left and
                        // right stay.
                        float fw = (((canvasRect.bottom - canvasRect.top) * 1.0f) / 1.6f);
                        this.scale = (getHeight() * 1.0f) / fw;
                        Log.i("Monitor", "mCurrentScale:" + this.scale);
                        this.canvasRect.set(this.canvasRect.left,0, this.canvasRect.right, getHeight());
                    }

                } else {
                    // Outside portrait the zoom is reset whenever the frame size changes.
                    scale = 1.0f;
                }
            }
        }
    }

    /**
     * Unzoomed box from the latest layout; canvasRect equal to it means neither zoomed nor panned.
     */
    private int renderedLeft;
    private int renderedTop;
    private int renderedRight;
    private int renderedBottom;

    private long lastSensorTime = 0;
    /**
     * Yaw from the previous gyroscope step; only the change since then moves the picture.
     */
    private float lastYawDegrees = 0;


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        Log.i("monitor_ui", "event.getAction():" + event.getAction() + " ,mPinchedMode:" + pinchedMode + " ,mCurrentScale:" + this.scale);

        // While a finger is down, gyroscope events are skipped entirely. UP, POINTER_UP and
        // CANCEL clear this flag.
        touching = true;
        rawX = event.getRawX();
        rawY = event.getRawY();

        // Masking removes the pointer index bits, so second-finger events match POINTER_DOWN and
        // POINTER_UP.
        final int action = (event.getAction() & MotionEvent.ACTION_MASK);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = rawX;
                downY = rawY;

                // An unmoved, unzoomed picture does not start a drag; the press then matters only
                // for tap detection.
                if( canvasRect.left == renderedLeft && canvasRect.top == renderedTop &&
                        canvasRect.right == renderedRight && canvasRect.bottom == renderedBottom)
                    break;

                pinchedMode = DRAG;
                lastTouch.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_UP:
                // A release within 5 raw pixels of the press on both axes counts as a tap: down at
                // (300,800) and up at (303,798) calls the click listener.
                if (Math.abs(downX - rawX) < 5 && Math.abs(downY - rawY) < 5){
                    if (clickListener != null ){
                        clickListener.onMonitorNormalClick(this);
                    }
                    downX = 0;
                    downY = 0;
                    rawX = 0;
                    rawY = 0;
                }
                // A zoomed picture keeps its DRAG or ZOOM mode after lifting; only a scale of
                // exactly 1 returns to NONE.
                if (scale == 1){
                    pinchedMode = NONE;
                }
                touching = false;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (scale == 1){
                    pinchedMode = NONE;
                }
                touching = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                float newDist1 = spacing(event);
                // Fingers closer than 10 pixels do not start a zoom, which keeps origDist away
                // from near-zero values in the later division.
                if (newDist1 > 10){ // 放大
                    pinchedMode = ZOOM;
                    this.origDist = newDist1;
                    Log.e("hzx","this.mOrigDist="+this.origDist);
                    System.out.println("Action_Pointer_Down -> origDist(" + origDist + ")");
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinchedMode == DRAG) {
                    // lastMoveTime is set only after a zoom step, so this gate drops drag moves
                    // only in the 33 ms right after zooming.
                    if ( (System.currentTimeMillis() - lastMoveTime) < 33 ){
                        return true; // 速度太快丢弃
                    }

                    PointF newPoint = new PointF();
                    newPoint.set(event.getX(), event.getY());


                    // Both points are truncated to whole pixels before subtracting, so sub-pixel
                    // motion never adds up.
                    int offx = (int) newPoint.x - (int) lastTouch.x;
                    int offy = (int) newPoint.y - (int) lastTouch.y;

                    lastTouch = newPoint;

                    Rect newMapRect = new Rect();
                    newMapRect.set(canvasRect);
                    newMapRect.offset(offx, offy);

                    int canvasWidth = newMapRect.right - newMapRect.left;
                    int canvasHeight = newMapRect.bottom - newMapRect.top;

                    // Tall surface: horizontal overshoot snaps the box edge to the surface edge,
                    // while a vertical move that would open a gap is undone by restoring the
                    // previous top or bottom. Box (-270,618,1350,1300) dragged 400 pixels right
                    // gives left 130, which snaps back to (0,618,1620,1300).
                    if (monitorRect.bottom - monitorRect.top > monitorRect.right - monitorRect.left) {
                        if (newMapRect.left > monitorRect.left) {
                            newMapRect.left = monitorRect.left;
                            newMapRect.right = newMapRect.left + canvasWidth;
                        }
                        if (newMapRect.top > monitorRect.top) {
                            newMapRect.top = canvasRect.top;
                            newMapRect.bottom = newMapRect.top + canvasHeight;
                        }
                        if (newMapRect.right < monitorRect.right) {
                            newMapRect.right = monitorRect.right;
                            newMapRect.left = newMapRect.right - canvasWidth;
                        }
                        if (newMapRect.bottom < monitorRect.bottom) {
                            newMapRect.bottom = canvasRect.bottom;
                            newMapRect.top = newMapRect.bottom - canvasHeight;
                        }
                    } else {
                        // Wide surface: the rule is mirrored, snapping vertically and undoing
                        // horizontal moves that would open a gap.
                        if (newMapRect.left > monitorRect.left) {
                            newMapRect.left = canvasRect.left;
                            newMapRect.right = newMapRect.left + canvasWidth;
                            Log.i("lee", "Left:" + newMapRect.left);
                        }
                        if (newMapRect.top > monitorRect.top) {
                            newMapRect.top = monitorRect.top;
                            newMapRect.bottom = newMapRect.top + canvasHeight;
                        }
                        if (newMapRect.right < monitorRect.right) {
                            newMapRect.right = canvasRect.right;
                            newMapRect.left = newMapRect.right - canvasWidth;
                            Log.i("lee", "Right:" + newMapRect.right);
                        }
                        if (newMapRect.bottom < monitorRect.bottom) {
                            newMapRect.bottom = canvasRect.bottom;
                            newMapRect.top = newMapRect.bottom - canvasHeight;
                        }
                    }

                    System.out.println("offset (" + offx + ", " + offy + "), after offset rect = " +
                            "(" + newMapRect.left + ", " + newMapRect.top + ", " + newMapRect.right + ", " + newMapRect.bottom + ")");
                    canvasRect.set(newMapRect);

                }else if(pinchedMode == ZOOM){
                    if ( (System.currentTimeMillis() - lastMoveTime) < 33 ){
                        return true; // 速度太快丢弃
                    }

                    // spacing reads pointer index 1, so single-pointer moves are skipped.
                    if (event.getPointerCount() == 1 ) { // 只处理双指触发
                        return true;
                    }
                    float newDist = spacing(event);
                    // The local scale is this step's ratio and shadows the field, which
                    // accumulates the product: origDist 200 and newDist 220 multiply the total by
                    // 1.1.
                    float scale = newDist / origDist;
                    this.scale *= scale;
                    this.origDist = newDist;

                    // Past maxZoom the scale is clamped and the box is left unchanged for this
                    // step; origDist is already updated, so further spreading stays at the limit.
                    if (this.scale > maxZoom){
                        this.scale = maxZoom;
                        return true;
                    }

                    if (this.scale < 1){
                        this.scale = 1;
                    }

                    Log.e("hzx","newDist="+newDist+",origDist="+origDist+",scale="+this.scale);
                    System.out.println("newDist(" + newDist + ") / origDist(" + origDist + ") = zoom scale(" + this.scale + ")");

                    Log.e("MonitorNormal","执行了............");

                    int maxwidth = (this.renderedRight - this.renderedLeft) * 3;
                    int maxHeight = (this.renderedBottom - this.renderedTop) * 3;

                    int scaledWidth = (int) ((this.renderedRight - this.renderedLeft) * this.scale);
                    int scaledHeight = (int) ((this.renderedBottom - this.renderedTop) * this.scale);

                    int oW = this.renderedRight - this.renderedLeft;
                    int oH = this.renderedBottom - this.renderedTop;

                    // Edge positions apply the step ratio to the current canvasRect around the
                    // surface center, while the size applies the total scale to the base box, so a
                    // panned picture keeps its pan while growing.
                    int rcanvasLeft = (int) (this.monitorRect.width() / 2 - (this.monitorRect.width() / 2 - canvasRect.left) * scale);
                    int rcanvasTop  = (int) (this.monitorRect.height() / 2 - (this.monitorRect.height() / 2 - canvasRect.top) * scale);
                    Log.i("monitor_ui", "scale:" + scale);
                    Log.e("hzx", "scale:" + scale);
                    int rcanvasRight= rcanvasLeft + scaledWidth;
                    int rcanvasBottom= rcanvasTop + scaledHeight;

                    if (scaledWidth > oW && scaledHeight > oH){
                        if(scaledWidth >= maxwidth || scaledHeight >= maxHeight) {
                            rcanvasLeft = this.canvasRect.left;
                            rcanvasTop = this.canvasRect.top;
                            rcanvasRight = rcanvasLeft + maxwidth;
                            rcanvasBottom = rcanvasTop + maxHeight;
                            Log.i("hzx", "scaledWidth >= maxWidth" + "scaledWidth:" + scaledWidth + "maxWidth:" + maxwidth);
                        }

                    }else {
                        // 控制最小显示居中
                        rcanvasLeft = this.renderedLeft;
                        rcanvasTop = this.renderedTop;
                        rcanvasRight = this.renderedRight;
                        rcanvasBottom = this.renderedBottom;
                        Log.i("hzx", "scaledWidth <= origWidth" + "scaledWidth:" + scaledWidth + "origWidth:" + oW);
                    }

                    this.canvasRect.set(rcanvasLeft,rcanvasTop,rcanvasRight,rcanvasBottom);
                    Log.e("hzx","zoom -> l: " + rcanvasLeft + ", t: " + rcanvasTop + ", r: " + rcanvasRight + ", b: " + rcanvasBottom + ",  width: " + scaledWidth + ", height: " + scaledHeight);
                    System.out.println("zoom -> l: " + rcanvasLeft + ", t: " + rcanvasTop + ", r: " + rcanvasRight + ", b: " + rcanvasBottom + ",  width: " + scaledWidth + ", height: " + scaledHeight);


                    // The throttle time is stamped only after a full zoom step.
                    lastMoveTime = System.currentTimeMillis();
                }
                break;
            default:
                // Other actions return false without reaching the view's own touch handling.
                return false;
        }

        // Handled actions still pass through the view's own touch handling.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent character, MotionEvent character1, float v,
                           float v1) {
        Log.e("hzx", "onFling:");
        // Both branches return false; the comparison only decides whether velocities are printed.
        if( canvasRect.left == renderedLeft && canvasRect.top == renderedTop &&
                canvasRect.right == renderedRight && canvasRect.bottom == renderedBottom) {

            System.out.println("velocityX: " + Math.abs(v) + ", velocityY: " + Math.abs(v1));
            return false;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent charaterfirst, MotionEvent charactersecond,
                            float vx, float vy) {
        // Claims every scroll without acting on it; panning is handled in onTouch.
        return true;
    }


    /**
     * Straight-line distance between pointers 0 and 1 in view pixels, e.g. (100,200) and (400,600)
     * give 500; the event must carry at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    //设置点
    private void midPoint(PointF point, float l, float t, float r, float b) {
        // Center of the box, e.g. (0,732,1080,1187) gives (540, 959.5).
        point.set((l + r) / 2, (t + b) / 2);
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    boolean touching = false;

    /**
     * Raw screen coordinates of the latest touch event and of the last press, used only for tap
     * detection in ACTION_UP.
     */
    float rawX = 0.0f;
    float rawY = 0.0f;
    float downX = 0.0f;
    float downY = 0.0f;

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Skipped events clear lastTimestamp, so the first event after a touch only records
        // its timestamp.
        if (touching) {
            lastTimestamp = 0;
            return;
        }

        if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ){
            Log.e("hzx", "TYPE_ACCELEROMETER:");
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

        }
        // Integrates angular speed over the time since the previous gyroscope event: with events
        // 20 ms apart dt is 0.02 s, and 1.0 rad/s on axis 1 adds 0.02 rad, about 1.15 degrees.
        if( event.sensor.getType() == Sensor.TYPE_GYROSCOPE ){
            Log.e("hzx", "TYPE_GYROSCOPE:");

            // SensorEvent timestamps are in nanoseconds; this factor turns their difference into
            // seconds.
            final float  NS2S = 1.0f / 1000000000.0f;

            // The first event, and the first after a touch, has no previous timestamp and only
            // records its own.
            if ( lastTimestamp != 0 ) {
                float dt = (event.timestamp - lastTimestamp) * NS2S;
                gyroAngles[0] += event.values[0] * dt;
                gyroAngles[1] += event.values[1] * dt;
                gyroAngles[2] += event.values[2] * dt;

                double rollDegrees = Math.toDegrees(gyroAngles[0]);
                float yawDegrees = (float) Math.toDegrees(gyroAngles[1]);
                double pitchDegrees = Math.toDegrees(gyroAngles[2]);



                Rect newMapRect = new Rect();
                newMapRect.set(canvasRect);
                // Each degree of yaw change moves the picture 9 pixels sideways: the 1.15-degree
                // step above gives (int)(1.15*9) = 10 pixels.
                newMapRect.offset((int) ((yawDegrees - lastYawDegrees) * 9), 0);
                lastYawDegrees = yawDegrees;

                int canvasWidth = newMapRect.right - newMapRect.left;


                // A move that would pull an edge inside the surface is undone for that edge, so a
                // box no wider than the surface stays put.
                if (newMapRect.left > monitorRect.left) {
                    newMapRect.left = canvasRect.left;
                    newMapRect.right = newMapRect.left + canvasWidth;

                }
                if (newMapRect.right < monitorRect.right) {
                    newMapRect.right = canvasRect.right;
                    newMapRect.left = newMapRect.right - canvasWidth;

                }

                canvasRect.set(newMapRect);
            }
            lastTimestamp = event.timestamp;
        }

    }

    @Override
    public void onLongPress(MotionEvent arg0) {

    }

    @Override
    public void onShowPress(MotionEvent arg0) {


    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {

    }


    private boolean isFullScreen = false;

    /**
     * Only sets the scale; the full-screen layout itself is computed in receiveFrameData on the
     * next frame-size change in portrait.
     */
    public void setFullScreen(boolean full) {
        isFullScreen = full;
        if( isFullScreen ){
            scale = 1.6f;
        } else {
            scale = 1.0f;
        }
    }

    /**
     * Drawn on the next render pass while a thread runs; realease recycles whatever bitmap is held
     * here.
     */
    public void setLastFrame(Bitmap lastFrame) {
        this.lastFrame = lastFrame;
    }

    /**
     * Keeps the caller's Rect object itself, so later changes by either side show in the drawing;
     * layout changes overwrite its contents.
     */
    public void setRectCanvas(Rect rect){
        canvasRect = rect;
    }

    public void setRectMonitor(Rect rect){
        monitorRect = rect;
    }

    /**
     * Expects NONE (0), DRAG (1) or ZOOM (2); any other value makes moves do nothing until a touch
     * sets the mode.
     */
    public void setPinchedMode(int mode){
        this.pinchedMode = mode;
    }

    public int getAVChannel() {
        return avChannel;
    }


    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int result) {
        // 用来接收设备的channel回调

    }


    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        // 用来接收连接状态回调
    }

    /**
     * Only receiveFrameData affects the display; this and the other listener callbacks here do
     * nothing.
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCTRLMsgType, byte[] data) {
    }

    /**
     * 设置默认的背景
     */
    public void setDefaultBitmap(Bitmap bitmap) {
        this.lastFrame=bitmap;
    }

    @Override
    public void receiveFrameDataYUV(Camera camera_, int[] size, byte[] y, byte[] u, byte[] v) {
        // 回调的YUV 数据，有感兴趣可以使用
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
                                 int frameRate, int onlineNm, int frmCount, int incompleteFrmCount) {
    }

    /**
     * 及时线程，负责渲染VDO画面
     */
    private class RenderThread extends java.lang.Thread {
        /**
         * Cleared by stopRendering and checked once per pass, so the loop ends after at most one
         * more draw.
         */
        private boolean running = false;
        private Object lock = new Object();
        private Canvas canvas = null;

        /**
         * The monitor argument is not stored; the inner class reaches the view's fields through
         * MonitorNormal.this.
         */
        private RenderThread(MonitorNormal monitor) {
            running = true;
        }

        public void stopRendering() {
            running = false;
            try {
                // notify is called here without holding lock's monitor, so Java throws
                // IllegalMonitorStateException, which the empty catch absorbs; the caller's
                // interrupt is what wakes the wait.
                lock.notify();
            } catch (Exception ex) {
            }
        }

        @Override
        public void run() {

            Log.e("hzx","run:");
            Log.i("monitor_ui", "ThreadRender");
            // Dither follows mEnableDither once per thread start; anti-aliasing is always on.
            if ( paint.isDither() == false && mEnableDither == true) {
                AVSDKLog.d("IOTCamera", "==== Enable Dithering ==== !!!This will decrease FPS.");
                paint.setDither(mEnableDither); // 抗破图
            }
            else if ( paint.isDither() == true && mEnableDither == false) {
                AVSDKLog.d("IOTCamera", "==== Disable Dithering ====");
                paint.setDither(mEnableDither); // 抗破图
            }
            paint.setAntiAlias(true); //抗锯齿

            while (running) {
                // Nothing is drawn until a bitmap exists, and a recycled one is skipped; the
                // surface then keeps its previous contents.
                if (lastFrame != null) {
                    if (!lastFrame.isRecycled()) {
                        try {
                            canvas = null;

                            // lockCanvas returns null while the surface is not ready, and the pass
                            // is skipped.
                            canvas = holder.lockCanvas();
                            if (canvas != null) {
                                canvas.drawColor(backgroundColor);
                                if ((lastFrame != null) && (lastFrame.isRecycled() == false)) {

                                    // A null source rectangle draws the whole bitmap scaled into
                                    // canvasRect; parts outside the surface are cropped.
                                    canvas.drawBitmap(lastFrame, null, MonitorNormal.this.canvasRect, paint);
                                }
                            }
                        } catch (Exception ex) {
                            AVSDKLog.d("videoCanvas Error", "videoCanvas Error");
                        } finally {
                            // Posting in finally hands the canvas back even when drawing threw.
                            if (canvas != null) {
                                holder.unlockCanvasAndPost(canvas);
                            }
                            canvas = null;
                        }
                    }
                }
                try {
                    synchronized (lock) {
                        // Waits up to 33 ms between passes, about 30 draws per second.
                        lock.wait(33);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("===ThreadRender exit===");
        }
    }


    /**
     * Holds a single listener; a new call replaces the previous one, and null stops tap callbacks.
     */
    public void setOnMonitorNormalClickListener(OnMonitorNormalClickListener listner){
        clickListener=listner;
    }


    /**
     * Called from ACTION_UP when the touch moved less than 5 raw pixels, with this view as
     * argument.
     */
    public interface OnMonitorNormalClickListener {
        void onMonitorNormalClick(View view);
    }


    float[] accelValues = new float[3];
    float[] gyroValues = new float[3];
}

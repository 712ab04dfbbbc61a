/*
 * Shows a camera's video stream in an OpenGL view, in one of two modes fixed by the first
 * attachCamera call. In camera mode, PanoramicUtil and static qyJniApi calls draw a panoramic
 * model, YUV frames from the camera listener are forwarded to it, and one- or two-finger gestures
 * turn, move or scale that model. In plain mode, a VideoDecode writes into a Surface backed by an
 * external OES texture, which is drawn as a full-screen quad, and drag and pinch move and resize
 * this view's own layout bounds inside its parent. GlRenderer builds the GL parts when the surface
 * is created and then starts a 33 ms timer that hands the surface to the decoder and the decoder
 * to the camera, then requests a frame. Snapshot requests only set flags, which the next drawn
 * frame consumes on the GL thread. The expected order is construct, attachCamera, surface
 * creation, then realease, which tears everything down through endGL.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.SPWipet.Jni.qyJniApi;
import com.SPWipet.PanoramicUtil;
import com.syrevio.MediaCodecUtil;
import com.syrevio.VideoDecode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Besides drawing, the view is registered as the camera's IOTC listener, but only YUV frame
 * delivery does anything. The sensor and GestureDetector callbacks below return without acting.
 */
public class MonitorMediacodec extends GLSurfaceView implements SensorEventListener,GestureDetector.OnGestureListener ,IRegisterIOTCListener
{

	public static final String TAG = "MonitorV2";
	
	/**
	 * Show-type values are passed to PanoramicUtil.ChangeShowType and compared with gotShowType().
	 * onSingleTouchMove also handles the raw types 1 and 2, which have no constant here.
	 */
	public static final int	DEVICE_NORMAL_MODE = 0;
	public static final int DEVICE_PANORAMIC_SYLINDER_MODE = 4;	
	public static final int DEVICE_PANORAMIC_DOUBLE_PLANE_MODE = 5;
	public static final int DEVICE_PANORAMIC_FOUR_PLANE_MODE = 6;
	public static final int DEVICE_PANORAMIC_CIRCLE_MODE = 8;
	
	public static final float HEIGHT_SCALE_RATE = 0.6f;
	public static final float OFFSET_RATE = 0.2f;
	
	static float moveThreshold;
	public static float scrollSpeed = 0.5f;	/* 全景触摸时屏幕移动的速度系数 */
	public static float sylinderScaleY = 0.8f;	/* 柱面全景模式时，柱子y方向的缩放系数 */

	/**
	 * Static and set from the unscaled ViewConfiguration.getTouchSlop() in init. handleMove
	 * compares a drag's distance with it before moving the view.
	 */
	private static float touchSlop;
	/**
	 * Raw screen coordinates of the plain-mode drag. lastRaw is the anchor each drag delta is
	 * measured from, and it advances only when a move exceeds the slop.
	 */
	private int downRawX;
	private int downRawY;
	private int lastRawX;
	private int lastRawY;
	
	/**
	 * Filled on the first onLayout, or by setFatherW_H and setFatherTopAndBottom. parentWidth and
	 * parentHeight decide whether a drag may scroll, and parentHeight bounds vertical scrolling.
	 */
	private int parentWidth ;	//父容器的宽
	private int parentTop;		//父容器的上边
	private int parentHeight;	//父容器的高
	private int parentBottom;	//父容器的下边 

	View contentView;

	private FloatBuffer	vertexBuffer;
	private FloatBuffer	texCoordBuffer;
	/**
	 * The 30 fps render loop. startRender and stopRender replace and cancel it, and the task runs
	 * on the Timer's own thread.
	 */
	private Timer renderTimer;
	private RenderTimerTask renderTask;
	private VelocityTracker velocityTracker;
	private int minFlingVelocity;
	private qyJniApi		jniApi;
	private PanoramicUtil	panoramicUtil;
	private Camera camera;
	private VideoDecode videoDecoder;
	private SurfaceHolder	surfaceHolder;
	private Sensor accelSensor;
	private Sensor gyroSensor;
	private SensorManager sensorManager;

	/* For Gesture */

	public ScaleGestureDetector scaleGestureDetector = null;
	private int screenHeight = 0;
	private int screenWidth = 0;
	/**
	 * Plain-mode gesture state: 0 is idle, 1 is a one-finger drag set by handleDown, and 2 is a
	 * pinch set by handlePointerDown. Only mode 1 moves the view in handleMove, and only mode 2
	 * resizes it in onScale.
	 */
	private int touchMode = 0;
	
	private long lastEventTime = 0L;
	
	/* For initial layout */
	private int initTop = -1; 		
	/**
	 * -1 means the first layout's bounds have not been captured yet. onLayout records them once,
	 * and onConfigurationChanged puts back -1 so the next layout records them again. Pinch-in
	 * cannot shrink the view past these edges.
	 */
	private int initRight = -1;
	private int initLeft = -1;
	private int initBottom = -1;
	
	/* For Scale */
	private int pendingState = 0;
	private int touchWidth = 0;		//当前控件的宽度 
	private int touchHeight = 0;	//当前控件的高度 
	private int initWidth = 0;		//第一次初始化后控件的宽度
	private int initHeight = 0;		//第一次初始化后控件的高度
	int deltaX = 0;
	int deltaY = 0;
	/**
	 * Worked out afresh on each finger-down in handleDown: an axis scrolls only while the view is
	 * larger than its parent on that axis.
	 */
	private boolean verticalScrollable = false; //需不需要竖直滚动 
	private boolean horizontalScrollable = false;	// 需不需要水平滚动
	private float scaleStep = 0.3f;
	
	/**
	 * Guards init so it runs once, however many times attachCamera is called.
	 */
	private boolean initialized = false;
	/**
	 * True while a plain-mode finger is down. onSensorChanged returns early while it is set.
	 */
	private boolean gestureActive = false;
	/**
	 * Four clip-space corners in triangle-strip order (top-right, top-left, bottom-right,
	 * bottom-left), three floats each. This is why glVertexAttribPointer uses a 12-byte stride.
	 */
	private final float[] vertexCoords =
		{
		//	X,		Y,		Z
			+1.0f,	+1.0f,	0.0f,
			-1.0f,	+1.0f,	0.0f,
			+1.0f,	-1.0f,	0.0f,
			-1.0f,	-1.0f,	0.0f
		};
	/**
	 * One UV pair for each vertex at the same index, two floats each, which gives the 8-byte
	 * stride in drawTexture and renderStop.
	 */
	private final float[] texCoords =
		{
		//	U,		V
			1.0f,	0.0f,			//right-bottom
			0.0f,	0.0f,			//left-bottom
			1.0f,	1.0f,			//right-top
			0.0f,	1.0f			//left-top
		};

	public float dyRate = 0.2f;//单通道上下偏移的百分比     可以同时修改heightRate  使画面完整
	public float heightRate = 0.6f;//绘制屏幕通道高度的百分比
	
	
	/**
	 * Chooses the portrait drawing band. false gives 20% offset and 60% height; with viewHeight
	 * 1000, that draws rows 200 to 800. true fills the whole height. Landscape drawing in
	 * onDrawFrame ignores both values.
	 */
	public void setFitXY(boolean bFit){
		if (!bFit) {
			dyRate = 0.2f;
			heightRate = 0.6f;
		}
		else {
			dyRate = 0.0f;
			heightRate = 1.0f;
		}
	}
	
	/**
	 * Surface size from onSurfaceChanged. viewRadius is half the shorter side plus one, so
	 * 1080x1920 gives 541. Touch mapping, snapshots and panoramic target offsets all use these
	 * values.
	 */
	public int viewWidth = 0;
	public int viewHeight = 0;
	public int viewRadius = 0;
	public int showType = DEVICE_PANORAMIC_CIRCLE_MODE;

	private int snapshotType = -1;
	
	private Timer autoRunTimer = null;
	private TimerTask autoRunTask = null;

	/**
	 * Finger offset of the last accepted fling, saved in onSingleTouchEnd.
	 */
	private Vec2 flingVector = new Vec2 ( 0 , 0 );
	public boolean panoStop = true;
	/**
	 * While false, onSingleTouchEnd skips its distance test and onZoomMove skips its 1% dead band.
	 */
	public boolean sensorEnable = false;
	/**
	 * Set only in cylinder mode when a fling starts: -1 below a 120 span angle, otherwise +1.
	 */
	private int flingDirection = +1;
	float rawX = 0;
	float rawY = 0;
	float downX = 0;	//点下的X
	float downY = 0;	//点下的Y
	/**
	 * True between onSingleTouchStart and onSingleTouchEnd or a cancel. Moves are ignored without
	 * it, so a finger left over after a two-finger gesture does nothing until the next
	 * ACTION_DOWN.
	 */
	boolean oneFingerActive = false;
	float touchStartX = 0;
	float touchStartY = 0;
	float lastX = 0;
	float lastY = 0;
	
	/**
	 * Native model state captured at touch start. onSingleTouchMove adds the total finger offset
	 * to these values instead of stepping from the previous move, so a drag never drifts.
	 */
	private float[] targetPos = new float[3];
	private float[] targetScale = new float[3];
	float savedSpanAngle = 0;
	float savedStep = 0;
	float savedPitch = 0;
	float savedYaw = 0;
	float savedRoll = 0;

	/**
	 * Last result of classifyPointers: 0 after reset, 1 for pan, 2 for zoom. A move acts only when
	 * two consecutive classifications agree.
	 */
	int lastPointerState = 0;
	Vec2 lastPoint0 = new Vec2 ( 0 , 0 );
	Vec2 lastPoint1 = new Vec2 ( 0 , 0 );
	/**
	 * Finger distance when the second finger landed. classifyPointers treats spans within 20% of
	 * it as a pan.
	 */
	float initialSpan = 0;
	
	boolean zooming = false;
	/**
	 * Span at the previous zoom move, so each Scale call gets the ratio of one step only.
	 */
	float lastSpan = 1.0f;
	
	boolean panning = false;
	Vec2 midPoint = new Vec2 ( 0 , 0 );

	/**
	 * View centre and the unit direction from it to the touch-start point, set in
	 * onSingleTouchStart.
	 */
	Vec2 pivot = new Vec2 ( 0 , 0 );
	Vec2 startDir = new Vec2 ( 0 , 0 );
	
	float rotateDegree;
	/**
	 * Fixed by the first attachCamera. It picks the panoramic native path or the plain texture
	 * path in touch handling, drawing and teardown.
	 */
	private boolean cameraMode = false;
	/**
	 * Set once qyJniApi.Destroy has run. It stops a second Destroy and keeps onDrawFrame from
	 * calling Render afterwards.
	 */
	private boolean jniDestroyed = false;
	
	/**
	 * Set on the caller's thread by takePictureBuf and takePictureBitmap, and cleared on the GL
	 * thread by onDrawFrame.
	 */
	private boolean bufSnapPending = false;
	private boolean bitmapSnapPending = false;
	
	private Context context;

	/**
	 * GL handles for plain mode, filled by initTextureProgram and initPlainProgram on the GL
	 * thread.
	 */
	private int textureUniformLoc;
	private int texPosLoc;
	private int texCoordLoc;
	private int noTexProgram;
	private int noTexPosLoc;
	private int noTexCoordLoc;
	private int texProgram;
	private int textureId;
	/**
	 * Plain-mode decoder output. The Surface wraps a SurfaceTexture on textureId, so each decoded
	 * frame becomes available to drawTexture.
	 */
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private boolean panoramicMediaCodec = false;//控制全景是使用mediacodec还是使用opengl

	/**
	 * Working copy of this view's bounds for drag and pinch. -1 in layoutBottom means "not read
	 * yet", and the next gesture first copies the current bounds into it.
	 */
	private int layoutLeft = -1;
	private int layoutRight = -1;
	private int layoutTop = -1;
	private int layoutBottom = -1;
	private GlRenderer renderer;
	
	private int orientation = Configuration.ORIENTATION_PORTRAIT ;
	/**
	 * The renderer is built here, before any camera is known. It asks for an ES 2 context and an
	 * RGBA8888 config with a 24-bit depth buffer, and draws only when requestRender is called,
	 * which the timer does.
	 */
	public MonitorMediacodec(Context context,AttributeSet attributeSet)
	{
		super(context, attributeSet);
		this.context = context;
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();

		if(renderer == null)
			renderer = new GlRenderer(this);
		
		// GLSurfaceView needs the context factory and config chooser set before setRenderer, which
		// throws if they come later.
		setEGLContextFactory(new ContextFactory(this));

		setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, 24, 0));
		if(renderer != null)
	    {
	    	setRenderer(renderer);
	    }
	    // GLSurfaceView requires setRenderMode to follow setRenderer, because it acts on the GL
	    // thread that setRenderer starts.
	    setRenderMode(RENDERMODE_WHEN_DIRTY);
	    
	}
	
	public MonitorMediacodec(Context context)
	{
		this(context, null);
	}
	
	/**
	 * Camera mode only schedules the panoramic show mode, so it needs camera to be set already,
	 * which attachCamera does first. Plain mode sets up the surface holder, touch settings, screen
	 * size and the scale detector its pinch handling uses.
	 */
	private void init(Context context,boolean isCamera){
		surfaceHolder = getHolder();
		this.context = context;
		this.cameraMode = isCamera;
		if(cameraMode){
			startShow(DEVICE_PANORAMIC_CIRCLE_MODE, camera.getCameraType());
		}
		else{
			// The drawing buffer stays 1920x1080 whatever the view's size, and it is scaled to the
			// view when shown.
			surfaceHolder.setFixedSize(1920, 1080);
			surfaceHolder.setKeepScreenOn(true);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			touchSlop = ViewConfiguration.getTouchSlop();
			setFocusable(true);
			setClickable(true);
			setLongClickable(true);
			
			contentView = this;

			screenHeight = ScreenUtils.getScreenHeight(getContext());
			screenWidth = ScreenUtils.getScreenWidth(getContext());
			
			scaleGestureDetector = new ScaleGestureDetector(getContext(),new ScaleListener());
		}
	}
	
	/**
	 * Throws on a null camera. Each call re-registers the listener and swaps camera and channel,
	 * but only the first call runs init, so the mode chosen then stays.
	 */
	public void attachCamera(Camera c,int channel,boolean isMediacodec,boolean isCamera)
	{
		if(c == null)
			throw new RuntimeException("Camera is null");
		
		camera = c;
		camera.setIsUseMediaCodec(isMediacodec);
		camera.registerIOTCListener( this );
		this.cameraChannel = channel;
		
		if(!initialized){
			initialized = true;
			init(context,isCamera);
		}
		
	}
	
	/**
	 * Stops frame callbacks and sensors but keeps the GL state, the decoder and the timer.
	 * realease does the full teardown.
	 */
	public void deattachCamera()
	{
		
		Log.i(TAG, "deattachCamera");
		if( camera != null )
		    camera.unregisterIOTCListener( this );
		
		if(sensorManager != null)
		{
			sensorManager.unregisterListener( this, accelSensor );
			sensorManager.unregisterListener( this, gyroSensor );
			accelSensor = null;
			gyroSensor = null;
			sensorManager = null;
		}	
	}
	
	
	/**
	 * Full teardown. The camera drops its decoder before endGL releases that decoder, and endGL
	 * runs only if init ever ran.
	 */
	public void realease()
	{
		Log.i(TAG, "realease");
		// -1 marks that no channel is attached.
		this.cameraChannel = -1;
		// Circle mode is set while panoramicUtil still exists, because endGL below clears it.
		ChangeShowType( DEVICE_PANORAMIC_CIRCLE_MODE );
		
		if( camera != null ){
		   camera.unregisterIOTCListener( this );
		    camera.setMediaCodec(null);
		   camera = null;
		  }
		
		if(initialized)
			endGL();
		
		if(sensorManager != null)
		{
			sensorManager.unregisterListener( this, accelSensor );
			sensorManager.unregisterListener( this, gyroSensor );
			accelSensor = null;
			gyroSensor = null;
			sensorManager = null;
		}

		if (velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}

		setOnTouchListener( null );
	}
	
	/**
	 * Camera mode feeds every event to a velocity tracker and sends one-finger events to the
	 * single-touch handlers and two-finger moves to pan or zoom, always consuming the event. Plain
	 * mode drives touchMode for dragging and lets the scale detector see every event for pinching.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
	
		rawX = event.getRawX();
		rawY = event.getRawY();
		if(cameraMode)
	    	{
	    		int pc = event.getPointerCount();
	    		int action = event.getAction();
	    		
			// Obtained lazily on the first event and recycled on UP or CANCEL, so each gesture
			// starts with an empty velocity history.
			if (null == velocityTracker)
			{
				velocityTracker = VelocityTracker.obtain();
	     	}
	    		velocityTracker.addMovement( event );
	    		
	    		switch(action & MotionEvent.ACTION_MASK)
	    		{
	    		case MotionEvent.ACTION_DOWN:
	    		{
	    			Log.i("qyGLView", "MotionEvent.ACTION_DOWN"); 
	    			downX = rawX;
					downY = rawY;
	    			onSingleTouchStart( event );
	    			break;
	    		}
	    		
	    		case MotionEvent.ACTION_UP:
	    		{
	    			Log.i("qyGLView", "MotionEvent.ACTION_UP");
					// A release within 5 raw pixels of the press on both axes counts as a click. A
					// press at (100,100) released at (104,97) fires onSurfaceClick, and one
					// released at (100,106) does not.
					if (Math.abs(downX - rawX) < 5
							&& Math.abs(downY - rawY) < 5)
					{
						if (null != m_onEnventQYGL)
							m_onEnventQYGL.onSurfaceClick(MonitorMediacodec.this);

						downX = 0;
						downY = 0;
						rawX = 0;
						rawY = 0;
					}
	    			// onSingleTouchEnd reads the tracker to test for a fling, so the tracker can
	    			// only be recycled after this call.
	    			onSingleTouchEnd( event );
	    			velocityTracker.recycle();
	    			velocityTracker = null;
	    			break;
	    		}
	    		
	    		case MotionEvent.ACTION_CANCEL:
	    		{
	    			// A cancel drops the one-finger gesture without onSingleTouchEnd, so no fling
	    			// or run-state change happens.
	    			oneFingerActive = false;
	    			velocityTracker.recycle();
	    			velocityTracker = null;
	    			break;
	    		}
	     		
	    		case MotionEvent.ACTION_MOVE:
	    		{
	    			if( 1 == pc )
	    			{
	    				onSingleTouchMove( event );
	    			}
	    			else if( 2 == pc )
	    			{
		    			// Classifying also saves the current finger positions as the reference for
		    			// the next move.
		    			int curState = classifyPointers( event );

					// The first move after onTwoPointerInit sees lastPointerState 0, so it only
					// records a state, and no gesture acts until two moves agree.
					if (1 == curState && 1 == lastPointerState)
					{
						onPanMove(event);
					}
					else if (2 == curState && 2 == lastPointerState)
					{
						onZoomMove(event);
					}

					lastPointerState = curState;
	    			}
	    		
	    		break;
	    		}
	    			
	    		case MotionEvent.ACTION_POINTER_DOWN:
	    		{
	    			Log.i("qyGLView", "MotionEvent.ACTION_POINTER_DOWN");
	    			// The count includes the finger just landing, so this is the step from one
	    			// finger to two. The single-finger gesture ends first, and it may fling,
	    			// before the two-finger state starts.
	    			if( 2 == pc )
	    			{
	    				onSingleTouchEnd(event);
					onTwoPointerInit(event);

					onZoomStart(event);
					onPanStart(event);
	    			}
	    			break;
	    		}
	    		
	    		case MotionEvent.ACTION_POINTER_UP:
	    		{
	    			Log.i("qyGLView", "MotionEvent.ACTION_POINTER_UP");
	    			// The count still includes the finger being lifted, so this is the step from
	    			// two fingers to one. The finger that stays on the screen does not restart a
	    			// one-finger drag.
	    			if( 2 == pc )
	    			{
	    				onZoomEnd(event);
					onPanEnd(event);

					resetTwoPointer(event);
	    			}	    		
	    			break;
	    		}
	    			
	    		
	    		} 
	    		
	    		return true;
	    	}else{
	    	int action = event.getAction();
		switch(action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				downX = rawX;
				downY = rawY;                                    		
				handleDown( event );
				break;
				
			case MotionEvent.ACTION_MOVE:
				handleMove( event );
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				handlePointerDown( event );
				break;
				
			case MotionEvent.ACTION_UP:
				if (Math.abs(downX - rawX) < 5
						&& Math.abs(downY - rawY) < 5) {
					if (null != m_onEnventQYGL)
						m_onEnventQYGL.onSurfaceClick(MonitorMediacodec.this);

					downX = 0;
					downY = 0;
					rawX = 0;
					rawY = 0;
				}
				touchMode = 0;
				gestureActive = false;
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				touchMode = 0;
				gestureActive = false;
				break;
					
			default:
				gestureActive = false;
				break;			
		}
		
		// The scale detector has to see every event to track the finger span. Its onScale acts
		// only while touchMode is 2.
		return ( null != scaleGestureDetector ) && scaleGestureDetector.onTouchEvent( event );
	    }
	}
	
	/**
	 * One-finger drag of an enlarged view. Each delta past the slop moves all four edges, then the
	 * edges are clamped so the view keeps covering the screen width and the parent height.
	 */
	private void handleMove(MotionEvent event)
	{
		if(touchMode == 1)
		{
			if(layoutBottom == -1)
			{
				layoutLeft = getLeft();
				layoutRight = getRight();
				layoutTop = getTop();
				layoutBottom = getBottom();
			}
			deltaX = ( (int) (event.getRawX() - lastRawX) );
			// Measured from lastRaw, not from the previous event, so slow moves below the slop
			// still add up.
			deltaY = ( (int) (event.getRawY() - lastRawY) );
			// The slop is tested against the distance since lastRaw, which only advances once a
			// move passes it, so small moves add up.
			if(touchSlop <= distance(deltaX, deltaY))
			{
				lastRawX = ( (int) event.getRawX() );
				lastRawY = ( (int) event.getRawY() );
				layoutLeft += deltaX;
				layoutRight += deltaX;
				layoutBottom += deltaY;
				layoutTop += deltaY;
				// Keeps left at or below 0 and right at or above screenWidth. A view 2000 wide on
				// a 1080 screen dragged to left -950 is clamped to left -920, right 1080.
				if(horizontalScrollable)
				{
					if(layoutLeft >= 0)
					{
						layoutLeft = 0;
						layoutRight = getWidth();
					}
					if(layoutRight <= screenWidth)
					{
						layoutLeft = screenWidth - getWidth();
						layoutRight = screenWidth;
					}
				}
				else
				{
					// A non-scrollable axis is pinned to the view's current position, which throws
					// that axis's delta away.
					layoutLeft = getLeft();
					layoutRight = getRight();
				}
				// Keeps top at or below 0 and bottom at or above parentHeight. The horizontal
				// limit uses screen width, while the vertical limit uses parent height.
				if(verticalScrollable)
				{
					if(layoutTop > 0)
					{
						layoutTop = 0;
						layoutBottom = getHeight();
					}
					if(layoutBottom <= parentHeight)
					{
						layoutBottom = parentHeight;
						layoutTop = parentHeight - getHeight();
					}
					
				}
				else{
					layoutTop = getTop();
					layoutBottom = getBottom();
				}
				// Leaves a view that is not enlarged where it is.
				if(horizontalScrollable || verticalScrollable)
					setLayoutBounds(layoutLeft, layoutTop, layoutRight, layoutBottom);
			}
		}
	}
	
	/**
	 * A second finger switches to pinch mode, so handleMove stops moving the view.
	 */
	private void handlePointerDown(MotionEvent event)
	{
		
		gestureActive = true;
    	if (event.getPointerCount() == 2)
    		touchMode = 2;
	}
	
	/**
	 * Scrollability is decided again on each press, so a view enlarged by a pinch becomes
	 * draggable on the next touch.
	 */
	private void handleDown(MotionEvent event) {
		
		gestureActive = true;
    	touchMode = 1;
        downRawX = ( (int) event.getRawX() );
        downRawY = ( (int) event.getRawY() );
        lastRawX = ( (int) event.getRawX() );
        lastRawY = ( (int) event.getRawY() );
        touchWidth = getWidth();
		touchHeight = getHeight();
		if(touchHeight > parentHeight)
			verticalScrollable = true;
		else
			verticalScrollable = false;
		if(touchWidth > parentWidth)
			horizontalScrollable = true;
		else
			horizontalScrollable = false;
	}

	/**
	 * Resetting every bounds field makes the next onLayout record new initial bounds and parent
	 * size, and the next gesture re-read the current bounds for the new orientation.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = newConfig.orientation;
		layoutLeft = -1;
		layoutRight = -1;
		layoutTop = -1;
		layoutBottom = -1;

		initTop = -1;
		initRight = -1;
		initLeft = -1;
		initBottom = -1;
		screenHeight = ScreenUtils.getScreenHeight(getContext());
		screenWidth = ScreenUtils.getScreenWidth(getContext());
	    
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
			if ( initTop==-1) {
				
			initTop = top; //初始化顶部 
			initLeft = left;
			initRight = right;
			initBottom = bottom;
			initWidth = getWidth();
			initHeight = getHeight();
				
			ViewGroup vp = (ViewGroup) this.getParent();
			if (vp != null) {
				parentWidth = vp.getWidth();
				parentHeight = vp.getHeight();
				parentTop = vp.getTop();
				parentBottom = vp.getBottom();
			}
			Log.i(TAG, "onLayout():[" +
					initLeft + " ," +
					initTop + " ," +
					initRight + " ," +
					initBottom + " ," +
					parentWidth + " ," +
					parentHeight +
					"]");
			}
		}
	/**
	 * Overrides the parent size used for scrollability and vertical clamping. The next onLayout
	 * that records initial bounds replaces these values with the parent's measured size.
	 */
	public void setFatherW_H(int w,int h){
		parentWidth = w;
		parentHeight = h;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.i(TAG, "onMeasure");
	}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		Log.i(TAG, "onWindowFocusChanged");
	}
	
	private void setLayoutBounds(int left, int top, int right, int bottom)
	{
		// Places the view directly at these bounds without changing its layout params.
		layout(left, top, right, bottom);
		Log.i(TAG,
				"setPosition():["
						+ left + " ,"
						+ top + " ,"
						+ right + " ,"
						+ bottom + "] ,"
						+ "fatherTop:" + parentTop + " ,"
						+ "fatherBottom:" + parentBottom + " ,"
						+ "fatherView_H:" + parentHeight + " ,"
						+ "fatherView_W:" + parentWidth + " ,"
						+ "screenWidth:" + screenWidth + " ,"
						+ "screenHeight:" + screenHeight + " ,"
						+ "getWidth():" + getWidth() + " ,"
						+ "getHeight():" + getHeight()
		);
	}

	//计算两个点之间的距离
	private float distance(float x, float y) {
		return (float) Math.sqrt(x * x + y * y);
	}

	// 设置父容器的上下边
	public void setFatherTopAndBottom(int fatherTop, int fatherBottom) {
		this.parentTop = fatherTop;
		this.parentBottom = fatherBottom;
	}
	/**
	 * Plain-mode pinch. It grows or shrinks the view's bounds around the current edges, with
	 * growth capped at three screen sizes and shrinking stopped at the first layout's bounds.
	 */
	private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
	{

		@Override
		public boolean onScale(ScaleGestureDetector paramScaleGestureDetector)
		{
			// Acts only while two fingers are down in plain mode. Camera mode zooms through
			// onZoomMove instead.
			if (touchMode == 2) {
				if (!cameraMode) {
					float ratio = paramScaleGestureDetector.getScaleFactor();
					Log.i("surfaceGesture", "ratio:" + ratio + " ,"
							+ "screenWidth:" + screenWidth + " ,"
							+ "fatherView_H:" + parentHeight + " ,"
							+ "initViewWidth:" + initWidth);
					if (layoutBottom == -1) {
						layoutLeft = getLeft();
						layoutTop = getTop();
						layoutBottom = getBottom();
						layoutRight = getRight();
					}
					if (ratio >= 1) {
						// Step is a quarter of the current height times the scale change,
						// truncated to whole pixels, with half applied to each edge. At height
						// 1000 and factor 1.04, length is 10 and each edge moves 5. At factor
						// 1.003 the step truncates to 0.
						float length = (int) ((getHeight() * (ratio - 1)) / 4);
						Log.i("surfaceGesture", "length:" + length
								+ " ,getHeight():"
								+ getHeight());
						
						// Growth stops once either side is more than three times the screen's,
						// while shrinking is always allowed.
						if(getWidth() <= screenWidth*3 && getHeight() <= screenHeight*3)
						{
							//向各个方向放大，左坐标和上坐标减少，右坐标和下坐标增加
							layoutLeft -= length / 2;
							layoutTop -= length / 2;
							layoutRight += length / 2;
							layoutBottom += length / 2;
						}
					} else {
						float length = (int) ((getHeight() * (1 - ratio)) / 4);
						Log.i("surfaceGesture", "length:" + length);
						layoutLeft += length / 2;
						layoutTop += length / 2;
						layoutRight -= length / 2;
						layoutBottom -= length / 2;
					}
					// Each edge is clamped so pinch-in never makes the view smaller than, or moves
					// it inside, its initial bounds.
					if(layoutLeft >= initLeft)
						layoutLeft = initLeft;
					if(layoutRight <= initRight)
						layoutRight = initRight;
					if(layoutTop >= initTop)
						layoutTop = initTop;
					if(layoutBottom <= initBottom)
						layoutBottom = initBottom;
					setLayoutBounds(layoutLeft, layoutTop, layoutRight, layoutBottom);
				}
			}
			// Returning true moves the detector's previous span on, so the next scale factor is
			// measured against this event's span.
			return true;
		}
		@Override
		public boolean onScaleBegin(ScaleGestureDetector paramScaleGestureDetector)
		{
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector paramScaleGestureDetector)
		{
		}
	}
	
	public void setMaxZoom( float maxZoom )
	{
		this.maxZoom = maxZoom;
	}
	
	@Override
	public boolean onDown(MotionEvent e)
	{
		
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
	{
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		
		return false;
	}

	@Override
	public void onShowPress( MotionEvent event )
	{
		
	}

	@Override
	public boolean onSingleTapUp( MotionEvent event )
	{
		
		return false;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (gestureActive)
			return;
		
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		
	}

	/**
	 * Any running timer is cancelled first, so calling this again on each surface creation leaves
	 * only one timer. 1000/30 is 33 ms in integer division, about 30 frames a second.
	 */
	public void startRender()
	{
		stopRender();
		renderTimer = new Timer();
		renderTask = new RenderTimerTask();
		renderTimer.schedule( renderTask, 0, (1000 / 30));
	}
	
	public void stopRender()
	{
		if ( null != renderTimer )
		{
			renderTimer.cancel();
			renderTimer = null;
		}
		
		if ( null != renderTask )
		{
			renderTask.cancel();
			renderTask = null;
		}
	}
	
	public class RenderTimerTask extends TimerTask
	{
		@Override
		public void run() 
		{	
			// This runs on the Timer thread. In camera mode the decoder gets a surface only while
			// it has none; otherwise it follows the current surface. The camera gets the decoder
			// only while it has none.
			if(cameraMode){
				
				if(videoDecoder != null ){
					if(getSurface()!= null){
						if(videoDecoder.getSurface() == null)
							videoDecoder.setSurface(getSurface());
					}
				}
			}
			else{
				// Plain mode waits until the camera reports a type. Surfaces are compared by
				// reference, so setSurface runs again only after initTextureProgram has built a
				// new Surface.
				if(camera != null && camera.getCameraType() != null){
					
					if(videoDecoder != null)
					{
						if(videoDecoder.getSurface() != surface)
					    {
							videoDecoder.setSurface(surface);
							Log.i("qyGLView", "setSurface:" + surface);
					    }
					}
					
				}
			}
			
			// The decoder is handed to the camera only while the camera has none. realease clears
			// it on the camera before the decoder is released.
			if(camera != null && camera.getMediaCodec() == null )
			{
				if(videoDecoder != null )
				{
					Log.i("qyGLView", "setMediaCodec:" + videoDecoder);
					camera.setMediaCodec( videoDecoder );
				}
			}
			
			// With RENDERMODE_WHEN_DIRTY, this request is what produces each onDrawFrame, and
			// GLSurfaceView accepts it from this timer thread.
			requestRender();//激发渲染
		}
	}
	
	/**
	 * Mutable float pair. normalDir changes its argument in place.
	 */
	private static class Vec2
	{
		public float x, y;
		
		Vec2()
		{
			x = 0;
			y = 0;
		}
		
		Vec2( float valX, float valY )
		{
			x = valX;
			y = valY;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
	}
	
	/**
	 * The snapshot callbacks are invoked from onDrawFrame on the GL thread, not on the UI thread.
	 */
	public interface onEnventQYGL 
	{
		public void onSurfaceClick(View v);

		public void glSnapBitmap(Bitmap bmp);
		
		/**
		 * w and h are the size of the pixels read. vw and vh are the full view size, which differ
		 * from h in portrait plain mode, where only the drawing band is read.
		 */
		public void glSnapIntBuffer(int snapshotType, int[] buffer,int w,int h,int vw,int vh);
		
	}
	
	public onEnventQYGL m_onEnventQYGL = null;
	
	public void setOnEventQYGL(onEnventQYGL onEnventQYGL) 
	{
		m_onEnventQYGL = onEnventQYGL;
	}

	/**
	 * Camera mode only. It runs on the UI thread 600 ms later, and does nothing if no
	 * PanoramicUtil exists by then or the requested type is already showing.
	 */
	public void startShow(final int type , final String cameraType){
		if(cameraMode){
			this.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					if(panoramicUtil != null && type != gotShowType())
					{
						panoramicUtil.startRun(cameraType);
					}
					Log.i("qyGLView", "onConfigurationChanged showType:" + type);
					if(panoramicUtil != null && type != gotShowType() ){
						panoramicUtil.ChangeShowType(type);
					}
					
						
				}
			}, 600);
		}
	}
	
	/**
	 * Returns null in plain mode, where the timer gives the decoder the field surface instead, and
	 * also while no PanoramicUtil exists.
	 */
	public Surface getSurface(){
		Surface surf = null;
		if(cameraMode){
			  if(panoramicUtil != null)
				  surf = panoramicUtil.getSurface();
		}
		return surf;
	}
	
	public void ChangeShowType(int i)
	{
		if(panoramicUtil != null){
			panoramicUtil.ChangeShowType(i);
		}
	}
	
	/**
	 * The flag stays pending until a frame is drawn with the event callback set, so a request made
	 * before setOnEventQYGL is served by the first frame after it.
	 */
	public void takePictureBitmap()
	{
		bitmapSnapPending = true;
	}

	public void takePictureBuf(int type)
	{
		snapshotType = type;
		bufSnapPending = true;
	}
	
	/**
	 * Reads from the current framebuffer on the GL thread, starting at GL's bottom-left origin.
	 * Rows come back bottom-up and the bytes are left as read, with no flip or channel swap.
	 */
	private int []readPixelsBuffer(int x, int y, int width, int height)
	{
		long t = System.currentTimeMillis();	
		int iLen = width * height;		
		int iArray[] = new int[iLen];
		IntBuffer ib = IntBuffer.wrap(iArray);
		ib.position(0);
		GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
		ib.clear();		
		Log.i("qyGLView", "opengl snap buf time:" + (System.currentTimeMillis() - t));
		return iArray;
	}
	
	/**
	 * Reads the region, swaps two colour channels, flips the rows, builds an RGB_565 bitmap with
	 * alpha dropped, and scales it to destX by destY if sizes differ. A GLException returns null,
	 * which glSnapBitmap then receives.
	 */
	private Bitmap readBitmap(int x, int y, int width, int height, int destX, int destY)
	{
		long t = System.currentTimeMillis();
		
		int iLen = width * height;		
		int iArray[] = new int[iLen];
		int iArrayBGR[] = new int[iLen];
		IntBuffer ib = IntBuffer.wrap(iArray);
		ib.position(0);
		try
		{
			GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
			// swap red and blue and flip the rows vertically
			for ( int i = 0; i < height; i++ )
			{
			    for ( int j = 0; j < width; j++ )
			    {		        
			        int pix = iArray[ i * width + j ]; 
			        int pBLUE = ( pix >> 16 ) & 0xFF; 
			        int pALPHAGREEN = pix & 0xFF00FF00; 
			        int pRED = ( pix << 16 ) & 0xFF0000;
			        // GL row i from the bottom becomes bitmap row height-i-1. With height 648, row
			        // 0 lands at row 647.
			        iArrayBGR[ (height - i - 1) * width + j] = ( pALPHAGREEN | pRED | pBLUE );
			    }
			}
		}
		catch (GLException e)
		{
			return null;
        }
		Bitmap bmp = Bitmap.createBitmap( iArrayBGR, width, height, Bitmap.Config.RGB_565 );	
		ib.clear();
		// Equal sizes return the read bitmap as is. Otherwise it is scaled, so in portrait a
		// 1080x648 band stretches to the full 1080x1080 view, and the unscaled bitmap is recycled.
		if(width == destX && height == destY)
			return bmp;
		int bmpWidth = bmp.getWidth();  
		int bmpHeight = bmp.getHeight(); 
		Matrix matrix = new Matrix();
		matrix.postScale((float)destX /  (float)bmpWidth, (float)destY / (float)bmpHeight);  
		Bitmap resizeBmp = Bitmap.createBitmap( bmp, 0, 0, bmpWidth, bmpHeight, matrix, true );
		bmp.recycle();
		Log.i("qyGLView", "opengl snap bitmap time:" + (System.currentTimeMillis() - t));
		return resizeBmp;
	}
	
	public boolean isAutoRun()
	{
		return null !=panoramicUtil ? panoramicUtil.isAutoRun() : false;
	}
	
	public void setAutoRun( boolean flag )
	{
		if(panoramicUtil != null)
			panoramicUtil.setAutoRun( flag );
	}
	
	public void setRunState(boolean bDraw)
	{
		if(panoramicUtil != null)
			panoramicUtil.setRunState(bDraw);
	}
	
	public int gotShowType() 
	{
		// 1 is returned when there is no PanoramicUtil, and onSingleTouchMove handles that value
		// as its own case.
		return (null!=panoramicUtil) ? panoramicUtil.gotShowType() : 1;
	}
	
	/**
	 * Stops the auto-run timer and task, and sets panoStop.
	 */
	public void end() 
	{
		Log.d("qyGLView", "end");
		panoStop = true;
		if(autoRunTask != null)
		{
			autoRunTask.cancel();
			autoRunTask = null;
		}
		if(autoRunTimer != null)
		{
			autoRunTimer.cancel();
			autoRunTimer = null;
		}
	}

	/**
	 * The render timer stops first so it no longer hands out the surface or decoder. Then the
	 * panoramic GL parts go, the decoder loses its surface before it is uninitialised and
	 * released, and finally the native library is destroyed once in camera mode.
	 */
	public void endGL()
	{
		Log.d(TAG, "endGL" + " showType:" + showType);
		stopRender();
		if(null != panoramicUtil)
		{
			// Four-plane mode is switched to circle mode before the GL parts are torn down.
			if(gotShowType() == DEVICE_PANORAMIC_FOUR_PLANE_MODE){
				panoramicUtil.ChangeShowType(DEVICE_PANORAMIC_CIRCLE_MODE);
			}
			panoramicUtil.deinitGLComponents();
			panoramicUtil = null;
		}
		if (videoDecoder != null) {
			videoDecoder.setSurface(null);
			videoDecoder.unInitMediaCodec();
			videoDecoder.release();
			videoDecoder = null;
		}
		if (surface != null)
			surface.release();
		if (surfaceTexture != null)
			surfaceTexture.release();
		if(!cameraMode)
			renderStop();
		if(renderer != null)
		{
			renderer.initialized  = false;
			renderer = null;
		}
		
		// GLSurfaceView registers itself as a holder callback, so this removes that registration.
		if(surfaceHolder != null && surfaceHolder.getSurface() != null)
		{
			surfaceHolder.removeCallback(this);
			surfaceHolder.getSurface().release();
			surfaceHolder = null;
		}
		jniApi = null;
		if (cameraMode && !jniDestroyed) {
			jniDestroyed = true;
			qyJniApi.Destroy();
		}
	}


	/**
	 * Runs on GLSurfaceView's GL thread and reaches the view's fields through view. initialized is
	 * set once onSurfaceCreated finishes. It keeps camera-mode drawing off until then and makes
	 * camera-mode native setup run only once for this renderer.
	 */
	private static class GlRenderer implements Renderer
	{
		private boolean initialized = false;
		
		private MonitorMediacodec view = null;

		public GlRenderer(MonitorMediacodec view)
		{
			this.view = view;
			Log.d("qyGLView", "MyRender 构造器" );
			
			// Four bytes per float, in native order as GL needs for direct buffers. position(0) is
			// needed because put leaves the position at the end, and glVertexAttribPointer reads
			// from the current position.
			view.vertexBuffer = ByteBuffer.allocateDirect( view.vertexCoords.length * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer().put( view.vertexCoords );
			view.vertexBuffer.position( 0 );

			view.texCoordBuffer = ByteBuffer.allocateDirect( view.texCoords.length * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer().put( view.texCoords );
			view.texCoordBuffer.position( 0 );
			
			drawResult = false; 
		}
		private boolean drawResult;
		@Override
		public void onDrawFrame(GL10 gl)
		{
			if(view.cameraMode){
			// Until onSurfaceCreated has run, camera mode draws nothing and takes no snapshot.
			if ( !initialized )
				return;
			
			if (null != view.panoramicUtil)
			{
				drawResult = view.panoramicUtil.draw();
			}
			
			if( !view.jniDestroyed )
				qyJniApi.Render();
			}
			else{
				
				// Plain mode clears, latches and binds the newest decoded frame, then draws the
				// four-vertex strip. The viewport set after the draw applies to the next frame,
				// and the first frame uses the one from onSurfaceChanged.
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
				GLES20.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
				view.drawTexture();
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				if(view.viewWidth > 0  && view.viewHeight > 0)
				{
					// Portrait draws into the dyRate/heightRate band. At 1080x1920 with the
					// defaults, that is y 384 and height 1152. Landscape uses the whole surface.
					if (view.orientation == Configuration.ORIENTATION_PORTRAIT) {
						GLES20.glViewport(0, (int) (view.viewHeight
								* view.dyRate), view.viewWidth,
								(int) (view.viewHeight * view.heightRate));
					} else{
						GLES20.glViewport(0, 0, view.viewWidth, view.viewHeight);
						
				    }
				}
			}
			
			
			// The read happens after this frame is drawn and before it is swapped, so it captures
			// this frame. Camera mode and landscape read the whole surface, while portrait plain
			// mode reads only the band and reports its height as h.
			if (view.bufSnapPending && null != view.m_onEnventQYGL)
			{
				view.bufSnapPending = false;
				Log.d("qyGLView", "glSnap" + "(" + view.viewWidth + "," + view.viewHeight + ")");
				if (view.cameraMode || view.orientation == Configuration.ORIENTATION_LANDSCAPE) {

					int[] buffer = view.readPixelsBuffer(0, 0, view.viewWidth,
							view.viewHeight);
					view.m_onEnventQYGL.glSnapIntBuffer(view.snapshotType,
							buffer, view.viewWidth, view.viewHeight,
							view.viewWidth, view.viewHeight);
				} else {
					int[] buffer = view.readPixelsBuffer(0,
							(int) (view.viewHeight * view.dyRate),
							view.viewWidth,
							(int) (view.viewHeight * view.heightRate));
					if (null != view.m_onEnventQYGL)
						view.m_onEnventQYGL.glSnapIntBuffer(view.snapshotType,
								buffer, view.viewWidth,
								(int) (view.viewHeight * view.heightRate),
								view.viewWidth, view.viewHeight);
				}
			}
			
			// Same regions as the buffer snapshot. Portrait bands are then stretched to the full
			// view size by readBitmap.
			if ( view.bitmapSnapPending && null != view.m_onEnventQYGL )
			{
				view.bitmapSnapPending = false;
				Log.d("qyGLView", "glSnap" + "(" + view.viewWidth + "," + view.viewHeight + ")");
				if (view.cameraMode || view.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					Bitmap bmp = view.readBitmap(0,
							0,
							view.viewWidth,
							view.viewHeight,
							view.viewWidth, view.viewHeight);
					view.m_onEnventQYGL.glSnapBitmap(bmp);
				} else {
					Bitmap bmp = view.readBitmap(0,
							(int) (view.viewHeight
									* view.dyRate),
							view.viewWidth,
							(int) (view.viewHeight
									* view.heightRate),
							view.viewWidth, view.viewHeight);
					view.m_onEnventQYGL.glSnapBitmap(bmp);
				}
			}
			
		}

		/**
		 * Records the surface size and radius on every change. Camera mode then pushes the
		 * viewport to the native side and re-applies the target placement for the current type.
		 * Plain mode sets the portrait band viewport.
		 */
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{	
			Log.i("qyGLView", "onSurfaceChanged(" + width + "," + height + ")" + " ,m_bInit:" + initialized);
				view.viewWidth = width;
				view.viewHeight = height;
				view.viewRadius =( width < height? width/2 : height/2 ) + 1;
				
			if(view.cameraMode){
				if( initialized )
				qyJniApi.SetViewport( width, height );
				
				if (initialized)
				{
					final int showType = view.gotShowType();
					Log.d("qyGLView", "onSurfaceChanged ShowType:" + showType);
					
					// Every type except four-plane calls MakeVisible(0, 1).
					if( DEVICE_PANORAMIC_FOUR_PLANE_MODE != showType )
					qyJniApi.MakeVisible( 0, 1 );
				
					if( DEVICE_PANORAMIC_DOUBLE_PLANE_MODE == showType )
					{
						// Double plane lifts the target by half the radius and widens it by the
						// aspect ratio, capped at 2. A 1920x1080 surface gives 1.78, and 2400x1080
						// gives 2.22, which is capped to 2.
						qyJniApi.MoveTarget( 0.0f, view.viewRadius * 0.5f, 0 );
						float viewScale = 1.0f * view.viewWidth / view.viewHeight;
						if(viewScale > 2.0f)
							viewScale = 2.0f;
						qyJniApi.ScaleTarget(  viewScale , 2.0f, 1.0f );
					}
					else if( DEVICE_PANORAMIC_SYLINDER_MODE == showType )
					{
						// Uses the same 301 divisor and 0.28 + 0.22*rate factor as the cylinder
						// drag in onSingleTouchMove, so a resize keeps the placement that drag
						// produced. Span 0 puts the target at 0.28 of the radius.
						float rate =  qyJniApi.GetSpanAg() / 301.0f;
						float fMoveZ = view.viewRadius * ( 0.22f * rate + 0.28f ) * PanoramicUtil.screen_size_scale;
						qyJniApi.MoveTarget(0, fMoveZ, 0);
						
					}
				}
			}else{
				GLES20.glViewport(0, (int) (view.dyRate
						* height),
						width,
						(int) (height
								* view.heightRate));
			}
			
		}
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			Log.d("qyGLView", "onSurfaceCreated" + "  m_bInit:"+ initialized );
			
			if(view.cameraMode)
			{
				if( initialized )
					return;
			
				qyJniApi.Initialize( qyJniApi.getRootPath( qyJniApi.sRootDir  + "/" )); 
				checkGlError("qyJniApi.Initialize ");
			
				gl.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
				
				if ( null == view.jniApi )
				{
					view.jniApi = new qyJniApi();	
				}
				
				// The MediaCodec path needs a panoramic device, MediaCodec use turned on for
				// Camera, and device support. Failing any of these falls back to false.
				if(view.camera != null && view.camera.isPanoramicDevice() && Camera.isUseMediaCodec() && MediaCodecUtil.isSupportMediaCodec()){
					view.panoramicMediaCodec = true;
				}
				else{
					view.panoramicMediaCodec = false;
				}

				if (null == view.panoramicUtil)
				{
					view.panoramicUtil = new PanoramicUtil( view.context, view.jniApi, view, view.panoramicMediaCodec );
				}
				view.panoramicUtil.initGLComponents();	
				
			}
			else{
				view.initTextureProgram();
				view.initPlainProgram();
			}
			if( null == view.videoDecoder )
			{
				view.videoDecoder = new VideoDecode();
			}
			initialized = true;
			view.startRender();
			
		}
	}
	
	 /**
	  * The query uses the fixed 8-bit RGBA ES 2 spec below. The constructor's sizes only filter
	  * the returned list in findMatchingConfig.
	  */
	 private static class ConfigChooser implements EGLConfigChooser
	    {

	        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil)
	        {
	            redSize = r;
	            greenSize = g;
	            blueSize = b;
	            alphaSize = a;
	            depthSize = depth;
	            stencilSize = stencil;
	        }

	        @Override
	        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	        {
	            int numConfigs[] = new int[1];
	            // The first call passes no array and only counts matches. The second call fills an
	            // array of that size.
	            egl.eglChooseConfig(display, configSpec, null, 0, numConfigs);
	            if(numConfigs[0] <= 0)
	            {
	                throw new IllegalArgumentException("No configs match configSpec");
	            } else
	            {
	                EGLConfig configs[] = new EGLConfig[numConfigs[0]];
	                egl.eglChooseConfig(display, configSpec, configs, numConfigs[0], numConfigs);
	                return findMatchingConfig(egl, display, configs);
	            }
	        }

	        public EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig configs[])
	        {
	            for(EGLConfig config : configs)
	            {
	                int d = getConfigAttr(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
	                int s = getConfigAttr(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
	                // Depth and stencil need only meet the minimum (24 and 0 here), but red,
	                // green, blue and alpha must match exactly. The first config that passes is
	                // returned, and null if none does.
	                if(d < depthSize || s < stencilSize)
	                    continue;
	                int r = getConfigAttr(egl, display, config, EGL10.EGL_RED_SIZE, 0);
	                int g = getConfigAttr(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
	                int b = getConfigAttr(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
	                int a = getConfigAttr(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
	                if(r == redSize && g == greenSize && b == blueSize && a == alphaSize)
	                    return config;
	            }

	            return null;
	        }

	        private int getConfigAttr(EGL10 egl, EGLDisplay display, EGLConfig config, int attr, int defaultValue)
	        {
	            // Returns defaultValue when the query fails. The one-element value array is reused
	            // for every query.
	            return egl.eglGetConfigAttrib(display, config, attr, value) ? value[0] : defaultValue;
	        }

	        private int redSize;
	        private int greenSize;
	        private int blueSize;
	        private int alphaSize;
	        private int depthSize;
	        private int stencilSize;
	        private int renderableType;
	        {
	        	renderableType = EGL14.EGL_OPENGL_ES2_BIT;
	        }
	        /**
	         * renderableType is read while this array is built. Fields and initializer blocks run
	         * in source order, so the block setting it must stay above this line. Moved
	         * below, the spec would carry 0.
	         */
	        private int configSpec[] = 
	        	{
	        		EGL10.EGL_RED_SIZE, 
	        		8, 
	        		EGL10.EGL_GREEN_SIZE, 
	        		8, 
	        		EGL10.EGL_BLUE_SIZE, 
	        		8, 
	        		EGL10.EGL_ALPHA_SIZE, 
	        		8, 
	        		EGL10.EGL_RENDERABLE_TYPE, 
	        		renderableType, 
	        		EGL10.EGL_NONE
	        	};
	        private int value[] = new int[1];

	    }
	 
	 /**
	  * Requests an ES 2 context with no shared context, which the shaders built in
	  * initTextureProgram need. The view argument is not kept.
	  */
	 private static class ContextFactory implements EGLContextFactory
	    {
		 private int contextClientVersion = EGL14.EGL_CONTEXT_CLIENT_VERSION;

		 public ContextFactory(MonitorMediacodec view)
		 {
		 }
     
	        @Override
	        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
	        {
	            Log.d("qyGLView", "createContext");
	            int attrs[] = {
	                contextClientVersion, 2, EGL10.EGL_NONE
	            };
	            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrs);
	            return context;
	        }

	        @Override
	        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
	        {
	            Log.d("qyGLView", "destroyContext");
	            egl.eglDestroyContext(display, context);
	        }
	         
	    }
	  	 
	 public static void checkGlError(final String op) 
	 {
	 }
	 
	 @Override
	 public void receiveChannelInfo(Camera camera, int channel, int value) {
		
	 }

	 @Override
	 public void receiveFrameData(Camera camera, int channel, Bitmap bitmap) {
		
	 }

	 @Override
	 public void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int onlineNumber,
			int frameCount, int incompleteFrameCount) {
		
	 }

	 @Override
	 public void receiveFrameDataYUV(Camera camera, int[] videoInfo, byte[] yData, byte[] uData,
			byte[] vData) {
		
			if(cameraMode){
			if(videoInfo.length < 3 || videoInfo[1] < 0 || videoInfo[2] < 0 || yData == null || uData == null || vData == null)
			{
				return;
			}
			Log.e("test", "*************" + videoInfo.length + "**" + videoInfo[1] + "***" + yData.length + "****" + uData.length + "**" + vData.length);
			setVideoData(videoInfo , yData , uData , vData);
			}
	 }

	 /**
	  * Frames are dropped while no PanoramicUtil exists, for example before the surface is
	  * created.
	  */
	 public void setVideoData(int[] videoInfo , byte[] Y , byte[] U , byte[] V){
		 if(panoramicUtil != null)
		    panoramicUtil.setData(videoInfo, Y, U, V);
	 }
	 
	 @Override
	 public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data) {
		 
	 }

	 @Override
	 public void receiveSessionInfo(Camera camera, int resultCode) {
		 
	 }
	 
	 /**
	  * Set by attachCamera and reset to -1 by realease.
	  */
	 private int cameraChannel = -1;
	 private float maxZoom = 3.0f;
	 
	 public boolean mEnableDither = false;
	 
	 /**
	  * Any previous Surface and SurfaceTexture are released before new ones are built on the new
	  * texture. The timer then sees a different Surface reference and hands it to the decoder.
	  */
	 private void initTextureProgram(){
			texProgram = ShaderUtils.createProgram(ShaderUtils.vertex_base, ShaderUtils.fragment_mediacodec);	
			texPosLoc = GLES20.glGetAttribLocation(texProgram, "av_Position");
			texCoordLoc = GLES20.glGetAttribLocation(texProgram, "af_Position");
			textureUniformLoc = GLES20.glGetUniformLocation(texProgram, "sTexture");
			
			int[] texs = new int[1];
			GLES20.glGenTextures(1, texs, 0); //申请纹理
			textureId = texs[0];
			//绑定纹理
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
			ShaderUtils.checkGlError("glBindTexture mTextureID");
			//纹理过滤模式
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			if (surface != null)
				surface.release();
			if (surfaceTexture != null)
				surfaceTexture.release();
			surfaceTexture = new SurfaceTexture(textureId);
			surface = new Surface(surfaceTexture);

	 }

	 /**
	  * Must run on the GL thread that owns the texture, because updateTexImage latches the newest
	  * decoded frame into it there. Only the state is set up; the caller issues glDrawArrays.
	  */
	 private void drawTexture(){
			//使用着色器程序
			GLES20.glUseProgram(texProgram);	
			//刷新纹理
			surfaceTexture.updateTexImage();
			//顶点坐标
			vertexBuffer.position(0);
			//启用顶点坐标属性
			GLES20.glEnableVertexAttribArray(texPosLoc);
			//顶点坐标赋值
			GLES20.glVertexAttribPointer(texPosLoc, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
			
			//纹理坐标
			texCoordBuffer.position(0);
			//启用纹理坐标属性
			GLES20.glEnableVertexAttribArray(texCoordLoc);
			//纹理坐标赋值
			GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
			//激活纹理层
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			//绑定纹理名称
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
			//使用纹理
			GLES20.glUniform1i(textureUniformLoc, 0);
	 }
	 /**
	  * A second program on the same vertex shader without a texture, used by renderStop.
	  */
	 private void initPlainProgram()
	  {
		  noTexProgram = ShaderUtils.createProgram(ShaderUtils.vertex_base, ShaderUtils.fragment_no);
		  noTexPosLoc = GLES20.glGetAttribLocation(noTexProgram, "av_Position");
		  noTexCoordLoc = GLES20.glGetAttribLocation(noTexProgram, "af_Position");
	  }
	  /**
	   * Binds the plain program and the quad's attributes without drawing. It returns at once if
	   * the buffers were never built.
	   */
	  public void renderStop(){
		    
			if(vertexBuffer == null || texCoordBuffer == null)
				return;
			GLES20.glUseProgram(noTexProgram);
			
			vertexBuffer.position(0);
			GLES20.glEnableVertexAttribArray(noTexPosLoc);
			GLES20.glVertexAttribPointer(noTexPosLoc, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
			
			texCoordBuffer.position(0);
			GLES20.glEnableVertexAttribArray(noTexCoordLoc);
			GLES20.glVertexAttribPointer(noTexCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
			
		
		  }

	  	/**
	  	 * Scales in place to unit length. A zero-length vector divides by 1e-6 instead of 0, so
	  	 * (0,0) stays (0,0). For example, (3,4) becomes (0.6,0.8).
	  	 */
	  	public static Vec2 normalDir( Vec2 vec )
	  	{
	  		float len = (float) Math.sqrt( vec.x * vec.x + vec.y * vec.y );
	  		double lenD = len;
	  		// avoid dividing by a zero length
	  		float invLen = (float) ( 1.0 / ( lenD > -1e-06 && lenD < 1e-06 ? 1e-06f : len ) );
	  		vec.x *= invLen;
	  		vec.y *= invLen;
	  		return vec;
	  	}

	  	/**
	  	 * Signed angle in degrees between two unit vectors. A dot product within 1e-6 of plus or
	  	 * minus 1 counts as 0, so opposite vectors give 0, not 180. For (1,0) and (0,1), dot is 0
	  	 * and the cross term is -1, which gives -90.
	  	 */
	  	public static float angleDir( Vec2 dir0, Vec2 dir1 )
	  	{
	  		float dot = dir0.x * dir1.x + dir0.y * dir1.y;
	  		float rad = (float) Math.acos( dot );
	  		double diff = (float) Math.abs( Math.abs( dot ) - 1.0 );
	  		float angleRad = diff > -1e-06 && diff < 1e-06 ? 0.0f : rad;
	  		return (float) ( ( dir0.y * dir1.x - dir0.x * dir1.y >= 0.0 ? 1.0f : -1.0f ) * angleRad * 180.0 / 3.1415926 );
	  	}

	  	/**
	  	 * Ignored while a one-finger gesture is already active. It captures the native model state
	  	 * that later moves are measured from, and it marks the model as being driven by touch.
	  	 */
	  	private boolean onSingleTouchStart( MotionEvent event )
		{
	  		if(oneFingerActive)
	  			return false;
	  		float x = event.getX(0);
	  		float y = event.getY(0);
	  		// In four-plane mode, the touched quadrant picks the sub-view later moves drive:
	  		// top-left 2, bottom-left 0, top-right 3, bottom-right 1, with y growing downwards.
	  		if(gotShowType() == DEVICE_PANORAMIC_FOUR_PLANE_MODE){
	  			if(x < viewWidth * 0.5f){
	  				if(y < viewHeight * 0.5f){
	  					qyJniApi.MakeCurrent(2);
	  				}else{
	  					qyJniApi.MakeCurrent(0);
	  				}
	  			}else{
	  				if(y < viewHeight * 0.5f){
	  					qyJniApi.MakeCurrent(3);
	  				}else{
	  					qyJniApi.MakeCurrent(1);
	  				}
	  			}
	  			
	  		}
	  		touchStartX = x;
	  		touchStartY = y;
	  		lastX = x;
	  		lastY = y;
	  		
	  		targetPos = qyJniApi.GetTargetPos();
	  		targetScale = qyJniApi.GetTargetScale();
	  		savedSpanAngle = qyJniApi.GetSpanAg();
	  		savedStep = qyJniApi.GetStep();
	  		savedPitch = qyJniApi.GetCameraPitch();
	  		savedYaw = qyJniApi.GetCameraYaw();
	  		savedRoll = qyJniApi.GetCameraRoll();
	  		
	  		oneFingerActive = true;
			
			pivot.x = viewWidth * 0.5f;
			pivot.y = viewHeight * 0.5f;
			Vec2 touchStartDir = new Vec2 ( x - pivot.x, y - pivot.y );
			startDir = normalDir( touchStartDir );
			
			panoStop = true;
			setRunState( true );
			
			return true;
		}
	  	/**
	  	 * Maps the total finger offset since touch start onto the current show type, always
	  	 * starting from the state saved in onSingleTouchStart.
	  	 */
	  	private boolean onSingleTouchMove( MotionEvent event )
		{
	  		
	  		if(!oneFingerActive)
	  			return false;
	  		float x = event.getX(0);
	  		float y = event.getY(0);
	  		
			float dx = x - touchStartX;
			float dy = y - touchStartY;
			
			float startTargetX = targetPos[0];
			float startTargetZ = targetPos[1];
			float startTargetScaleX = targetScale[0];
			float startTargetScaleY = targetScale[1];
			
			float startSpanAngle = savedSpanAngle ;
			float startStep =  savedStep ;
			
			float startPitch =  savedPitch ;
			float startYaw = savedYaw ;
			float startRoll = savedRoll ;
			
			if(gotShowType() == 1)
			{
				// A drag across the full height turns pitch by 120 degrees, and across the full
				// width turns yaw by 100. The target depth follows pitch: pitch 90 gives rate 1
				// and depth 0, while pitch 30 gives depth -60.
				float cameraPitch = -dy / viewHeight * 120.0f ;
				float cameraYaw = dx / viewWidth * 100.0f ;
				qyJniApi.MoveCameraEx( startPitch + cameraPitch, startYaw + cameraYaw, startRoll );
				float rate = ( qyJniApi.GetCameraPitch() - 30.0f ) / ( 60.0f );
				float moveTargetZ = -1.0f * 60.0f * ( 1.0f - rate );
				qyJniApi.MoveTarget( 0.0f, moveTargetZ, 0 );
			}else if(gotShowType() == 2){
				float cameraPitch = -dy / viewHeight * 120.0f ;
				float cameraRoll = dx / viewWidth * 100.0f;
				qyJniApi.MoveCameraEx( startPitch + cameraPitch, startYaw , startRoll + cameraRoll);
				// Roll 0 gives rate 0.5 and an x offset of 0, and roll 30 gives rate 1 and an
				// offset of 30.
				float rate = ( qyJniApi.GetCameraRoll() - (-30.0f) ) / ( 60.0f );
				float moveTargetX = 60.0f * (rate - 0.5f);
				qyJniApi.MoveTarget( moveTargetX, 0, 0 );
			}else if(gotShowType() == DEVICE_PANORAMIC_SYLINDER_MODE){
				
				// A horizontal drag steps the cylinder around, and a vertical drag opens the span
				// angle, 500 degrees per full height, clamped to 0 to 300.
				qyJniApi.SetStep(startStep + -dx / viewWidth * 0.8f );
				float fSpanAngle = startSpanAngle + -dy / viewHeight * 500;
				if (fSpanAngle < 0.0f) {
					fSpanAngle = 0.0f;
				}
				if (300 < fSpanAngle) {
					fSpanAngle = 300;
				}
				
				// At span 0, pitch is 18, y scale is 1.2 and the move is 0.28 of the radius. As
				// the span grows, pitch falls to about 0, y scale rises toward 2, and the
				// sylinderScaleY term offsets both.
				float rate = fSpanAngle / 301.0f;
				float pitch = 18.0f * (1 - rate);
				float scaleY = 1.2f + 0.8f * rate;
				float moveRate = 0.28f + 0.22f * rate;
				float moveOffset = viewRadius * 0.4992674f * (1.0f - sylinderScaleY) * rate;
				float scaleOffset = (1.0f - sylinderScaleY) * 1.9973361f * rate;
				
				float fMove = viewRadius * moveRate - moveOffset;
				
				qyJniApi.MoveTarget(0, fMove * PanoramicUtil.screen_size_scale, 0);
				qyJniApi.ScaleTarget( PanoramicUtil.screen_size_scale * 0.85f, PanoramicUtil.screen_size_scale * (scaleY - scaleOffset), 0.85f);
				qyJniApi.MoveCameraEx( pitch, startYaw, startRoll );
				qyJniApi.SetSpanAg( fSpanAngle );
				
			}else if(gotShowType() == DEVICE_PANORAMIC_DOUBLE_PLANE_MODE){
				float fStep = startStep + -dx / viewWidth * 0.8f;
				qyJniApi.SetStep(fStep);
				Log.i("qyGLView", "type 5 SetStep fStep:" + fStep);
			}else if(gotShowType() == DEVICE_PANORAMIC_FOUR_PLANE_MODE){
				qyJniApi.MoveCameraEx( startPitch + -dy / viewHeight * 120.0f , startYaw + dx / viewWidth * 100.0f, startRoll );
				
			}else if(gotShowType() == DEVICE_PANORAMIC_CIRCLE_MODE){
				
				// At scale 1 or less, the drag rotates the disc by the angle swept around the view
				// centre. Above 1, roll stays put and the drag pans instead.
				float f = qyJniApi.GetScale(); // 获取当前运行模型的缩放因子
				
				if(f <= 1.0f){
					new PointF(0 - getWidth() / 2, 0 - getHeight() / 2);
					PointF start = new PointF(touchStartX - getWidth() / 2, touchStartY - getHeight() / 2);
					PointF end = new PointF(x - getWidth() / 2,y - getHeight() / 2);
					rotateDegree = computeRotation(start, end);
					float fCameraRoll = startRoll - rotateDegree ;
					qyJniApi.MoveCameraEx(startPitch, startYaw, fCameraRoll);
					 Log.i("qyGLView", "x:" + x + " ,y:" + y + " ,fRoll:" + fCameraRoll + " ,rotateDegree:" + rotateDegree );
				}else{
					qyJniApi.MoveCameraEx(startPitch, startYaw, startRoll);
				}
				
				// xOffset is the scaled model radius. Panning on an axis is allowed only when it
				// exceeds half the view on that axis, and it is clamped to half the excess. With
				// radius 541, scale 2 and height 1920, xOffset is 1082 and the vertical limit is
				// (1082-960)/2 = 61. Otherwise the offset stays 0 and the model re-centres.
				float xOffset = (float)f * (float)viewRadius;
				float newTargetPosX = startTargetX + dx * scrollSpeed;
				float newTargetPosZ = startTargetZ +  -dy * scrollSpeed;
				float modelTargetTransX = 0.0f;
				float modelTargetTransZ = 0.0f;
				if(xOffset > (viewHeight + 1) / 2)
				{
					modelTargetTransZ = newTargetPosZ;
					if(Math.abs(modelTargetTransZ) > Math.abs(xOffset - (viewHeight + 1) / 2) / 2)
					{
						if(modelTargetTransZ < 0.0f)
							modelTargetTransZ = -(xOffset - (viewHeight + 1) / 2) / 2.0f ;
						else
							modelTargetTransZ = (xOffset - (viewHeight + 1) / 2) / 2.0f ;
					}
				}
				if(xOffset > (viewWidth + 1) / 2 )
				{
					modelTargetTransX = newTargetPosX;
					if(Math.abs(modelTargetTransX) > Math.abs(xOffset - (viewWidth + 1) / 2) / 2)
					{
						if(modelTargetTransX < 0.0f)
							modelTargetTransX = -(xOffset - (viewWidth + 1) / 2) / 2.0f;
						else
							modelTargetTransX = (xOffset - (viewWidth + 1) / 2) / 2.0f;
					}
				}
				qyJniApi.MoveTarget(modelTargetTransX,modelTargetTransZ, 0);
			}
			
			return true;
		}
	  	
		/**
		 * Signed degrees from the start vector to the current one, both relative to the view
		 * centre. When atan2 jumps across the negative x axis, the result is wrapped so it stays
		 * small: from 170 to -170 degrees gives +20, not -340.
		 */
		private float computeRotation(PointF lastVector, PointF currentVector)
		{

			float lastRadian = (float) Math.atan2(lastVector.y, lastVector.x);
			float currentRadian = (float) Math.atan2(currentVector.y, currentVector.x);

			float radian=0;

			if(lastRadian>0&&currentRadian<0){
				radian=-(lastRadian-currentRadian);
				if(radian<0&&currentVector.x<0&&currentVector.y<0){
					radian+=2*Math.PI;
				}
				Log.i("qyGLView", "lastVector.y:" + lastVector.y
						+" ,lastVector.x:" +lastVector.x
						+" ,currentVector.y:" +currentVector.y
						+" ,currentVector.x:"+ currentVector.x 
						+" ,lastRad:"+ lastRadian
						+" ,currentRad:" +currentRadian 
						+" ,rad:" +radian
						);

			}else if(lastRadian<0&&currentRadian>0){
				radian=currentRadian-lastRadian;
				if(radian>0&&currentVector.x<0&&currentVector.y>0){
					radian=(float) -(2*Math.PI-radian);
				}
				Log.i("qyGLView", "lastVector.y:" + lastVector.y
						+" ,lastVector.x:" +lastVector.x
						+" ,currentVector.y:" +currentVector.y
						+" ,currentVector.x:"+ currentVector.x 
						+" ,lastRad:"+ lastRadian
						+" ,currentRad:" +currentRadian 
						+" ,rad:" +radian
						);
			}else{
				radian=currentRadian-lastRadian;
				Log.i("qyGLView", "lastVector.y:" + lastVector.y
						+" ,lastVector.x:" +lastVector.x
						+" ,currentVector.y:" +currentVector.y
						+" ,currentVector.x:"+ currentVector.x 
						+" ,lastRad:"+ lastRadian
						+" ,currentRad:" +currentRadian
						+" ,rad:" + radian
						);
			}
			return (float) Math.toDegrees(radian);
		}
	
		/**
		 * Signed angle in degrees at pa1 between pa2 and pa3, from the law of cosines, with the
		 * cosine clamped against rounding past plus or minus 1. The sign comes from the cross
		 * product. For (0,0), (1,0), (0,1), the cosine is 0 and the result is +90.
		 */
		public float angle(PointF pa1, PointF pa2, PointF pa3)
		{
			float a2 = (pa3.x - pa2.x) * (pa3.x - pa2.x)
					+ (pa3.y - pa2.y) * (pa3.y - pa2.y);
			float b2 = (pa2.x - pa1.x) * (pa2.x - pa1.x)
					+ (pa2.y - pa1.y) * (pa2.y - pa1.y);
			float c2 = (pa3.x - pa1.x) * (pa3.x - pa1.x)
					+ (pa3.y - pa1.y) * (pa3.y - pa1.y);
			boolean cangle = ((pa2.x - pa1.x) * (pa3.y - pa1.y) - (pa2.y - pa1.y)
					* (pa3.x - pa1.x)) > 0 ? true : false;
			double cos = (b2 + c2 - a2) / (Math.sqrt(b2) * 2 * Math
					.sqrt(c2));
			if (cos > 1)
			{
				cos = 1;
			} else if (cos < -1)
			{
				cos = -1;
			}
			double angle = Math.acos(cos);
			return (float) (cangle ? Math.toDegrees(angle) : (-Math.toDegrees(angle)));
		}
		
		/**
		 * A fling starts only if the finger moved beyond moveThreshold or sensors are off, the x
		 * velocity beats the system minimum, a callback is set and the type is not 2. Either way,
		 * auto-run is paused afterwards, and the one-finger state is cleared.
		 */
		private boolean onSingleTouchEnd( MotionEvent event )
		{
			
			if(!oneFingerActive)
				return false;
	  		float x = event.getX(0);
	  		float y = event.getY(0);
			
			float dx = x - touchStartX;
			float dy = y - touchStartY;
			
			float distance = (float)Math.sqrt(dx * dx + dy * dy);
			
			if ((( distance > moveThreshold ) || !sensorEnable ) && isFastFling( event ) && ( null != m_onEnventQYGL ) && (gotShowType() != 2))
			{
				flingVector.x = dx;
				flingVector.y = dy;

				panoStop = false;
				if(gotShowType() == DEVICE_PANORAMIC_SYLINDER_MODE )
				{
					float savedSpanAngle = qyJniApi.GetSpanAg();
					flingDirection = savedSpanAngle < 120.0f ? -1 : 1;
				}
			}
			else
			{
				if( isAutoRun() )
				{
					setRunState(false);
				}
			}
			
			if( isAutoRun() )
			{
				setRunState(false);
			}
			
			touchStartX = 0;
			touchStartY = 0;
			oneFingerActive = false;
			
			return true;
		}
		
		/**
		 * Ignored while already zooming. It saves the starting finger distance.
		 */
		private boolean onZoomStart( MotionEvent event )
		{
			if ( zooming )
				return false;
			
			Vec2 vec = new Vec2 ( event.getX( 1 ) - event.getX( 0 ), event.getY( 1 ) - event.getY( 0 ) );
			lastSpan = (float)Math.sqrt( vec.x * vec.x + vec.y * vec.y );
			zooming = true;
			
			
			setRunState( true );
			
			
			return true;
		}
		
		/**
		 * Each move scales by the ratio to the previous span; 200 to 210 calls Scale(1.05). With
		 * sensors on, steps within 1% are skipped, but lastSpan still advances, so slow pinches do
		 * not add up. Four-plane mode does not zoom.
		 */
		private boolean onZoomMove( MotionEvent event )
		{
			if( !zooming )
				return false;
		
			setRunState( true );
			
			if (gotShowType() != DEVICE_PANORAMIC_FOUR_PLANE_MODE)
			{
				Vec2 vec = new Vec2(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
				float span = (float) Math.sqrt(vec.x * vec.x + vec.y * vec.y);
				float ratio = span / lastSpan;
				lastSpan = span;
				
				if (0.99f > ratio || ratio > 1.01f || !sensorEnable)
					qyJniApi.Scale(ratio);
			}
			
			return true;
		}
		
		private boolean onZoomEnd( MotionEvent event )
		{
			if( !zooming )
				return false;
			
			lastSpan = 1.0f;
			zooming = false;
			if( isAutoRun() )
			{
				setRunState(false);
			}
			
			return true;
		}
		
		/**
		 * Records the midpoint between the two fingers. onPanMove replaces it on every move, so
		 * its delta is measured per event.
		 */
		private boolean onPanStart( MotionEvent event )
		{
			if( panning )
				return false;
			
			midPoint.x = ( event.getX( 0 ) + event.getX( 1 ) ) * 0.5f;
			midPoint.y = ( event.getY( 0 ) + event.getY( 1 ) ) * 0.5f;
			
			panning = true;
			
			setRunState( true );
			
			return true;
		}
		
		private boolean onPanMove( MotionEvent event )
		{
			if( !panning )
				return false;
			
			Vec2 midPointNow = new Vec2 ( 0, 0 );
			Vec2 midPointDelta = new Vec2 ( 0, 0 );
		
			midPointNow.x = ( event.getX( 0 ) + event.getX( 1 ) ) * 0.5f;
			midPointNow.y = ( event.getY( 0 ) + event.getY( 1 ) ) * 0.5f;
			
			midPointDelta.x = midPointNow.x - midPoint.x;
			midPointDelta.y = midPointNow.y - midPoint.y;
			
			midPoint.x = midPointNow.x;
			midPoint.y = midPointNow.y;
			
			new Vec2 ( midPointDelta.x, midPointDelta.y );
			
			return true;
		}
		
		private boolean onPanEnd( MotionEvent event )
		{
			if( !panning )
				return false;
			
			midPoint = new Vec2 ( 0 , 0);
			
			panning = false;
			
			if( isAutoRun() )
			{
				setRunState(false);
			}
					
			return true;
		}
		
		/**
		 * Seeds the per-finger reference positions and initial span. lastPointerState is reset to
		 * 0, so the first classified move cannot act.
		 */
		private boolean onTwoPointerInit( MotionEvent event )
		{
			lastPoint0.x = event.getX( 0 );
			lastPoint0.y = event.getY( 0 );
			lastPoint1.x = event.getX( 1 );
			lastPoint1.y = event.getY( 1 );

			Vec2 span = new Vec2(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
			initialSpan = (float) Math.sqrt(span.x * span.x + span.y * span.y);
			
			lastPointerState = 0;
			
			setRunState( true );
			
			return true;
		}
		
		/**
		 * Returns 1 (pan) when both fingers moved in roughly the same direction and the span is
		 * within 20% of initialSpan, and 2 (zoom) otherwise. A span of 230 against 200 stays in
		 * range. If one finger did not move, the dot product is NaN, which fails the test and
		 * gives 2.
		 */
		private int classifyPointers( MotionEvent event )
		{			
			Vec2 point0 = new Vec2(0, 0), point1 = new Vec2(0, 0);
			
			point0.x = event.getX( 0 );
			point0.y = event.getY( 0 );
			point1.x = event.getX( 1 );
			point1.y = event.getY( 1 );
			
			Vec2 span = new Vec2(point1.x - point0.x, point1.y - point0.y);
			
			Vec2 point0Delta = new Vec2( 0, 0 ), point1Delta = new Vec2( 0, 0 );
			point0Delta.x = point0.x - lastPoint0.x;
			point0Delta.y = point0.y - lastPoint0.y;
			point1Delta.x = point1.x - lastPoint1.x;
			point1Delta.y = point1.y - lastPoint1.y;
			
			lastPoint0.x = point0.x;
			lastPoint0.y = point0.y;
			lastPoint1.x = point1.x;
			lastPoint1.y = point1.y;
			
			float deltaNorm0 = (float) Math.sqrt(point0Delta.x * point0Delta.x + point0Delta.y * point0Delta.y);
			float deltaNorm1 = (float) Math.sqrt(point1Delta.x * point1Delta.x + point1Delta.y * point1Delta.y);

			float dot = ( point0Delta.x * point1Delta.x + point0Delta.y * point1Delta.y ) / deltaNorm0 / deltaNorm1;
			boolean dir = dot > 0.0f;
			
			float span_delta = (float) Math.sqrt(span.x * span.x + span.y * span.y) / initialSpan;
			boolean span_delta_res = (0.8f < span_delta && span_delta < 1.2f);
			
			if(dir && span_delta_res)
				return 1;
			else 
				return 2;
		}
		
		/**
		 * Clears the two-finger references so the next two-finger gesture starts fresh, and pauses
		 * auto-run.
		 */
		private boolean resetTwoPointer( MotionEvent event )
		{
			lastPoint0 = new Vec2(0, 0);
			lastPoint1 = new Vec2(0, 0);
			
			initialSpan = 0.0f;
			
			lastPointerState = 0;
			
			if( isAutoRun() )
			{
				setRunState(false);
			}
			
			return true;
		}
		
		/**
		 * Velocity is in pixels per second, and only the x component is compared with the system's
		 * scaled minimum fling velocity. The tracker must still exist, which holds because
		 * onTouchEvent recycles it only after onSingleTouchEnd.
		 */
		private boolean isFastFling( MotionEvent event )
		{			
			velocityTracker.computeCurrentVelocity( 1000 );

			return (Math.abs( velocityTracker.getXVelocity() ) > minFlingVelocity);
		}
	 	
}

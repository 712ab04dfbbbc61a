/*
 * Runs a live video and audio session with the device whose UUID comes from GlobalData.getCar(),
 * using the IOTC Camera and a Monitor view, with talk-back, mute, MP4 recording and a camera
 * switch. onCreate connects and starts a Camera, then starts a background thread that polls until
 * the channel connects, and arms a 30 s countdown whose message 6 either reconnects or closes the
 * page. Camera listener callbacks are turned into Message codes for mHandler (connection state,
 * layout) and mTypeHandler (IO control replies). The camera switch goes out as an HTTP request
 * through RequestApi rather than through the Camera. Destroy, screen-off and leaving the page all
 * end the session.
 */
package com.fennovel.app.modules.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syrevio.MediaCodecUtil;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.C;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.RecordHelper;
import com.fennovel.app.common.RetCode;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 实时视频页面
 */

@ContentView(R.layout.remote_real_time_video)
public class RealTimeVideo extends BaseActivity implements IRegisterIOTCListener {
    /**
     * The two commands sent to the server by sendCommand; mConnmand only ever holds one of these
     * two constants.
     */
    private static final String REAL_VIDEO_OUT = "RealVideo,out#";
    private static final String REAL_VIDEO_IN = "RealVideo,in#";
    private static final String username = "admin";
    private static final String password = "DEVICE_PASSWORD_PLACEHOLDER";
    /**
     * Channel index passed to every Camera call in this class; nothing here changes it.
     */
    private int mSelectedChannel = 0;
    /**
     * Codec id passed to startRecording; stays 1 unless the 811 reply in mTypeHandler reports type
     * 136 (sets 0) or 138 (sets 1).
     */
    private int mCodecId = 1;
    // Video output resolution
    private int mVideoWidth, mVideoHeight;
    @ViewInject(R.id.monitor)
    Monitor mMonitor;
    @ViewInject(R.id.video_play)
    Button mVideoPlayBtn;
    @ViewInject(R.id.switchover)
    Button mSwitchBtn;
    @ViewInject(R.id.hands_free)
    Button mHandsfreeBtn;
    @ViewInject(R.id.back)
    Button back;

    @ViewInject(R.id.video_record_cbox)
    CheckBox mRecord;
    @ViewInject(R.id.hang_up)
    Button hang_up;

    @ViewInject(R.id.radio_broadcast)
    Button mBroadcast;
    @ViewInject(R.id.black_view)
    View mBlackView;

    /**
     * Stays null when the car has no devUUID, and the click handlers check for that before using
     * it.
     */
    private Camera mCamera;
    Timer mTimer = new Timer();
    private String UUID = "";
    /**
     * Toggled before each request and toggled back on failure, so it holds the command the server
     * last accepted.
     */
    private String mConnmand = REAL_VIDEO_OUT;
    /**
     * Countdown in seconds, decremented once per timer tick; reaching zero posts message 6.
     */
    private int mTime = 30;
    /**
     * Reconnects left before a timeout or failure closes the page; message 2 resets it to 3.
     */
    private int mReconnectTime = 3;
    boolean mIstalking = false;
    boolean mIsLisenting = true;
    /**
     * Set only by the connect thread once the channel is up; messages 6 and 8 reconnect only while
     * it is true.
     */
    boolean isConnected = false;
    boolean isRecording = false;
    boolean isShowVideo = false;
    /**
     * Message codes chosen above the connection result codes 0 to 8, so they can share mHandler
     * with receiveChannelInfo's codes.
     */
    private static final int CANCLE_TIME_OUT_TASK = 12;
    private static final int START_READ_DATA_TASK = 13;
    TimerTask mTask;
    private String mFileName;
    private boolean isSupportNoVedio = false;
    /**
     * Connect generation: each doVedioConnect takes a new value and onDestroy bumps it, which
     * makes any older polling thread stop and skip startShow.
     */
    private volatile int mConnectGen = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 禁止屏幕休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        registerHomeKeyReceiver(this);
        // 判断是否支持播放视频
        isSupportNoVedio = getIntent().getBooleanExtra("support", false);
        UUID = GlobalData.getCar().devUUID;
        Log.e("test", String.valueOf(UUID));
        // With no UUID nothing is initialised: no Camera, no views set up, no countdown.
        if (UUID != null) {
            Camera.init(getApplicationContext(), 1);
            // 新建Camera对象
            mCamera = new Camera();
            // 注册监听
            mCamera.registerIOTCListener(this);
            // 连接
            mCamera.connect(UUID);
            // Camera接入
            mCamera.start(mSelectedChannel, username, password);
            // 初始化录像
            RecordHelper.getIntance().init();
            // 初始化
            initView();
            // Passes true as the second argument, the same flag reconnectVedio uses for its
            // dialog.
            showProgressDialog(mLanguageUtil.getString("remote_video_creat_video"), true);
            // 开始连接
            doVedioConnect();
            // 计时器
            mTask = new TimerTask() {
                @Override
                public void run() {
                    if (mTime <= 0) {
                        mHandler.sendEmptyMessage(6);
                        stopTask();
                    }
                    mTime--;
                }
            };
            mTimer.schedule(mTask, 0, 1000);
        }
    }

    /**
     * 停止定时器
     */
    private void stopTask() {
        if (mTask != null) {
            mTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * 连接视频服务器
     */
    private void doVedioConnect() {
        // Pre-increment, so this thread's gen equals mConnectGen until another connect or
        // onDestroy raises it.
        final int gen = ++mConnectGen;
        new Thread() {

            @Override
            public void run() {
                super.run();
                if (mCamera != null) {
                    // This polls every 50 ms on a background thread with no time limit of its own,
                    // and stops once a newer connect or onDestroy supersedes it. The
                    // 30 s timer, through message 6, is what ends a connection that never comes.
                    // UI work from here goes through mHandler.
                    while (gen == mConnectGen && !mCamera.isChannelConnected(mSelectedChannel)) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Checked again because the loop also exits when superseded; only the current,
                    // connected generation starts video and audio.
                    if (gen == mConnectGen && mCamera.isChannelConnected(mSelectedChannel)) {
                        // 播放实时视频
                        mCamera.startShow(mSelectedChannel, true, true);
                        // 播放实时音频
                        mCamera.startListening(mSelectedChannel);
                        mIsLisenting = true;
                        isConnected = true;
                        // Tells the UI thread to stop the 30 s countdown and enable the switch
                        // button.
                        mHandler.sendEmptyMessage(CANCLE_TIME_OUT_TASK);

                    }
                }
            }
        }.start();
    }

    /**
     * 开始录像
     * 
     * @param fileName
     *            文件名称
     **/
    private void startRecordVideo(String fileName) {
        if (mCamera == null) {
            return;
        }
        // 开始录像
        int result = mCamera.startRecording(fileName, mVideoWidth, mVideoHeight, mCodecId);
        log(result + "录像文件分辨率大小=宽" + mVideoWidth + "*高" + mVideoHeight+"mCodecId:"+mCodecId);
        isRecording = true;
    }

    /**
     * 停止录像
     **/
    private void stopRecordVideo() {
        if (mCamera == null) {
            return;
        }
        // 停止录像
        mCamera.stopRecording();
        // mFileName holds only the bare file name, not the VIDEO_DIR path that was passed to
        // startRecording.
        RecordHelper.getIntance().saveFileToDb(mFileName);
        isRecording = false;
    }

    /**
     * 重新连接视频
     */
    private void reconnectVedio() {
        // Tears down the session and then sets up the same Camera object again with the same
        // listener, UUID and credentials before polling starts anew.
        stopCamera();
        refreshCamera();
        mReconnectTime--;
        // Example: starting from 3, the third reconnect brings it to 0 and clears isConnected, so
        // the next message 6 or 8 calls finish unless the new connect thread has set isConnected
        // back to true.
        if (mReconnectTime <= 0) {
            isConnected = false;
        }
        showProgressDialog(mLanguageUtil.getString("remote_video_creat_video_reconnecting"), true);
        doVedioConnect();

    }

    /**
     * 重新连接
     */
    private void refreshCamera() {
        mCamera.registerIOTCListener(this);
        mCamera.connect(UUID);
        mCamera.start(mSelectedChannel, username, password);
    }

    /**
     * 释放资源
     */
    public void stopCamera() {

        // Resets both the talk and mute buttons and flags so the UI matches a session with no
        // audio in either direction.
        if (mCamera != null) {
            mCamera.stopListening(mSelectedChannel);
            mBroadcast.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.turn_mute, 0, 0);
            mIsLisenting = false;
            mCamera.stopSpeaking(mSelectedChannel);
            mHandsfreeBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.talk_off, 0, 0);
            mIstalking = false;
            mCamera.unregisterIOTCListener(this);
            mCamera.disconnect();
            mCamera.stop(mSelectedChannel);
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
        back.setText(mLanguageUtil.getString("common_back"));
        mRecord.setText(mLanguageUtil.getString("remote_video_vedio_record"));
        hang_up.setText(mLanguageUtil.getString("remote_video_hang_up"));
        if (mCamera != null) {
            // Uses MediaCodec decoding when MediaCodecUtil reports support; the listener callbacks
            // are left empty.
            mMonitor.attachCamera(mCamera, mSelectedChannel, MediaCodecUtil.isSupportMediaCodec(), 0, new Monitor.OnMonitorListener() {

                @Override
                public void onMonitorClick(View arg0) {
                }

                @Override
                public void getImageBuffer(int arg0, int[] arg1, int arg2, int arg3, int arg4, int arg5) {
                }

                @Override
                public void getImageBitmap(Bitmap bitmap) {
                }

            });
        }
        // The play/stop video button shows only when the intent extra "support" is true.
        if (!isSupportNoVedio) {
            mVideoPlayBtn.setVisibility(View.GONE);
        }
        // Recording is enabled by message 2 and switching by message 12, so neither works before
        // the connection is up.
        mRecord.setEnabled(false);
        mSwitchBtn.setEnabled(false);

        mRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Example name: record_new_ plus the formatted current time plus .mp4, written
                    // under C.invariant.VIDEO_DIR.
                    StringBuffer sb = new StringBuffer("record_new_");
                    sb.append(Functions.longToDateFormat3(System.currentTimeMillis()));
                    sb.append(".mp4");
                    mFileName = sb.toString();
                    startRecordVideo(C.invariant.VIDEO_DIR + mFileName);
                } else {
                    stopRecordVideo();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops the recording while the Camera is still open, before any teardown below.
        if (isRecording) {
            stopRecordVideo();
        }
        super.onDestroy();
        // 注销监听
        unregisterHomeKeyReceiver(this);
        mHandler.removeMessages(8);
        mTypeHandler.removeMessages(811);
        stopTask();
        // Makes a connect thread still polling leave its loop without calling startShow.
        mConnectGen++;
        if (mCamera != null) {
            mCamera.stopShow(mSelectedChannel);
            mCamera.stopListening(mSelectedChannel);
            mCamera.stopSpeaking(mSelectedChannel);
            mCamera.stop(mSelectedChannel);
            mCamera.disconnect();
            mCamera.unregisterIOTCListener(this);
        }
        // Called even when mCamera is null, because Camera.init only ran when the UUID was
        // present.
        Camera.uninit();
    }

    @Override
    public void initNavigationBar() {
    }

    @OnClick({ R.id.hang_up, R.id.back, R.id.switchover, R.id.hands_free, R.id.video_play, R.id.radio_broadcast })
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
            case R.id.hang_up:
                // Both buttons just leave the page; doFinish comes from BaseActivity.
                doFinish();
                break;
            case R.id.hands_free:
                if (mCamera == null) {
                    break;
                }
                if (mIstalking) {
                    stopSpeak();
                } else {
                    startSpeak();
                }

                break;
            case R.id.video_play:
                // Toggling video needs a connected channel, otherwise only a toast is shown.
                if (mCamera != null && mCamera.isChannelConnected(mSelectedChannel)) {
                    if (isShowVideo) {
                        stopShowVideo();
                    } else {
                        startShowVideo();
                    }
                } else {
                    showToast("实时视频未连接！");

                }

                break;
            case R.id.switchover:
                sendCommand();
                break;
            case R.id.radio_broadcast:
                if (mCamera == null) {
                    break;
                }
                if (mIsLisenting) {
                    stopListening();
                } else {
                    startListening();
                }
                break;

        }
    }

    private void sendCommand() {
        showProgressDialog(mLanguageUtil.getString("remote_video_changing_camera"));
        // Cleared so that data afterwards holds only the reply to this request.
        data = null;
        mSwitchBtn.setEnabled(false);
        setCommand();
        // Sends the already toggled command; the handler below re-enables the button and restores
        // the command if the server refuses it.
        RequestApi.Remote.sendCarPass(activity, GlobalData.getCar().imei, mConnmand, mCarPassHandler);
    }

    private void setCommand() {
        // Compares references, which is enough because mConnmand is only ever assigned one of the
        // two constants.
        mConnmand = mConnmand == REAL_VIDEO_OUT ? REAL_VIDEO_IN : REAL_VIDEO_OUT;
    }

    String data;
    ObjectHttpResponseHandler mCarPassHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {
        @Override
        public void onSuccess(PackageModel<String> result) {
            closeProgressDialog();
            mSwitchBtn.setEnabled(true);
            if (result.code == 0) {
                data = result.data;
                showToast(RetCode.getCodeMsg(RealTimeVideo.this, 0));
            } else {
                // Undoes the toggle from sendCommand so the next tap asks for the same switch
                // again.
                setCommand();
                // The error code arrives as text in result.data and is parsed to an int to look up
                // its message with RetCode.
                result.msg = RetCode.getCodeMsg(RealTimeVideo.this, Integer.parseInt(result.data));
                showToast(result.msg);
            }
        }

        @Override
        public void onFailure(int errorNo, String strMsg, Throwable t) {
            closeProgressDialog();
            setCommand();
            mSwitchBtn.setEnabled(true);
        }
    };

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
            int incompleteFrameCount) {
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
        // Only the first frame with a non-zero size is used; after that the size stays fixed for
        // recording.
        if (mVideoWidth == 0 && mVideoHeight == 0) {
            mVideoWidth = bmp.getWidth();
            mVideoHeight = bmp.getHeight();
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                mHandler.sendEmptyMessage(START_READ_DATA_TASK);
            }

        }
    }

    @Override
    public void receiveFrameDataYUV(Camera camera, int[] width, byte[] y, byte[] u, byte[] v) {
        // Drops frames with a dimension array shorter than 3, a negative entry at index 1 or 2, or
        // a missing or empty plane.
        if (width.length < 3 || width[1] < 0 || width[2] < 0 || y == null || u == null || v == null || y.length == 0
                || u.length == 0 || v.length == 0) {
            return;
        }
        if (mVideoWidth == 0 && mVideoHeight == 0) {
            // Index 1 is used as width and index 0 as height.
            mVideoWidth = width[1];
            mVideoHeight = width[0];
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                mHandler.sendEmptyMessage(START_READ_DATA_TASK);
            }
        }

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        log("实时视频1 ： receiveSessionInfo ： resultCode== " + resultCode);
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        // The channel result code becomes the message code itself, so mHandler's cases 0 and 2 to
        // 8 react to it.
        mHandler.sendEmptyMessage(resultCode);
        log("实时视频2 ： receiveChannelInfo ： resultCode == " + resultCode);
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, final int resultCode, byte[] avData) {
        // Ignores callbacks from any other Camera; the reply bytes travel in the Bundle under
        // "data".
        if (camera == mCamera) {
            Bundle b = new Bundle();
            b.putByteArray("data", avData);
            log("实时视频3 ： receiveIOCtrlData ： resultCode == " + resultCode);
            Message msg = new Message();
            msg.what = resultCode;
            msg.setData(b);
            mTypeHandler.sendMessage(msg);
        }

    }

    /**
     * Created on the thread that builds the activity, so posts from the connect thread and the
     * Camera listener are run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showToast(mLanguageUtil.getString("error_network_not_connect"));
                    closeProgressDialog();
                    finish();
                    break;
                case 2:
                    closeProgressDialog();
                    showToast(mLanguageUtil.getString("remote_video_online_connected"));
                    // 请求音频格式
                    mCamera.sendIOCtrl(0, 810, new byte[16]);
                    mRecord.setEnabled(true);
                    isShowVideo = true;
                    mReconnectTime = 3;
                    break;
                case 3:
                    showToast(mLanguageUtil.getString("remote_video_online_disconnected"));
                    closeProgressDialog();
                    finish();
                    break;
                case 4:
                    showToast(mLanguageUtil.getString("remote_video_online_unknown"));
                    closeProgressDialog();
                    finish();
                    break;
                case 5:
                    showToast(mLanguageUtil.getString("remote_video_online_online_wrong_passwrod"));
                    closeProgressDialog();
                    finish();
                    break;
                case 6:
                    showToast(mLanguageUtil.getString("remote_video_online_timeout"));
                    closeProgressDialog();
                    // Before the first successful connect this closes the page; after one it
                    // retries through reconnectVedio.
                    if (isConnected) {
                        reconnectVedio();
                    } else {
                        finish();
                    }
                    break;
                case 7:
                    showToast(mLanguageUtil.getString("remote_video_online_unsupported"));
                    closeProgressDialog();
                    finish();
                    break;
                case 8:
                    showToast(mLanguageUtil.getString("remote_video_online_connected_failed"));
                    closeProgressDialog();
                    if (isConnected) {
                        reconnectVedio();
                    } else {
                        finish();
                    }
                    break;
                case CANCLE_TIME_OUT_TASK:
                    stopTask();
                    mSwitchBtn.setEnabled(true);
                    break;
                case START_READ_DATA_TASK:
                    ViewGroup.LayoutParams lp = mMonitor.getLayoutParams();
                    int width = Functions.getScreenWidth(RealTimeVideo.this);
                    // Keeps a 4:3 box at full screen width whatever the frame size, e.g. 1080 px
                    // wide gives 810 px high.
                    lp.height = width * 3 / 4;
                    lp.width = width;
                    mMonitor.setLayoutParams(lp);
                    break;
                default:
                    break;
            }
        }
    };
    private Handler mTypeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages without a Bundle, such as the delayed 1120, give null here, and their case
            // does not use it.
            byte[] data = msg.getData().getByteArray("data");
            switch (msg.what) {
                case 811://获取音频格式
                    // Reads the little-endian int at byte offset 4 of the reply.
                    int type = Packet.byteArrayToInt_Little(data, 4);
                    Log.e("test", "音频类型:" + type);
                    // 根据音频格式选择录像编码
                    if (type == 136) {
                        mCodecId = 0;
                    } else if (type == 138) {
                        mCodecId = 1;
                    }
                    break;
                case 1120://允许说话
                    // Posted by stopShowVideo one second after it stops speaking while leaving
                    // mIstalking set, so talking starts again if it is still on.
                    if (mIstalking) {
                        startSpeak();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
        // Closes the session whenever the user moves the activity to the background.
        finish();
        super.onUserLeaveHint();
    }

    /**
     * 停止说话
     */
    private void stopSpeak() {
        mCamera.stopSpeaking(mSelectedChannel);
        mHandsfreeBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.talk_off, 0, 0);
        mIstalking = false;
    }

    /**
     * 开始说话
     */
    private void startSpeak() {
        // Talking and listening are never on together: starting one stops the other first.
        if (mIsLisenting) {
            stopListening();
        }
        mCamera.startSpeaking(mSelectedChannel);
        mHandsfreeBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.talk_on, 0, 0);
        mIstalking = true;
    }

    /**
     * 停止播放音频
     */
    private void stopListening() {
        mCamera.stopListening(mSelectedChannel);
        mBroadcast.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.turn_mute, 0, 0);
        mIsLisenting = false;
    }

    /**
     * 开始播放音频
     */
    private void startListening() {
        if (mIstalking) {
            stopSpeak();
        }
        mCamera.startListening(mSelectedChannel);
        mBroadcast.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.turn_on, 0, 0);
        mIsLisenting = true;
    }

    /**
     * 停止显示视频
     */
    private void stopShowVideo() {
        if (isRecording) {
            // Unchecking fires the checkbox listener, which calls stopRecordVideo and saves the
            // file before display stops.
            mRecord.setChecked(false);
        }
        mCamera.stopShow(mSelectedChannel);
        mVideoPlayBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_off, 0, 0);
        isShowVideo = false;
        mBlackView.setVisibility(View.VISIBLE);
        mRecord.setVisibility(View.GONE);
        mCamera.stopSpeaking(mSelectedChannel);
        mTypeHandler.sendEmptyMessageDelayed(1120, 1000);
    }

    /**
     * 开始显示视频
     */
    private void startShowVideo() {
        mCamera.startShow(mSelectedChannel, true, true);
        mVideoPlayBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_on, 0, 0);
        isShowVideo = true;
        mBlackView.setVisibility(View.GONE);
        mRecord.setVisibility(View.VISIBLE);
    }

    // 创建BroadcastReceiver监听系统广播
    private ScreenStatusReceiver mHomeKeyReceiver;

    /**
     * 
     * @param 注册系统广播监听器
     */
    private void registerHomeKeyReceiver(Context context) {
        // 创建监听对象
        mHomeKeyReceiver = new ScreenStatusReceiver();
        IntentFilter filter = new IntentFilter();
        // 添加监听事件
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Only screen-off is registered, so the receiver never sees screen-on.
        context.registerReceiver(mHomeKeyReceiver, filter);
    }

    /**
     * 
     * @param 解除监听器上下文对象
     */
    private void unregisterHomeKeyReceiver(Context context) {
        // Unregisters the receiver created in onCreate; the field is only null when
        // registerHomeKeyReceiver has not run.
        if (null != mHomeKeyReceiver) {
            context.unregisterReceiver(mHomeKeyReceiver);
        }
    }

    class ScreenStatusReceiver extends BroadcastReceiver {
        String SCREEN_ON = "android.intent.action.SCREEN_ON";
        String SCREEN_OFF = "android.intent.action.SCREEN_OFF";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (SCREEN_ON.equals(intent.getAction())) {
            } else if (SCREEN_OFF.equals(intent.getAction())) {
                // Turning the screen off ends the session through onDestroy.
                finish();
            }
        }
    }

}

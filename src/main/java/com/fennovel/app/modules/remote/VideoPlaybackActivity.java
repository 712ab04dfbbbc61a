/*
 * Plays back recorded files from a remote camera device, chosen by day and by a minute on a
 * horizontal time scale. onCreate groups the file names from the intent into days and builds one
 * radio button per day. It also starts the camera connection and polls for it on a background
 * thread. Stopping the scale on a minute selects every file of the shown day from that minute on
 * (mWillPlayFiles), and these go to the camera in batches of up to five (mPlayFiles). Camera
 * callbacks reach mHandler as byte payloads, and each finished-file report advances the scale and
 * requests the next batch.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syrevio.MediaCodecUtil;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.Functions;
import com.fennovel.app.entitys.PlaybackFileModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.views.BaseScaleView;
import com.fennovel.app.views.HorizontalScaleScrollView;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频点播
 */
@ContentView(R.layout.activity_video_playback)
public class VideoPlaybackActivity extends BaseActivity implements IRegisterIOTCListener, BaseScaleView.OnScrollListener, View.OnClickListener {


    private static final int CONNECTED_TIME_OUT = 12005;//连接超时，打开稍后再试
    private static final int CONNECTED_SUCCESS = 12006;//连接成功 。。。改变页面显示
    /**
     * Message codes for mHandler; they sit beside the camera's 4096 control code and the connect
     * thread's 2, so they must not reuse those values.
     */
    private static final int HANDLER_PLAY_FOR_ONE = 12001;
    private static final int HANDLER_PLAY_FOR_NULL = 12002;
    private static final int HANDLER_PLAY_FOR_SELECT = 12003;

    /**
     * Maximum number of names sent per startPlayRecordFile call; for example, 12 selected files
     * play as batches of 5, 5 and 2.
     */
    private static final int PLAYBACK_FILE_SIZE = 5;
    private static final String username = "admin";
    private static final String password = "88888888";
    @ViewInject(R.id.data_RG)
    RadioGroup mDataRG;
    @ViewInject(R.id.horizontalScale)
    private HorizontalScaleScrollView scaleScrollView;
    @ViewInject(R.id.selected_time_TV)
    TextView mSelectTimeTV;
    @ViewInject(R.id.horizon_scrollview)
    HorizontalScrollView mScrollview;
    private String UUID = "";
    /**
     * Channel index used by every channel call in this class.
     */
    private int mSelectedChannel = 0;
    private Camera mCamera;
    private Monitor monitor;
    /**
     * Set by the connect thread once the channel is up; getNextPlayFiles sends nothing to the
     * camera until then.
     */
    boolean isCameraConnected = false;

    /**
     * Raw names from the intent's files extra; mFiles holds them parsed and sorted, and
     * mCurrentFiles holds the files of the day now on the scale.
     */
    private List<String> mFileString = new ArrayList<>();
    private List<PlaybackFileModel> mFiles = new ArrayList<>();
    private List<PlaybackFileModel> mCurrentFiles = new ArrayList<>();

    /**
     * Names of the shown day's files at or after the chosen minute, removed as they finish, so it
     * holds what is still to play; mPlayFiles is its first five or fewer entries, the batch last
     * sent to the camera.
     */
    private List<String> mWillPlayFiles = new ArrayList<>();
    private List<String> mPlayFiles = new ArrayList<>();
    /**
     * Files per day keyed by the file's date string; mDayKeys keeps keys in first-seen order, and
     * a day button's id is its index there.
     */
    private Map<String, List<PlaybackFileModel>> mMapDays = new HashMap<>();
    private List<String> mDayKeys = new ArrayList<>();

    /**
     * Index in mPlayFiles of the file the scale should show now; reset to 0 when the camera
     * reports a playback start.
     */
    private int mCurrentFileNo = 0;
    /**
     * Keeps stopPlayRecordFile from being called again once playback has ended; cleared whenever a
     * new batch is sent.
     */
    private boolean isStopPlayback = false;
    /**
     * Volatile because onDestroy writes it on the main thread while the connect thread reads it in
     * its polling loop.
     */
    private volatile boolean isCameraReleased = false;
    /**
     * Minute of the last scale stop; compared against each delayed select message.
     */
    private int mSelectedScale = -1;
    private ScreenStatusReceiver mHomeKeyReceiver;
    private LinearLayout.LayoutParams mLayoutParams;
    /**
     * Pixel width of each day button, computed in onCreate before the first initRadioButton call.
     */
    private int mRadioButtonSize = 0;

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so camera
     * callbacks and the connect thread post here to change lists and views on that thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages from receiveIOCtrlData carry this bundle; for the other codes data is
            // null and unused.
            byte[] data = msg.getData().getByteArray("data");
            switch (msg.what){
                case 4096://所有回调信息

                    // The protocol code is a little-endian int at byte offset 4; for code 7 the
                    // file name follows from offset 8 (see getFilePath).
                    int protocolCode = Packet.byteArrayToInt_Little(data, 4);
                    switch (protocolCode){
                        case 19://文件不存在
                            log("debug","文件不存在：");
                            break;
                        case 16://开始播放视频
                            // A new batch started, so the scale moves to the minute of the batch's
                            // first file.
                            mCurrentFileNo = 0;
                            if(mPlayFiles.size()>0){
                                scaleScrollView.toThisScale(getScaleNo(mPlayFiles.get(mCurrentFileNo)),false);
                            }
                            log("debug","开始播放：");
                            break;
                        case 1://停止播放视频
                            log("debug","停止播放：");
                            break;
                        case 7://视频播放完毕
                            String fileName = getFilePath(data);
                            log("debug","播放完毕："+fileName);
                            log("debug","过渡文件的大小：mWillPlayFiles.size()="+mWillPlayFiles.size());
                            // Ignores finish reports when nothing is pending or no batch exists,
                            // for example after the day's last file has played.
                            if(mWillPlayFiles.size()==0||mPlayFiles.size()==0){
                                return;
                            }
                            controlScaleScrollView(fileName);
                            break;
                    }

                    break;
                case CONNECTED_TIME_OUT://连接超时
                    showToast(R.string.online_none);
                    finish();
                    break;

                case HANDLER_PLAY_FOR_ONE://跳到第一个文件
                    // Runs 500 ms after initContants so the scale already holds the day's files
                    // when it jumps to the first one.
                    if(mCurrentFiles.size()>0){
                        scaleScrollView.toThisScale(mCurrentFiles.get(0).getScaleNo(),true);
                    }
                    break;
                case HANDLER_PLAY_FOR_NULL://不播放任何
                    scaleScrollView.toThisScale(0,true);
                    break;
                case HANDLER_PLAY_FOR_SELECT://准备播放数组
                    int scaleNo = msg.arg1;
                    // A later stop changed mSelectedScale, so an older delayed message is dropped
                    // and only the newest stop fetches files.
                    if(scaleNo==mSelectedScale){
                        log("debug","准备文件：");
                        getWillPlayFile(scaleNo);
                    }
                    break;
                // Posted by the connect thread in onCreate. Loads the last day key, the newest in
                // sorted order, or an empty day when the device has no files.
                case 2://连接成功
                    removeMessages(CONNECTED_TIME_OUT);
                    mScrollview.fullScroll(View.FOCUS_RIGHT);
                    initContants(mDayKeys.isEmpty() ? new ArrayList<PlaybackFileModel>() : mMapDays.get(mDayKeys.get(mDayKeys.size()-1)));
                    Log.i("IOTCamera","CONNECTION_STATE_CONNECTED");
                    break;

            }

        }
    };
    /**
     * 播放操作
     * @param fileName
     */
    private void controlScaleScrollView(String fileName) {
        // remove reports whether the finished file was still pending; that decides below whether
        // an out-of-order report can be matched to the batch.
        boolean wasWillPlay = mWillPlayFiles.remove(fileName);
        log("debug","过渡文件的大小：mWillPlayFiles.size()="+mWillPlayFiles.size());

        // Expected case. Example: batch [A,B,C] with current 0; when A finishes, current becomes 1
        // and the scale moves to B; when C finishes, current becomes 3 and the next batch is taken
        // from the names still pending.
        if(mCurrentFileNo<mPlayFiles.size()&&mPlayFiles.get(mCurrentFileNo).equalsIgnoreCase(fileName)){//如果播放的是当前得文件（播放和写入文件同段时间）
            mCurrentFileNo = mCurrentFileNo+1;
            if(mCurrentFileNo<mPlayFiles.size()){//小于当前的文件小于数组大小
                scaleScrollView.toThisScale(getScaleNo(mPlayFiles.get(mCurrentFileNo)),false);
            }else{//超出当前数组大小
                if(mWillPlayFiles!=null&&mWillPlayFiles.size()>0){
                    scaleScrollView.toThisScale(getScaleNo(mWillPlayFiles.get(0)),false);
                    // The finished file was already removed, so the next batch starts with the
                    // first pending name, the file the scale just moved to.
                    getNextPlayFiles();
                }else{
                    if(!isStopPlayback){
                        mCamera.stopPlayRecordFile();
                        isStopPlayback = true;
                        showToast(R.string.video_playback_play_end);
                    }
                }
            }
        }else{//如果准备播放得文件不是当前播放得
            // Out-of-order report: locate it in the batch and count earlier entries as played.
            // Example: batch [A,B,C,D,E] with current 0; when C finishes, index is 2, A and B
            // leave the pending list, current becomes 3 and the scale moves to D.
            if(wasWillPlay){//如果当前在将要播放得文件里包含播放得文件
                int index = -1;//本次应该开始播放得文件Index
                for(int i=0;i<mPlayFiles.size();i++){
                    if(mPlayFiles.get(i).equalsIgnoreCase(fileName)){
                        index = i;
                        break;
                    }
                }
                // A pending name missing from the batch means the two lists disagree; only a toast
                // is shown.
                if(index==-1){
                    showToast(R.string.data_error);
                }else{
                    // Any slot before the last one of the batch moves the scale to the file
                    // after it.
                    mWillPlayFiles.removeAll(mPlayFiles.subList(0,index));
                    if(index<mPlayFiles.size()-1){//如果小于当前请求文件 则可以播放
                        mCurrentFileNo = index+1;
                        scaleScrollView.toThisScale(getScaleNo(mPlayFiles.get(index+1)),false);
                    }else{//如果不小于(证明在最后一个) 则重新换一轮播放
                        if(mWillPlayFiles!=null&&mWillPlayFiles.size()>0){
                            scaleScrollView.toThisScale(getScaleNo(mWillPlayFiles.get(0)),false);
                            getNextPlayFiles();
                        }else{
                            if(!isStopPlayback){
                                mCamera.stopPlayRecordFile();
                                isStopPlayback = true;
                                showToast(R.string.video_playback_play_end);
                            }
                        }

                    }

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unregistered in onDestroy; it closes the screen when the display turns off.
        registerHomeKeyReceiver(this);
        UUID = GlobalData.getCar().devUUID;


        //初始化
        Camera.init(getApplicationContext(), 1);
        mCamera = new Camera();

        mCamera.registerIOTCListener(this);//添加一个回调
        //连接设备
        mCamera.connect(UUID);
        //连接设备
        mCamera.start(mSelectedChannel, username, password);
        scaleScrollView.toThisScale(1,false);

        // One day button's width is the screen width minus seven 5 dp gaps, times two sevenths.
        // Example: 1080 px wide with 5 dp = 15 px gives (1080 - 105) * 2 / 7 = 278 px.
        mRadioButtonSize = (GlobalData.screenWidth-(Functions.dp2px(this,5)*7))*2/7;

        // The first call builds the shared mLayoutParams from mRadioButtonSize, so the size must
        // be set above; the returned button is not added anywhere.
        initRadioButton();

        // initData must come before initView, which checks the last day button that initData
        // created.
        initData();
        initView();

        // Polls every 500 ms off the main thread until the channel connects or onDestroy sets
        // isCameraReleased, then starts show and listening and posts message 2 to load the newest
        // day.
        new Thread(){


            public void run() {
                super.run();
                if(mCamera!=null){
                    while (!isCameraReleased && !mCamera.isChannelConnected(mSelectedChannel)) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Checked again because the loop also ends when the activity is released.
                    if(!isCameraReleased && mCamera.isChannelConnected(mSelectedChannel)){
                        mCamera.startShow(mSelectedChannel, true,true);
                        mCamera.startListening(mSelectedChannel);
                        isCameraConnected = true;
                        log("debug","实时视频连接成功："+"isChannelConnected");
                        mHandler.sendEmptyMessage(2);
                    }
                }

            }
        }.start();
        // Cancelled by receiveChannelInfo on resultCode 2 or by message 2, whichever comes after
        // this post; otherwise the activity closes after 30 s.
        mHandler.sendEmptyMessageDelayed(CONNECTED_TIME_OUT,30*1000);

    }





    /**
     * Builds one day button; all buttons share one LayoutParams instance made on the first call,
     * so later changes to mRadioButtonSize do not reach it.
     */
    private RadioButton initRadioButton(){
        RadioButton radioButton = new RadioButton(this);
        radioButton.setBackgroundResource(R.drawable.video_playback_radiobutton_bg_selector);
        radioButton.setTextColor(getResources().getColor(R.color.common_white));
        radioButton.setButtonDrawable(null);
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        if(mLayoutParams==null){
            mLayoutParams = new RadioGroup.LayoutParams(mRadioButtonSize, RadioGroup.LayoutParams.WRAP_CONTENT);
            mLayoutParams.setMargins(Functions.dp2px(this,5),0,Functions.dp2px(this,5),0);
        }

        radioButton.setLayoutParams(mLayoutParams);
        radioButton.setGravity(Gravity.CENTER);
        return radioButton;
    }
    /**
     * Splits the sorted mFiles into runs of equal date strings. Example: dates d1, d1, d2 give
     * mDayKeys [d1, d2], with d1 mapped to two files and d2 to one. A date that shows up again
     * after another date gets a second key and replaces its map entry; with no files nothing is
     * added.
     */
    private void initSomeDayFiles(){
        String date = "";
        List<PlaybackFileModel> res = new ArrayList<>();
        for(int index = 0;index < mFiles.size();index++){
            if(!mFiles.get(index).getFileData().equalsIgnoreCase(date)){
                // No run is open before the first file, so nothing is stored then.
                if(!date.equalsIgnoreCase("")){
                    mMapDays.put(date,res);
                }
                date = mFiles.get(index).getFileData();
                res = new ArrayList<>();
                mDayKeys.add(date);
            }
            if(mFiles.get(index).getFileData().equalsIgnoreCase(date)){
                res.add(mFiles.get(index));
            }
            // The last run has no following date change, so it is stored after the final file.
            if(index>=mFiles.size()-1){
                mMapDays.put(date,res);

            }
        }
    }

    private void initData() {
        // Expects a files string-list extra; with no extras or no such list, a
        // NullPointerException is thrown.
        mFileString = getIntent().getExtras().getStringArrayList("files");
        for(String temp:mFileString){
            mFiles.add(new PlaybackFileModel(temp));
        }
        // Sorted with PlaybackFileModel's natural ordering before grouping, since initSomeDayFiles
        // needs equal dates next to each other.
        Collections.sort(mFiles);
        initSomeDayFiles();
        initRadioGroup();
    }

    private void initRadioGroup() {

        for(int i=0;i<mDayKeys.size();i++){
            RadioButton radioButton = initRadioButton();
            String temp = mDayKeys.get(i);
            // Shows the key after its first dash, so key X-Y-Z shows Y-Z; the id equals the index,
            // so checkedId indexes mDayKeys directly.
            radioButton.setText(temp.substring(temp.indexOf("-")+1));
            radioButton.setId(i);
            mDataRG.addView(radioButton,i);
        }

    }

    private void initView() {
        monitor = (Monitor) findViewById(R.id.monitor);
        monitor.attachCamera(mCamera, mSelectedChannel, MediaCodecUtil.isSupportMediaCodec(), 0, null);

        // Checked before the listener is set, so this does not load the day; the connect message
        // loads it once the camera is up.
        if (!mDayKeys.isEmpty()) {
            ((RadioButton)(mDataRG.getChildAt(mDayKeys.size()-1))).setChecked(true);
        }

        mDataRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                log("阿诗丹顿撒所大所多发所多"+checkedId);
                initContants(mMapDays.get(mDayKeys.get(checkedId)));
            }
        });

    }

    /**
     * Replaces the shown day's files, hands them to the scale, and 500 ms later jumps to the first
     * file's minute, or to 0 for an empty day.
     */
    private void initContants(List<PlaybackFileModel> planBackFiles){
        mCurrentFiles.clear();
        mCurrentFiles.addAll(planBackFiles);
        scaleScrollView.setContants(mCurrentFiles);
        scaleScrollView.setOnScrollListener(this);
        if(planBackFiles.size()==0){
            mHandler.sendEmptyMessageDelayed(HANDLER_PLAY_FOR_NULL,500);
        }else{
            mHandler.sendEmptyMessageDelayed(HANDLER_PLAY_FOR_ONE,500);
        }
    }

    @Override
    public void onScaleScroll(int scaleNo,boolean isTouch,boolean isStop) {
        mSelectTimeTV.setText(HorizontalScaleScrollView.getTimeHour(scaleNo,true));
        // Debounces stops: each stop cancels the pending select and posts a new one 1 s later.
        if(isStop){
            mHandler.removeMessages(HANDLER_PLAY_FOR_SELECT);
            mSelectedScale = scaleNo;
            Message message = new Message();
            message.what = HANDLER_PLAY_FOR_SELECT;
            message.arg1 = scaleNo;
            mHandler.sendMessageDelayed(message,1000);
        }

    }

    /**
     * 获取将要播放文件名
     * @param scaleNo
     */
    private void getWillPlayFile(int scaleNo) {
        // Takes every shown-day file whose minute is at or after the chosen one, in list order;
        // for example, files at 60, 600 and 900 with scale 600 give the last two.
        mWillPlayFiles.clear();
        for(int index = 0;index<mCurrentFiles.size();index++){
            if(mCurrentFiles.get(index).getScaleNo()>=scaleNo){
                mWillPlayFiles.add(mCurrentFiles.get(index).getFileName());
            }
        }
        getNextPlayFiles();
    }

    /**
     * 获取接下来要回放的文件名
     */
    private void getNextPlayFiles() {
        mPlayFiles.clear();
        // The smaller of the pending count and 5; for example, 3 pending names give a batch of 3.
        int endPosition = mWillPlayFiles.size()<PLAYBACK_FILE_SIZE?mWillPlayFiles.size():PLAYBACK_FILE_SIZE;
        for(int index = 0;index<endPosition;index++){
            mPlayFiles.add(mWillPlayFiles.get(index));
        }
        // Sent only once the connect thread has marked the camera connected; before that, a
        // non-empty batch is kept but not sent.
        if(mPlayFiles!=null&&mPlayFiles.size()>0&&isCameraConnected){
            //发送播放指令
            log("debug","设置回放列表：");
            mCamera.startPlayRecordFile(mPlayFiles);
            isStopPlayback = false;
        }else{
            // Empty batch: stop the camera unless it is already stopped, and show the end toast.
            if(mPlayFiles==null||mPlayFiles.size()==0){
                log("debug","视频回放播放完bi");
                if(!isStopPlayback){
                    mCamera.stopPlayRecordFile();
                }
                isStopPlayback = true;
                showToast(R.string.video_playback_play_end);
            }

        }
    }

    /**
     * 获取回放的文件
     * @param data
     * @return
     */
    private String getFilePath(byte[] data ) {
        //byte 到 String的过程
        byte[] buff = new byte[512];
        // Name bytes start at offset 8 and are capped at the 512-byte buffer. Example: a 100-byte
        // payload copies 92 bytes; a payload of 8 or fewer bytes leaves the buffer zeroed.
        if (data != null && data.length > 8) {
            int length = Math.min(data.length - 8, buff.length);
            System.arraycopy(data, 8, buff, 0, length);
        }
        return Packet.byteToString(buff);
    }

    /**
     * Minutes since midnight from a dash-separated name, where the fourth token is a two-digit
     * hour and the fifth the minute. Example: tokens 14 and 30 give 600 + 240 + 30 = 870. Fewer
     * than five tokens throws ArrayIndexOutOfBoundsException, and non-digits throw
     * NumberFormatException.
     */
    public int getScaleNo(String fileName){
        String[] temp = fileName.split("-");
        String hour = temp[3];
        String minute = temp[4];
        return getHourToMinute(hour)+getminuteToMinute(minute);
    }
    private int getHourToMinute(String hour){
        // Reads each hour digit separately: tens times 600 plus units times 60.
        return Integer.valueOf(hour.substring(0,1))*10*60+Integer.valueOf(hour.substring(1,2))*60;
    }
    private int getminuteToMinute(String minute){
        return Integer.valueOf(minute);
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(R.string.title_video_playback);
    }

    @Override
    public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameDataYUV(Camera camera, int[] yuv, byte[] pcm, byte[] head, byte[] data) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int sessionChannel) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
        log("debug", "实时视频2 ： receiveChannelInfo ： resultCode == " + resultCode);
        // A connected channel cancels the 30 s close timer.
        if (resultCode== 2){//连接成功
            mHandler.removeMessages(CONNECTED_TIME_OUT);
        }
    }

    @Override
    public void receiveIOCtrlData(Camera cameraView, int sessionChannel, int what, byte[] data) {
        // Only reports from this activity's camera are forwarded; the payload is put into a Bundle
        // and handled on mHandler's thread, where what 4096 carries the playback events.
        if(cameraView == mCamera){
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putByteArray("data", data);
            Message msg = new Message();
            msg.what = what;
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving with Home closes the screen, so playback and the connection end in onDestroy.
        finish();
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
        // Set first so the polling thread leaves its loop and does not start the stream.
        isCameraReleased = true;
        unregisterHomeKeyReceiver(this);
        if (mCamera != null) {
            // Stops playback and the channel's streams, then the channel itself, then disconnects
            // and drops the listener; Camera.uninit pairs with Camera.init in onCreate.
            mCamera.stopPlayRecordFile();
            mCamera.stopShow(mSelectedChannel);
            mCamera.stopListening(mSelectedChannel);
            mCamera.stopSpeaking(mSelectedChannel);
            mCamera.stop(mSelectedChannel);
            mCamera.disconnect();
            mCamera.unregisterIOTCListener(this);
        }
        Camera.uninit();
        super.onDestroy();
    }

    @Override
    @OnClick({R.id.last,R.id.next})
    public void onClick(View view){
        switch (view.getId()){
            case R.id.last:
                // Hour buttons move the scale one hour back or forward.
                scaleScrollView.toLastHour();
                break;
            case R.id.next:
                scaleScrollView.toNextHour();
                break;
        }
    }

    private void registerHomeKeyReceiver(Context context) {
        mHomeKeyReceiver = new ScreenStatusReceiver();
        // Only SCREEN_OFF is registered, so the receiver finishes the activity when the display
        // turns off.
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(mHomeKeyReceiver, homeFilter);
    }

    private void unregisterHomeKeyReceiver(Context context) {
        if (mHomeKeyReceiver != null) {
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
                finish();
            }
        }
    }
}

// Stand-in for PanoramicUtil of the native panorama renderer: keeps the show type, run flags and last YUV frame; renders nothing.
package com.SPWipet;

import android.content.Context;
import android.view.Surface;

import com.SPWipet.Jni.qyJniApi;
import com.tutk.IOTC.MonitorMediacodec;

public class PanoramicUtil {

    public static float screen_size_scale = 1.0f;

    private final boolean mediaCodec;
    private String cameraType;
    private int showType = 1;
    private boolean autoRun;
    private boolean runState = true;
    private boolean glReady;
    private int[] frameInfo;
    private byte[] y, u, v;
    private boolean newFrame;

    public PanoramicUtil(Context context, qyJniApi api, MonitorMediacodec view, boolean mediaCodec) {
        this.mediaCodec = mediaCodec;
    }

    public synchronized void startRun(String cameraType) {
        this.cameraType = cameraType;
        runState = true;
    }

    public synchronized void ChangeShowType(int type) {
        showType = type;
    }

    public synchronized int gotShowType() {
        return showType;
    }

    /** No decoder surface: the stand-in takes YUV frames through setData only. */
    public Surface getSurface() {
        return null;
    }

    public synchronized boolean isAutoRun() {
        return autoRun;
    }

    public synchronized void setAutoRun(boolean flag) {
        autoRun = flag;
    }

    public synchronized void setRunState(boolean draw) {
        runState = draw;
    }

    public synchronized void initGLComponents() {
        glReady = true;
    }

    public synchronized void deinitGLComponents() {
        glReady = false;
    }

    /** True when a frame arrived since the last call and drawing is on; nothing is drawn. */
    public synchronized boolean draw() {
        boolean drawn = glReady && runState && newFrame;
        newFrame = false;
        return drawn;
    }

    public synchronized void setData(int[] info, byte[] y, byte[] u, byte[] v) {
        this.frameInfo = info;
        this.y = y;
        this.u = u;
        this.v = v;
        newFrame = true;
    }
}

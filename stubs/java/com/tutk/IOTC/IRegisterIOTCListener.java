// Stand-in for IRegisterIOTCListener of the dashcam's P2P video SDK: the callbacks a Camera sends to its listeners.
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {

    void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

    void receiveFrameDataYUV(Camera camera, int[] info, byte[] y, byte[] u, byte[] v);

    void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
            int incompleteFrameCount);

    void receiveSessionInfo(Camera camera, int resultCode);

    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    void receiveIOCtrlData(Camera camera, int avChannel, int avIOCTRLMsgType, byte[] data);
}

// Stand-in for Monitor of the dashcam's P2P video SDK: the layout's video view, drawing the Camera's Bitmap frames through the first commit's MonitorNormal.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

public class Monitor extends MonitorNormal {

    public interface OnMonitorListener {
        void onMonitorClick(View view);

        void getImageBuffer(int type, int[] buffer, int x, int y, int width, int height);

        void getImageBitmap(Bitmap bitmap);
    }

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the camera's channel; this stand-in always draws Bitmaps, whatever useMediaCodec says. */
    public void attachCamera(Camera camera, int channel, boolean useMediaCodec, int mode, final OnMonitorListener listener) {
        attachCamera(camera, channel);
        setOnMonitorNormalClickListener(listener == null ? null : new OnMonitorNormalClickListener() {
            @Override
            public void onMonitorNormalClick(View view) {
                listener.onMonitorClick(view);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the render thread when the screen goes away.
        deattachCamera();
        super.onDetachedFromWindow();
    }
}

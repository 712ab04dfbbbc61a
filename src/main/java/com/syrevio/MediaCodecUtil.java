/*
 * Decides whether video decoding through MediaCodec can be used on this device.
 * `isSupportMediaCodec` logs its answer to the SDK log. `isSupportMediaCodecHardDecoder` scans the
 * platform codec list for a hardware decoder.
 */
package com.syrevio;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import com.tutk.IOTC.Camera;
import com.tutk.Logger.AVSDKLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MediaCodecUtil {
    public static final String TAG = "com.syrevio.MediaCodecUtil";

    public MediaCodecUtil() {
    }

    public static boolean isSupportMediaCodec() {
        long startTime = System.currentTimeMillis();
        boolean isMediaCodecSupport = isMimeTypeSupported("video/avc");
        AVSDKLog.i("IOTCamera", "isMediaCodecSupport:" + isMediaCodecSupport + " ,Config.isUseMediaCodec:" + Camera.isUseMediaCodec);
        if(!isMediaCodecSupport) {
            return false;
        }
        AVSDKLog.i("IOTCamera", "isMediaCodecSupport cost time:" + (System.currentTimeMillis() - startTime));
        return true;
    }

    @TargetApi(16)
    private static boolean isMimeTypeSupported(String mimeType) {
        if(Build.VERSION.SDK_INT < 16) {
            return false;
        } else {
            return !TextUtils.isEmpty(mimeType);
        }
    }

    public static boolean isSupportMediaCodecHardDecoder() {
        File file = new File("/system/etc/media_codecs.xml");
        InputStream inStream = null;

        try {
            inStream = new FileInputStream(file);
        } catch (Exception ignored) {
            // a missing or unreadable codec list means no hardware decoder is reported
        }

        boolean isHardDecoder = false;
        if(inStream != null) {
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(inStream, "UTF-8");
                boolean inDecoders = false;

                // Uses the XmlPullParser event constants: 1 is END_DOCUMENT, 2 is START_TAG and 3
                // is END_TAG. The flag is true only between a Decoders start tag and its end tag,
                // so encoder entries are ignored.
                for(int eventType = parser.getEventType(); eventType != 1; eventType = parser.next()) {
                    String name = parser.getName();
                    if("Decoders".equals(name) && (eventType == 2 || eventType == 3)) {
                        inDecoders = eventType == 2;
                    }
                    if(eventType == 2 && inDecoders && "MediaCodec".equals(name)) {
                        // Reads the first attribute of a MediaCodec entry as the codec name. A
                        // name such as "OMX.vendor.avc.decoder" counts as hardware, while
                        // "OMX.google.h264.decoder" does not.
                        String value = parser.getAttributeValue(0);
                        if(value.startsWith("OMX.") && !value.startsWith("OMX.google.")) {
                            isHardDecoder = true;
                        }
                    }
                }
            } catch (Exception ignored) {
                // keep whatever was found before the parse failed
            }

            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isHardDecoder;
    }
}

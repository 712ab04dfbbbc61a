/*
 * Decodes a stream of compressed video frames with an Android MediaCodec and renders each decoded
 * frame straight to the Surface set through setSurface. The first call to mediaCodecDecode, or the
 * first call after any codec error, builds the decoder from the SPS and PPS passed with that call.
 * Each call then queues one input frame and polls once for output, reporting the output size
 * through the one-element width and height arrays. The initState field is the shared flag that
 * drives this: -1 means the codec must be rebuilt, and every caught codec exception sets it back
 * to -1. The surface must be set before the decoder is built, because it is handed to configure
 * only at that point.
 */
package com.syrevio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.tutk.Logger.AVSDKLog;
import com.tutk.Logger.DecodeSDKLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoDecode {
    private static String logTag = "VideoDecode";
    private Surface surface = null;
    private MediaCodec codec; // 编解码器
    private MediaFormat format;
    /**
     * Holds -1 while no usable codec exists and the result of mediacodecInit otherwise, so 0 means
     * the codec is configured and started.
     */
    private int initState = -1;

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public Surface getSurface() {
        return this.surface;
    }

    /**
     * Codec ids read by getMimeType, where 1 gives H.264, 2 gives HEVC and 3 gives MPEG-4 part 2.
     */
    public static final int FILE_TypeI420 = 1;
    public static final int FILE_TypeNV21 = 2;
    public static final int FILE_TypeJPEG = 3;


    /**
     * Builds a log-friendly view of at most the first 30 bytes as two-digit hex in braces, with
     * commas between entries. Negative bytes print unsigned, so {0x00, -1} becomes "{00,ff}".
     */
    private static String hexDump(byte[] byte_array) {
        if (byte_array == null) {
            return "data is null";
        } else if (byte_array.length == 0) {
            return "data is empty";
        }
        final StringBuilder stringBuilder = new StringBuilder();
        final int left = 30;
        stringBuilder.append("{");
        for (int i = 0; i < left; i++) {
            if (i < byte_array.length) {
                stringBuilder.append(String.format("%02x", byte_array[i]));
                // No comma follows the last byte printed, whether the array ends first or the
                // 30-byte limit is reached first.
                if (i == left - 1 || i == byte_array.length - 1) {
                } else {
                    stringBuilder.append(",");
                }
            }
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Returns 0 only when a decoded buffer was rendered during this call, and -1 for bad
     * arguments, failed setup, codec errors, or when no output was ready within the poll. A -1
     * after a frame was queued does not lose that frame, since its output can come out on a later
     * call.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int mediaCodecDecode(byte[] bytes, int length, long pts, int[] width, int[] height, byte[] sps, byte[] pps) {
        int inputBufferIndex = -10;
        DecodeSDKLog.d(logTag, "Phone Info { MODEL = " + Build.MODEL + ",BRAND = " + Build.BRAND +
                ",Android Version = " + Build.VERSION.RELEASE + ",CPU = " + Build.HARDWARE + ",CPU ABI = " + Build.CPU_ABI);
        DecodeSDKLog.d(logTag, "mediaCodecDecode,bytes = " + hexDump(bytes) + ",csd0 = " + hexDump(sps) + ",csd1 = " + hexDump(pps));
        // Both arrays need at least one slot, because the output size is written to index 0.
        if (null == width || width.length <= 0 || null == height || height.length <= 0) {
            DecodeSDKLog.e(logTag, "decode parameter error");
            return -1;
        }

        //检测是否需要重新初始化编解码器
        if (initState == -1) {
            // The sps and pps arguments only matter here; once the codec is running they are
            // ignored until an error resets initState.
            initState = mediacodecInit(sps, pps);
        }

        if (initState == -1) {
            DecodeSDKLog.e(logTag, "decode init error");
            return -1;
        }

        if (null == bytes || null == codec) {
            return -1;
        }
        try {
            // The timeout is in microseconds, so this waits at most 1 ms. A negative index means
            // no input slot was free, and the frame is then skipped rather than retried.
            inputBufferIndex = codec.dequeueInputBuffer(1000);
        } catch (MediaCodec.CodecException e) {
            e.printStackTrace();
            DecodeSDKLog.e(logTag, "mediaCodecDecode dequeueInputBuffer CodecException e = " + e.toString() + ", error code = " + e.getErrorCode()
                    + ",diagnosticInfo = " + e.getDiagnosticInfo() + ",isRecoverable = " + e.isRecoverable() + ",isTransient = " + e.isTransient() + ",inputBufferIndex = " + inputBufferIndex);
            initState = -1;
            return -1;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            DecodeSDKLog.e(logTag, "mediaCodecDecode dequeueInputBuffer IllegalStateException e = " + e.toString() + ",inputBufferIndex = " + inputBufferIndex);
            initState = -1;
            return -1;
        }

        DecodeSDKLog.d(logTag, "inputBufferIndex:" + inputBufferIndex);
        if (inputBufferIndex >= 0) {
            ByteBuffer byteBuffer;
            ByteBuffer[] byteBuffers = null;
            try {
                // The Lollipop per-index accessor is used where available; older releases index
                // into the full input buffer array.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    byteBuffer = codec.getInputBuffer(inputBufferIndex);
                } else {
                    byteBuffers = codec.getInputBuffers();
                    byteBuffer = byteBuffers[inputBufferIndex];
                }
            } catch (MediaCodec.CodecException e) {
                e.printStackTrace();
                DecodeSDKLog.e(logTag, "mediaCodecDecode getInputBuffer CodecException e = " + e.toString() + ", error code = " + e.getErrorCode()
                        + ",diagnosticInfo = " + e.getDiagnosticInfo() + ",isRecoverable = " + e.isRecoverable() + ",isTransient = " + e.isTransient());
                initState = -1;
                return -1;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                DecodeSDKLog.e(logTag, "mediaCodecDecode getInputBuffer IllegalStateException e = " + e.toString());
                initState = -1;
                return -1;
            }
            DecodeSDKLog.d(logTag, "byteBuffer == null ? " + (byteBuffer == null));
            if (null != byteBuffer) {
                // clear() resets the position so the frame is written from offset 0. The codec
                // reads up to length bytes from there, so length must not exceed bytes.length.
                byteBuffer.clear();
                // A frame larger than the input buffer is cut to the buffer's remaining space
                // instead of overflowing it.
                int size = Math.min(length, byteBuffer.remaining());
                byteBuffer.put(bytes, 0, size);
                try {
                    codec.queueInputBuffer(inputBufferIndex, 0, size, pts, 0);
                } catch (MediaCodec.CodecException e) {
                    e.printStackTrace();
                    DecodeSDKLog.e(logTag, "mediaCodecDecode queueInputBuffer CodecException e = " + e.toString() + ", error code = " + e.getErrorCode()
                            + ",diagnosticInfo = " + e.getDiagnosticInfo() + ",isRecoverable = " + e.isRecoverable() + ",isTransient = " + e.isTransient());
                    initState = -1;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    DecodeSDKLog.e(logTag, "mediaCodecDecode queueInputBuffer IllegalStateException e = " + e.toString());
                    initState = -1;
                    return -1;
                } catch (MediaCodec.CryptoException e) {
                    e.printStackTrace();
                    DecodeSDKLog.e(logTag, "mediaCodecDecode queueInputBuffer CryptoException e = " + e.toString());
                    initState = -1;
                    return -1;
                }
            }
        }

        MediaCodec.BufferInfo mBufferInfo2 = new MediaCodec.BufferInfo();
        int dequeueOutputBufferIndex = -10;
        try {
            // Output is polled even when no input slot was free, so frames queued by earlier calls
            // can still drain.
            dequeueOutputBufferIndex = codec.dequeueOutputBuffer(mBufferInfo2, 1000);
        } catch (MediaCodec.CodecException e) {
            e.printStackTrace();
            DecodeSDKLog.e(logTag, "mediaCodecDecode dequeueOutputBuffer CodecException e = " + e.toString() + ", error code = " + e.getErrorCode()
                    + ",diagnosticInfo = " + e.getDiagnosticInfo() + ",isRecoverable = " + e.isRecoverable() + ",isTransient = " + e.isTransient()
                    + ",dequeueOutputBufferIndex = " + dequeueOutputBufferIndex);
            initState = -1;
            return -1;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            DecodeSDKLog.e(logTag, "mediaCodecDecode dequeueOutputBuffer IllegalStateException e = " + e.toString() +
                    ",dequeueOutputBufferIndex = " + dequeueOutputBufferIndex);
            initState = -1;
            return -1;
        }
        DecodeSDKLog.d(logTag, "dequeueOutputBuffer index:" + dequeueOutputBufferIndex);
        // The loop body always returns, so at most one output buffer is consumed per call.
        // Negative indexes, such as try-again or format-changed signals, skip straight to the -1
        // return.
        while (dequeueOutputBufferIndex >= 0) {
            MediaFormat mediaFormat = codec.getOutputFormat(dequeueOutputBufferIndex);
            int videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            int videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            DecodeSDKLog.d(logTag, "dequeueOutputBuffer index:" + dequeueOutputBufferIndex + " ,mBufferInfo.size:" + mBufferInfo2.size + " ,bytes:"
                    + bytes.length + " ,videoWidth:" + videoWidth + " ,videoHeight:" + videoHeight);
            // The height the codec reports can include alignment padding. For example, a reported
            // 1920x1088 is stored as 1920x1080, and a width of 864 becomes 854x480. Other widths
            // pass through unchanged.
            switch (videoWidth) {// snap known widths to standard resolutions
                case 1920: {
                    videoHeight = 1080;
                    break;
                }
                case 1280: {
                    videoHeight = 720;
                    break;
                }
                case 864:
                case 854: {
                    videoWidth = 854;
                    videoHeight = 480;
                    break;
                }
            }
            width[0] = videoWidth;
            height[0] = videoHeight;
            try {
                // Passing true renders this buffer to the configured surface rather than returning
                // its pixels to the caller.
                codec.releaseOutputBuffer(dequeueOutputBufferIndex, true);
            } catch (MediaCodec.CodecException e) {
                e.printStackTrace();
                AVSDKLog.e(logTag, "mediaCodecDecode dequeueOutputBufferIndex CodecException e = " + e.toString() + ", error code = " + e.getErrorCode()
                        + ",diagnosticInfo = " + e.getDiagnosticInfo() + ",isRecoverable = " + e.isRecoverable() + ",isTransient = " + e.isTransient());
                initState = -1;
                return -1;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                DecodeSDKLog.e(logTag, "mediaCodecDecode dequeueOutputBufferIndex IllegalStateException e = " + e.toString());
                initState = -1;
                return -1;
            }

            DecodeSDKLog.d(logTag, "dequeueOutputBuffer index:" + dequeueOutputBufferIndex + " ,pts:" + pts);
            return 0;
        }
        DecodeSDKLog.d(logTag, "dequeueOutputBuffer index:" + dequeueOutputBufferIndex + " ,pts:" + pts);
        return -1;
    }

    /**
     * Returns 0 on success or -1 on failure. It does not set initState on success, so callers must
     * store its result as mediaCodecDecode does.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int mediacodecInit(byte[] sps, byte[] pps) {
        // Either parameter set being null or empty stops setup before any existing codec is torn
        // down.
        if (null == sps || sps.length <= 0 || null == pps || pps.length <= 0) {
            DecodeSDKLog.i(logTag, "decode init parameter error csd0:" + Arrays.toString(sps) + " ,csd1:" + Arrays.toString(pps));
            return -1;
        }
        try {
            // Any previous codec is released first, so calling this again replaces the decoder
            // instead of leaking it.
            unInitMediaCodec();
            // The format always starts at 1920x1080 whatever the stream carries; the real size is
            // read from each output buffer's format.
            int videoWidth = 1920;
            int videoHeight = 1080;
            String type = getMimeType(FILE_TypeI420);
            format = MediaFormat.createVideoFormat(type, videoWidth, videoHeight);
            format.setInteger(MediaFormat.KEY_WIDTH, videoWidth);
            format.setInteger(MediaFormat.KEY_HEIGHT, videoHeight);
            // The parameter sets are supplied as codec-specific data so the decoder can start
            // without them appearing in the frame stream.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            int videoSourceLength = videoHeight * videoWidth;
            // This caps each input frame at 1920 * 1080 = 2,073,600 bytes.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, videoSourceLength);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            codec = MediaCodec.createDecoderByType(type);
            // No crypto and flag 0 configure a plain decoder whose output goes to the current
            // surface, which may be null.
            codec.configure(format, surface, null, 0);
            codec.start();
            DecodeSDKLog.i(logTag, "type = " + type + " ,mSurface = " + surface);
        } catch (MediaCodec.CodecException e) {
            e.printStackTrace();
            AVSDKLog.e(logTag, "mediaCodecDecode mediacodecInit CodecException e = " + e.toString() + ", error code = " + e.getErrorCode()
                    + ",diagnosticInfo = " + e.getDiagnosticInfo() + ",isRecoverable = " + e.isRecoverable() + ",isTransient = " + e.isTransient());
            initState = -1;
            return -1;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            DecodeSDKLog.e(logTag, "mediaCodecDecode mediacodecInit IllegalStateException e = " + e.toString());
            initState = -1;
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            DecodeSDKLog.e(logTag, "mediaCodecDecode mediacodecInit IOException e = " + e.toString());
            initState = -1;
            return -1;
        }
        DecodeSDKLog.i(logTag, "decode init success");
        return 0;
    }

    /**
     * Safe to call when no codec exists; in every path it leaves initState at -1 so the next
     * decode rebuilds the codec.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void unInitMediaCodec() {
        DecodeSDKLog.d(logTag, "unInitMediaCodec");

        try {
            if (codec != null) {
                try {
                    // Flush and stop share one guard, while release has its own, so release still
                    // runs if stopping throws.
                    codec.flush();
                    codec.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    codec.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                codec = null;
                format = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DecodeSDKLog.e(logTag, "unInitMediaCodec exception = " + e.getLocalizedMessage() + "," + e.toString());
        }
        initState = -1;
    }

    /**
     * Clears only the surface reference; the codec is freed by unInitMediaCodec.
     */
    public void release() {

        surface = null;
    }

    /**
     * Any id other than 1 to 4 yields an empty string.
     */
    private String getMimeType(int codecId) {
        String type = "";
        if (codecId == FILE_TypeI420) {
            type = "video/avc";
        } else if (codecId == FILE_TypeNV21) {
            type = "video/hevc";
        } else if (codecId == FILE_TypeJPEG) {
            type = "video/mp4v-es";
        } else if (codecId == 4) {
            type = "video/x-ms-wmv";
        }
        return type;
    }

}

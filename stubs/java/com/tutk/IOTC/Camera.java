// Stand-in for Camera of the dashcam's P2P video SDK (a device, not rebuilt): in-memory connect, small device state, IO control answers, hands on given frames and records them.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;

import com.syrevio.VideoDecode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Camera {

    // Session and channel result codes, as the callers read them.
    public static final int CONNECTION_STATE_NONE = 0;
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_DISCONNECTED = 3;
    public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
    public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
    public static final int CONNECTION_STATE_TIMEOUT = 6;
    public static final int CONNECTION_STATE_UNSUPPORTED = 7;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

    // IO control types and payload codes used by the callers.
    public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ = 810;
    public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP = 811;
    public static final int IOTYPE_PLAYBACK_EVENT = 4096;
    public static final int PLAYBACK_STOP = 1;
    public static final int PLAYBACK_END = 7;
    public static final int PLAYBACK_START = 16;
    public static final int PLAYBACK_NO_FILE = 19;
    public static final int MEDIA_CODEC_AUDIO_AAC = 136;
    public static final int MEDIA_CODEC_AUDIO_G711A = 138;

    /** How long the stand-in device takes to play one record file before it reports it finished. */
    public static long PLAYBACK_FILE_MS = 60000L;

    public static boolean isUseMediaCodec = false;

    private static boolean sInitialized = false;

    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "IOTC-device");
            t.setDaemon(true);
            return t;
        }
    });

    private static class Channel {
        int state = CONNECTION_STATE_NONE;
        boolean showing;
        boolean listening;
        boolean speaking;
    }

    private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();

    // Device state
    private String uid;
    private int sessionState = CONNECTION_STATE_NONE;
    private final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
    private int audioCodec = MEDIA_CODEC_AUDIO_G711A;
    private String recordingPath;
    private ScheduledFuture<?> playback;
    private VideoDecode mediaCodec;
    // Bumped by connect and disconnect, so work queued for an earlier session is dropped.
    private int generation;

    public Camera() {
    }

    /**
     * The context and maxSessions arguments are ignored here, and 0 is always returned. The only
     * effect is the flag that later lets connect reach CONNECTED instead of CONNECT_FAILED.
     */
    public static int init(Context context, int maxSessions) {
        sInitialized = true;
        return 0;
    }

    public static int uninit() {
        sInitialized = false;
        return 0;
    }

    public static boolean isUseMediaCodec() {
        return isUseMediaCodec;
    }

    public void setIsUseMediaCodec(boolean use) {
        isUseMediaCodec = use;
    }

    public boolean registerIOTCListener(IRegisterIOTCListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return false;
        }
        return listeners.add(listener);
    }

    public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
        return listeners.remove(listener);
    }

    public void connect(final String uid) {
        final int gen;
        synchronized (this) {
            this.uid = uid;
            gen = ++generation;
        }
        post(gen, new Runnable() {
            @Override
            public void run() {
                // No device is contacted here. After init, any non-blank uid goes CONNECTING then
                // CONNECTED at once, so timeouts, unknown devices and failed links never arise,
                // unlike the SDK's connect, which opens a P2P session to the camera.
                if (!sInitialized) {
                    setSession(CONNECTION_STATE_CONNECT_FAILED);
                } else if (uid == null || uid.trim().isEmpty()) {
                    setSession(CONNECTION_STATE_UNKNOWN_DEVICE);
                } else {
                    setSession(CONNECTION_STATE_CONNECTING);
                    setSession(CONNECTION_STATE_CONNECTED);
                }
            }
        });
    }

    public void disconnect() {
        synchronized (this) {
            generation++;
            sessionState = CONNECTION_STATE_NONE;
            channels.clear();
            recordingPath = null;
            cancelPlayback();
        }
    }

    public void start(final int avChannel, final String user, final String password) {
        post(currentGeneration(), new Runnable() {
            @Override
            public void run() {
                int session;
                synchronized (Camera.this) {
                    session = sessionState;
                }
                if (session != CONNECTION_STATE_CONNECTED) {
                    // The channel reports the session's failure.
                    setChannel(avChannel, session == CONNECTION_STATE_NONE ? CONNECTION_STATE_CONNECT_FAILED : session);
                    return;
                }
                setChannel(avChannel, CONNECTION_STATE_CONNECTING);
                // Credentials are not checked against a device here. Any non-empty user with a
                // non-null password connects, even an empty password, unlike the SDK, where the
                // camera authenticates them.
                if (user == null || user.isEmpty() || password == null) {
                    setChannel(avChannel, CONNECTION_STATE_WRONG_PASSWORD);
                } else {
                    setChannel(avChannel, CONNECTION_STATE_CONNECTED);
                }
            }
        });
    }

    public synchronized void stop(int avChannel) {
        channels.remove(avChannel);
        if (channels.isEmpty()) {
            recordingPath = null;
            cancelPlayback();
        }
    }

    public synchronized boolean isChannelConnected(int avChannel) {
        Channel c = channels.get(avChannel);
        return sessionState == CONNECTION_STATE_CONNECTED && c != null && c.state == CONNECTION_STATE_CONNECTED;
    }

    public synchronized void startShow(int avChannel, boolean avNoClearBuf, boolean runSoftwareDecode) {
        Channel c = connectedChannel(avChannel);
        if (c != null) {
            c.showing = true;
        }
    }

    public synchronized void stopShow(int avChannel) {
        Channel c = channels.get(avChannel);
        if (c != null) {
            c.showing = false;
        }
    }

    public synchronized void startListening(int avChannel) {
        Channel c = connectedChannel(avChannel);
        if (c != null) {
            c.listening = true;
        }
    }

    public synchronized void stopListening(int avChannel) {
        Channel c = channels.get(avChannel);
        if (c != null) {
            c.listening = false;
        }
    }

    public synchronized void startSpeaking(int avChannel) {
        Channel c = connectedChannel(avChannel);
        if (c != null) {
            c.speaking = true;
        }
    }

    public synchronized void stopSpeaking(int avChannel) {
        Channel c = channels.get(avChannel);
        if (c != null) {
            c.speaking = false;
        }
    }

    /** Starts recording while a channel shows video: 0, or -1 when nothing is shown. The frames shown meanwhile go to path (putFrame). */
    public synchronized int startRecording(String path, int width, int height, int codecId) {
        if (path == null || sessionState != CONNECTION_STATE_CONNECTED) {
            return -1;
        }
        for (Channel c : channels.values()) {
            if (c.state == CONNECTION_STATE_CONNECTED && c.showing) {
                recordingPath = path;
                return 0;
            }
        }
        return -1;
    }

    public synchronized void stopRecording() {
        recordingPath = null;
    }

    /** Sends an IO control request to the device; known requests are answered through receiveIOCtrlData. */
    public void sendIOCtrl(final int avChannel, final int type, byte[] data) {
        post(currentGeneration(), new Runnable() {
            @Override
            public void run() {
                if (!isChannelConnected(avChannel)) {
                    return;
                }
                // Only the audio output format request gets an answer here. Every other IO control
                // type is dropped without reaching a device or producing any reply, unlike the
                // SDK, which sends the request to the camera.
                if (type == IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ) {
                    byte[] resp = new byte[16];
                    int codec;
                    synchronized (Camera.this) {
                        codec = audioCodec;
                    }
                    putInt(resp, 0, avChannel);
                    putInt(resp, 4, codec);
                    resp[8] = 0;  // 8 kHz
                    resp[9] = 1;  // 16 bit
                    resp[10] = 0; // mono
                    fireIOCtrl(avChannel, IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP, resp);
                }
            }
        });
    }

    /** The device plays the named record files in turn: start, then one end notice a file, each after PLAYBACK_FILE_MS. */
    public void startPlayRecordFile(List<String> fileNames) {
        final List<String> names = fileNames == null ? new ArrayList<String>() : new ArrayList<String>(fileNames);
        final int gen = currentGeneration();
        post(gen, new Runnable() {
            @Override
            public void run() {
                int ch = firstConnectedChannel();
                if (ch < 0) {
                    return;
                }
                synchronized (Camera.this) {
                    cancelPlayback();
                }
                final List<String> playable = new ArrayList<String>();
                for (String name : names) {
                    if (name == null || name.trim().isEmpty()) {
                        firePlayback(ch, PLAYBACK_NO_FILE, "");
                    } else {
                        playable.add(name);
                    }
                }
                if (playable.isEmpty()) {
                    return;
                }
                firePlayback(ch, PLAYBACK_START, playable.get(0));
                scheduleNext(gen, ch, playable, 0);
            }
        });
    }

    public void stopPlayRecordFile() {
        post(currentGeneration(), new Runnable() {
            @Override
            public void run() {
                boolean wasPlaying;
                synchronized (Camera.this) {
                    wasPlaying = playback != null;
                    cancelPlayback();
                }
                int ch = firstConnectedChannel();
                if (wasPlaying && ch >= 0) {
                    firePlayback(ch, PLAYBACK_STOP, "");
                }
            }
        });
    }

    /** Hands a decoded frame to the listeners when its channel is shown, and to the recording if one runs. */
    public void putFrame(final int avChannel, final Bitmap frame) {
        post(currentGeneration(), new Runnable() {
            @Override
            public void run() {
                boolean shown;
                String path;
                synchronized (Camera.this) {
                    Channel c = connectedChannel(avChannel);
                    shown = c != null && c.showing;
                    path = recordingPath;
                }
                if (shown) {
                    if (path != null) {
                        record(path, frame);
                    }
                    for (IRegisterIOTCListener l : listeners) {
                        l.receiveFrameData(Camera.this, avChannel, frame);
                    }
                }
            }
        });
    }

    /** The device reports no panoramic camera type. */
    public String getCameraType() {
        return null;
    }

    public boolean isPanoramicDevice() {
        return false;
    }

    public synchronized VideoDecode getMediaCodec() {
        return mediaCodec;
    }

    public synchronized void setMediaCodec(VideoDecode decoder) {
        mediaCodec = decoder;
    }

    // ---- internals ----

    private synchronized int currentGeneration() {
        return generation;
    }

    private void post(final int gen, final Runnable task) {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                if (gen == currentGeneration()) {
                    task.run();
                }
            }
        });
    }

    private Channel connectedChannel(int avChannel) {
        Channel c = channels.get(avChannel);
        return (sessionState == CONNECTION_STATE_CONNECTED && c != null && c.state == CONNECTION_STATE_CONNECTED) ? c : null;
    }

    private synchronized int firstConnectedChannel() {
        for (Map.Entry<Integer, Channel> e : channels.entrySet()) {
            if (connectedChannel(e.getKey()) != null) {
                return e.getKey();
            }
        }
        return -1;
    }

    private void cancelPlayback() {
        if (playback != null) {
            playback.cancel(false);
            playback = null;
        }
    }

    private void scheduleNext(final int gen, final int ch, final List<String> files, final int index) {
        synchronized (this) {
            playback = WORKER.schedule(new Runnable() {
                @Override
                public void run() {
                    if (gen != currentGeneration() || !isChannelConnected(ch)) {
                        return;
                    }
                    firePlayback(ch, PLAYBACK_END, files.get(index));
                    if (index + 1 < files.size()) {
                        scheduleNext(gen, ch, files, index + 1);
                    } else {
                        synchronized (Camera.this) {
                            playback = null;
                        }
                    }
                }
            }, PLAYBACK_FILE_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void setSession(int state) {
        synchronized (this) {
            sessionState = state;
        }
        for (IRegisterIOTCListener l : listeners) {
            l.receiveSessionInfo(this, state);
        }
    }

    private void setChannel(int avChannel, int state) {
        synchronized (this) {
            Channel c = channels.get(avChannel);
            if (c == null) {
                c = new Channel();
                channels.put(avChannel, c);
            }
            c.state = state;
        }
        for (IRegisterIOTCListener l : listeners) {
            l.receiveChannelInfo(this, avChannel, state);
        }
    }

    private void firePlayback(int ch, int code, String fileName) {
        byte[] name = fileName.getBytes(Charset.forName("UTF-8"));
        byte[] data = new byte[8 + name.length + 1];
        putInt(data, 0, ch);
        putInt(data, 4, code);
        System.arraycopy(name, 0, data, 8, name.length);
        fireIOCtrl(ch, IOTYPE_PLAYBACK_EVENT, data);
    }

    private void fireIOCtrl(int avChannel, int type, byte[] data) {
        for (IRegisterIOTCListener l : listeners) {
            l.receiveIOCtrlData(this, avChannel, type, data);
        }
    }

    /** The recording is the frames shown, one JPEG after another (motion JPEG). */
    private static void record(String path, Bitmap frame) {
        try {
            FileOutputStream out = new FileOutputStream(path, true);
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            // no room or no folder: the frame is not recorded
        }
    }

    private static void putInt(byte[] buf, int offset, int value) {
        System.arraycopy(Packet.intToByteArray_Little(value), 0, buf, offset, 4);
    }
}

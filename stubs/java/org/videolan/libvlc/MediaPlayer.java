// Stand-in for MediaPlayer of the libVLC video player (native, not rebuilt): draws nothing, keeps media/playing/time/length/volume state and fires events.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPlayer {

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;

        public final int type;
        private final long time;
        private final float position;

        Event(int type, long time, float position) {
            this.type = type;
            this.time = time;
            this.position = position;
        }

        public long getTimeChanged() {
            return time;
        }

        public float getPositionChanged() {
            return position;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final long TICK_MS = 250;

    private final LibVLC libVLC;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private EventListener listener;
    private Media media;
    private boolean playing;
    private boolean paused;
    private long time;
    private long length;
    private long lastTick;
    private int volume = 100;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            advance();
            fire(Event.TimeChanged);
            fire(Event.PositionChanged);
            if (length > 0 && time >= length) {
                playing = false;
                fire(Event.EndReached);
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        time = 0;
        length = 0;
        fire(Event.MediaChanged);
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) {
            return;
        }
        if (paused) {
            paused = false;
            startClock();
            fire(Event.Playing);
            return;
        }
        fire(Event.Opening);
        File f = media.getFile();
        // Only a missing local file or a released LibVLC gives an error here. A stream URI is
        // never opened, so it plays with length 0, and its time runs on without EndReached.
        if (libVLC == null || libVLC.isReleased() || (media.isLocal() && (f == null || !f.isFile()))) {
            fire(Event.EncounteredError);
            return;
        }
        length = media.getDuration();
        if (time >= length && length > 0) {
            time = 0;
        }
        startClock();
        fire(Event.Playing);
        final int w = media.getVideoWidth();
        final int h = media.getVideoHeight();
        if (w > 0 && h > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    vout.newLayout(w, h);
                }
            });
        }
    }

    public void pause() {
        if (!playing) {
            return;
        }
        advance();
        playing = false;
        paused = true;
        handler.removeCallbacks(ticker);
        fire(Event.Paused);
    }

    public void stop() {
        if (!playing && !paused) {
            return;
        }
        playing = false;
        paused = false;
        time = 0;
        handler.removeCallbacks(ticker);
        fire(Event.Stopped);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        if (playing) {
            advance();
        }
        return time;
    }

    public void setTime(long t) {
        time = clamp(t);
        lastTick = SystemClock.uptimeMillis();
    }

    public long getLength() {
        return length;
    }

    public float getPosition() {
        return length > 0 ? (float) getTime() / length : 0f;
    }

    public void setPosition(float pos) {
        if (length > 0) {
            setTime((long) (pos * length));
        }
    }

    public int getVolume() {
        return volume;
    }

    public int setVolume(int volume) {
        this.volume = Math.max(0, Math.min(200, volume));
        return 0;
    }

    public void release() {
        stop();
        listener = null;
        media = null;
    }

    private void startClock() {
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, TICK_MS);
    }

    /**
     * Playback time here follows the uptime clock from the moment play starts, whatever the media
     * holds; libVLC reports the time the decoder has reached.
     */
    private void advance() {
        long now = SystemClock.uptimeMillis();
        time = clamp(time + (now - lastTick));
        lastTick = now;
    }

    private long clamp(long t) {
        if (t < 0) {
            return 0;
        }
        return length > 0 && t > length ? length : t;
    }

    private void fire(int type) {
        final Event event = new Event(type, time, length > 0 ? (float) time / length : 0f);
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null) {
                    l.onEvent(event);
                }
            }
        });
    }

    /** The player's video output: reports surfaces and layout to its callbacks; draws nothing. */
    private static class VideoOutput implements IVLCVout {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
        private SurfaceView view;
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            view = videoSurfaceView;
        }

        @Override
        public void attachViews() {
            // With no view set this returns quietly; libVLC's attachViews throws
            // IllegalStateException instead.
            if (attached || view == null) {
                return;
            }
            attached = true;
            for (Callback c : callbacks) {
                c.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            if (!attached) {
                return;
            }
            attached = false;
            for (Callback c : callbacks) {
                c.onSurfacesDestroyed(this);
            }
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        void newLayout(int width, int height) {
            if (!attached) {
                return;
            }
            for (Callback c : callbacks) {
                // Here the visible size always equals the full size and the sample aspect ratio is
                // always 1:1, whatever the video; libVLC reports the decoded video's values.
                c.onNewLayout(this, width, height, width, height, 1, 1);
            }
        }
    }
}

// Stand-in for Media of the libVLC video player: a location (file path or URI), with duration and size read from local files.
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Media {

    private final Uri uri;
    private final List<String> options = new ArrayList<String>();
    private boolean parsed;
    private long duration;
    private int width;
    private int height;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Media(LibVLC libVLC, String path) {
        this.uri = Uri.fromFile(new File(path));
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Options are only stored here and never reach playback, whereas libVLC's addOption applies
     * them to the native media.
     */
    public void addOption(String option) {
        options.add(option);
    }

    /** Length in ms; 0 for streams and for files whose length can't be read. */
    public long getDuration() {
        parse();
        return duration;
    }

    /**
     * Does nothing here; libVLC's Media.release frees the native media it holds.
     */
    public void release() {
    }

    boolean isLocal() {
        String scheme = uri == null ? null : uri.getScheme();
        return scheme == null || "file".equals(scheme);
    }

    File getFile() {
        return uri == null || uri.getPath() == null ? null : new File(uri.getPath());
    }

    int getVideoWidth() {
        parse();
        return width;
    }

    int getVideoHeight() {
        parse();
        return height;
    }

    private synchronized void parse() {
        if (parsed) {
            return;
        }
        parsed = true;
        File f = getFile();
        if (!isLocal() || f == null || !f.isFile()) {
            return;
        }
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(f.getAbsolutePath());
            duration = toLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            width = (int) toLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = (int) toLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            // unreadable file: length and size stay unknown
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static long toLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

/*
 * Streams an HTTP resource into the task's temporary file, asking only for the missing tail
 * through a Range header when a partial file exists. The response code picks the path. 206 appends
 * and takes the total from Content-Range. 200 restarts from zero. 416 with a partial file at least
 * as long as the known size counts as already done. A stop from another thread disconnects the
 * connection held in mConnection to break a blocking read.
 */
package com.fennovel.app.modules.misc.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP 下载：已有部分文件时用 Range 从其大小续传
 */
public class DownLoadXUtilImpl extends DownloadManager.Downloader {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Published so stop can disconnect it from another thread, and cleared in finally when this
     * download ends.
     */
    private volatile HttpURLConnection mConnection;

    public DownLoadXUtilImpl() {
    }

    @Override
    void download() throws Exception {
        File file = saveFile();
        long start = file.exists() ? file.length() : 0;

        HttpURLConnection conn = (HttpURLConnection) new URL(mTask.mUrl).openConnection();
        mConnection = conn;
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // For example, 4096 bytes on disk sends Range: bytes=4096- to ask for the rest of the
            // file.
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            // Checked before getResponseCode, which opens the connection, so an early stop sends
            // no request.
            if (mStop) {
                return;
            }
            int code = conn.getResponseCode();
            long total;
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                total = totalOfRange(conn.getHeaderField("Content-Range"));
                if (total <= 0) {
                    long length = contentLength(conn);
                    // Without a usable Content-Range, the total is the offset plus the body
                    // length, for example 4096 + 5904 = 10000; if no length is available either,
                    // the total stays 0, meaning unknown.
                    total = length >= 0 ? start + length : 0;
                }
            } else if (code == HttpURLConnection.HTTP_OK) {
                // 服务器不支持续传，从头下载
                start = 0;
                long length = contentLength(conn);
                total = length >= 0 ? length : 0;
            } else if (code == 416 && start > 0
                    && (mTask.mFileLength <= 0 || start >= mTask.mFileLength)) {
                // 文件已下载完整
                return;
            } else {
                // Any other code fails the task, including 416 when the local file is shorter than
                // the known size.
                throw new IOException("HTTP " + code + " " + mTask.mUrl);
            }

            InputStream in = conn.getInputStream();
            // Appends only when resuming; after a 200, start is 0, so any stale partial content is
            // truncated.
            OutputStream out = new FileOutputStream(file, start > 0);
            try {
                byte[] buf = new byte[8192];
                long progress = start;
                onLoading(progress, total);
                int n;
                // mStop is checked between reads. A read blocked inside in.read is broken by the
                // disconnect in stop and ends with an exception, which runTask ignores because
                // mStop is set.
                while (!mStop && (n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    progress += n;
                    onLoading(progress, total);
                }
                out.flush();
                // A stop keeps the shorter file for resuming. Without a stop, a body that falls
                // short of a known total is a failure, for example 9000 of 10000.
                if (!mStop && total > 0 && progress < total) {
                    throw new IOException("incomplete " + progress + "/" + total);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            mConnection = null;
            // Cleared before disconnecting, so stop no longer reaches a finished connection.
            conn.disconnect();
        }
    }

    @Override
    void stop() {
        super.stop();
        HttpURLConnection conn = mConnection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /** Content-Range: bytes 100-199/200 中的总大小，没有时为 0 */
    private static long totalOfRange(String range) {
        if (range == null) {
            return 0;
        }
        // For bytes 4096-9999/10000 this returns 10000; a missing slash, a "*" or any other
        // non-numeric total gives 0, meaning unknown.
        int slash = range.lastIndexOf('/');
        if (slash < 0) {
            return 0;
        }
        try {
            return Long.parseLong(range.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns -1 when the header is missing or not a number, so callers can tell an unknown length
     * apart from a real zero-length body.
     */
    private static long contentLength(HttpURLConnection conn) {
        String value = conn.getHeaderField("Content-Length");
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

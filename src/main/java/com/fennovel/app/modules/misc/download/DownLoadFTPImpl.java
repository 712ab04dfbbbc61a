/*
 * Downloads a recorder file over FTP into the task's temporary file, resuming from the length
 * already on disk. download runs on a download thread and reports progress through onLoading,
 * while stop can arrive from another thread and aborts the active transfer through the client held
 * in mClient. A stopped transfer returns without an error. If the transfer was not stopped and the
 * file is shorter than the known total, download throws, and DownloadManager then marks the task
 * failed.
 */
package com.fennovel.app.modules.misc.download;

import com.fennovel.app.modules.misc.sync.FTPManager;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.io.IOException;

/**
 * 记录仪 FTP 下载（FTPManager.SERVER:PORT），mUrl 为记录仪上的绝对路径；已有部分文件时从其大小续传
 */
public class DownLoadFTPImpl extends DownloadManager.Downloader {

    /**
     * Set only while download runs, so that stop on another thread can reach the live client;
     * volatile makes the handoff visible across threads.
     */
    private volatile FTPClient mClient;

    public DownLoadFTPImpl() {
    }

    @Override
    void download() throws Exception {
        File file = saveFile();
        final long total = mTask.mFileLength;
        // The size of the partial temporary file is the resume offset; for example, 4096 bytes on
        // disk of a 10000-byte file resumes at 4096.
        long start = file.exists() ? file.length() : 0;
        if (total > 0 && start > total) {
            // 本地文件比远程文件大，重新下载
            file.delete();
            start = 0;
        }
        // The file is already complete, so the method returns at once and the manager goes on to
        // rename it. With an unknown total of 0, this shortcut never applies and the transfer
        // always runs.
        if (total > 0 && start == total) {
            return;
        }

        FTPClient client = new FTPClient();
        mClient = client;
        try {
            // Connect and login failures throw, so the manager records the task as failed.
            if (!FTPManager.connectFtp(client)) {
                throw new IOException("ftp connect " + FTPManager.SERVER + ":" + FTPManager.PORT);
            }
            if (!FTPManager.getInstance().loginFtp(client)) {
                throw new IOException("ftp login");
            }
            // Checked after the slow connect and login, so a pause made during them skips the
            // transfer.
            if (mStop) {
                return;
            }
            // A one-element array lets the anonymous listener update the running count, which
            // starts at the resume offset.
            final long[] progress = {start};
            onLoading(start, total);
            client.download(mTask.mUrl, file, start, new FTPDataTransferListener() {
                @Override
                public void started() {
                }

                @Override
                public void transferred(int length) {
                    progress[0] += length;
                    onLoading(progress[0], total);
                    // A stop that came before the data transfer opened found nothing to abort, so
                    // the first progress callback aborts it again.
                    if (mStop) {
                        DownLoadFTPImpl.this.stop();
                    }
                }

                @Override
                public void completed() {
                }

                @Override
                public void aborted() {
                }

                @Override
                public void failed() {
                }
            });
            // After a stop, the partial file is kept for resuming. Otherwise, a file shorter than
            // a known total counts as a failure; errors thrown by client.download itself already
            // propagate.
            if (!mStop && total > 0 && file.length() < total) {
                throw new IOException("incomplete " + file.length() + "/" + total);
            }
        } finally {
            // Cleared before disconnecting, so a late stop does not try to abort a client that is
            // being closed.
            mClient = null;
            close(client);
        }
    }

    @Override
    void stop() {
        super.stop();
        FTPClient client = mClient;
        if (client != null) {
            try {
                // Passing true asks ftp4j to abort the transfer by sending a command; an error
                // here is only logged, because mStop is already set.
                client.abortCurrentDataTransfer(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void close(FTPClient client) {
        if (client.isConnected()) {
            try {
                // Errors are only logged, so closing never replaces the download's own exception.
                client.disconnect(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

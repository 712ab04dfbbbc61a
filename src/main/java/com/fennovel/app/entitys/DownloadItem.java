/*
 * Wraps one download task so a list row can reach its DownloadListenerImpl state and listeners.
 */
package com.fennovel.app.entitys;

import com.fennovel.app.modules.misc.download.DownloadManager;

/**
 * 传输列表、本地媒体库中的一行：一个下载任务
 */
public class DownloadItem {
    public DownloadManager.DownloadListenerImpl mDownloadListenerImpl;
}

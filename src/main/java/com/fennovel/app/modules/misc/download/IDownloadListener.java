package com.fennovel.app.modules.misc.download;

/**
 * 下载任务的界面回调，由 DownloadManager 在主线程调用
 */
public interface IDownloadListener {

    /** 下载完成（状态 5） */
    void onFinish();

    /** 进度变化，参数为已下载的字节数 */
    void onProgress(long progress);

    /** 状态变化，参数为新状态 */
    void onStateChange(int state);

    /** 下载失败，参数为失败状态 */
    void onError(int state);

    /**
     * 通知标示：0 不通知；1 只通知完成（页面在后台）；16 全部通知（页面在前台）
     */
    int getNotifyFlags();
}

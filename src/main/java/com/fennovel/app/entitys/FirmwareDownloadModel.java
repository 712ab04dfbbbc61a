/*
 * Combines a device's firmware version info with per-row UI state. The live download task and the
 * callback are transient, so serializers that honour that modifier skip them and only the plain
 * version and file data are written.
 */
package com.fennovel.app.entitys;

import com.fennovel.app.modules.device.DownloadFirmwareListActivity;
import com.fennovel.app.modules.misc.download.DownloadManager;

/**
 * 设备可下载的固件：服务器返回的版本信息，加上本地下载状态
 */
public class FirmwareDownloadModel {
    public String imei;
    public String mcType;
    public String lastVersion;
    public boolean needUpdateVersion;
    /** 下载地址 */
    public String filePath;
    public long fileSize;

    /** mcType@lastVersion */
    public String fileName;
    public String carName;
    public boolean isShowDele;
    public transient DownloadManager.DownloadListenerImpl downloadListenerImpl;
    public transient DownloadFirmwareListActivity.DownloadCallBack callBack;
}

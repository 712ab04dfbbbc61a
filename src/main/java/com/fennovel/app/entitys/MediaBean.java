package com.fennovel.app.entitys;

import com.fennovel.app.modules.BaseViewHolderAdapter;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.remote.adapter.RemoteVideoMediaAdapter;

import java.io.Serializable;

/**
 * adapter, downloadInfo and callBack are runtime references: neither serialized nor read from JSON.
 */
public class MediaBean implements Serializable{

    public String id;
    public int status;
    public boolean isChoose;
    /**
     * These UI and download references share the object with the plain media data.
     */
    public transient BaseViewHolderAdapter adapter;
    public int shootType;           //拍照类型(0:表示拍照，1:表示录像)
    // Video
    public String path;   //路径
    public String thumbnail; //缩略图
    public String fileMd5; //文件md5
    public int shootTime;           //视频时长(单位：秒)
    public String url;
    public String fsize;  //文件大小
    public int camera;              //硬件通道
    public int qiliuIs;          //是否已用七牛上传 0-未上传  1-ing  2-over
    public String imei;
    public String userId;
    public int enabledFlag;
    public String createAt;           //创建时间
    public String updateAt;           //更新时间
    public transient DownloadManager.DownloadListenerImpl downloadInfo;//下载
    public transient RemoteVideoMediaAdapter.DownloadCallBack callBack;//下载


}

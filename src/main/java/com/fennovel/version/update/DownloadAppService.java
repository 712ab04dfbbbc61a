/*
 * Started service that hands an APK download to the system DownloadManager. onStartCommand copies
 * the URL, file name and title from the intent extras into fields, registers a
 * DownloadCompleteReceiver for completion broadcasts and starts a thread whose runnable reads
 * those fields to enqueue the request. Each start ends with stopSelf, and onDestroy unregisters
 * the receiver if one was registered.
 */
package com.fennovel.version.update;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;

/**
 * Service组件, 后台下载最新版本的apk
 */

public class DownloadAppService extends Service {

    /**
     * Public Downloads directory name, used both to create the folder and as the request's
     * destination directory.
     */
    public static final String DOWNLOAD_FOLDER_NAME = Environment.DIRECTORY_DOWNLOADS;
    public static final String DOWNLOAD_FILE_NAME = "file_name";
    public static final String DOWNLOAD_APP_NAME = "app_name";
    public static final String DOWNLOAD_URL = "download_url";
    private String mDownloadUrl;
    private String mFileName;
    private String mNotificationTitle;
    private String mApkName;
    DownloadCompleteReceiver completeReceiver;
    public DownloadAppService() {

    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            Bundle bundle = intent.getExtras();
            String downloadUrl = intent.getExtras().getString(DOWNLOAD_URL);
            mFileName = intent.getStringExtra(DOWNLOAD_FILE_NAME);
            mApkName = bundle.getString(DOWNLOAD_APP_NAME);
            mDownloadUrl = downloadUrl;
            // Without a URL nothing is registered or enqueued, but the service still stops below.
            if(mDownloadUrl != null){
                completeReceiver = new DownloadCompleteReceiver();
                registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                // Enqueueing runs off the main thread; the runnable reads mFileName and mApkName,
                // so they must be assigned before it starts.
                new Thread(new DownloadRunnable(downloadUrl)).start();
            }
        }
        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    class DownloadRunnable implements Runnable{
        public DownloadRunnable(String downLoadUrl){
            // Writes the outer service's field that startDownload reads; it holds the same value
            // already assigned in onStartCommand.
            mDownloadUrl = downLoadUrl;
        }

        @Override
        public void run() {
            startDownload();
        }

        private void startDownload(){

            File folder = Environment.getExternalStoragePublicDirectory(DOWNLOAD_FOLDER_NAME);
            // Creates the public Downloads folder if it is missing, so the destination set below
            // exists.
            if(!folder.exists() || !folder.isDirectory()){
                folder.mkdirs();
            }
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mDownloadUrl));
            request.setMimeType("application/vnd.android.package-archive");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                //通知栏, 显示标题
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                request.allowScanningByMediaScanner();
            }
            //设置存储目录
            request.setDestinationInExternalPublicDir(DOWNLOAD_FOLDER_NAME, mFileName);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setVisibleInDownloadsUi(true);
            request.setTitle(mApkName);
            // The returned download id is not kept; the receiver matches completion by the id
            // carried in the broadcast.
            downloadManager.enqueue(request);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because the receiver is registered only when a URL was supplied.
        if(completeReceiver != null){
            unregisterReceiver(completeReceiver);
        }
    }
}

/*
 * Reacts to DownloadManager completion broadcasts by looking up the finished download's status. On
 * success it shows a toast and launches the system installer for the APK. onReceive passes the
 * broadcast's download id to checkStatus, which queries DownloadManager and picks one of two
 * installApk overloads by platform version.
 */
package com.fennovel.version.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.File;

/**
 * 下载完成后的广播, 当收到下载完成的广播时，触发安装
 */

public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // get complete download id
        long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Only completion broadcasts are handled; other actions are ignored.
        if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())){
            checkStatus(context, completeDownloadId);
        }
    }

    private void checkStatus(Context context, Long id){
        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor cursor = downloadManager.query(query);
        // An empty cursor, as for an id with no matching download, skips all handling; the cursor
        // is still closed afterwards.
        if(cursor.moveToFirst()){
            //get download status
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            switch (status){
                // Paused, pending and running fall through to the same break, and statuses with no
                // case, such as failed, are also ignored.
                case DownloadManager.STATUS_PAUSED:

                case DownloadManager.STATUS_PENDING:

                case DownloadManager.STATUS_RUNNING:

                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Toast.makeText(context, R.string.download_finish, Toast.LENGTH_SHORT).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        installApk(context, downloadManager.getUriForDownloadedFile(id));
                    } else {
                        installApk(context, filePath.replace("file://", ""));
                    }
                    break;
            }
        }
        cursor.close();
    }

    private void installApk(Context context, String filePath){
        File apkFile = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private void installApk(Context context, Uri contentUri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the installer open the content URI that DownloadManager owns.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}

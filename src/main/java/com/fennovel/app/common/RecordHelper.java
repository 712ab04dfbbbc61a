/*
 * Stores finished recording entries in the download database by reusing DownloadManager's record
 * type, through an eagerly created singleton. init must run before saveFileToDb, because it copies
 * DownloadManager.db into the db field.
 */
package com.fennovel.app.common;

import android.util.Log;

import com.fennovel.app.GlobalData;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

public class RecordHelper {
	private static RecordHelper mRecordHelper = new RecordHelper();
	private DbUtils db;
	DownloadManager.DownloadListenerImpl mRecordImpl;
	
	public static RecordHelper getIntance() {
		return mRecordHelper;
	}
	
	public void init() {
		DownloadManager.getIntance();
		db = DownloadManager.db;
	}
	
	/**
	 * 保存视频录制文件到数据库
	 * @param videoName 视频文件名
	 */
	public void saveFileToDb(String videoName) {
		mRecordImpl = new DownloadManager.DownloadListenerImpl();
		// Needs GlobalData.getUser() to be non-null, otherwise this line throws
		// NullPointerException.
		mRecordImpl.mUserId = GlobalData.getUser().id;
		mRecordImpl.mDownloadType = 1;
		mRecordImpl.mFileName = videoName;
		mRecordImpl.mFileSavePath = C.invariant.VIDEO_DIR+videoName;
		mRecordImpl.mState = 5;
		mRecordImpl.mUrl = "";
		// A DbException is logged and swallowed, so callers get no failure signal.
		try {
			db.saveOrUpdate(mRecordImpl);
		} catch (DbException e) {
			Log.e("ljt", "saveFileToDb: 保存录制视频出错！！！");
			e.printStackTrace();
		}
	}
	
}

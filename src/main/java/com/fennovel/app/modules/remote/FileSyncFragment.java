/*
 * Lists files from the recorder's FTP server for one type, either photos (type 1) or videos, and
 * lets the user expand rows, delete files and see download state through FileSyncAdapter. Listing
 * and deleting each run on a new thread. That thread gets a client from FTPManager, connects, logs
 * in, does the work and logs out. It then posts LIST_DONE, LIST_FAIL or DELETE_DONE to mHandler,
 * which updates views on the UI thread. A finished delete reloads the list. The adapter sets
 * filename and filetype before showDelDialog uses them.
 */
package com.fennovel.app.modules.remote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fennovel.app.R;
import com.fennovel.app.entitys.FileBean;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.modules.misc.sync.FTPManager;
import com.fennovel.app.modules.remote.adapter.FileSyncAdapter;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.view.annotation.ViewInject;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 记录仪文件同步：列出记录仪FTP目录中的图片（type 1）或视频（type 2），可下载、预览、删除
 */
public class FileSyncFragment extends BaseFragment {
	private static final int LIST_DONE = 1;
	private static final int LIST_FAIL = 2;
	private static final int DELETE_DONE = 3;

	@ViewInject(R.id.common_listview)
	private PullToRefreshListView mListView;
	@ViewInject(R.id.common_loadingview)
	private LoadingView mLoadingView;

	/** 要删除的文件路径和类型（由适配器设置） */
	public String filename;
	public int filetype;
	public FTPManager mFtpManager = FTPManager.getInstance();
	private FileSyncAdapter mAdapter;
	private int mType;
	private List<FileBean> mFiles = new ArrayList<FileBean>();
	private List<FileBean> mDatFiles = new ArrayList<FileBean>();

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Results arrive from worker threads and may land after the fragment is detached, when
			// its views and resources can no longer be used.
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
			case LIST_DONE:
				mAdapter.setmDatList(mDatFiles);
				mAdapter.setData(mFiles);
				if (mFiles.size() > 0) {
					mLoadingView.setVisibility(View.GONE);
				} else {
					mLoadingView.showNoResultData();
				}
				break;
			case LIST_FAIL:
				mLoadingView.showNetworkError(mLanguageUtil.getString("error_unconnected"));
				break;
			case DELETE_DONE:
				closeProgressDialog();
				// arg1 is 1 when connect, login and delete all succeeded and 0 otherwise; the list
				// is reloaded in both cases.
				showToast(msg.arg1 > 0 ? getString(R.string.delete_successful) : mLanguageUtil.getString("error_unconnected"));
				loadFiles();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.remote_file_sync_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new FileSyncAdapter(getActivity(), this, getMainActivity().getImageLoader());
		mListView.setAdapter(mAdapter);
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileBean bean = (FileBean) parent.getItemAtPosition(position);
				// Tapping a row only toggles its expanded state; the adapter redraws from isopen.
				bean.isopen = !bean.isopen;
				mAdapter.notifyDataSetChanged();
			}
		});
		loadFiles();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// 页面在后台时只通知下载完成
		mAdapter.mGlobalDownLoadState = hidden ? 1 : 16;
	}

	@Override
	public void initNavigationBar() {
		// Type defaults to 1 (photos) when the caller omits it.
		mType = getArguments().getInt("type", 1);
		getNavigation().setShowBackButton(true);
		getNavigation().setNavTitle(mType == 1 ? mLanguageUtil.getString("album_picture_title") : getArguments().getString("title"));
	}

	/** 要列出的目录：图片用记录仪报告的 photo_dirs，视频用所选类别的目录 */
	private String[] getDirs() {
		if (mType == 1) {
			return FTPManager.PHOTO_DIRS.split(",");
		}
		String[] dirs = getArguments().getStringArray("videoPath");
		// A caller-supplied videoPath wins; otherwise the recorder-wide video list is split on
		// commas. Entries are trimmed, and blank ones skipped, when listing.
		return dirs != null ? dirs : FTPManager.VIDEO_DIRS.split(",");
	}

	private void loadFiles() {
		mLoadingView.showLoadingView();
		final String[] dirs = getDirs();
		new Thread(new Runnable() {
			@Override
			public void run() {
				FTPClient client = mFtpManager.getFtpClient();
				// Login is tried only after a successful connect; logout is still attempted on
				// failure before LIST_FAIL is posted.
				if (!FTPManager.connectFtp(client) || !mFtpManager.loginFtp(client)) {
					logout(client);
					mHandler.sendEmptyMessage(LIST_FAIL);
					return;
				}
				List<FileBean> files = new ArrayList<FileBean>();
				List<FileBean> datFiles = new ArrayList<FileBean>();
				for (String dir : dirs) {
					// A directory that is blank after trimming or cannot be entered is skipped, so
					// one bad path does not fail the whole listing.
					if (dir.trim().length() == 0 || !mFtpManager.changeDirectory(client, dir.trim())) {
						continue;
					}
					FTPFile[] list = mFtpManager.listFiles(client);
					if (list == null) {
						continue;
					}
					for (FTPFile f : list) {
						FileBean bean = new FileBean();
						// Uses the trimmed directory, e.g. " DCIM" and "a.jpg" give "DCIM/a.jpg".
						bean.absPath = dir.trim() + "/" + f.getName();
						bean.fileInfo = f;
						// The .dat test comes first, so a .dat entry is set aside whatever its
						// type; other non-file entries such as directories are dropped.
						if (f.getName().endsWith(".dat")) {
							datFiles.add(bean);
						} else if (f.getType() == FTPFile.TYPE_FILE) {
							files.add(bean);
						}
					}
				}
				logout(client);
				// 新文件在前
				Collections.sort(files, new Comparator<FileBean>() {
					@Override
					public int compare(FileBean a, FileBean b) {
						// Arguments are swapped to sort names in descending order, e.g. "IMG_0002"
						// before "IMG_0001".
						return b.fileInfo.getName().compareTo(a.fileInfo.getName());
					}
				});
				mFiles = files;
				mDatFiles = datFiles;
				mHandler.sendEmptyMessage(LIST_DONE);
			}
		}).start();
	}

	private void logout(FTPClient client) {
		// Exceptions from logout are swallowed so the worker still posts its result message.
		try {
			mFtpManager.logout(client);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 确认后删除记录仪上的文件 filename */
	public void showDelDialog() {
		new AlertDialog.Builder(getActivity())
				.setMessage(mLanguageUtil.getString("delete_comfir"))
				.setNegativeButton(mLanguageUtil.getString("common_cancel_text"), null)
				.setPositiveButton(mLanguageUtil.getString("common_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads filename and filetype when OK is tapped, i.e. whatever the adapter
						// set last.
						deleteFile(filename, filetype);
					}
				}).show();
	}

	private void deleteFile(final String path, final int type) {
		showProgressDialog(mLanguageUtil.getString("delete_ing"));
		new Thread(new Runnable() {
			@Override
			public void run() {
				FTPClient client = mFtpManager.getFtpClient();
				// Each step runs only if the previous one succeeded, so ok is false as soon as any
				// step fails.
				boolean ok = FTPManager.connectFtp(client) && mFtpManager.loginFtp(client)
						&& mFtpManager.deleteDirOrFile(client, path, type);
				logout(client);
				mHandler.obtainMessage(DELETE_DONE, ok ? 1 : 0, 0).sendToTarget();
			}
		}).start();
	}
}

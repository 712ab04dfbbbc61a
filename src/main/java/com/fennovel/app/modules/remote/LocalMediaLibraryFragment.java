package com.fennovel.app.modules.remote;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.LogUtil;
import com.fennovel.app.entitys.DownloadItem;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.modules.misc.download.DownLoadFTPImpl;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.remote.adapter.LocalMediaLibraryAdapter;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LocalMediaLibraryFragment extends BaseFragment {

	@ViewInject(R.id.common_listview)
	public PullToRefreshListView mListView;
	
	@ViewInject(R.id.common_loadingview)
	private LoadingView mLoadingView;// 加载动画
	
	@ViewInject(R.id.rl_local_video)
	private RelativeLayout mRl;

	private LocalMediaLibraryAdapter mAdapter;

	public DownloadManager mDownloadManager;
	public List<DownloadItem> mDownloadData;
	/**
	 * Filled in list order by getBitmap, with at most one bitmap for each item it reaches.
	 */
	public List<Bitmap> mBitmapThumbnails; // 缩略图集合
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:	
				// Only getBitmap sends 0, and it is started from initView. Messages are handled on
				// the main thread after initView returns, so mAdapter is already set here.
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void initNavigationBar() {
		getNavigation().setShowBackButton(true);
		getNavigation().setNavTitle(mLanguageUtil.getString("remote_sync_sync_Local_media_library"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.remote_localmedialibrary_fragment, null);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mDownloadManager = DownloadManager.getIntance();
		// Sets the downloader class on the shared manager before its records are loaded.
		mDownloadManager.setDownloader(DownLoadFTPImpl.class);
		mDownloadData = new ArrayList<DownloadItem>();
		mBitmapThumbnails = new ArrayList<Bitmap>();
		// Loads the stored records that getDownloadInfoList returns on the next line.
		mDownloadManager.getDownloadData();
		List<DownloadManager.DownloadListenerImpl> allDownloadData = mDownloadManager.getDownloadInfoList();
		for (DownloadManager.DownloadListenerImpl listener : allDownloadData) {
			// The nested ifs keep a record only if its owner is the current user, its type is 1,
			// its URL is not HTTP and its state is 5.
			if ( listener.mUserId.equals(GlobalData.getUser().id)) 
				if (listener.mDownloadType == 1 ) {
						LogUtil.e("lun", "===== data =====: "+listener.mUrl);
						if(!listener.mUrl.startsWith("http://")){
							//本地截图url为空
							if (listener.mState.intValue() == 5) {
								DownloadItem item = new DownloadItem();
								item.mDownloadListenerImpl = listener;
								mDownloadData.add(item);
								// Sorting after each add keeps mDownloadData newest first at every
								// step; the last sort decides the final order.
								sort();
								LogUtil.e("lun", "===== vDownloadData =====: "+mDownloadData.size());
							}
						}
					}
		}
		if (mDownloadData.size() <= 0) {
			mLoadingView.showNoResultData();
		} else {
			initView();
		}
		
		// Keeps the drag menu from taking gestures on mRl; onDestroyView removes it again.
		if (getMainActivity().mDragMenu!=null) {
			getMainActivity().mDragMenu.addIgnoredView(mRl);
		}
		
		
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	private void initView() {
		// Thumbnails arrive after the list is shown, and each posted message redraws it.
		getBitmap(); // 生成图片
		
		mAdapter = new LocalMediaLibraryAdapter(getActivity(), this, null);
		mAdapter.setData(mDownloadData);
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mLoadingView.setVisibility(View.GONE);
		mListView.setAdapter(mAdapter);
	}
	

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Shows the empty-result view over the list again.
	 */
	public void hinit(){
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.showNoResultData();
	}
	/**
	 * Builds thumbnails on a background thread in list order. It stops at the first item that is
	 * not in state 5, and adds nothing for an item once the fragment is detached.
	 */
	private void getBitmap() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (DownloadItem item : mDownloadData) {
					DownloadManager.DownloadListenerImpl mDownloadListenerImpl = item.mDownloadListenerImpl;
					if (mDownloadListenerImpl != null && mDownloadListenerImpl.mState.intValue() == 5) {
						// The kind of item is chosen from the saved path's ending; other endings
						// add no bitmap but still post a refresh.
						if (mDownloadListenerImpl.mFileSavePath.endsWith("mp4")
								|| mDownloadListenerImpl.mFileSavePath.endsWith("3gp")
								|| mDownloadListenerImpl.mFileSavePath.endsWith("avi")) {
							// isAdded is checked for each item, because getActivity and
							// getMainActivity are needed to size and load the images.
							if (isAdded()) {
								// Falls back to a placeholder bitmap when decoding gives null, so
								// every video or image item adds exactly one bitmap.
								Bitmap bitmap = AppUtil.getVideoThumbnail(mDownloadListenerImpl.mFileSavePath, Functions.dip2px(getActivity(), 60),
										Functions.dip2px(getActivity(), 45), 0);
								if (bitmap==null) {
									bitmap = ((BitmapDrawable) getMainActivity().getResources().getDrawable(R.drawable.transparency_bg)).getBitmap();
								}
								mBitmapThumbnails.add(bitmap);
							}
						} else if (mDownloadListenerImpl.mFileSavePath.endsWith("jpg")
								|| mDownloadListenerImpl.mFileSavePath.endsWith("png")) {
							if (isAdded()) {
								Bitmap bitmap = AppUtil.decodeSampledBitmapFromFd(mDownloadListenerImpl.mFileSavePath, Functions.dip2px(getActivity(), 60),
										Functions.dip2px(getActivity(), 45));
								if (bitmap==null) {
									bitmap = ((BitmapDrawable) getMainActivity().getResources().getDrawable(R.drawable.default_photo_icon)).getBitmap();
								}
								mBitmapThumbnails.add(bitmap);
							}
						}
						// A refresh is posted for each item in state 5, so the list redraws as
						// thumbnails arrive.
						sendMessage(mHandler, 0);
					} else {
						return;
					}
				}
			}
		}).start();
	}
	
	@Override
	public void onDestroyView() {
		// Matches the addIgnoredView call in onActivityCreated.
		if (getMainActivity().mDragMenu!=null) {
			getMainActivity().mDragMenu.removeIgnoredView(mRl);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}
	/**
	 * 截图按时间排序
	 */
	public void sort() {
		// Names are parsed as dates after removing ".mp4", ".png" or ".jpg"; the phone's own
		// recordings are named record_new_yyyyMMddHHmmss. A name that fails to parse compares as
		// equal (0).
		final SimpleDateFormat format = new SimpleDateFormat( "yyyy_M_d_H_mm_ss");
		Collections.sort(mDownloadData, new Comparator<DownloadItem>() {
			@Override
			public int compare(DownloadItem lhs, DownloadItem rhs) {
				Date date1 = null;
				Date date2 = null;
				try {
					// replace removes every occurrence of each extension from the name, not only a
					// trailing one.
					date1 = parse(format, lhs.mDownloadListenerImpl.mFileName.replace(".mp4", "").replace(".png", "").replace(".jpg", ""));
					date2 = parse(format, rhs.mDownloadListenerImpl.mFileName.replace(".mp4", "").replace(".png", "").replace(".jpg", ""));
				} catch (ParseException e) {
					Log.e("test", "ComparatorDate--compare--SimpleDateFormat.parse--error");
					return 0;
				}
				// Later dates first.
				return date2.compareTo(date1);
			}
		});
	}

	/** 本机录像名为 record_new_yyyyMMddHHmmss，下载的文件按 format */
	private static Date parse(SimpleDateFormat format, String name) throws ParseException {
		if (name.startsWith("record_new_")) {
			// Strips the prefix and parses the remaining digits with a fresh 14-digit formatter.
			// Other names go to the shared pattern, and DateFormat.parse reads from the start of
			// the text and ignores anything after a match.
			return new SimpleDateFormat("yyyyMMddHHmmss").parse(name.substring("record_new_".length()));
		}
		return format.parse(name);
	}
}

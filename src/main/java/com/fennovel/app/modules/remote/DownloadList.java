package com.fennovel.app.modules.remote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.FileUtil;
import com.fennovel.app.entitys.DownloadItem;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.misc.download.DownLoadFTPImpl;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.modules.misc.ui.ActivityDialogInBottom;
import com.fennovel.app.modules.remote.adapter.DownloadListAdapter;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@ContentView(R.layout.download_list_activity)
public class DownloadList extends BaseActivity implements View.OnClickListener{

	@ViewInject(R.id.common_listview)
	public PullToRefreshListView mListView;
	@ViewInject(R.id.common_loadingview)
	private LoadingView mLoadingView;

	DownloadListAdapter mAdapter;

	public DownloadManager mDownloadManager;
	/**
	 * Has one entry, so dialog position 0 always means the user confirmed.
	 */
	private String[] mDelMenuItems; // 删除确认菜单项

	/**
	 * Public, so code holding this activity can read the current lifecycle phase.
	 */
	public int mGlobalDownLoadState = 16;
	/**
	 * onActivityResult deletes whatever this points to, so it must be set before showDailog.
	 */
	public DownloadItem mDeleteDownloadInfo; // 用来储存要删除的item
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDelMenuItems = new String[] { mLanguageUtil.getString("common_text_OK") };
		
		mDownloadManager = DownloadManager.getIntance();
		mDownloadManager.setDownloader(DownLoadFTPImpl.class);

		// 获取下载列表，去除在别的用户下添加的任务，只保留文件类型且非http地址的任务
		List<DownloadManager.DownloadListenerImpl> list_Download = mDownloadManager.getDownloadInfoList();
		List<DownloadItem> list = new ArrayList<DownloadItem>();
		for (DownloadManager.DownloadListenerImpl downLoadListenerImpl : list_Download) {
			if (downLoadListenerImpl.mUserId.equals(GlobalData.getUser().id)) {
				if (downLoadListenerImpl.mDownloadType == 1) {
					
					if(downLoadListenerImpl.mUrl.startsWith("http://")){
						continue;
					}
					
					DownloadItem item = new DownloadItem();
					item.mDownloadListenerImpl = downLoadListenerImpl;
					list.add(item);
				}
			}
		}

		// Must come before setData because initView creates mAdapter.
		initView();
		mAdapter.setData(sort(list));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void initNavigationBar() {
		getNavigation().setShowBackButton(true);
		getNavigation().setNavTitle(mLanguageUtil.getString("remote_sync_transmit_list"));
	}

	//删除弹窗
	public void showDailog() {
		Bundle mBundle = new Bundle();
		mBundle.putStringArray("menulist", mDelMenuItems);
		// Request code 1 is what onActivityResult checks to recognise the delete dialog.
		startActivity(ActivityDialogInBottom.class, mBundle, 1);
	}
	
	//显示
	private void initView() {
		mAdapter = new DownloadListAdapter(this, getImageLoaderHelper());
		mListView.setAdapter(mAdapter);
		// Refresh is disabled because the list is built once in onCreate and then changed only by
		// deletions.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

			}
		});
	}

	//按下载状态排序
	public List<DownloadItem> sort(List<DownloadItem> list){
		// Sorts in place and returns the same list, so callers can pass the adapter's own list.
		if (list.size() == 0) {
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingView.showNoResultData();
		} else {
			mLoadingView.setVisibility(View.GONE);
			Collections.sort(list, new SortComparator());
		}
		return list;
	}
	
	class SortComparator implements Comparator<DownloadItem> {
		public int compare(DownloadItem o1, DownloadItem o2) {
			// Orders ascending by mState. Collections.sort is stable, so tasks with equal state
			// keep their original order.
			return o1.mDownloadListenerImpl.mState
					.compareTo(o2.mDownloadListenerImpl.mState);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// A missing extra gives -1, which falls through to the default case and does nothing.
			int index = data.getIntExtra("dialogPosition", -1);
			if (requestCode == 1) { // 删除提示
				switch (index) {
				case 0:
					try {
						if (mDownloadManager.delTask(mDeleteDownloadInfo.mDownloadListenerImpl)) {
							// The row is dropped only when delTask reports success, but the ".dat"
							// file below is deleted either way.
							mAdapter.removeItem(mDeleteDownloadInfo);
						}
						//删除相应文件
						String savePath = mDeleteDownloadInfo.mDownloadListenerImpl.mFileSavePath;
						// The file path is FileUtil.datBase of the save path with ".dat" appended.
						String filePath = FileUtil.datBase(savePath)+".dat";
						if(FileUtil.isExist(filePath)){
							FileUtil.deleteFile(new File(filePath));
						}
						
						// Re-sorting shows the no-result view once the last item is gone.
						sort(mAdapter.getList());
						mAdapter.notifyDataSetChanged();
					} catch (DbException e) {
						// A DbException skips the file deletion and the refresh.
						log(e.getMessage(), e.toString());
					}
				break;
				default:
				break;
				}
			}
		}
	}
	
	@Override
	@OnClick({})
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//前后台切换强刷列表(带进度)
		mGlobalDownLoadState = 16;
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		//后台前台进度没改变
		mGlobalDownLoadState = 1;
	}
	
	@Override
	public void onDestroy() {
		mGlobalDownLoadState = 0;
		if(mAdapter.getList() != null){
			for (DownloadItem item : mAdapter.getList()) {
				// The listeners come from the manager singleton and outlive this screen, so each
				// one's mList is emptied before destruction.
				item.mDownloadListenerImpl.mList.clear();	//销毁进度条控件
			}
		}
		super.onDestroy();
	}
}

/*
 * Lists firmware files for the current car from the download firmware folder and streams a chosen
 * one to the device over a raw TCP socket. getDirData scans the folder on a worker thread and
 * posts the outcome to mHandler, which updates the list or shows an empty notice on the UI thread.
 * uploadFile sends a version-check packet and reads the device's reply. If the device accepts, it
 * resumes sending the file from the offset the device returned, in framed packets built by pack.
 * Worker threads report progress and results only through mHandler message codes, and both
 * uploadFile and the delete dialog act on whatever path filePath holds.
 */
package com.fennovel.app.modules.remote;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.C;
import com.fennovel.app.common.FileUtil;
import com.fennovel.app.entitys.FirewareFilebean;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.misc.sync.FTPManager;
import com.fennovel.app.modules.remote.adapter.FirmwareUpgradeAdapter;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.upgrade_firmware)
public class FirmwareUpgradeActivity extends BaseActivity {

	/**
	 * Folder that is scanned; getFileList builds each item's path by plain concatenation with a
	 * file name, so this must end with a slash.
	 */
	private static final String INDIR = C.invariant.DOWNLOAD_DIR + "firmware/";
	/**
	 * Message codes handled by mHandler; uploadFile also posts 3 and 2 as literals, which equal
	 * FILE_UPDATA_PERCENT and FILE_UPLOAD_FINISH.
	 */
	private final int FILE_LATEST_VERSION = 1;
	private final int FILE_UPLOAD_FINISH = 2;
	private final int FILE_UPDATA_PERCENT = 3;
	private final int SOCKET_CONNECT_INTRRUPT = 4;
	private final int JUST_DO_NOTIFY_CHANGE = 5;
	private final int NO_LATEST_VERSION_FILE = 6;
	private final int SHOW_WAIT_HINT = 7;
	private final int CLOSE_WAIT_HINT = 8;
	@ViewInject(R.id.common_listview)
	private PullToRefreshListView mListView;
	private FirmwareUpgradeAdapter mAdapter;
	/**
	 * Horizontal progress dialog shown while chunks are sent, separate from the connecting hint
	 * opened through showProgressDialog.
	 */
	private ProgressDialog mDialog;
	private Dialog delDialog;
	
	@ViewInject(R.id.common_loadingview)
	private LoadingView mLoadingView;// 加载动画
	
	/**
	 * Path of the file to upload or delete; it is read when uploadFile's worker starts and when
	 * the delete confirm is tapped, so it must be set before either.
	 */
	public String filePath = "";
	/**
	 * Text after "@" in a file name; getFileList writes it for each matched file and uploadFile
	 * writes it again before sending.
	 */
	private String mVersion;
	
	/**
	 * The scan thread replaces this list as a whole rather than filling it in place.
	 */
	private List<FirewareFilebean> mResult = new ArrayList<FirewareFilebean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("print", "onCreate: "+INDIR);
		initView();
		init();
	}

	private void initView() {
//		此处，只是创建一个ProgressDialog对象，没有在xml布局文件中进行设置
		mDialog = new ProgressDialog(this);
//		设置进度条的样式
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
//		不设置加载图片
		mDialog.setIcon(null);
		mDialog.setTitle(getString(R.string.upgradeing));
		mDialog.setMessage(getString(R.string.wait_large_file));
//		为加载进度条设置最大值
		mDialog.setMax(100);
		// Not cancelable, so it stays up until mHandler dismisses it on finish or on failure.
		mDialog.setCancelable(false);
//		设置加载的过程等分进行，而不是模糊值加载
		mDialog.setIndeterminate(false);
	}
	
	private void init(){
		// The adapter starts with no data; getDirData fills it from the worker thread once the
		// scan finds files.
		mAdapter = new FirmwareUpgradeAdapter(this, null);
		
		getDirData();
		mListView.setAdapter(mAdapter);
		// Pull-to-refresh is off, so the list changes only through getDirData and deletedFile.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FirewareFilebean itemAtPosition = (FirewareFilebean) parent.getItemAtPosition(position);
				// Tapping a row flips its isopen flag and redraws the list, so the adapter can
				// expand or collapse that row.
				if (itemAtPosition.isopen) {
					itemAtPosition.isopen = false;
				} else {
					itemAtPosition.isopen = true;
				}
				
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void initNavigationBar() {
		getNavigation().setVisibility(View.VISIBLE);
		getNavigation().setShowBackButton(true);
		getNavigation().setNavTitle(R.string.system_update);
		getNavigation().setShowRightButton(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		closeProgressDialog();
		mResult.clear();
		// With the adapter nulled, a JUST_DO_NOTIFY_CHANGE that arrives late skips the refresh,
		// which is why the handler checks for null.
		mAdapter = null;
	}
	
	/**
	 * 删除设备上的改文件
	 * @param path 文件路径
	 */
	private void deletedFile(String path) {
		File delFile = new File(path);
		FileUtil.deleteFile(delFile);
		showToast(R.string.delete_successful);
		// init builds a new adapter, rescans the folder and reattaches the list, so the deleted
		// file drops out.
		mResult.clear();
		init();
	}
	/**
	 * 扫描出该路径下所有 文件
	 * */
	public void getDirData() {
		mResult.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread; only the message is posted, so notifyDataSetChanged and
				// the loading view changes happen on the main thread.
				mResult = getFileList(INDIR);
				// A missing, unreadable or unmatched folder yields an empty list and the no-file
				// notice.
				if (mResult.size()>0) {
					try {
						mAdapter.setData(mResult);
						sendMessage(mHandler, JUST_DO_NOTIFY_CHANGE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					sendMessage(mHandler, NO_LATEST_VERSION_FILE);
				}
			}
		}).start();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case FILE_LATEST_VERSION:
				showToast(R.string.latest_version);
				break;
			// Closes both the upload progress and the connecting hint, because the failure can
			// come before or during streaming.
			case SOCKET_CONNECT_INTRRUPT:
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				closeProgressDialog();
				showToast(R.string.fail_connect);
				break;
			case FILE_UPLOAD_FINISH:
				mDialog.dismiss();
				showToast(R.string.update_completed);
				break;
			case FILE_UPDATA_PERCENT:
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
				// The first percent message opens the dialog; arg1 runs from 0 to 100.
				mDialog.setProgress(msg.arg1);
				break;
			case JUST_DO_NOTIFY_CHANGE:
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				mLoadingView.setVisibility(View.GONE);
				break;
			case NO_LATEST_VERSION_FILE: // 没有发现最新版本
				mLoadingView.setVisibility(View.VISIBLE);
				mLoadingView.setNoResultTextSize(18);
				mLoadingView.showNoResultData("没有检测到该设备的系统升级文件\n\n可前往车辆列表检测系统更新下载");
				break;
			case SHOW_WAIT_HINT:
				showProgressDialog(getString(R.string.connecting));
				break;
			case CLOSE_WAIT_HINT:
				closeProgressDialog();
				break;
			default:
				break;
			}
		};

	};
	
	/**
	 * Confirm deletes the file at filePath and rescans; cancel only closes the dialog.
	 */
	public void showDelDialog(){
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.sync_del_file_dialog, null);
		TextView textView1 = (TextView) v.findViewById(R.id.textView1);
		TextView textView2 = (TextView) v.findViewById(R.id.rate_cancel_txt);
		textView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDelDialog();
				deletedFile(filePath);
			}
		});
		textView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDelDialog();
			}
		});
		delDialog = deleteDialgo(this, v);
		delDialog.show();
	}


	private void closeDelDialog(){
		if (delDialog!=null) {
			delDialog.dismiss();
		}
	}
	/**
	 * Builds a full-width dialog anchored to the bottom of the screen with no decor padding;
	 * touching outside dismisses it.
	 */
	private Dialog deleteDialgo(Context context, View contentView) {
		final Dialog dlgBuilder = new Dialog(context,
				R.style.Theme_Light_Dialog);
		Window window = dlgBuilder.getWindow();
		window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
		window.setWindowAnimations(R.style.dialogStyle); // 添加动画
		window.getDecorView().setPadding(0, 0, 0, 0);

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		dlgBuilder.setContentView(contentView);
		dlgBuilder.setCanceledOnTouchOutside(true);
		return dlgBuilder;
	}
	/** 上传固件 */
	public void uploadFile() {
		// open a thread to upload file
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket s = null;
				RandomAccessFile raf = null;
				try {
					// The connecting hint stays up until the device's first reply has been read.
					sendMessage(mHandler, SHOW_WAIT_HINT);
					s = new Socket();
					SocketAddress address = new InetSocketAddress(
							FTPManager.SERVER, FTPManager.FIRPORT);
					s.connect(address);
					String filePath = FirmwareUpgradeActivity.this.filePath;
					String itemName = new File(filePath).getName();
					// A name without "@" gives indexOf -1, so the whole name becomes the version;
					// "<type>@1.0.3" gives "1.0.3".
					mVersion = itemName.substring(itemName.indexOf("@") + 1);
					// The size is 0 if the file is missing. The version is the text after "@" in
					// this file's name.
					byte[] bytes = FirmwareUpgradeActivity.requestCheckVersion(
							FirmwareUpgradeActivity.getDownloadFileSize(filePath), mVersion);
					s.getOutputStream().write(bytes);
					File file1 = new File(filePath);
					long totallength = file1.length();
					byte[] buf = new byte[2048];
					// One read of up to 2048 bytes is taken as the whole reply.
					// responseCheckVersion needs at least 10 bytes, so a shorter reply or a closed
					// stream (-1) throws, and the catch reports it as a connection failure.
					int re = s.getInputStream().read(buf);
					int[] result = FirmwareUpgradeActivity.responseCheckVersion(buf, re);
					sendMessage(mHandler, CLOSE_WAIT_HINT);
					// State 1 means the device wants the file, and result[1] is the byte offset it
					// already holds, so sending resumes there; any other state is treated as
					// already up to date.
					if (result[0] == 1) {
						raf = new RandomAccessFile(filePath, "rw");
						raf.seek(result[1]);
						long uploadedLen = result[1];
						int len = 0;
						// buf is reused here; each read of up to 2048 bytes becomes one type-2
						// packet of 5 + len bytes.
						while (-1 != (len = raf.read(buf))) {
							s.getOutputStream().write(
									FirmwareUpgradeActivity.requestUploadFileSection(
											buf, len));

							uploadedLen += len;
							Message msg = mHandler.obtainMessage();
							msg.what = 3;
							// Percent of the whole file, counting the resumed part. From offset 0,
							// after 2048 bytes of a 4096-byte file this gives 50; the product is
							// computed in long.
							msg.arg1 = (int) (uploadedLen * 100 / totallength);
							mHandler.sendMessage(msg);
							Log.e("TAG", "..............." + msg.arg1);
						}
						raf.close();

						// The done packet follows the last chunk, and no reply is read before the
						// socket closes.
						s.getOutputStream().write(
								FirmwareUpgradeActivity.requestUploadFileDone());
						sendMessage(mHandler, 2);
						Log.e("TAG", "---上传固件完成");
						s.close();
					} else {
						s.close();
						sendMessage(mHandler, FILE_LATEST_VERSION);
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessage(mHandler, SOCKET_CONNECT_INTRRUPT);
				} finally {
					// Closes again in case an exception left either one open; closing an already
					// closed stream or socket has no effect.
					try {
						if (raf != null) {
							raf.close();
						}
					} catch (Exception ignored) {
					}
					try {
						if (s != null) {
							s.close();
						}
					} catch (Exception ignored) {
					}
				}

			}
		}).start();
	}
	
	/** 式获取文件数据列表
	 * @param path
	 * @return
	 */
	private List<FirewareFilebean> getFileList(String path) {
		List<FirewareFilebean> list = new ArrayList<FirewareFilebean>();
		File file = new File(path);
		File[] array = file.listFiles();
		if (array != null) {
			if (array.length > 0) {
				for (int i = 0; i < array.length; i++) {
					String itemName = array[i].getName();
					if (itemName.startsWith(GlobalData.getCar().type) && !itemName.endsWith(".tmp")) {
						FirewareFilebean syncFileBean = new FirewareFilebean();
						syncFileBean.absPath = path + array[i].getName();
						syncFileBean.file = array[i];
						syncFileBean.isopen = false;
						list.add(syncFileBean);
						
						int index = itemName.indexOf("@");
						mVersion = itemName.substring(index + 1);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * 创建数据包
	 * @param pkgType		包类型
	 * @param data			数据
	 * @param dataLength	数据长度
	 * @return
	 */
	public static byte[] pack(int pkgType, byte[] data, int dataLength) {
		// Frame layout: one fixed header byte, a 2-byte type, a 2-byte length, then the data, in
		// ByteBuffer's default big-endian order. For example, 10 data bytes give a 15-byte packet,
		// and only the first dataLength bytes of data are copied.
		int pkgLength = 5 + dataLength;
		ByteBuffer buf = ByteBuffer.allocate(pkgLength);
		
		buf.put((byte) 0x24 );					// 添加包头
		buf.putShort((short) pkgType);			// 包类型占2byte，把byt复制到buf
		buf.putShort((short) dataLength);		// 数据长度占2byte
		buf.put(data, 0, dataLength);			// 把data数组里面的数据复制到buf，从0开始
		System.out.println("pkgType:" + pkgType + " dataLength:" + dataLength + "  pkgLength:" + pkgLength);
		return buf.array();
	}

	/**
	 * 请求固件版本、文件大小
	 * @param filesize
	 * @param version
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] requestCheckVersion(int filesize, String version)
			throws UnsupportedEncodingException {
		int pkgType = 1;
		byte[] bs = version.getBytes("utf-8");		// 将流保持为utf-8
		// For example, version "1.0.3" is 5 bytes, so the payload is 9 bytes and the whole packet
		// is 14.
		int dataLength = 4 + bs.length;				// 4本身就准备为了放整型，加bs.length就是记录这个有多少位
		
		ByteBuffer buf = ByteBuffer.allocate(dataLength);	// 新建一个dataLength大小的buf
		buf.putInt(filesize);		// int类型数据，4byte, 存放的是总的文件大小
		buf.put(bs);				// 此处，是将要读取的文件的总字节放入buf中
		return pack(pkgType, buf.array(), dataLength);
	}
	
	/**
	 * 上传文件数据
	 * @param data
	 * @param dataLength
	 * @return
	 */
	public static byte[] requestUploadFileSection(byte[] data, int dataLength) {
		int pkgType = 2;
		return pack(pkgType, data, dataLength);
	}
	
	/**
	 * 升级固件完成包，没有数据包
	 * @return
	 */
	public static byte[] requestUploadFileDone() {
		int pkgType = 3;
		// The payload is one zero byte, so the packet is 6 bytes.
		int dataLength = 1;
		byte[] bs = new byte[1];
		return pack(pkgType, bs, dataLength);
	}
	
	/**
	 * 获取返回状态
	 * @param data
	 * @param dataLength
	 * @return
	 */
	public static int[] responseCheckVersion(byte[] data, int dataLength) {
		ByteBuffer buf = ByteBuffer.wrap(data, 0, dataLength);
		// Skips the 5-byte frame header without checking its type or length.
		buf.get();
		buf.getShort();
		buf.getShort();
		// A byte is read as signed, so values above 127 come out negative and never equal 1.
		int state = (int) buf.get(); //0没有最新版本，1有最新版本
		
		int position = buf.getInt(); //文件读取到字节
		
		int[] r = new int[2];
		r[0] = state;
		r[1] = position;
		return r;
	}
	
	/**
	 * 获取固件文件的大小
	 * @param path
	 */
	public static int getDownloadFileSize(String path) {
		// Stays 0 when the file is missing or reading its length fails; the length is cast to int
		// to fit the 4-byte size field.
		int DownloadFileSize = 0;
		try {
			File file = new File(path);
			if (file.exists()) {
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				DownloadFileSize = (int) raf.length();
				raf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DownloadFileSize;
	}
	
	/**
	 * The view is re-enabled 2000 ms later whatever isEnable was, so passing false blocks taps
	 * only briefly.
	 */
	public void enableButton(View view, boolean isEnable) {
		view.setEnabled(isEnable);
		delayEnableButton(view);
	}
	
	private void delayEnableButton(final View view) {
		// A Handler made with no arguments binds to the calling thread's looper, so this must run
		// on a looper thread such as the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, 2000);
	}
}

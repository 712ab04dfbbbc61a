/*
 * Remote monitoring screen for the default vehicle. It sends text commands through
 * RequestApi.Remote.sendCarPass and, from the replies, opens the photo, video, live-video or
 * playback screens, or shares a location link. On start, and again when shown, it sends REPLAY and
 * reveals the playback button only when the reply allows it. Playback sends FILELIST, then fetches
 * the file list under a 30 second timeout message, then sends DVR,ON; live video sends DVR,ON
 * directly. The DVR,ON reply checks the network and launches the chosen screen, with
 * isRealTimeVideo and mFiles carrying the choice across these async steps.
 */
package com.fennovel.app.modules.remote;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.LogUtil;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.NetUtil;
import com.fennovel.app.common.RetCode;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.AlertDialog;
import com.fennovel.app.views.ShareDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  Remote monitor
 */
public class RemoteControl extends BaseFragment implements
		PlatformActionListener {
	private ShareDialog shareDialog;// 分享车辆窗口
	/**
	 * Base link; the encoded device string returned by getDeviceinfoDes is appended to it when
	 * sharing.
	 */
	private String share_url = "http://sat.example/tracker-web/wechat/map/mobileLoc?deviceinfo=";
	private Button mRealtimeVideo, mVideoPlayback;
	/**
	 * Filled by the remote_people reply before the share window is built; null until then.
	 */
	private String mShareEncrypt = null;
	/**
	 * Set by the button pressed and read later by the DVR,ON reply and the mobile-data dialog to
	 * choose between live video and playback.
	 */
	private boolean isRealTimeVideo = true;
	/**
	 * IMEI of the default vehicle at the last REPLAY probe, compared in onHiddenChanged to detect
	 * that the vehicle has changed.
	 */
	private String mImei = "";
    /**
     * True once a REPLAY reply returned code 0 with data 255; while true and the vehicle is
     * unchanged, showing the screen sends no new probe.
     */
    private boolean isPlaybackEnable = false;
	/**
	 * Passed to the live video screen as the support extra and recomputed by each successful
	 * DVR,ON reply.
	 */
	private boolean isSupportNoVedio = false;
	/**
	 * True once the 30 second timeout has fired, so a late file list no longer triggers DVR,ON;
	 * each successful FILELIST resets it to false.
	 */
	private boolean isOpenPlaybacked = false;
	/**
	 * Paths handed to the playback screen under the files key; each file-list reply clears it and
	 * refills it from mPaths.
	 */
	private ArrayList<String> mFiles = new ArrayList<String>();
	private ArrayList<String> mPaths = new ArrayList<String>();
	/**
	 * Message 0 runs one file-list request and message 1 is the 30 second timeout; both are
	 * removed on hide, on destroy and when a non-empty list arrives.
	 */
	private Handler mRefreshFilesHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){

				case 0:
					requestFileList();
					break;

				// Timeout path: stop waiting, block a late DVR,ON, and drop a file-list request
				// that has not run yet.
				case 1:
					closeProgressDialog();
					isOpenPlaybacked = true;
					showToast(R.string.none_data_tips);
					removeMessages(0);
					break;
			}
		}

	};
	/**
	 * Reply to DVR,ON, which both live video and playback send before opening their screen.
	 */
	ObjectHttpResponseHandler<PackageModel<String>> mSendDVRcommandHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

		@Override
		public void onSuccess(PackageModel<String> data) {
			closeProgressDialog();
			if(data.code == 0){
				isSupportNoVedio = false;
				// Only a data value of 255 carries a version in msg; in every other case support
				// stays false.
				if(data.data.equalsIgnoreCase("255")){
					String[] val = data.msg.split(" ");
					if(val.length > 2){
						String[] ver = val[0].split("\\.");
						// The dot parts of the first word are compared as numbers against 4.1.2,
						// missing parts counting as 0. For example "4.1.2 x y" and "4.10.0" are
						// supported. At least three words are expected.
						if(isVersionAtLeast(ver, 4, 1, 2))
							isSupportNoVedio = true;
					}
				}
				
				// If the network state is none of no network, wifi or mobile, nothing is opened.
				if(NetUtil.getNetworkState(getActivity()) == Functions.NETWORN_NONE){
					showToast(R.string.check_no_network);
				}
				else if(NetUtil.getNetworkState(getActivity()) == Functions.NETWORN_WIFI){
					if(isRealTimeVideo){
						Intent intent = new Intent(getActivity(),RealTimeVideo.class);
						intent.putExtra("support",isSupportNoVedio);
						startActivity(intent);
					}
					else {
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("files", mFiles);
						startActivity(VideoPlaybackActivity.class,bundle);
					}
				}
				else if(NetUtil.getNetworkState(getActivity()) == Functions.NETWORN_MOBILE){
					tipsDialog();// 移动网络下先提示用户确认
				}
			}
			else {
				// Here data.data must hold a numeric return code, or parseInt throws. After the
				// toast, the playback screen still opens with the current mFiles.
				data.msg = RetCode.getCodeMsg(getActivity(), Integer.parseInt(data.data));
				showToast(data.msg);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("files", mFiles);
				startActivity(VideoPlaybackActivity.class,bundle);
			}
		}

		@Override
		public void onFailure(int statusCode, String responseString,
				Throwable throwable) {
			closeProgressDialog();
		}

	};
	
	/**
	 * Reply to the REPLAY probe; the playback button stays hidden unless code is 0 and data is
	 * 255, and failures are ignored.
	 */
	ObjectHttpResponseHandler<PackageModel<String>> mPlaybackCmmandHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

		@Override
		public void onSuccess(PackageModel<String> data) {
			if(data.code == 0 && data.data.equalsIgnoreCase("255")){
				mVideoPlayback.setVisibility(View.VISIBLE);
				isPlaybackEnable = true;
			}
		}

		@Override
		public void onFailure(int statusCode, String responseString,
				Throwable throwable) {
		}

	};
	/**
	 * Reply to FILELIST; on success it starts the fetch at once and arms the timeout, and the
	 * progress dialog stays open until one of them ends.
	 */
	ObjectHttpResponseHandler<PackageModel<String>> mFileListCommandHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

		@Override
		public void onSuccess(PackageModel<String> data) {
			if(data.code != 0){
				closeProgressDialog();
				data.msg = RetCode.getCodeMsg(getActivity(), Integer.parseInt(data.data));
				showToast(data.msg);
			}
			else{
				// success send command
				isOpenPlaybacked = false;
				mRefreshFilesHandler.sendEmptyMessage(0);
				mRefreshFilesHandler.sendEmptyMessageDelayed(1,30*1000);
			}
		}

		@Override
		public void onFailure(int statusCode, String responseString,
				Throwable throwable) {
			closeProgressDialog();
		}

	};

	/**
	 * Fetches the stored playback file list for the default vehicle; it does nothing while the
	 * fragment is not visible, so a hidden screen neither fetches nor launches.
	 */
	private void requestFileList(){
		if(!isVisible())
			return;
		RequestApi.Remote.getVideoplaybackFiles(getMainActivity(), GlobalData.getDefCarIMEI(),
				new ObjectHttpResponseHandler<PackageModel<List<String>>>() {

					@Override
					public void onSuccess(PackageModel<List<String>> data) {
						if(!isVisible())
							return;
						mFiles.clear();
						if(data.code == 0){
							// The cast needs the parsed list to be an ArrayList; any other List
							// type throws ClassCastException.
							mPaths = (ArrayList<String>) data.data;
							// An empty list leaves the timeout armed, so the 30 second message
							// still ends the wait.
							if(mPaths.size()>0){
								mRefreshFilesHandler.removeMessages(0);
								mRefreshFilesHandler.removeMessages(1);
								closeProgressDialog();
								for(String filepath : mPaths){
									mFiles.add(filepath);
								}
								// Goes on to DVR,ON only while the timeout has not yet fired.
								if(!isOpenPlaybacked){
									isOpenPlaybacked = false;
									sendDVRCommand();
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode, String responseString,
										  Throwable throwable) {
						if(!isVisible())
							return;
						closeProgressDialog();
					}

				});
	}
	@Override
	public void initNavigationBar() {
		getNavigation().setShowMenuButton(true);
		getNavigation().setNavTitle(R.string.remote_monitoring);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view  = inflater.inflate(R.layout.remote_control_fragment, container, false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mRealtimeVideo = (Button) findViewById(R.id.realtime_video);
		mVideoPlayback = (Button) findViewById(R.id.btn_playback);
		// The live video button is shown only when Constant.MAP_TYPE matches this value, ignoring
		// case.
		if(Constant.MAP_TYPE.equalsIgnoreCase("baidu")){
			mRealtimeVideo.setVisibility(View.VISIBLE);
		}
		mImei = GlobalData.getDefCarIMEI();
        // Probes whether the device supports playback; the reply may reveal the playback button.
        sendPlaybackCommand();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On show, probe again if playback is not yet confirmed or the default vehicle changed,
		// keeping the button hidden until the new reply arrives.
		if(!hidden){
		    if(!isPlaybackEnable){
                mImei = GlobalData.getDefCarIMEI();
                mVideoPlayback.setVisibility(View.GONE);
                sendPlaybackCommand();// 允许再发送一次请求
            }
            else if(!TextUtils.equals(mImei, GlobalData.getDefCarIMEI())){// 车辆有改变，允许再发送一次请求
                mImei = GlobalData.getDefCarIMEI();
                isPlaybackEnable = false;
                mVideoPlayback.setVisibility(View.GONE);
                sendPlaybackCommand();// 允许再发送一次请求
            }
			
		}
		else if(hidden){
			// Hiding cancels the pending fetch and the timeout, so nothing launches from a hidden
			// screen.
			mRefreshFilesHandler.removeMessages(0);
			mRefreshFilesHandler.removeMessages(1);
		}
	}

	@OnClick({R.id.btn_photo, R.id.btn_playback, R.id.btn_vedio,
			R.id.realtime_video,R.id.remote_people })
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.btn_photo:
			startActivity(RemotePhotograph.class);
			break;
		case R.id.realtime_video:
			// A status of 0 gives the offline toast, and a null or empty devUUID gives the
			// unsupported toast, before any command is sent.
			if(GlobalData.getCar().status==0){
				showToast(R.string.device_offline);
			}
			else if(GlobalData.getCar().devUUID==null || GlobalData.getCar().devUUID.isEmpty()){
				showToast(R.string.online_unsupported);
				break;
			}
			else{
				isRealTimeVideo = true;
				sendDVRCommand();
			}
			break;
		case R.id.btn_playback:
			if(GlobalData.getCar().status==0){
				showToast(R.string.device_offline);
			}
			else if(GlobalData.getCar().devUUID==null || GlobalData.getCar().devUUID.isEmpty()){
				showToast(R.string.online_unsupported);
			}
			else{
				isRealTimeVideo = false;
				// Playback needs the file list first; sendDVRCommand is called later from
				// requestFileList.
				sendFileListCommand();
			}
			break;
		case R.id.btn_vedio:
			startActivity(RemoteVideo.class);
			break;

		case R.id.remote_people:
				// Fetches an encoded string for the current car's IMEI, which becomes the tail of
				// the share link.
				showProgressDialog("数据加载中");
				RequestApi.User.getDeviceinfoDes(getActivity(), GlobalData.getCar().imei,
						new ObjectHttpResponseHandler<PackageModel<String>>() {
							@Override
							public void onSuccess(PackageModel<String> data) {
								closeProgressDialog();
								if(data.code==0){
									mShareEncrypt = data.data;
									try {
										// An exception while building the share window is only
										// printed.
										openShareWindow();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else{
									showToast("获取数据失败～");
								}
							}
							@Override
							public void onFailure(int statusCode, String responseString,
												  Throwable throwable) {
								closeProgressDialog();
							}
						});
				break;
		}

	}
	
	private void sendDVRCommand(){
		// The progress dialog is closed by mSendDVRcommandHandler on success or failure.
		showProgressDialog(R.string.open_tachograph);
		RequestApi.Remote.sendCarPass(getActivity(), GlobalData.getDefCarIMEI(), "DVR,ON", mSendDVRcommandHandler);
	}
	
	private void sendPlaybackCommand(){
		RequestApi.Remote.sendCarPass(getActivity(), GlobalData.getDefCarIMEI(), "REPLAY", mPlaybackCmmandHandler);
	}
	
	private void sendFileListCommand(){
		showProgressDialog(R.string.video_playback_connecting);
		RequestApi.Remote.sendCarPass(getActivity(), GlobalData.getDefCarIMEI(), "FILELIST", mFileListCommandHandler);
	}

	/**
	 * Compares numeric parts from left to right, and the first unequal part decides; a shorter ver
	 * is padded with 0. For ver [4, 1] against 4, 1, 2, the third part counts as 0, which differs
	 * from 2, so the result is false. A non-numeric part throws NumberFormatException, and with no
	 * min values the result is true.
	 */
	static boolean isVersionAtLeast(String[] ver, int... min){
		for(int i = 0; i < min.length; i++){
			int v = i < ver.length ? Integer.parseInt(ver[i]) : 0;
			if(v != min[i])
				return v > min[i];
		}
		return true;
	}
	
	private AlertDialog mAlertDialog;
	/** 对话确认，自定义对话框 */
	private void tipsDialog(){
		// The dialog is built once and reused; its button reads isRealTimeVideo and mFiles when
		// clicked, so it opens whatever the latest command chose.
		if(mAlertDialog==null){
			mAlertDialog = new AlertDialog(getActivity()).createDialog();
			mAlertDialog.setMsg(getString(R.string.firmwarelist_net_dialog));
			mAlertDialog.setOkButtonText(mLanguageUtil.getString("public_continue"));
			mAlertDialog.setOkOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					mAlertDialog.dismiss();
					if(isRealTimeVideo){
						Intent intent = new Intent(getActivity(),RealTimeVideo.class);
						intent.putExtra("support",isSupportNoVedio);
						startActivity(intent);
					}
					else {
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("files", mFiles);
						startActivity(VideoPlaybackActivity.class,bundle);
					}
				}
			});
		}
		mAlertDialog.show();
	}
	
	/*
	 * 分享车辆所用窗口
	 */
	private void openShareWindow() throws Exception {
		// A new dialog is built on every call; each item builds the same link and params, then
		// copies or shares according to its label text.
		shareDialog = new ShareDialog (getActivity(),0);
		shareDialog.setCancelButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialog.dismiss();
			}
		});
		shareDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@TargetApi(11)
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
				Platform.ShareParams sp = new Platform.ShareParams();
				String url = share_url + mShareEncrypt;
				LogUtil.e("lun", "+++++ url +++++: " + url);
				sp.setUrl(url);
				sp.setTitleUrl(url);
				sp.setTitle("分享您现在的位置");
				sp.setText("点我告诉我你现在的位置吧！！");
				// Writes the logo to app storage first, because the params take an image path
				// rather than a resource.
				sp.setImagePath(excIconPath("shareIcon.png"));
				sp.setShareType(4);

				/**
				 * 复制功能 部分
				 */
				if (item.get("ItemText").equals("复制")) {
					// The copy item puts a label plus the link on the clipboard instead of
					// sharing.
					String txt = "我的实时位置" + ":" + url;
					String text = txt;
					ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("text", text);
					clipboard.setPrimaryClip(clip);
					showToast("复制成功！");
				}
				else {
					// Each label selects one ShareSDK platform, and one of them also replaces the
					// text with a version that includes the link.
					Platform weibo = null;
					if (item.get("ItemText").equals("微信")) {
						// 微信
						 weibo = ShareSDK.getPlatform(Wechat.NAME);
					} else if (item.get("ItemText").equals("朋友圈")) {
						// 朋友圈
						 weibo = ShareSDK.getPlatform(WechatMoments.NAME);
					} else if (item.get("ItemText").equals("QQ")) {
						// QQ
						 weibo = ShareSDK.getPlatform (QQ.NAME);
					}else if (item.get("ItemText").equals("空间")) {
						// 空间
						weibo =
								ShareSDK.getPlatform (QZone.NAME);
					}else if (item.get("ItemText").equals("微博")) {
						// 微博
						 weibo = ShareSDK.getPlatform (SinaWeibo.NAME);
						 sp.setText("我是分享文本，啦啦啦"+url);
					}
					// Results return to this fragment's onComplete, onCancel or onError.
					weibo.setPlatformActionListener(RemoteControl.this); //设置监听对象
					weibo.share(sp);
				}
				shareDialog.dismiss();
			}

		});
	}

	/**
	 * Decodes the logo resource and writes it as a PNG into the app files directory under name,
	 * overwriting it on each call, then returns the absolute path; on an I/O error the error is
	 * printed and the path is still returned.
	 */
	private String excIconPath(String name) {

		File appDir = new File(getActivity().getFilesDir(), "");
		if(!appDir.exists()) {
			appDir.mkdirs();
		}

		File iconFile = new File(appDir, name);

		Bitmap map = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

		try {
			OutputStream iconFileStream =new FileOutputStream(iconFile);

			map.compress(Bitmap.CompressFormat.PNG, 100, iconFileStream);

			iconFileStream.flush();

			iconFileStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return iconFile.getAbsolutePath();

	}
	/**************** 分享结果提示 **************************/
	Handler handler = new Handler() {
		// Maps share result codes to toasts: 1 to 4 are successes for specific platforms, 5 is
		// cancel and 6 is failure; the listener methods post these codes so the toasts run on this
		// handler's thread.
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 1: {
					Toast.makeText(getActivity(), "微博分享成功", Toast.LENGTH_LONG)
							.show();
				}
				break;

				case 2: {
					Toast.makeText(getActivity(), "微信分享成功", Toast.LENGTH_LONG)
							.show();
				}
				break;

				case 3: {
					Toast.makeText(getActivity(), "朋友圈分享成功", Toast.LENGTH_LONG)
							.show();
				}
				break;

				case 4: {
					Toast.makeText(getActivity(), "QQ分享成功", Toast.LENGTH_LONG)
							.show();
				}
				break;

				case 5: {
					Toast.makeText(getActivity(), "取消分享", Toast.LENGTH_LONG)
							.show();
				}
				break;

				case 6: {
					Toast.makeText(getActivity(), "分享失败~", Toast.LENGTH_LONG)
							.show();
				}
				break;

				default:
					break;

			}
		};
	};

	@Override
	public void onCancel(Platform platform, int action) {
		handler.sendEmptyMessage(5);
	}

	@Override
	public void onComplete(Platform platform, int action,
						   HashMap<String, Object> result) {
		// Only four platform names map to a success code; a share on any other platform completes
		// without a toast.
		if (platform.getName().equals(SinaWeibo.NAME)) {
			handler.sendEmptyMessage(1);
		} else if (platform.getName().equals(Wechat.NAME)) {
			handler.sendEmptyMessage(2);
		} else if (platform.getName().equals(WechatMoments.NAME)) {
			handler.sendEmptyMessage(3);
		} else if (platform.getName().equals(QQ.NAME)) {
			handler.sendEmptyMessage(4);
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		throwable.printStackTrace();
		Message msg = new Message();
		msg.what = 6;
		msg.obj = throwable.getMessage();
		handler.sendMessage(msg);
	}

	@Override
	public void onDestroyView() {
		// Drops pending fetch and timeout messages before the view goes away, so neither fires
		// against a destroyed view.
		mRefreshFilesHandler.removeMessages(0);
		mRefreshFilesHandler.removeMessages(1);
		super.onDestroyView();
	}
}

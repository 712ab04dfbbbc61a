/*
 * Brings the phone onto the car device's Wi-Fi hotspot and confirms an FTP login before it opens
 * the picture, video or firmware screens. When the page is shown while not connected, it sends
 * "WIFI,ON" through RequestApi.Remote.sendCarPass. A success posts CONNECTWIFI_AGIN to mHandler,
 * which calls connectWifi and keeps retrying until 60 s after mBeforeTimes. connectWifi joins the
 * hotspot through a WifiNetworkSpecifier request on API 29+ or through AutoSyncFile.connectAp on
 * older systems, and AutoSyncFile reports back through notify. A 108 message stores the device's
 * address and ports in FTPManager and starts isConnect, whose background login sets isConnectSuc,
 * the flag that gates every button. Hiding the page resets this state, and destruction also sends
 * "WIFI,OFF".
 */
package com.fennovel.app.modules.remote;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.R;
import com.fennovel.app.common.OperateLog;
import com.fennovel.app.common.RetCode;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.modules.misc.sync.AutoSyncFile;
import com.fennovel.app.modules.misc.sync.FTPManager;
import com.fennovel.app.modules.misc.sync.WifiApClient;
import com.fennovel.app.modules.misc.sync.WifiUtils;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import it.sauronsoftware.ftp4j.FTPClient;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * 媒体同步页面
 */
public class MediaSync extends BaseFragment implements View.OnClickListener, AutoSyncFile.IAutoSyncFileCallback {
    /**
     * Legacy connectivity broadcast action, used both in the MyReceiver filter and in its action
     * check.
     */
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	@ViewInject(R.id.btn_image)
	Button mBtImage;// 图片传输
	@ViewInject(R.id.btn_music)
	Button mBtMusic;// 音频传输
	@ViewInject(R.id.btn_vedio)
	Button mBtVedio;// 视频传输
	@ViewInject(R.id.btn_updata)
	Button mUpdata;//系统更新
	@ViewInject(R.id.wifi_name)
	TextView wifi_name;
	@ViewInject(R.id.name)
    TextView name;
	@ViewInject(R.id.wifi_pwd)
	TextView wifi_pwd;
	@ViewInject(R.id.pwd)
    TextView pwd;
	@ViewInject(R.id.des)
	TextView des;
	AlertDialog.Builder dialog;


	@ViewInject(R.id.connect_state_iv)
	ImageView mConnectStateIv;
	@ViewInject(R.id.connect_state_tv)
	TextView mConnectStateTv;

	private FTPManager mFtpManager = FTPManager.getInstance();

	private AutoSyncFile mAutoSyncFile;
	private long mBeforeTimes;
	private long mNowTimes;
	private Thread mThread;
	/**
	 * Message codes 1 to 5 are distinct and are dispatched by the switch in
	 * mHandler.handleMessage.
	 */
	private final int TIME_OUT = 1;

	private final int CONNECT_REQULST = 2;
	private final int CONNECTWIFI_AGIN = 3;
	private final int CONNECTWIFI = 4;
	private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * Written by the worker thread in isConnect and by onHiddenChanged, and read on the main
	 * thread by the button checks, MyReceiver and the TIME_OUT and ERROR_NETWORK_ABNORMAL cases.
	 */
	private boolean isConnectSuc;
    private final int ERROR_NETWORK_ABNORMAL = 5;

	/**
	 * Order matters: the index picked in the video dialog (0 to 3) selects the matching path list
	 * in its switch.
	 */
	String[] category = {mLanguageUtil.getString("remote_video_internal_camera"),
			mLanguageUtil.getString("remote_video_external_camera"), "Event", "Other"};
	/**
	 * Default video folders; a category pick in the video dialog overwrites this field with a
	 * shorter list.
	 */
	String[] VIDEO_PATHS = new String[] { "/DVRMEDIA/CarRecorder/GENERAL", "/DVRMEDIA/Remote/GENERAL",
			"/HDIT/Remote/VIDEO", "/Remote/VIDEO", "/CarRecorder/GENERAL",
			"/DVRMEDIA/Remote/VIDEO", "/DVRMEDIA/CarRecorder/EVENT",
			"/DVRMEDIA/CarRecorder/USB", "/DVRMEDIA/Remote/USB", "/CarRecorder/USB"};
	MyReceiver mReceiver;
	/**
	 * Set once the device accepts "WIFI,ON"; in connectWifi it lets a connection attempt go ahead
	 * even when startSyncForAp returns false.
	 */
	private boolean isOpenWifi = false;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TIME_OUT:
					// A timeout that fires after the FTP login has already succeeded is ignored;
					// otherwise the dialog is closed and the AutoSyncFile attempt is cancelled.
					if (isConnectSuc) {
						return;
					}
					closeProgressDialog();
					cancelAutoSyncFile();
					showToast(mLanguageUtil.getString("remote_sync_ftp_conn_timeout_tips"));
				break;
			case CONNECT_REQULST:
				closeProgressDialog();
				// arg1 is 1 only when loginFTP succeeded in isConnect, and 0 otherwise.
				if (msg.arg1 > 0) {
					Logger.getLogger(String.valueOf(getClass())).error("ftp连接结果 success");
					mConnectStateIv.setImageResource(R.drawable.wifi_icon);
					mConnectStateTv.setText(mLanguageUtil.getString("remote_sync_is_connected"));
					mConnectStateTv.setBackgroundResource(R.drawable.input_bg_p);
				} else {
					Logger.getLogger(String.valueOf(getClass())).error("ftp连接结果 fail");
					mConnectStateIv.setImageResource(R.drawable.connect_broken);
					mConnectStateTv.setText(mLanguageUtil.getString("error_unconnected"));
					mConnectStateTv.setBackgroundResource(R.drawable.input_bg_2);
				}
				break;
			case CONNECTWIFI_AGIN:
				Calendar cal = Calendar.getInstance();
				mNowTimes = cal.getTimeInMillis();
				// Retry window: with mBeforeTimes at 0 ms, a retry that arrives at 61000 ms gives
				// up with a toast, while one at 59000 ms calls connectWifi again.
				if (mNowTimes - mBeforeTimes > 60 * 1000) {
					closeProgressDialog();
					if (isResumed()) {
						showToast(mLanguageUtil.getString("remote_sync_dialog_open_wifi_erro"));
					}
				} else {
					connectWifi();
				}
				break;
				// Scans, then only if startSyncForAp accepts the IMEI shows the dialog, connects
				// to the hotspot and arms a 60 s TIME_OUT.
				case CONNECTWIFI:
					WifiUtils.getInstance(getActivity()).startScan();
					if (mAutoSyncFile.startSyncForAp(GlobalData.getDefCarIMEI())) {
						if (isAdded()) {
							showProgressDialog(mLanguageUtil.getString("connecting"));
						}
						mAutoSyncFile.connectAp(GlobalData.getDefCarIMEI());
						Message msgTime = new Message();
						msgTime.what = TIME_OUT;
						mHandler.sendMessageDelayed(msgTime, 60000);
 					}
					break;
                // Posted by the network callback's onUnavailable; like TIME_OUT it is ignored once
                // the FTP check has succeeded.
                case ERROR_NETWORK_ABNORMAL:
					if (isConnectSuc) {
						return;
					}
					closeProgressDialog();
					cancelAutoSyncFile();
                    showToast(mLanguageUtil.getString("error_network_abnormal"));
					break;
				default:
					break;

			}

		}
	};

	/*
	开启wifi
	 */
	ObjectHttpResponseHandler<PackageModel<String>> mOpenWifiHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

		@Override
		public void onSuccess(final PackageModel<String> model) {
			// Code 0 means the device accepted the command; the immediate CONNECTWIFI_AGIN starts
			// the first attempt, timed against mBeforeTimes.
			if (model.code == 0) {
				isOpenWifi = true;
				closeProgressDialog();
				showToast(mLanguageUtil.getString("remote_sync_opening_wifi_success") );
				Message message = new Message();
				message.what=CONNECTWIFI_AGIN;
				mHandler.sendMessage(message);
			} else {
				isOpenWifi = false;
				closeProgressDialog();

				// On a nonzero code, data holds the numeric return code that RetCode turns into
				// text; parseInt throws if data is not a number.
				model.msg = RetCode.getCodeMsg(getMainActivity(), Integer.parseInt(model.data));
				showToast(model.msg);
			}
		}

		@Override
		public void onFailure(int statusCode, String content, Throwable e) {
			isOpenWifi = false;
			closeProgressDialog();
			showToast(mLanguageUtil.getString("remote_sync_dialog_open_wifi_erro") );
		}
	};

	/*
	关闭wifi
	 */
	ObjectHttpResponseHandler<PackageModel<String>> mOpenWifiHandler2 = new ObjectHttpResponseHandler<PackageModel<String>>() {

		// Result of the "WIFI,OFF" command sent from onDestroy; both branches show the RetCode
		// text for data.
		@Override
		public void onSuccess(final PackageModel<String> model) {
			if (model.code == 0) {
				closeProgressDialog();

				model.msg = RetCode.getCodeMsg(getMainActivity(), Integer.parseInt(model.data));
				showToast(model.msg);
			} else {
				closeProgressDialog();

				model.msg = RetCode.getCodeMsg(getMainActivity(), Integer.parseInt(model.data));
				showToast(model.msg);
			}
		}

		@Override
		public void onFailure(int statusCode, String content, Throwable e) {
			closeProgressDialog();
			showToast(mLanguageUtil.getString("remote_sync_dialog_open_wifi_erro") );
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once; the video button sets its items on each click.
		dialog= new AlertDialog.Builder(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView;
		// The languages "ar", "fa" and "iw" use the alternate remote_media_sync2 layout, and all
		// others use remote_media_sync.
		if (new SPUtil(getActivity()).getString("FLAG", "").equals("ar")
				||new SPUtil(getActivity()).getString("FLAG", "").equals("fa")
				||new SPUtil(getActivity()).getString("FLAG", "").equals("iw") ){
			contentView = inflater.inflate(R.layout.remote_media_sync2, null);
		} else {
			contentView = inflater.inflate(R.layout.remote_media_sync, null);
		}
		ViewUtils.inject(this, contentView);
		mBtImage.setText(mLanguageUtil.getString("album_picture_title"));
		mBtVedio.setText(mLanguageUtil.getString("remote_sync_sync_vedio"));
		mUpdata.setText(mLanguageUtil.getString("system_update"));
		des.setText(mLanguageUtil.getString("medium_syn_connect_tips"));
		wifi_name.setText(mLanguageUtil.getString("medium_syn_wifi_name")+"："+ GlobalData.getDefCarIMEI());
		wifi_pwd.setText(mLanguageUtil.getString("medium_syn_wifi_password"));
		// The hotspot password is the last 8 characters of the IMEI: for a 15-character IMEI this
		// is substring(7, 15). An IMEI shorter than 8 characters makes substring throw.
		pwd.setText("："+GlobalData.getDefCarIMEI().substring(GlobalData.getDefCarIMEI().length() - 8, GlobalData.getDefCarIMEI().length()));
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Paired with removeIgnoredView in onDestroyView, so the drag layout does not react to
		// gestures on this page.
		if(getMainActivity().getDragLayout()!=null) {
			getMainActivity().getDragLayout().addIgnoredView(getView());
		}
		// AutoSyncFile must exist before initView. initView runs the show path through
		// onHiddenChanged(false), because the framework only calls onHiddenChanged when visibility
		// changes.
		mAutoSyncFile = AutoSyncFile.getInstance(getMainActivity());
		initView();
		mAutoSyncFile.setCallback(this);

		// Starts out showing disconnected until isConnect posts its CONNECT_REQULST result.
		mConnectStateIv.setImageResource(R.drawable.connect_broken);
		mConnectStateTv.setText(mLanguageUtil.getString("error_unconnected"));
		mConnectStateTv.setBackgroundResource(R.drawable.input_bg_2);

		// Turns on logging in the third-party WifiUtils library used by connectWithWpa, which is
		// separate from the app's own WifiUtils.
		com.thanosfisherman.wifiutils.WifiUtils.enableLog(true);
	}

	@Override
    public void onResume() {
        super.onResume();
		
    }

    /**
     * Called when the hidden state of a fragment changes
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown: when not connected it stamps mBeforeTimes to open the 60 s retry window, sets
        // WifiApClient.connect and asks the device to turn Wi-Fi on; when already connected it
        // only re-checks the FTP login.
        if (!hidden) {
        	if (!isConnectSuc) {
        		Calendar cal = Calendar.getInstance();
				mBeforeTimes = cal.getTimeInMillis();
				WifiApClient.connect = true;
        		showProgressDialog(mLanguageUtil.getString("dialog_open_wifi"));
				RequestApi.Remote.sendCarPass(getActivity(), GlobalData.getDefCarIMEI(), "WIFI,ON", mOpenWifiHandler);
        	}
        	else {
				isConnect();
			}

			Log.e("test", "1111111111111");
        } else {
        	// Hidden: it cancels the hotspot sync, unregisters the receiver, clears both flags,
        	// shows disconnected and drops any pending TIME_OUT.
        	Log.e("test", "222222222222");
        	if (mAutoSyncFile.checkWifiApEnable()) {
				cancelAutoSyncFile();
			}

			if (mReceiver!=null) {
				getActivity().unregisterReceiver(mReceiver);
				mReceiver=null;
			}
        	isConnectSuc = false;
            isOpenWifi = false;
            mConnectStateIv.setImageResource(R.drawable.connect_broken);
            mConnectStateTv.setText(mLanguageUtil.getString("error_unconnected"));
            mConnectStateTv.setBackgroundResource(R.drawable.input_bg_p);
			WifiUtils.getInstance(getActivity()).startScan();
			mHandler.removeMessages(TIME_OUT);
        }
    }

    /**
     * Joins the network with the third-party library, with a 60 s timeout and the result passed to
     * checkResult; any exception is printed and swallowed.
     */
    private void connectWithWpa(String SSID, String password) {
		try {
			com.thanosfisherman.wifiutils.WifiUtils.withContext(getActivity()).connectWith(SSID, password)
				.setTimeout(60000)
				.onConnectionResult(this::checkResult)
				.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkResult(boolean isSuccess) {
	}

	private void connectWifi() {
		// A detached fragment has no activity for the WifiUtils calls below, so the method stops
		// here.
		if (isDetached()) {
			return;
		}
		// When phone Wi-Fi is off, this call turns it on and schedules a retry.
		if (!WifiUtils.getInstance(getActivity()).isOpenWifi()) {
			WifiUtils.getInstance(getActivity()).openWifi();
			connectWifiAgin();
		} else {
			WifiUtils.getInstance(getActivity()).startScan();
			Logger.getLogger(String.valueOf(getClass())).error("开始程序connectWifi------------------");
			OperateLog.i(String.valueOf(getClass()), "connectWifi------------------");
			// The method proceeds when AutoSyncFile accepts the IMEI for AP sync or when the
			// device has confirmed that its Wi-Fi is on.
			if (mAutoSyncFile.startSyncForAp(GlobalData.getDefCarIMEI()) || isOpenWifi) {
				if (isAdded()) {
					showProgressDialog(mLanguageUtil.getString("connecting"));
				}

                // Android reports the SSID wrapped in quotes, so they are stripped first. The
                // method joins by SSID and password only when the current SSID is null or does not
                // start with the IMEI.
                if (WifiUtils.getInstance(getActivity()).getSSID() == null ||
						!WifiUtils.getInstance(getActivity()).getSSID().replace("\"", "").startsWith(GlobalData.getDefCarIMEI())) {
					connectWithWpa(GlobalData.getDefCarIMEI(), GlobalData.getDefCarIMEI().substring(GlobalData.getDefCarIMEI().length() - 8, GlobalData.getDefCarIMEI().length()));
				}
				Logger.getLogger(String.valueOf(getClass())).error("startSyncForAp" + mAutoSyncFile.startSyncForAp(GlobalData.getDefCarIMEI()));
				// On API 29+ the hotspot is requested by SSID prefix, and connectAp runs from
				// onAvailable. Older systems call connectAp directly, replacing any pending
				// TIME_OUT so that only one 60 s timeout is queued.
				if (Build.VERSION.SDK_INT >= 29) {
					changeToWifiQ(getActivity(), WifiApClient.AUTO_AP_HEAD, WifiApClient.AUTO_AP_PSWD);
				}
				else {
					mAutoSyncFile.connectAp(GlobalData.getDefCarIMEI());
					mHandler.removeMessages(TIME_OUT);
					sendMessageDelayed(mHandler, TIME_OUT, 60000);
				}

			} else {
				// With neither condition met, the google map type re-sends "WIFI,ON", and other
				// map types just tell the user to turn on the device's Wi-Fi.
				if (Constant.MAP_TYPE.equals("google")) {
					if (!isOpenWifi) {
						showProgressDialog(mLanguageUtil.getString("dialog_open_wifi"));
						RequestApi.Remote.sendCarPass(getActivity(), GlobalData.getDefCarIMEI(), "WIFI,ON", mOpenWifiHandler);
					} else {
						connectWifiAgin();
					}
				} else {
					closeProgressDialog();
					showToast(mLanguageUtil.getString("remote_sync_open_wifi"));
				}
			}
		}
	}

    /**
     * Requests a Wi-Fi network whose SSID starts with the given prefix, secured with a WPA2
     * passphrase, and does not require internet capability. Any earlier callback is unregistered
     * first, so only one request is outstanding. The callback binds the whole process to the
     * granted network before connectAp, and onUnavailable reports ERROR_NETWORK_ABNORMAL.
     */
    public void changeToWifiQ(Context context, String SSID, String password) {
        if (Build.VERSION.SDK_INT >= 29) {
            WifiNetworkSpecifier specifier =
					new WifiNetworkSpecifier.Builder()
							.setSsidPattern(new PatternMatcher(SSID, PatternMatcher.PATTERN_PREFIX))
							.setWpa2Passphrase(password)
							.build();
            NetworkRequest request =
					new NetworkRequest.Builder()
							.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
							// 设备热点不提供外网，不要求联网能力
							.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
							.setNetworkSpecifier(specifier)
							.build();
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            connectivityManager =
					(ConnectivityManager)
							context.getSystemService(Context.CONNECTIVITY_SERVICE);

            networkCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Binding the process sends this app's sockets, including the FTP
                            // ones, over the hotspot instead of the default network; onDestroy
                            // undoes it with bindProcessToNetwork(null).
                            connectivityManager.bindProcessToNetwork(network);
                            mAutoSyncFile.connectAp(GlobalData.getDefCarIMEI());
                        }
                    });

                }

                @Override
                public void onUnavailable() {
                    mHandler.sendEmptyMessage(ERROR_NETWORK_ABNORMAL);
                }
            };

            connectivityManager.requestNetwork(request, networkCallback);

        }
    }

    /**
     * Queues another CONNECTWIFI_AGIN 3 s later, but not once the page is detached or hidden, so
     * no new retry is queued after the user leaves.
     */
    private void connectWifiAgin() {
		if (isDetached() || isHidden()) {
			return;
		}
		Message msgTime = new Message();
		msgTime.what = CONNECTWIFI_AGIN;
		mHandler.sendMessageDelayed(msgTime, 3000);
	}

	private void cancelAutoSyncFile() {
		if (mAutoSyncFile != null)
			mAutoSyncFile.cancel();
	}

	@Override
	public void onDestroy() {
		// The teardown unregisters the receiver, stops retries, unbinds the process and drops the
		// network callback on API 29+, then clears WifiApClient.connect, asks the device to turn
		// Wi-Fi off and drops any pending timeout.
		if (mReceiver!=null) {
			getActivity().unregisterReceiver(mReceiver);
			mReceiver=null;
		}
		super.onDestroy();
		mHandler.removeMessages(CONNECTWIFI_AGIN);
		if (Build.VERSION.SDK_INT >= 29) {
			if (connectivityManager != null && networkCallback != null) {
				connectivityManager.bindProcessToNetwork(null);
				connectivityManager.unregisterNetworkCallback(networkCallback);
			}
		}
		WifiApClient.connect = false;
		RequestApi.Remote.sendCarPass(getActivity(), GlobalData.getDefCarIMEI(), "WIFI,OFF", mOpenWifiHandler2);
		mHandler.removeMessages(TIME_OUT);
	}

	@Override
	public void initNavigationBar() {
		getNavigation().setShowBackButton(true);
		getNavigation().setNavTitle(mLanguageUtil.getString("remote_sync"));
	}

	private void initView() {
		// Reuses the show path, so the first display starts the same "WIFI,ON" flow as a later
		// unhide.
		onHiddenChanged(false);

		if(Constant.MAP_TYPE.equalsIgnoreCase("google")) {
			mUpdata.setVisibility(View.GONE);
		}
	}

	@Override
	@OnClick({ R.id.btn_image, R.id.btn_music, R.id.btn_vedio,R.id.btn_updata,R.id.connect_state_rl})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_image://图片同步
			if (!isConnectSuc) {
				showToast(mLanguageUtil.getString("error_unconnected"));
				return;
			}
			// type 1 tells FileSyncFragment to list pictures.
			FileSyncFragment pictureSync = new FileSyncFragment();
			Bundle data = new Bundle();
			data.putInt("type", 1);
			pictureSync.setArguments(data);
			getMainActivity().pushFragment(pictureSync);
			break;
		case R.id.btn_music:
			break;
		case R.id.btn_vedio://视频同步

			if (!isConnectSuc) {
				showToast(mLanguageUtil.getString("error_unconnected"));
				return;
			}

            // Choosing an item replaces VIDEO_PATHS with that category's folders, then pushes
            // FileSyncFragment with type 2 and those paths.
            dialog.setItems(category, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Example: which 2 ("Event") leaves only "/DVRMEDIA/CarRecorder/EVENT" in
                    // VIDEO_PATHS.
                    switch (which) {
                        case 0:
                            VIDEO_PATHS = new String[] { "/CarRecorder/USB","/DVRMEDIA/Remote/USB","/DVRMEDIA/CarRecorder/USB","/DVRMEDIA/CarRecorder/Inward"};
                            break;
						case 1:
							VIDEO_PATHS = new String[] { "/CarRecorder/GENERAL", "/DVRMEDIA/Remote/GENERAL", "/DVRMEDIA/CarRecorder/GENERAL","/DVRMEDIA/CarRecorder/Forward"};
							break;

                        case 2:
                            VIDEO_PATHS = new String[] { "/DVRMEDIA/CarRecorder/EVENT"};
                            break;
                        case 3:
                            VIDEO_PATHS = new String[] { "/Remote/VIDEO","/DVRMEDIA/Remote/VIDEO"};
                            break;
                        default:
                            break;
                    }
                    FileSyncFragment fileSync = new FileSyncFragment();
                    Bundle data = new Bundle();
                    data.putInt("type", 2);
                    data.putStringArray("videoPath", VIDEO_PATHS);
                    fileSync.setArguments(data);
                    getMainActivity().pushFragment(fileSync);
                }
            });
            VideoCategoryFragment fragment = new VideoCategoryFragment();
            getMainActivity().pushFragment(fragment);
 			break;
		case R.id.btn_updata:
			if (!isConnectSuc) {
				showToast(mLanguageUtil.getString("error_unconnected"));
				return;
			}
				// Firmware upgrade opens only when the device has flagged support through
				// GlobalData.has_support_fir_port.
				if (!GlobalData.has_support_fir_port) {
					showToast(mLanguageUtil.getString("medium_syn_system_unsupport_upgrade"));
				} else {
					startActivity(FirmwareUpgradeActivity.class);
				}
			break;
		case R.id.connect_state_rl:
			// Tapping the state row while disconnected clears any queued timeout and retry,
			// restarts the 60 s window and connects again.
			if (!isConnectSuc) {
				mHandler.removeMessages(TIME_OUT);
				mHandler.removeMessages(CONNECTWIFI_AGIN);
				Calendar cal = Calendar.getInstance();
				mBeforeTimes = cal.getTimeInMillis();
				connectWifi();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		if(getMainActivity().getDragLayout()!=null) {
			getMainActivity().getDragLayout().removeIgnoredView(getView());
		}
		super.onDestroyView();
	}

	/*****
	 * 数据传输回调
	 ***/
	@Override
	public void notify(Message msg) {
		// AutoSyncFile calls back here; messages that arrive after detach are dropped.
		if (isDetached())
			return;
		switch (msg.what) {
		// 101 carries an error text in obj, which is shown after the localized sync-error prefix.
		case 101:
			String tip = (String) msg.obj;
			if (tip != null) {
				showToast(getString(R.string.syn_file_error) + (String) msg.obj);
				log("tips =" + tip);
			}
			break;
		case 108:// 数据传输完成
			// 108 carries a Bundle with the device address, ports and media folders, which are
			// stored in static FTPManager fields before the login check. parseInt throws if a port
			// entry is missing or not numeric.
			Bundle bundle = (Bundle) msg.obj;
			FTPManager.SERVER = bundle.getString("ip");
			FTPManager.PORT = Integer.parseInt(bundle.getString("port"));
			FTPManager.RTSP_PORT = Integer.parseInt(bundle.getString("rtsp_port"));
			FTPManager.FIRPORT = Integer.parseInt(bundle.getString("fir_port"));
			FTPManager.PHOTO_DIRS = bundle.getString("photo_dirs");
			FTPManager.VIDEO_DIRS = bundle.getString("video_dirs");

			log("UDP success");
			Logger.getLogger(String.valueOf(getClass())).error("UDP success");
			OperateLog.i(String.valueOf(getClass()), "UDP success");
			isConnect();
			// The receiver is created once per session; later calls keep the existing one.
			registReceiver();
			break;
		default:
			break;
		}
	}

	/**
	 * Registration is skipped when there is no activity, and mReceiver then stays set, so later
	 * calls return early without registering.
	 */
	private void registReceiver() {
		if (mReceiver != null) {
			return;
		}
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(CONNECTIVITY_CHANGE_ACTION);
		localIntentFilter.setPriority(1000);
		mReceiver = new MyReceiver();
		if (getActivity() != null) {
			getActivity().registerReceiver(mReceiver, localIntentFilter);
		}
	}

	/**
	 * The FTP login runs on a new thread because Android forbids network calls on the main thread.
	 * The result returns through mHandler so that the views are updated on the main thread.
	 */
	private void isConnect() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				FTPClient mFtp = mFtpManager.getFtpClient();
				Message msg = new Message();
				msg.what = CONNECT_REQULST;
				if (!loginFTP(mFtp)) {
					msg.arg1 = 0;
					isConnectSuc = false;
				} else {
					msg.arg1 = 1;
					isConnectSuc = true;
					// The login is only a reachability check, so the session is closed at once.
					logOutFTP(mFtp);
				}

				OperateLog.i("ftp", "isConnectSuc:" + isConnectSuc);
				mHandler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * Connects, then logs in; a failure at either step logs out and returns false, and only both
	 * succeeding returns true.
	 */
	private boolean loginFTP(FTPClient mFtp) {
		boolean isloginSuc = false;
		if (!FTPManager.connectFtp(mFtp)) {
			logOutFTP(mFtp);
			return isloginSuc;
		}
		if (!mFtpManager.loginFtp(mFtp)) {
			logOutFTP(mFtp);
			return isloginSuc;
		} else {
			isloginSuc = true;
		}
		return isloginSuc;
	}

	/**
	 * Errors during logout are printed and swallowed, so the callers always continue.
	 */
	private void logOutFTP(FTPClient mFtp) {
		try {
			mFtpManager.logout(mFtp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After each connectivity change while connected, the FTP login is re-checked; a failed check
	 * sets isConnectSuc to false and shows disconnected.
	 */
	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String str = paramIntent.getAction();
			log("PfDataTransReceiver receive action" + str);
			if (TextUtils.equals(str, CONNECTIVITY_CHANGE_ACTION)) {
				if(isConnectSuc){
					log("网络变化了");
					isConnect();
				}
			}
		}
	}
}

/*
 * Shows a map of places around the user's position and lets the user send a chosen place to the
 * car as a remote navigation command, or share a link for that position. onCreate builds the map,
 * and onMapReady takes the position from GlobalData or a fresh MyLocation fix, moves the camera
 * there and starts a place search. mOnSearchResultListener fills the list with a current-location
 * row first, then a place picked in SertchNearestActivity (request code 100) if there is one, then
 * the search results. A row tap sets mPosition, and the adapter's button calls sendNavigation,
 * limited by mSendTime and INTERVAL_TIME. Sharing first fetches a token into mShareEncrypt, and
 * share callbacks post codes to handler so that toasts are shown.
 */
package com.fennovel.app.modules.map;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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
import com.fennovel.app.MainApplication;
import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.LogUtil;
import com.fennovel.app.common.PositionUtil;
import com.fennovel.app.common.RetCode;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.Gps;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.map.adapter.RemoreNavigationAdapter;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.LoadingView;
import com.fennovel.app.views.ShareDialog;
import com.fennovel.app.views.pulltorefresh.PullToRefreshBase;
import com.fennovel.app.views.pulltorefresh.PullToRefreshListView;
import com.fennovel.map.LocationResult;
import com.fennovel.map.Map;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyLocation;
import com.fennovel.map.listener.OnLocationListener;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.fennovel.map.listener.OnSearchResultListener;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * 远程导航
 */
@ContentView(R.layout.map_remote_navigation_fragment)
public class RemoteNavigationActivity extends BaseActivity implements
		OnMapReadyCallback, LoadingView.onNetworkRetryListener,PlatformActionListener {
	/**
	 * Assigned in onCreate and cleared in onDestroy, so it refers to the most recently created
	 * instance while that instance is alive.
	 */
	public static RemoteNavigationActivity mInstance;
	private Map mMap;
	private RemoreNavigationAdapter mAdapter;
	@ViewInject(R.id.common_loadingview)
	private LoadingView mLoadingView;
	@ViewInject(R.id.common_listview)
	private PullToRefreshListView mListView;
	@ViewInject(R.id.location_iv)
	private ImageView mLocationIv;
	@ViewInject(R.id.search_btn)
	private Button mSearchBtn;
	@ViewInject(R.id.opentmc)
	private Button mTmc;
	private ShareDialog shareDialog;
	/**
	 * Token from a successful getDeviceinfoDes response, appended to Constant.share_url_remote. It
	 * stays null until that request succeeds.
	 */
	private String mShareEncrypt = null;
	/**
	 * Adapter index that sendNavigation passes to getItem. A row tap stores the list position
	 * minus one, and a search started from a picked place sets it to 1, which is the row of that
	 * place.
	 */
	public int mPosition;
	/**
	 * Place returned by SertchNearestActivity, waiting for the next search result. The listener
	 * copies it into the list and then clears it.
	 */
	private LocationResult mLocation;
	/**
	 * True means the next tap on the traffic button opens the traffic layer.
	 */
	private boolean mIsOpenTmc = true;
	/**
	 * Time in milliseconds of the last successful send. It starts at 0, so the first tap always
	 * passes the interval check.
	 */
	private long mSendTime;

	@Override
	public void initNavigationBar() {

	}

	/**
	 * Minimum milliseconds between sends. If a send succeeds at t=10000, a tap at 14000 gives a
	 * difference of 4000 and only a toast, while a tap at 15001 gives 5001 and sends.
	 */
	private final long INTERVAL_TIME = 5000;
	/**
	 * Created with the activity on the main thread. Search callbacks post their view updates
	 * through it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * On code 0 it records mSendTime, so only successful sends start the wait interval. Otherwise
	 * data is parsed as an integer return code and turned into a message by RetCode. On failure it
	 * only closes the dialog and leaves mSendTime unchanged.
	 */
	private ObjectHttpResponseHandler<PackageModel<String>> mSendNavigationObjectHttpResponseHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {

		public void onSuccess(PackageModel<String> model) {
			closeProgressDialog();
			if (model.code == 0) {
				mSendTime = System.currentTimeMillis();
				showToast(R.string.command_has_sended);
			} else {
				model.msg = RetCode.getCodeMsg(getApplication(),
						Integer.parseInt(model.data));
				showToast(model.msg);
			}
		}

		public void onFailure(int statusCode, String message, Throwable error) {
			closeProgressDialog();
		}
	};

	/**
	 * 搜索地址回调
	 */
	private OnSearchResultListener mOnSearchResultListener = new OnSearchResultListener() {
		@Override
		public void onSearchResult(final List<LocationResult> pLocations) {
			// The view changes run inside a Runnable posted to mHandler, so they happen on the
			// main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					closeProgressDialog();
					// A null or empty result shows the no-result view and returns early, so
					// mLocation stays pending for the next search.
					if (pLocations == null || pLocations.size() == 0) {
						showToast(R.string.search_empty);
						mLoadingView.showNoResultData();
						return;
					}
					// The picked place is copied into a new object and inserted at index 0. The
					// current-location row inserted next pushes it to index 1, which matches
					// mPosition = 1.
					if (mLocation != null) {
						LocationResult location = new LocationResult();
						try {
							AppUtil.copyProperties(mLocation, location);
						} catch (Exception e) {
							e.printStackTrace();
						}
						pLocations.add(0, location);
						mPosition = 1;
						mMap.animateCamera(new MyCameraUpdate().newLatLng(mLocation.latLng));
						mLocation = null;
					}
					// The current-location row is always inserted at index 0, with an empty
					// address when GlobalData has none.
					LocationResult location = new LocationResult();
					location.keywords = getString(R.string.current_location);
					location.address = GlobalData.getLatLng().address == null ? ""
							: GlobalData.getLatLng().address;
					location.latLng = GlobalData.getLatLng();
					pLocations.add(0, location);
					mAdapter.setData(pLocations);
					mAdapter.notifyDataSetChanged();
					mLoadingView.setVisibility(View.GONE);
				}
			});

		}
	};
	/**
	 * Turns message codes into toasts: 1 to 4 for success on each platform and 6 for failure. Any
	 * other code, such as the 5 sent by onCancel, shows nothing.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 新浪微博回调
				Toast.makeText(RemoteNavigationActivity.this, "微博分享成功", Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(RemoteNavigationActivity.this, "微信分享成功", Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(RemoteNavigationActivity.this, "朋友圈分享成功", Toast.LENGTH_LONG)
						.show();
				break;
			case 4:
				Toast.makeText(RemoteNavigationActivity.this, "QQ分享成功", Toast.LENGTH_LONG)
						.show();
				break;

			case 6:
				Toast.makeText(RemoteNavigationActivity.this, "分享失败~", Toast.LENGTH_LONG).show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored so that other code can reach the live instance. onDestroy clears it only if it
		// still points here.
		mInstance = this;
		mMap = new Map();
		// Binds the map to the map view with the saved state. The ready callback registered next
		// starts the first location and search.
		mMap.getMap(this, findViewById(R.id.map), savedInstanceState);
		mMap.setOnMapReadyCallback(this);
		initView();
		setResult(12);
	}

	private void initView() {
		mLocationIv.setPadding(0, 0, 0, mLocationIv.getDrawable()
				.getIntrinsicHeight());
		mAdapter = new RemoreNavigationAdapter(this, null);
		mListView.setAdapter(mAdapter);
		// Pull-to-refresh is off, so the list changes only when a search result arrives.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mLoadingView.setNetworkRetryListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LocationResult location = ((LocationResult) parent
						.getItemAtPosition(position));
				// The camera moves to the tapped row's place, and notifyDataSetChanged lets the
				// adapter redraw its rows.
				mMap.animateCamera(new MyCameraUpdate().newLatLng(location.latLng));
				mAdapter.notifyDataSetChanged();
				mPosition = position - 1;
			}
		});
		// The adapter's button goes through this listener, which sends only when more than
		// INTERVAL_TIME has passed since the last successful send.
		mAdapter.setmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 限制两次发送之间的间隔
				if (System.currentTimeMillis() - mSendTime > INTERVAL_TIME) {
					sendNavigation();
				} else {
					RemoteNavigationActivity.this.showToast(R.string.often);
				}
			}
		});

	}

	private void location() {
		// Zooms to two levels below the maximum, for example 17 when the maximum is 19, and then
		// searches for places around the stored position.
		mMap.moveCamera(new MyCameraUpdate().newLatLngZoom(
				GlobalData.getLatLng(), mMap.getMaxZoomLevel() - 2));
		searchPoi(GlobalData.getLatLng());
	}

	private void searchPoi(MyLatLng location) {
		showProgressDialog(getString(R.string.searching));
		mMap.searchPoi(location, mOnSearchResultListener);
	}

	/**
	 * Needs GlobalData to hold a car and a user, and mPosition to be a valid adapter index. The
	 * place's coordinates are converted with PositionUtil.bd09_To_Gcj02 and sent as floats.
	 */
	private void sendNavigation() {
		showProgressDialog(getString(R.string.operation_sending));
		String imei = GlobalData.getCar().imei;
		String uid = GlobalData.getUser().id;
		LocationResult location = (LocationResult) mAdapter.getItem(mPosition);
		Gps gps = PositionUtil.bd09_To_Gcj02(location.latLng.latitude,
				location.latLng.longitude);
		RequestApi.Device.sendNavigation(this, imei, uid, (float) gps.getWgLon(),
				(float) gps.getWgLat(), mSendNavigationObjectHttpResponseHandler);
	}

	@Override
	public void onMapReady() {
		if (GlobalData.getLatLng() != null) {
			location();
		} else {
			showProgressDialog(getString(R.string.obtaining_location));
			// Starts a location fix with options read from preferences. The callback stores the
			// result and its address in GlobalData before location() reads them.
			new MyLocation(this, new OnLocationListener() {
				@Override
				public void onLocationResult(MyLatLng result, String address) {
					closeProgressDialog();
					GlobalData.setLatLng(result);
					GlobalData.getLatLng().address = address;
					location();
				}
			}).onLocation(
					new SPUtil(this).getString("FLAG", ""),
					SharedPre.getInstance(this).getParseaddressoption(),
					SharedPre.getInstance(this).getGoogleKey());
			
		}
	}

	/**
	 * Bound to views through the annotation's ids, and the switch dispatches on the view's id.
	 */
	@OnClick({ 2131231266, 2131231274, 2131230804, 2131231469, 2131231292,
		2131231298, 2131230833 })
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.bt_remote_perple:
			showProgressDialog("数据加载中");
			// Fetches the share token first. On code 0 one specific package name uses the system
			// chooser and every other package uses the share dialog.
			RequestApi.User.getDeviceinfoDes(this, GlobalData.getCar().imei,
					new ObjectHttpResponseHandler<PackageModel<String>>() {
						@Override
						public void onSuccess(PackageModel<String> model) {
							closeProgressDialog();
							if (model.code == 0) {
								mShareEncrypt = model.data;
								try {
									if(MainApplication.getInstance().getPackageName()
											.equalsIgnoreCase("com.fennovel.hdit.xczs")){// 该包名使用系统分享
										openSystemShare();
									}else{
										openShareWindow();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								showToast("获取数据失败～");
							}
						}

						@Override
						public void onFailure(int statusCode, String message,
								Throwable error) {
							closeProgressDialog();
						}
					});
			break;
		case R.id.back:
			finish();
			break;
		case R.id.search_btn:
			// Clears any pending place before the search screen opens. Its choice comes back
			// through onActivityResult with code 100.
			mLocation = null;
			startActivity(SertchNearestActivity.class, 100);
			break;
		case R.id.opentmc:
			// Switches the button image and the map's traffic layer together and flips the flag
			// for the next tap.
			if (mIsOpenTmc) {
				mTmc.setBackgroundResource(R.drawable.tmc_open);
				mMap.openTmc();
				mIsOpenTmc = false;
			} else {
				mTmc.setBackgroundResource(R.drawable.tmc_close);
				mMap.closeTmc();
				mIsOpenTmc = true;
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 附近查询选择好位置后回调
		if (requestCode == 100 && resultCode == 100) {
			mLocation = new LocationResult();
			String keywords = data.getStringExtra("keywords");
			mSearchBtn.setText(keywords);
			MyLatLng location = new MyLatLng(data.getDoubleExtra("lat", 0), data
					.getDoubleExtra("lng", 0));
			mLocation.latLng = location;
			mLocation.address = data.getStringExtra("address");
			mLocation.keywords = keywords;
			// Searches around the picked place. The result listener then adds mLocation to the
			// list and moves the camera to it.
			searchPoi(location);
		}
	}

	@Override
	public void onNetworkRetryEvent() {
	}

	@Override
	public void onPause() {
		mMap.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mMap.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		mMap.onDestroy();
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Sends the share URL with the token as plain text through a chooser that opens every time.
	 */
	private void openSystemShare() {
		String urlstr = Constant.share_url_remote;
		urlstr = urlstr + mShareEncrypt;
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, urlstr);
		shareIntent.setType("text/plain");
		//设置分享列表的标题，并且每次都显示分享列表
		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_with)));
	}

	/**
	 * Each dialog item is matched by its text. The copy item puts the URL on the clipboard, and
	 * the other items share it through the matching ShareSDK platform with this activity as
	 * listener. The dialog is closed after every choice.
	 */
	private void openShareWindow() throws Exception {
		shareDialog = new ShareDialog(this,1);
		shareDialog
				.setCancelButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareDialog.dismiss();
					}
				});
		
		shareDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@TargetApi(11)
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> listitem = (HashMap<String, Object>) parent.getItemAtPosition(position);
				Platform.ShareParams sp = new Platform.ShareParams();
				String urlstr = Constant.share_url_remote;
				urlstr = urlstr + mShareEncrypt;
				LogUtil.e("lun", "+++++ url +++++: "+ urlstr);
				sp.setUrl(urlstr);
				sp.setTitleUrl(urlstr); // 标题的超链接
				sp.setTitle("分享您现在的位置");
				sp.setText("点我告诉我你现在的位置吧！！");
				sp.setImagePath(excIconPath("shareIcon.png"));
				sp.setShareType(4);
				if (listitem.get("ItemText").equals("复制链接")) {
					String copyurlstr = "分享您现在的位置:" + urlstr;
					ClipboardManager cmb = (ClipboardManager) getSystemService(RemoteNavigationActivity.this.CLIPBOARD_SERVICE);
					cmb.setPrimaryClip(ClipData.newPlainText("text", copyurlstr));
					showToast("复制成功！");
				} else {
					Platform plat = null;
					if (listitem.get("ItemText").equals("微信接人")) {
						plat = ShareSDK.getPlatform(Wechat.NAME);
					} else if (listitem.get("ItemText").equals("朋友圈接人")) {
						plat = ShareSDK.getPlatform(WechatMoments.NAME);
					} else if(listitem.get("ItemText").equals("QQ接人")){
						plat = ShareSDK.getPlatform(QQ.NAME);
					} else if(listitem.get("ItemText").equals("空间接人")){
						plat = ShareSDK.getPlatform(QZone.NAME);
					} else if(listitem.get("ItemText").equals("微博接人")){
						plat = ShareSDK.getPlatform(SinaWeibo.NAME);
						sp.setText("分享内容"+urlstr);
					}

					// 设置分享事件回调
					plat.setPlatformActionListener(RemoteNavigationActivity.this);
					// 执行图文分享
					plat.share(sp);
				}
				shareDialog.dismiss();
			}
		});
	}
	
	/**
	 * Writes the launcher icon as a PNG into the app's files directory on each call, replacing any
	 * earlier file. It returns the path even when the write failed.
	 */
	private String excIconPath(String fileName) {
		File fileDir = getFilesDir();
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		File file = new File(fileDir, fileName);
		// 通过得到资源获取一个bitmap对象
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				
		try {
			OutputStream output = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			output.flush();
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file.getAbsolutePath();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		handler.sendEmptyMessage(5);
	}

	/**
	 * Maps the platform name to codes 1 to 4 and routes it through handler, so the toast runs on
	 * the thread that created handler.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> map) {
		// 按平台提示分享成功
		if (platform.getName().equals(SinaWeibo.NAME)) {
            handler.sendEmptyMessage(1);
        }else if(platform.getName().equals(Wechat.NAME)){
        	handler.sendEmptyMessage(2);
        }else if(platform.getName().equals(WechatMoments.NAME)){
        	handler.sendEmptyMessage(3);
        }else if(platform.getName().equals(QQ.NAME)){
        	handler.sendEmptyMessage(4);
        }
		
	}

	/**
	 * Sends code 6 with the error message in obj. handler shows a fixed text and does not read
	 * obj.
	 */
	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		throwable.printStackTrace();
		Message m = new Message();
		m.what = 6;
		m.obj = throwable.getMessage();
		handler.sendMessage(m);
	}
}

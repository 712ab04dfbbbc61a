/*
 * Shows the settings screen for the selected car and keeps a set of alarm and video-upload
 * switches in step with the server. Each switch box has two listeners: a checked-change listener
 * that copies its state into one of the ischecked flags, and a click listener that sends that
 * state through enabledAlarmOrVideo. Because setChecked calls only the first, state applied from
 * code never sends a request. getAlarmAndVideoStatus loads the server values into the int status
 * fields and the boxes, enabledAlarmHandler rewrites them after a change, and both failure paths
 * put the boxes back from those status fields. Other rows open further screens, pick distance
 * units or the map type, or confirm clearing the download cache, alarms or tracks through one
 * shared dialog whose OK button comes back to onClick.
 */
package com.fennovel.app.modules.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennovel.app.Constant;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.MainApplication;
import com.fennovel.app.R;
import com.fennovel.app.common.C;
import com.fennovel.app.common.FileSizeUtil2;
import com.fennovel.app.common.FileUtil;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.AlarmSettingStatusEntity;
import com.fennovel.app.entitys.PackageModel;
import com.fennovel.app.modules.BaseFragment;
import com.fennovel.app.modules.device.CommandActivity;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.fennovel.app.protocol.ObjectHttpResponseHandler;
import com.fennovel.app.protocol.RequestApi;
import com.fennovel.app.views.AlertDialog;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;

/**
 * 设置
 */
public class SettingFragment extends BaseFragment implements OnClickListener{

	private static final String TAG = "SettingFragment";
	/**
	 * Set in onAttach only when the host is a MainActivity; the three clear dialogs in onClick are
	 * built on it, so under any other host it stays null.
	 */
	MainActivity mainActivity = null;
	View about_layout = null;
	View alarm_setting_layout = null;
	@ViewInject(R.id.alarm_layout)
	private View alarm_layout;
	View mMapSettingLayout = null;
	TextView mMapSettingTv = null;
	View alert_layout = null;
	@ViewInject(R.id.upload_video_cb)
	private CheckBox mUploadVideoCb;
	@ViewInject(R.id.fence_alert_cb)  //进入电子围栏
	private CheckBox mFenceAlertCb;
	@ViewInject(R.id.fence_alert_cb_exit)  //离开电子围栏
	private CheckBox fence_alert_cb_exit;
	@ViewInject(R.id.shake_alert_cb)
	private CheckBox mShakeAlertCb;
    private TextView mGoogleItem;
    private TextView mH5Item;
    /**
     * Which confirmation mDeleteDialog is showing: 0 clears the download cache, 1 the server
     * alarms, 2 the server tracks. It is read when that dialog's OK button reaches onClick.
     */
    private int mDialogType;
	/**
	 * Read from SharedPre each time the map dialog opens, to decide which of its two items is
	 * drawn as selected.
	 */
	private boolean mIsShowWebMap;

	View mHelpView = null;
	View mClearLayout = null;
	View mLanguageLayout = null;
	View mClearAlarmLayout = null;
	View mClearTraceLayout = null;

	TextView mCacheSize;

	/**
	 * One dialog field serves all three clear confirmations; each click replaces it, and the OK
	 * branch dismisses whichever one is current.
	 */
	AlertDialog mDeleteDialog;

	/**
	 * Created in onActivityCreated before initView attaches any listener that posts to it; it runs
	 * the 100 ms delayed box resets.
	 */
	private Handler mHandler;
	/**
	 * Last values the server reported or confirmed for each switch, 0 for off and anything else
	 * for on. They are changed only in the server response handlers, so the failure paths can
	 * restore the boxes from them.
	 */
	int rearviewMirrorAlarmStatus = 0;
	int uploadVideoStatus = 0;
	int geozoneAlarmStatus_out = 0;
	int geozoneAlarmStatus_in = 0;
	/**
	 * The three video values are taken from the server only while their parent alarm is on (see
	 * getAlarmHandler), so until then they keep the 0 given here.
	 */
	int uploadSosVideo = 0;
	int uploadGeoVideo = 0;
	int uploadCrashVideo = 0;
	/**
	 * Server openFlag for remote assistance; the remote assistance box is reset to it on every
	 * click, before the confirmation dialog appears.
	 */
	int remoteAssistance = 0;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof MainActivity){
        	mainActivity = (MainActivity) activity;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The stored FLAG value is read three times; "ar", "fa" and "iw" pick setting_fragment2,
		// and any other value, including no stored value, picks setting_fragment. Both layouts
		// need every id the fields below are bound to, since initView uses them with no check.
		if(!new SPUtil(getActivity()).getString("FLAG", "").equals("ar")
				&& !new SPUtil(getActivity()).getString("FLAG", "").equals("fa")
				&& !new SPUtil(getActivity()).getString("FLAG", "").equals("iw")) {
			return inflater.inflate(R.layout.setting_fragment, container, false);
		}else{
			return inflater.inflate(R.layout.setting_fragment2, container, false);
		}
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The handler must exist before initView attaches listeners that post to it, and
		// mCacheSize is only found in initView, so setCacheSize has to come after it.
		mHandler = new Handler();
		initView(getView());
		setCacheSize();
		updateRowVisibility();
	}

	@Override
	public void initNavigationBar() {
		getNavigation().setNavTitle(mLanguageUtil.getString("setting"));
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Coming back into view repeats the refresh: title, cache size, the switch states for the
		// current car, and which rows that car allows.
		if(!hidden){
			initNavigationBar();
			setCacheSize();
			getAlarmAndVideoStatus();
			updateRowVisibility();
		}
	}
    /**
     * Two independent rules: the command row needs a car whose getIsBatchSendIns is true, and the
     * driving behaviour, over-speed and three video-upload rows need the car's showSetting to
     * equal "1". With no car every row handled here is hidden, and each row's separate line view
     * is toggled with it.
     */
    private void updateRowVisibility(){
		if(GlobalData.getCar()!=null&&GlobalData.getCar().getIsBatchSendIns()){
			conmmand_layout.setVisibility(View.VISIBLE);
			conmmand_layout_line.setVisibility(View.VISIBLE);
		}else{
			conmmand_layout.setVisibility(View.GONE);
			conmmand_layout_line.setVisibility(View.GONE);
		}
		if(GlobalData.getCar()!=null&&GlobalData.getCar().showSetting!=null&&GlobalData.getCar().showSetting.equals("1")){
			drive_behavior.setVisibility(View.VISIBLE);
			drive_behavior_line.setVisibility(View.VISIBLE);

			upload_video_sos.setVisibility(View.VISIBLE);
			upload_video_sos_line.setVisibility(View.VISIBLE);

			upload_video_geofence.setVisibility(View.VISIBLE);
			upload_video_geofence_line.setVisibility(View.VISIBLE);

			upload_video_crash.setVisibility(View.VISIBLE);
			upload_video_crash_line.setVisibility(View.VISIBLE);

			over_speed_alert.setVisibility(View.VISIBLE);
			over_speed_alert_line.setVisibility(View.VISIBLE);

		}else{
			drive_behavior.setVisibility(View.GONE);
			drive_behavior_line.setVisibility(View.GONE);

			upload_video_sos.setVisibility(View.GONE);
			upload_video_sos_line.setVisibility(View.GONE);

			upload_video_geofence.setVisibility(View.GONE);
			upload_video_geofence_line.setVisibility(View.GONE);

			upload_video_crash.setVisibility(View.GONE);
			upload_video_crash_line.setVisibility(View.GONE);

			over_speed_alert.setVisibility(View.GONE);
			over_speed_alert_line.setVisibility(View.GONE);
		}

	}
	@ViewInject(R.id.unit)
	RelativeLayout unit;
	@ViewInject(R.id.setting_map_layout)
	RelativeLayout setting_map_layout;
	@ViewInject(R.id.unit_text)
	TextView unit_text;
	@ViewInject(R.id.language_text)
	private TextView language_text;/*语言*/
	@ViewInject(R.id.drive_behavior_cb)
	private CheckBox drive_behavior_cb;
	@ViewInject(R.id.sos_cb)
	private CheckBox sos_cb;
	@ViewInject(R.id.drive_behavior)
	private FrameLayout drive_behavior;
	@ViewInject(R.id.drive_behavior_line)
	private TextView drive_behavior_line;
	@ViewInject(R.id.over_speed_cb)
	private CheckBox over_speed_cb;
	@ViewInject(R.id.over_speed_alert)
	private FrameLayout over_speed_alert;
	@ViewInject(R.id.over_speed_alert_line)
	private TextView over_speed_alert_line;
	@ViewInject(R.id.over_speed_alert_tv)
	private TextView over_speed_alert_tv;
	@ViewInject(R.id.fence_alert_tv_exit)
	private TextView fence_alert_tv_exit;
	@ViewInject(R.id.fence_alert_tv)
	private TextView fence_alert_tv;
	@ViewInject(R.id.shake_alert_tv)
	private TextView shake_alert_tv;
	@ViewInject(R.id.upload_video)
	private RelativeLayout upload_video;
	@ViewInject(R.id.upload_video_sos)
	private RelativeLayout upload_video_sos;
	@ViewInject(R.id.upload_video_sos_cb)
	private CheckBox upload_video_sos_cb;
	@ViewInject(R.id.upload_video_sos_line)
	private TextView upload_video_sos_line;
	@ViewInject(R.id.upload_video_sos_tv)
	private TextView upload_video_sos_tv;
	@ViewInject(R.id.upload_video_geofence)
	private RelativeLayout upload_video_geofence;
	@ViewInject(R.id.upload_video_geofence_cb)
	private CheckBox upload_video_geofence_cb;
	@ViewInject(R.id.upload_video_geofence_line)
	private TextView upload_video_geofence_line;
	@ViewInject(R.id.upload_video_geofence_tv)
	private TextView upload_video_geofence_tv;
	@ViewInject(R.id.upload_video_crash)
	private RelativeLayout upload_video_crash;
	@ViewInject(R.id.upload_video_crash_cb)
	private CheckBox upload_video_crash_cb;
	@ViewInject(R.id.upload_video_crash_line)
	private TextView upload_video_crash_line;
	@ViewInject(R.id.upload_video_crash_tv)
	private TextView upload_video_crash_tv;
	@ViewInject(R.id.upload_video_line)
	private TextView upload_video_line;
	@ViewInject(R.id.upload_video_tv)
	private TextView upload_video_tv;
	@ViewInject(R.id.clear_text)
	private TextView clear_text;
	@ViewInject(R.id.help_text)
	private TextView help_text;
	@ViewInject(R.id.about_text)
	private TextView about_text;
	@ViewInject(R.id.drive_behavior_tv)
	private TextView drive_behavior_tv;
	@ViewInject(R.id.remote_assistance)
	private RelativeLayout remote_assistance;
	@ViewInject(R.id.remote_assistance_cb)
	private CheckBox remote_assistance_cb;
	@ViewInject(R.id.remote_assistance_line)
	private TextView remote_assistance_line;
	@ViewInject(R.id.remote_assistance_tv)
	private TextView remote_assistance_tv;
	@ViewInject(R.id.sos)
	private FrameLayout sos_layout;
	@ViewInject(R.id.sos_tv)
	private TextView sos_tv;
	@ViewInject(R.id.language)
	private RelativeLayout language;
	/**
	 * Server values for the driving, over-speed and SOS alarms, kept like the status fields above
	 * so the boxes can be restored from them.
	 */
	public int drive;
	public int overSpeed;
	private int sos;
	@ViewInject(R.id.map_tv)
	TextView map_tv;
	@ViewInject(R.id.unit_tv)
	TextView unit_tv;
	@ViewInject(R.id.alarm_command)
	private TextView alarm_command;
	@ViewInject(R.id.conmmand_layout)
	private View conmmand_layout;
	@ViewInject(R.id.conmmand_layout_line)
	private TextView conmmand_layout_line;

	private void initView(View rootView) {
		// The stored unit string is shown as is when it is "mi,mph" or "nmi,knot"; any other
		// value, including none, shows "km,km/h", the first entry of unit_arr.
		if(new SPUtil(getActivity()).getString("unit","").equals("mi,mph")){
			unit_text.setText("mi,mph");
		}else if(new SPUtil(getActivity()).getString("unit","").equals("nmi,knot")){
			unit_text.setText("nmi,knot");
		}else{
			unit_text.setText("km,km/h");
		}
		if(GlobalData.getCar()!=null&&GlobalData.getCar().getIsBatchSendIns()){
			conmmand_layout.setVisibility(View.VISIBLE);
			conmmand_layout_line.setVisibility(View.VISIBLE);
		}else{
			conmmand_layout.setVisibility(View.GONE);
			conmmand_layout_line.setVisibility(View.GONE);
		}

		map_tv.setText(mLanguageUtil.getString("setting_map_reverse_geocoding")); //地图逆地址解析
		unit_tv.setText(mLanguageUtil.getString("setting_unit")); //单位
		upload_video_sos_tv.setText(mLanguageUtil.getString("setting_sos_upload_video")); //sos报警上传视频
		upload_video_geofence_tv.setText(mLanguageUtil.getString("setting_fence_upload_video")); //电子围栏上传视频
		upload_video_crash_tv.setText(mLanguageUtil.getString("setting_collision_upload_video")); //碰撞上传视频
		language_text.setText(mLanguageUtil.getString("common_language_text"));
		sos_tv.setText(mLanguageUtil.getString("setting_sos_text")); //sos报警
		drive_behavior_tv.setText(mLanguageUtil.getString("setting_drive_text")); //驾驶行为
		over_speed_alert_tv.setText(mLanguageUtil.getString("setting_overspeed_alert")); //超速报警
		fence_alert_tv_exit.setText(mLanguageUtil.getString("setting_geo_fence_alert_out")); //离开电子围栏
		fence_alert_tv.setText(mLanguageUtil.getString("setting_geo_fence_alert_in")); //进入电子围栏
		shake_alert_tv.setText(mLanguageUtil.getString("setting_vibration_alarm")); //震动报警
		upload_video_tv.setText(mLanguageUtil.getString("setting_upload_video")); //异常行为上传视频
		alarm_command.setText(mLanguageUtil.getString("main_list_commond"));
		clear_text.setText(mLanguageUtil.getString("setting_clear_cache")); //清除缓存
		help_text.setText(mLanguageUtil.getString("setting_help")); //帮助
		about_text.setText(mLanguageUtil.getString("setting_about_text")); //关于
		about_layout = rootView.findViewById(R.id.about_layout);
		alarm_setting_layout = rootView.findViewById(R.id.fence_setting_layout);
	    mMapSettingLayout = rootView.findViewById(R.id.mapview_or_webview_layout);
		// The map-type row is set GONE whatever the map type; only its label text is filled, and
		// only in the google branch.
		mMapSettingLayout.setVisibility(View.GONE);
		mMapSettingTv = (TextView) rootView.findViewById(R.id.mapview_or_webview);
		alert_layout = findViewById(R.id.alert_layout);
		// With google maps the fence settings row is hidden and the map-type label shows the
		// current choice from SharedPre; other map types keep the fence row and the label's layout
		// text.
		if (Constant.MAP_TYPE.equalsIgnoreCase("google")) {
			alarm_setting_layout.setVisibility(View.GONE);

			String useH5 = "";
			if (SharedPre.getInstance(getActivity()).getUseWebview()) {
				useH5 = mLanguageUtil.getString("current_map_type_h5");
			} else {
				useH5 = mLanguageUtil.getString("current_map_type_google");
			}

			mMapSettingTv.setText(useH5);

		}

		mHelpView = rootView.findViewById(R.id.help_layout);
		mClearLayout = rootView.findViewById(R.id.clear);
		mLanguageLayout = rootView.findViewById(R.id.language);
		mClearAlarmLayout = rootView.findViewById(R.id.clearAlarm);
		mClearTraceLayout = rootView.findViewById(R.id.clearTrace);
		mCacheSize = (TextView) rootView.findViewById(R.id.cache_size);
		// The fragment itself handles these clicks in onClick by view id; mLanguageLayout and
		// language are both the R.id.language view.
		about_layout.setOnClickListener(this);
		alarm_setting_layout.setOnClickListener(this);
		alert_layout.setOnClickListener(this);
		mHelpView.setOnClickListener(this);
		mClearLayout.setOnClickListener(this);
		mLanguageLayout.setOnClickListener(this);
		mClearAlarmLayout.setOnClickListener(this);
		mClearTraceLayout.setOnClickListener(this);
		language.setOnClickListener(this);
		unit.setOnClickListener(this);
		setting_map_layout.setOnClickListener(this);

		mMapSettingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Each open builds a new dialog from switch_map_dialog, and mGoogleItem and
                // mH5Item are re-bound to that dialog's views.
                final AlertDialog vDialog = new AlertDialog(getMainActivity());
                vDialog.setContentView(R.layout.switch_map_dialog);

                mGoogleItem = (TextView) vDialog.findViewById(R.id.google_map_item);
                mH5Item = (TextView) vDialog.findViewById(R.id.h5_map_item);

                mIsShowWebMap = SharedPre.getInstance(getMainActivity())
                        .getUseWebview();
                // Only the web view case redraws the icons, H5 as selected and Google as normal;
                // otherwise the dialog keeps the icons from its layout.
                if (mIsShowWebMap) {
                    Drawable drawable = getResources().getDrawable(R.drawable.switch_map_selected);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//setCompoundDrawables needs the bounds set
                    mH5Item.setCompoundDrawables(drawable,null,null,null);
                    Drawable drawable1 = getResources().getDrawable(R.drawable.switch_map_normal);
                    drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                    mGoogleItem.setCompoundDrawables(drawable1,null,null,null);
                }

                // Picking either item closes the dialog, stores the choice in SharedPre and
                // updates the row label to match it.
                mGoogleItem.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        vDialog.dismiss();
                        SharedPre.getInstance(getMainActivity()).setUseWebview(false);
                        mMapSettingTv.setText(mLanguageUtil.getString("current_map_type_google"));
                    }
                });

				mH5Item.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						vDialog.dismiss();
						SharedPre.getInstance(getMainActivity()).setUseWebview(true);
						mMapSettingTv.setText(mLanguageUtil.getString("current_map_type_h5"));
					}
				});

                vDialog.show();
				
			}
		});

		alarm_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Alarm receive settings need a selected car; without one only a toast appears and
				// no screen opens.
				if (GlobalData.getCar() == null) {
					showToast(R.string.no_device);
					return;
				}
				Intent intent = new Intent(getMainActivity(), AlarmReceiveSettingActivity.class);
				startActivity(intent);
			}
		});
		conmmand_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// No car check here: the row is made visible only when GlobalData.getCar() is
				// non-null (see updateRowVisibility), and its imei is handed to CommandActivity in
				// the bundle.
				Bundle bundle = new Bundle();
				bundle.putString("imei",GlobalData.getCar().imei);
				startActivity(CommandActivity.class,bundle);
			}
		});
		// The box listeners are attached after this call; getAlarmHandler reads ischecked2, 4, 5
		// and 6 right after its setChecked calls, so it relies on those listeners being in place
		// by then.
		getAlarmAndVideoStatus();
		/**
		 * 异常行为上传视频
		 */
		mUploadVideoCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A click toggles the box and runs this callback before the click listener, so the
				// click listener below reads the new state from the flag.
				SettingFragment.this.ischecked = isChecked;
			}
		});
		mUploadVideoCb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sent as "uploadVideo" with "1" for on and "0" for off; the box already shows the
				// new state, and enabledAlarmHandler confirms or reverts it once the server
				// answers.
				if(ischecked){
					enabledAlarmOrVideo("uploadVideo","1");
					Log.e("test","66666");
				}else{
					enabledAlarmOrVideo("uploadVideo","0");
					Log.e("test","77777");
				}
			}
		});
		/**
		 * 进入电子围栏
		 */
		mFenceAlertCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingFragment.this.ischecked2 = isChecked;
			}
		});
		mFenceAlertCb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fence entry is sent as "geozoneAlarm_in"; its flag ischecked2 is also one of the
				// two that allow the geofence video switch.
				if(ischecked2){
					enabledAlarmOrVideo("geozoneAlarm_in","1");
					Log.e("test","66666");
				}else{
					enabledAlarmOrVideo("geozoneAlarm_in","0");
					Log.e("test","77777");
				}
			}
		});

		/**
		 * 震动报警
		 */
		mShakeAlertCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingFragment.this.ischecked3 = isChecked;
			}
		});
		mShakeAlertCb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The vibration box is sent as "rearviewMirrorAlarm"; a successful turn-off also
				// clears the abnormal-behaviour video switch in enabledAlarmHandler.
				if(ischecked3){
					enabledAlarmOrVideo("rearviewMirrorAlarm","1");
					Log.e("test","66666");
				}else{
					enabledAlarmOrVideo("rearviewMirrorAlarm","0");
					Log.e("test","77777");
				}
			}
		});
		/**
		 * 离开电子围栏
		 */
		fence_alert_cb_exit.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingFragment.this.ischecked4= isChecked;
			}
		});
		fence_alert_cb_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fence exit is sent as "geozoneAlarm_out"; either fence flag on is enough to
				// allow geofence video.
				if(ischecked4){
					enabledAlarmOrVideo("geozoneAlarm_out","1");
					Log.e("test","66666");
				}else{
					enabledAlarmOrVideo("geozoneAlarm_out","0");
					Log.e("test","77777");
				}
			}
		});
		/**
		 * sos警报
		 */
		sos_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingFragment.this.ischecked5 = isChecked;
			}
		});
		sos_cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ischecked5 also gates the SOS video switch, and a successful SOS turn-off clears
				// that video switch too.
				if(ischecked5){
					enabledAlarmOrVideo("sos","1");
					Log.e("test","66666");
				}else{
					enabledAlarmOrVideo("sos","0");
					Log.e("test","77777");
				}
			}
		});
		/**
		 *驾驶行为
		 */
		drive_behavior_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingFragment.this.ischecked6 = isChecked;
			}
		});
		drive_behavior_cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ischecked6 gates the crash video switch, and a successful turn-off clears it.
				if(ischecked6){
					enabledAlarmOrVideo("drive","1");
					Log.e("test","66666");
				}else{
					enabledAlarmOrVideo("drive","0");
					Log.e("test","77777");
				}
			}
		});
		/**
		 *超速报警
		 */
		over_speed_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingFragment.this.ischecked7 = isChecked;
			}
		});
		over_speed_cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(ischecked7){
					enabledAlarmOrVideo("overSpeed","1");
					Log.e("test","66666");
				}else{
					enabledAlarmOrVideo("overSpeed","0");
					Log.e("test","77777");
				}
			}
		});
		/**
		 *sos警报上传视频
		 */
		upload_video_sos_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingFragment.this.ischecked8 = isChecked;
			}
		});
		upload_video_sos_cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// SOS video may change only while the SOS box is on. Otherwise no request is sent;
				// 100 ms later the box is unchecked and a toast explains why, and that setChecked
				// resets ischecked8 through the listener without sending anything.
				if (ischecked5) {
					if (ischecked8) {
						enabledAlarmOrVideo("uploadSosVideo", "1");
						Log.e("test", "66666");
					} else {
						enabledAlarmOrVideo("uploadSosVideo", "0");
						Log.e("test", "77777");
					}
				}else{
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							upload_video_sos_cb.setChecked(false);
							showToast(mLanguageUtil.getString("upload_video_sos_disabled"));
						}
					}, 100);

				}

			}
		});
		/**
		 *围栏报警上传视频
		 */
		upload_video_geofence_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingFragment.this.ischecked9 = isChecked;
			}
		});
		upload_video_geofence_cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Either fence alarm on is enough: for example, entry off and exit on still sends
				// "uploadGeoVideo". With both off the box is reset after 100 ms, as for SOS video.
				if (ischecked2||ischecked4) {
					if(ischecked9){
						enabledAlarmOrVideo("uploadGeoVideo","1");
						Log.e("test","66666");
					}else{
						enabledAlarmOrVideo("uploadGeoVideo","0");
						Log.e("test","77777");
					}
				}else{
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							upload_video_geofence_cb.setChecked(false);
							showToast(mLanguageUtil.getString("upload_video_geofence_disabled"));
						}
					}, 100);

				}

			}
		});
		/**
		 *碰撞上传视频
		 */
		upload_video_crash_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingFragment.this.ischecked10 = isChecked;
			}
		});
		upload_video_crash_cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Crash video depends on the driving-behaviour box, ischecked6, and is reset the
				// same way when that is off.
				if (ischecked6) {
					if (ischecked10) {
						enabledAlarmOrVideo("uploadCrashVideo", "1");
						Log.e("test", "66666");
					} else {
						enabledAlarmOrVideo("uploadCrashVideo", "0");
						Log.e("test", "77777");
					}
				}else{
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							upload_video_crash_cb.setChecked(false);
							showToast(mLanguageUtil.getString("upload_video_crash_disabled"));
						}
					}, 100);

				}

			}
		});
		/**
		 *远程协助
		 */
		remote_assistance_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingFragment.this.ischecked11 = isChecked;
			}
		});
		remote_assistance_cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Puts the box back to the server value before asking, so it changes only after
				// the server agrees; this also resets ischecked11 to that old value. Example:
				// remoteAssistance is 0, the tap checks the box, this line unchecks it,
				// ischecked11 becomes false, the message asks to turn assistance on and OK sends
				// "1".
				remote_assistance_cb.setChecked(remoteAssistance!=0);
				AlertDialog mConfirmDialog = new AlertDialog(getActivity()).createDialog();
				if(!(ischecked11)){
					mConfirmDialog.setMsg(mLanguageUtil.getString("setting_car_remote_assistance_alert"));
				}else{
					mConfirmDialog.setMsg(mLanguageUtil.getString("setting_car_remote_assistance_off_alert"));
				}
				// Cancelling leaves the box and remoteAssistance unchanged; only OK sends the
				// request.
				mConfirmDialog.setOkOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						if(!(ischecked11)){
							enabledAlarmOrVideo("updateOpenFlag","1");
							Log.e("test","66666");
						}else{
							enabledAlarmOrVideo("updateOpenFlag","0");
							Log.e("test","77777");
						}
						mConfirmDialog.dismiss();

					}
				});
				mConfirmDialog.show();
			}
		});
	}
	/**
	 * Mirror of each box's checked state, kept by the checked-change listeners: ischecked is
	 * uploadVideo, 2 fence entry, 3 vibration, 4 fence exit, 5 SOS, 6 driving, 7 over-speed, 8 SOS
	 * video, 9 geofence video, 10 crash video, 11 remote assistance.
	 */
	boolean ischecked,ischecked2,ischecked3,ischecked4,ischecked5,
			ischecked6,ischecked7,ischecked8,ischecked9,ischecked10,ischecked11;

    private void setCacheSize() {
		// Sums the files under the download directory and formats the total; if measuring or
		// formatting throws, "0.00KB" is shown instead.
		File file = new File(C.invariant.DOWNLOAD_DIR);
		String cache;
		try {
			cache = FileSizeUtil2.getFormatSize(FileSizeUtil2.getFolderSize(file));
		} catch (Exception e) {
			e.printStackTrace();
			cache = "0.00KB";
		}
		mCacheSize.setText(cache);
	}
	/**
	 * Unit choices in dialog order; the chosen string itself is saved under "unit", and initView
	 * matches the same strings when reading it back.
	 */
	String[] unit_arr = {"km,km/h","mi,mph","nmi,knot"};
		@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_layout:
			startActivity(AboutActivity.class);
			break;
		case R.id.fence_setting_layout:
			if (GlobalData.getCar() == null) {
				showToast(R.string.no_fence_device);
				return;
			}
			startActivity(FenceListActivity.class);
			break;
		case R.id.alert_layout:
			if (GlobalData.getCar() == null) {
				showToast(R.string.no_device);
				return;
			}
			// Google and baidu open different alarm screens; any other map type does nothing on
			// this click.
			if (Constant.MAP_TYPE.equalsIgnoreCase("google")) {
				startActivity(AlarmActivity.class);
			} else if (Constant.MAP_TYPE.equalsIgnoreCase("baidu")) {
				startActivity(InlandAlarmActivity.class);
			}
			break;
		case R.id.help_layout:
			startActivity(HelpActivity.class);
			break;
		case R.id.clear:
			mDeleteDialog = new AlertDialog(mainActivity).createDialog();
			mDeleteDialog.setMsg(mLanguageUtil.getString("setting_sure_for_clear_cache"));
			mDeleteDialog.setOkOnClickListener(this);
			mDeleteDialog.show();
			// The type is read only when OK is clicked, so setting it after show() still takes
			// effect.
			mDialogType = 0;
			break;
		case R.id.clearAlarm:
			mDeleteDialog = new AlertDialog(mainActivity).createDialog();
			mDeleteDialog.setMsg(getString(R.string.sure_for_clear_alarm));
			mDeleteDialog.setOkOnClickListener(this);
			mDeleteDialog.show();
			mDialogType = 1;
			break;
		case R.id.clearTrace:
			// Clearing tracks later needs the car's imei, so the car is checked before the dialog
			// opens; clearing alarms sends no imei and has no such check.
			if (GlobalData.getCar() == null) {
				showToast(R.string.no_device);
				return;
			}
			mDeleteDialog = new AlertDialog(mainActivity).createDialog();
			mDeleteDialog.setMsg(getString(R.string.sure_for_clear_trace));
			mDeleteDialog.setOkOnClickListener(this);
			mDeleteDialog.show();
			mDialogType = 2;
			break;

		case R.id.language:
			startActivity(MultilingualAvtivity.class);
			break;

		case R.id.setting_map_layout:
			startActivity(ChooseMapActivity.class);
			break;
		case R.id.unit:
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
			builder.setItems(unit_arr,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped index into unit_arr, 0 to 2; the label and the stored
					// value change together.
					unit_text.setText(unit_arr[which]);
					new SPUtil(getActivity()).putString("unit",unit_arr[which]);
				}
			});
			builder.show();
			break;
			case R.id.ok:
				switch (mDialogType) {
					case 0:
						// Downloads are paused before their directory is deleted, and their
						// records removed only afterwards; a DbException from either call is
						// logged and the clearing goes on. initDir runs before setCacheSize
						// measures the folder again.
						mDeleteDialog.dismiss();
						try {
							DownloadManager.getIntance().pauseAll();
						} catch (DbException e) {
							e.printStackTrace();
						}
						FileUtil.deleteFile(new File(C.invariant.DOWNLOAD_DIR));
						MainApplication.getInstance().initDir();
						setCacheSize();
						try {
							DownloadManager.getIntance().delAll();
						} catch (DbException e) {
							e.printStackTrace();
						}
						break;
					case 1:
						mDeleteDialog.dismiss();
						// The result only produces a toast; nothing on this screen is updated.
						RequestApi.setting.clearAlertInfo(getMainActivity(),
								mClearAlarmInfoHandler());
						break;
					case 2:
						mDeleteDialog.dismiss();
						RequestApi.setting.deleteTraceByImei(getMainActivity(),
								GlobalData.getCar().imei, mClearTraceHandler());
						break;
					default:
						break;
				}
			break;
		default:
			break;
		}
	}
	/**
	 * Code 0 shows the success text, any other code shows the server's msg, and a failed request
	 * shows delete_failure; the alarm handler below behaves the same without the log line.
	 */
	@NonNull
    private ObjectHttpResponseHandler<PackageModel> mClearTraceHandler() {
        return new ObjectHttpResponseHandler<PackageModel>() {

            @Override
            public void onSuccess(PackageModel model) {
                if (model.code == 0) {
                    Log.d(TAG, "onSuccess: "+model.code);
                    showToast(mLanguageUtil.getString("ftp_delete_success"));
                } else {
                    showToast(model.msg);
                }
            }

            @Override
            public void onFailure(int code, String msg, Throwable error) {
                showToast(mLanguageUtil.getString("delete_failure"));
            }
        };
    }

    @NonNull
    private ObjectHttpResponseHandler<PackageModel> mClearAlarmInfoHandler() {
        return new ObjectHttpResponseHandler<PackageModel>() {

            @Override
            public void onSuccess(PackageModel model) {
                if (model.code == 0) {
                    showToast(mLanguageUtil.getString("ftp_delete_success"));
                } else {
                    showToast(model.msg);
                }
            }

            @Override
            public void onFailure(int code, String msg, Throwable error) {
                showToast(mLanguageUtil.getString("delete_failure"));
            }
        };
    }
	/**
	 * 获取推送状态
	 */
	private void getAlarmAndVideoStatus() {
		// Without a car no request is sent and the boxes keep their current state; otherwise the
		// progress dialog is closed by getAlarmHandler on both outcomes.
		if (GlobalData.getCar() == null) {
			return;
		}
		showProgressDialog(mLanguageUtil.getString("common_loading"),false);
		RequestApi.setting.getAlarmAndVideoStatus(getMainActivity(),
				GlobalData.getCar().imei,getAlarmHandler);
	}
	/**
	 * On code 0 the server values are stored and set on the boxes with the parent alarms first, so
	 * their listeners update ischecked2, 4, 5 and 6 before the video values are read. Each video
	 * value is taken only when its parent is on: sos 0 leaves ischecked5 false, and uploadSosVideo
	 * keeps its previous value, 0 at first.
	 */
	ObjectHttpResponseHandler getAlarmHandler = new ObjectHttpResponseHandler<PackageModel<AlarmSettingStatusEntity>>() {
		@Override
		public void onSuccess(final PackageModel<AlarmSettingStatusEntity> model) {
			closeProgressDialog();
			if (model.code == 0) {
				geozoneAlarmStatus_out = model.data.geozoneAlarm_out;
				geozoneAlarmStatus_in = model.data.geozoneAlarm_in;
				rearviewMirrorAlarmStatus = model.data.getRearviewMirrorAlarm();
				uploadVideoStatus = model.data.getUploadVideo();
				mFenceAlertCb.setChecked(geozoneAlarmStatus_in != 0);
				mShakeAlertCb.setChecked(rearviewMirrorAlarmStatus != 0);
				mUploadVideoCb.setChecked(uploadVideoStatus != 0);
				fence_alert_cb_exit.setChecked(geozoneAlarmStatus_out != 0);
				sos = model.data.sos;
				drive = model.data.drive;
				overSpeed = model.data.overSpeed;
				sos_cb.setChecked(sos!=0);
				drive_behavior_cb.setChecked(drive!=0);
				over_speed_cb.setChecked(overSpeed!=0);
				if(ischecked5){
					uploadSosVideo = model.data.uploadSosVideo;
				}
				if(ischecked2||ischecked4){
					uploadGeoVideo = model.data.uploadGeoVideo;
				}
				if(ischecked6){
					uploadCrashVideo = model.data.uploadCrashVideo;
				}
				upload_video_sos_cb.setChecked(uploadSosVideo !=0);
				upload_video_geofence_cb.setChecked(uploadGeoVideo !=0);
				upload_video_crash_cb.setChecked(uploadCrashVideo !=0);
				remoteAssistance = model.data.openFlag;
				remote_assistance_cb.setChecked(remoteAssistance !=0);

			} else {
				// A non-zero code shows the server message and leaves the boxes unchanged.
				showToast(model.msg);
			}
		}
		@Override
		public void onFailure(int code, String msg, Throwable error) {
			// The request failed, so every box is put back from the stored status values, which
			// also brings each ischecked flag back through the listeners.
			showToast(mLanguageUtil.getString("protocol_send_failure_and_error_code"));
			closeProgressDialog();
			mUploadVideoCb.setChecked(uploadVideoStatus !=0);
			mFenceAlertCb.setChecked(geozoneAlarmStatus_in !=0);
			mShakeAlertCb.setChecked(rearviewMirrorAlarmStatus !=0);
			fence_alert_cb_exit.setChecked(geozoneAlarmStatus_out !=0);
			sos_cb.setChecked(sos!= 0);
			drive_behavior_cb.setChecked(drive!=0);
			over_speed_cb.setChecked(overSpeed!=0);
			upload_video_sos_cb.setChecked(uploadSosVideo !=0);
			upload_video_geofence_cb.setChecked(uploadGeoVideo!=0);
			upload_video_crash_cb.setChecked(uploadCrashVideo!=0);
			remote_assistance_cb.setChecked(remoteAssistance!=0);

		}
	};
	private void enabledAlarmOrVideo(final String settingType, final String status) {
		// mSettingType is stored first so the handler can tell a remote assistance change from the
		// others. Without a car the failure path runs at once, which resets all boxes from the
		// stored values after 100 ms, as on a failed request.
		mSettingType = settingType;
		if (GlobalData.getCar() == null) {
			showToast(R.string.no_device);
			enabledAlarmHandler.onFailure(-1, null, null);
			return;
		}
		showProgressDialog("",false);
		RequestApi.setting.enabledAlarmOrVideo(getMainActivity(),
				GlobalData.getCar().imei,settingType,status,enabledAlarmHandler);
	}
	/** The switch of the request in flight; only "updateOpenFlag" changes remote assistance. */
	private String mSettingType;
	/**
	 * Answers every request from enabledAlarmOrVideo; only code 0 rewrites the whole screen from
	 * the ischecked flags, while codes 5021 and 5017 each turn off one switch and its stored
	 * value.
	 */
	ObjectHttpResponseHandler enabledAlarmHandler = new ObjectHttpResponseHandler<PackageModel<String>>() {
		@Override
		public void onSuccess(final PackageModel<String> model) {
			int code = model.code;
			String msg = model.msg;
			String data = model.data;
			Log.d("print", "onSuccess: "+code+";"+msg+";"+data);
			Log.e("test", "onSuccess: "+code+";"+msg+";"+data);
			if (code == 0) {
				closeProgressDialog();
				showToast(mLanguageUtil.getString("settiing_success"));
				// Instead of updating only the switch that was sent, every box and stored value is
				// rewritten from the current flags; only remote assistance, which its box does not
				// mirror until confirmed, goes by the switch that was sent.
				if(ischecked){
					mUploadVideoCb.setChecked(true);
					uploadVideoStatus = 1;
				}
				if(ischecked2){
					mFenceAlertCb.setChecked(true);
					geozoneAlarmStatus_in = 1;
				}
				if(ischecked3){
					rearviewMirrorAlarmStatus = 1;
					mShakeAlertCb.setChecked(true);
				}
				if(ischecked4){
					geozoneAlarmStatus_out = 1;
					fence_alert_cb_exit.setChecked(true);
				}
				if(ischecked5){
					sos = 1;
					sos_cb.setChecked(true);
				}
				if(ischecked6){
					drive = 1;
					drive_behavior_cb.setChecked(true);
				}
				if(ischecked7){
					overSpeed = 1;
					over_speed_cb.setChecked(true);
				}
				if(ischecked8){
					uploadSosVideo = 1;
					upload_video_sos_cb.setChecked(true);
				}
				if(ischecked9){
					uploadGeoVideo = 1;
					upload_video_geofence_cb.setChecked(true);
				}
				if(ischecked10){
					uploadCrashVideo = 1;
					upload_video_crash_cb.setChecked(true);
				}
				// The flag is copied first because remote_assistance_cb.setChecked(false) below
				// resets ischecked11 through its listener; reading the field again afterwards
				// would turn assistance straight back on.
				boolean openFlagSent = "updateOpenFlag".equals(mSettingType), assisted = ischecked11;
				if(openFlagSent && assisted){
					remoteAssistance = 0;
					remote_assistance_cb.setChecked(false);
				}
				// The off pass runs after the on pass, so a parent that is off wins over its video
				// switch. Example: SOS off with ischecked8 still true sets uploadSosVideo to 1
				// above, then the SOS branch sets it back to 0 and unchecks the box.
				if(!ischecked){
					mUploadVideoCb.setChecked(false);
					uploadVideoStatus = 0;
				}
				if(!ischecked2){
					mFenceAlertCb.setChecked(false);
					geozoneAlarmStatus_in = 0;
				}
				// Turning vibration off also clears the abnormal-behaviour video switch and its
				// stored value.
				if(!ischecked3){
					mShakeAlertCb.setChecked(false);
					rearviewMirrorAlarmStatus = 0;
					mUploadVideoCb.setChecked(false);
					uploadVideoStatus = 0;
				}
				if(!ischecked4){
					fence_alert_cb_exit.setChecked(false);
					geozoneAlarmStatus_out = 0;
				}
				if(!ischecked5){
					sos = 0;
					sos_cb.setChecked(false);
					uploadSosVideo = 0;
					upload_video_sos_cb.setChecked(false);

				}
				if(!ischecked6){
					drive = 0;
					drive_behavior_cb.setChecked(false);
					uploadCrashVideo = 0;
					upload_video_crash_cb.setChecked(false);
				}
				if(!ischecked7){
					overSpeed = 0;
					over_speed_cb.setChecked(false);
				}
				if(!ischecked8){
					uploadSosVideo = 0;
					upload_video_sos_cb.setChecked(false);
				}
				if(!ischecked9){
					uploadGeoVideo = 0;
					upload_video_geofence_cb.setChecked(false);
				}
				if(!ischecked10){
					uploadCrashVideo = 0;
					upload_video_crash_cb.setChecked(false);
				}
				if(openFlagSent && !assisted){
					remoteAssistance = 1;
					remote_assistance_cb.setChecked(true);
				}
				// Geofence video stays on only while at least one of the two fence alarms is on.
				if(!ischecked2&&!ischecked4){
					uploadGeoVideo = 0;
					upload_video_geofence_cb.setChecked(false);

				}

			} else if(code == 5021){
				// Code 5021 turns fence entry off and 5017 the abnormal-behaviour video, each with
				// its own localized message.
				mFenceAlertCb.setChecked(false);
				geozoneAlarmStatus_in = 0;
				closeProgressDialog();
				showToast(mLanguageUtil.getString("cm_ret_code_5021"));
			}else if(code == 5017){
				mUploadVideoCb.setChecked(false);
				uploadVideoStatus = 0;
				closeProgressDialog();
				showToast(mLanguageUtil.getString("cm_ret_code_5017"));
			}else{
				// Any other non-zero code shows the server message; the boxes keep the state the
				// user clicked them into.
				showToast(msg);
				closeProgressDialog();
			}
		}

		@Override
		public void onFailure(int code, String msg, Throwable error) {
			// The reset is posted 100 ms later, while the progress dialog is closed at once; each
			// setChecked also brings its ischecked flag back through the listeners.
			mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mUploadVideoCb.setChecked(uploadVideoStatus != 0);
				mFenceAlertCb.setChecked(geozoneAlarmStatus_in != 0);
				mShakeAlertCb.setChecked(rearviewMirrorAlarmStatus != 0);
				fence_alert_cb_exit.setChecked(geozoneAlarmStatus_out != 0);
				sos_cb.setChecked(sos != 0);
				drive_behavior_cb.setChecked(drive != 0);
				over_speed_cb.setChecked(overSpeed != 0);
				upload_video_sos_cb.setChecked(uploadSosVideo!= 0);
				upload_video_geofence_cb.setChecked(uploadGeoVideo != 0);
				upload_video_crash_cb.setChecked(uploadCrashVideo != 0);
				remote_assistance_cb.setChecked(remoteAssistance != 0);

			}
		}, 100);
			closeProgressDialog();
		}
	};

}

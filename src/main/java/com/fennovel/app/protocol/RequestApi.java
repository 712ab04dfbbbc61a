// Stands in for the app's missing API layer: every call is a form POST to HttpRequest.API_HOST + "/<Group>/<method>".
package com.fennovel.app.protocol;

import android.content.Context;

import com.fennovel.app.GlobalData;
import com.fennovel.app.common.HttpRequest;
import com.fennovel.app.common.TwoValues;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单字段名与 Java 参数名相同；登录后每个请求都带上 token（GlobalData 用户的 loginToken）。
 * 回复为 {"code":0,"msg":"","data":...}。
 */
public class RequestApi {

	/**
	 * Builds the form from name/value arguments taken two at a time, then hands it with the path
	 * to HttpRequest.httpPost against HttpRequest.API_HOST; the handler receives the reply. For
	 * example ("imei", "123", "cmd", "DVR,ON") yields the fields imei=123 and cmd=DVR,ON.
	 */
	private static void post(Context ctx, String path, ObjectHttpResponseHandler<?> handler, String... nameValues) {
		List<TwoValues<String, String>> params = new ArrayList<TwoValues<String, String>>();
		// The i + 1 bound skips a trailing name that has no value: with five values, the pairs at
		// 0 and 2 are added and index 4 is dropped. With no values the form holds at most the
		// token.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			// Values are not filtered, so a null argument reaches HttpRequest.httpPost unchanged.
			params.add(new TwoValues<String, String>(nameValues[i], nameValues[i + 1]));
		}
		// The token goes after the caller's fields, and only when GlobalData holds a user with a
		// non-null loginToken; login and the verification calls therefore go out without it unless
		// a user is already stored.
		if (GlobalData.getUser() != null && GlobalData.getUser().loginToken != null) {
			params.add(new TwoValues<String, String>("token", GlobalData.getUser().loginToken));
		}
		HttpRequest.httpPost(ctx, HttpRequest.API_HOST, path, params, handler);
	}

	/**
	 * Account, password and user-scoped calls, all posted under /User.
	 */
	public static class User {
		/** account、password 由调用方用 Des(Constant.DES_KEY) 加密 */
		public static void login(Context ctx, String account, String password, ObjectHttpResponseHandler<?> handler) {
			// LoginActivity reads the reply as PackageModel<UserInfo>, whose data supplies the id
			// and the loginToken.
			post(ctx, "/User/login", handler, "account", account, "password", password);
		}

		public static void checkEmail(Context ctx, String account, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/User/checkEmail", handler, "account", account);
		}

		public static void getRegisterVerify(Context ctx, String account, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/User/getRegisterVerify", handler, "account", account);
		}

		public static void sendEmailOrPhoneVaidCode(Context ctx, String account, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/User/sendEmailOrPhoneVaidCode", handler, "account", account);
		}

		/**
		 * Sends the account and the code as two plain fields, with no encryption applied here.
		 */
		public static void checkVerifyCode(Context ctx, String account, String code, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/User/checkVerifyCode", handler, "account", account, "code", code);
		}

		/** pwd 由调用方用 Des(Constant.DES_KEY) 加密 */
		public static void register(Context ctx, String account, String pwd, String code, ObjectHttpResponseHandler<?> handler) {
			// The password field is named pwd here, unlike login's password;
			// PasswordSettingActivity calls this in mode 1 with the phone and validCode extras.
			post(ctx, "/User/register", handler, "account", account, "pwd", pwd, "code", code);
		}

		/** pwd 由调用方用 Des(Constant.DES_KEY) 加密 */
		public static void resetPassword(Context ctx, String account, String pwd, String code, ObjectHttpResponseHandler<?> handler) {
			// Same three fields as register; PasswordSettingActivity uses it for every mode other
			// than 1.
			post(ctx, "/User/resetPassword", handler, "account", account, "pwd", pwd, "code", code);
		}

		/** oldPwd、newPwd 由调用方用 Des(Constant.DES_KEY) 加密 */
		public static void updatePassword(Context ctx, String oldPwd, String newPwd, ObjectHttpResponseHandler<?> handler) {
			// Sends no account or user id field; the user is known only through the token that
			// post appends, so without a stored loginToken the request carries no identity.
			// UpdatePwdActivity is the caller.
			post(ctx, "/User/updatePassword", handler, "oldPwd", oldPwd, "newPwd", newPwd);
		}

		public static void setUserInfo(Context ctx, String name, String email, String phone, ObjectHttpResponseHandler<?> handler) {
			// Name, email and phone go as three separate fields, with no checks applied here.
			post(ctx, "/User/setUserInfo", handler, "name", name, "email", email, "phone", phone);
		}

		public static void getLocation(Context ctx, String userId, String imei, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/User/getLocation", handler, "userId", userId, "imei", imei);
		}

		public static void getDeviceinfoDes(Context ctx, String imei, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/User/getDeviceinfoDes", handler, "imei", imei);
		}
	}

	/**
	 * Car and device calls under /Device, mostly keyed by userId and imei.
	 */
	public static class Device {
		/**
		 * LoginActivity calls this right after a successful login and reads data as List<Car>.
		 */
		public static void getCarList(Context ctx, String userId, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/Device/getCarList", handler, "userId", userId);
		}

		public static void addDeviceToUser(Context ctx, String userId, String plateNum, String deviceName, String imei, ObjectHttpResponseHandler<?> handler) {
			// Four string fields are sent in argument order; nothing is validated here.
			post(ctx, "/Device/addDeviceToUser", handler, "userId", userId, "plateNum", plateNum, "deviceName", deviceName, "imei", imei);
		}

		public static void editCarInfo(Context ctx, String userId, String carModels, String plateNum, String imei, String deviceName, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/Device/editCarInfo", handler, "userId", userId, "carModels", carModels, "plateNum", plateNum, "imei", imei, "deviceName", deviceName);
		}

		public static void unbindDevice(Context ctx, String imei, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/Device/unbindDevice", handler, "imei", imei);
		}

		public static void validateDevice(Context ctx, String userId, String imei, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/Device/validateDevice", handler, "userId", userId, "imei", imei);
		}

		public static void getFirwareList(Context ctx, String imeis, ObjectHttpResponseHandler<?> handler) {
			// imeis is sent as one field, exactly as the caller built it; post does not split it.
			post(ctx, "/Device/getFirwareList", handler, "imeis", imeis);
		}

		public static void getGeoZoneInfo(Context ctx, String userId, String imei, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/Device/getGeoZoneInfo", handler, "userId", userId, "imei", imei);
		}

		/** points 形如 "(lat,lng)" */
		public static void saveGeoZone(Context ctx, String userId, String imei, String mapType, String radius, String points, String geoType, ObjectHttpResponseHandler<?> handler) {
			// mapType, radius and geoType are strings, so callers format numbers themselves, e.g.
			// a radius of 200 is passed as "200".
			post(ctx, "/Device/saveGeoZone", handler, "userId", userId, "imei", imei, "mapType", mapType, "radius", radius, "points", points, "geoType", geoType);
		}

		public static void segmentByTime(Context ctx, String imei, String startTime, String endTime, ObjectHttpResponseHandler<?> handler) {
			// startTime and endTime are passed through as given; no date format is applied here.
			post(ctx, "/Device/segmentByTime", handler, "imei", imei, "startTime", startTime, "endTime", endTime);
		}

		public static void segmentPage(Context ctx, String imei, String page, String pageSize, ObjectHttpResponseHandler<?> handler) {
			// page and pageSize are strings, unlike Remote.getFileList, which takes ints and
			// converts them.
			post(ctx, "/Device/segmentPage", handler, "imei", imei, "page", page, "pageSize", pageSize);
		}

		public static void trackByTime(Context ctx, String imei, String startTime, String endTime, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/Device/trackByTime", handler, "imei", imei, "startTime", startTime, "endTime", endTime);
		}

		public static void sendNavigation(Context ctx, String imei, String userId, float lng, float lat, ObjectHttpResponseHandler<?> handler) {
			// Coordinates are floats turned into text with String.valueOf, e.g. 113.25f becomes
			// "113.25"; lng is sent before lat.
			post(ctx, "/Device/sendNavigation", handler, "imei", imei, "userId", userId, "lng", String.valueOf(lng), "lat", String.valueOf(lat));
		}
	}

	/**
	 * Device commands and media files under /Remote.
	 */
	public static class Remote {
		/** cmd：DVR,ON / REPLAY / FILELIST / WIFI,ON / WIFI,OFF / RealVideo,... */
		public static void sendCarPass(Context ctx, String imei, String cmd, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/Remote/sendCarPass", handler, "imei", imei, "cmd", cmd);
		}

		/** camera 1 内 2 外；mediaType 1 照片 2 视频 */
		public static void sendCommand(Context ctx, String imei, String userId, int camera, int mediaType, String seconds, String mcType, ObjectHttpResponseHandler<?> handler) {
			// camera and mediaType are ints turned into decimal text, so camera 2 with mediaType 1
			// sends camera=2 and mediaType=1; seconds and mcType go as given.
			post(ctx, "/Remote/sendCommand", handler, "imei", imei, "userId", userId, "camera", String.valueOf(camera), "mediaType", String.valueOf(mediaType), "seconds", seconds, "mcType", mcType);
		}

		public static void getResult(Context ctx, String imei, String resultId, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/Remote/getResult", handler, "imei", imei, "resultId", resultId);
		}

		public static void getFileList(Context ctx, String imei, String userId, int mediaType, int pageIdx, int pageSize, ObjectHttpResponseHandler<?> handler) {
			// The three ints are converted to decimal text, e.g. pageIdx 0 and pageSize 20 send
			// pageIdx=0 and pageSize=20.
			post(ctx, "/Remote/getFileList", handler, "imei", imei, "userId", userId, "mediaType", String.valueOf(mediaType), "pageIdx", String.valueOf(pageIdx), "pageSize", String.valueOf(pageSize));
		}

		public static void deleteFiles(Context ctx, String userId, String imei, String ids, String mediaType, String fileNames, ObjectHttpResponseHandler<?> handler) {
			// ids, mediaType and fileNames are each a single string; any joining of several
			// entries into them is done by the caller.
			post(ctx, "/Remote/deleteFiles", handler, "userId", userId, "imei", imei, "ids", ids, "mediaType", mediaType, "fileNames", fileNames);
		}

		public static void getVideoplaybackFiles(Context ctx, String imei, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/Remote/getVideoplaybackFiles", handler, "imei", imei);
		}
	}

	/**
	 * Two SIM-related calls under /Mall; both send their arguments as given.
	 */
	public static class Mall {
		public static void bundleDeviceSim(Context ctx, String imei, String sim, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/Mall/bundleDeviceSim", handler, "imei", imei, "sim", sim);
		}

		public static void getFlowQuery(Context ctx, String sim, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/Mall/getFlowQuery", handler, "sim", sim);
		}
	}

	public static class Message {
		public static void getMsgList(Context ctx, String imei, String userId, String type, String pageIdx, String pageSize, ObjectHttpResponseHandler<?> handler) {
			// All six fields are strings, paging values included, and go out in argument order.
			post(ctx, "/Message/getMsgList", handler, "imei", imei, "userId", userId, "type", type, "pageIdx", pageIdx, "pageSize", pageSize);
		}
	}

	/**
	 * Settings calls under /setting; the lowercase class name matches that path segment.
	 */
	public static class setting {
		public static void clearAlertInfo(Context ctx, ObjectHttpResponseHandler<?> handler) {
			// Sends no fields of its own; only the token, when present, reaches the server.
			post(ctx, "/setting/clearAlertInfo", handler);
		}

		public static void deleteAlertInfoById(Context ctx, String ids, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/deleteAlertInfoById", handler, "ids", ids);
		}

		public static void deleteTraceByImei(Context ctx, String imei, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/deleteTraceByImei", handler, "imei", imei);
		}

		public static void deleteSegmentBySegId(Context ctx, String ids, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/deleteSegmentBySegId", handler, "ids", ids);
		}

		public static void getAlarmAndVideoStatus(Context ctx, String imei, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/getAlarmAndVideoStatus", handler, "imei", imei);
		}

		public static void enabledAlarmOrVideo(Context ctx, String imei, String type, String status, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/enabledAlarmOrVideo", handler, "imei", imei, "type", type, "status", status);
		}

		public static void enabledAlarmOrVideo2(Context ctx, String imei, String alertType, String geozoneType, String isUploadVideo, ObjectHttpResponseHandler<?> handler) {
			// Posts to its own path with alertType, geozoneType and isUploadVideo, instead of
			// enabledAlarmOrVideo's type and status.
			post(ctx, "/setting/enabledAlarmOrVideo2", handler, "imei", imei, "alertType", alertType, "geozoneType", geozoneType, "isUploadVideo", isUploadVideo);
		}

		public static void GetAppSet(Context ctx, ObjectHttpResponseHandler<?> handler) {
			// Like clearAlertInfo, this sends only the token, when there is one.
			post(ctx, "/setting/GetAppSet", handler);
		}

		public static void SetAppSet(Context ctx, String id, String parentId, String configureId, ObjectHttpResponseHandler<?> handler) {
			// id, parentId and configureId go as three plain string fields.
			post(ctx, "/setting/SetAppSet", handler, "id", id, "parentId", parentId, "configureId", configureId);
		}

		public static void SetAppSetAll(Context ctx, String status, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/SetAppSetAll", handler, "status", status);
		}

		/** type：ADAS、CRASH、DRIVE、LED、OVERSPEED、SOS、SOUND、SHOCK */
		public static void getCarSettingStatus(Context ctx, String imei, String type, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/getCarSettingStatus", handler, "imei", imei, "type", type);
		}

		public static void enabledCarSettingStatus(Context ctx, String imei, String status, ObjectHttpResponseHandler<?> handler) {
			// The three enabledCarSettingStatus overloads share one path and differ only in their
			// fields: status alone; type and value; or type, value and option.
			post(ctx, "/setting/enabledCarSettingStatus", handler, "imei", imei, "status", status);
		}

		/** value 形如 "K=V,K=V" */
		public static void enabledCarSettingStatus(Context ctx, String imei, String type, String value, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/enabledCarSettingStatus", handler, "imei", imei, "type", type, "value", value);
		}

		public static void enabledCarSettingStatus(Context ctx, String imei, String type, String value, String option, ObjectHttpResponseHandler<?> handler) {
			// option is appended after value; otherwise the same as the three-field overload.
			post(ctx, "/setting/enabledCarSettingStatus", handler, "imei", imei, "type", type, "value", value, "option", option);
		}

		public static void getFenceAlarmList(Context ctx, String imei, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/getFenceAlarmList", handler, "imei", imei);
		}

		public static void deleteGeozone(Context ctx, String geoId, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/deleteGeozone", handler, "geoId", geoId);
		}

		public static void getGeozoneAlarmStatus(Context ctx, String imei, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/getGeozoneAlarmStatus", handler, "imei", imei);
		}

		public static void enabledGeozone(Context ctx, String imei, int enable, ObjectHttpResponseHandler<?> handler) {
			// enable is an int sent as decimal text, e.g. 1 becomes "1".
			post(ctx, "/setting/enabledGeozone", handler, "imei", imei, "enable", String.valueOf(enable));
		}

		/** points 形如 "(lat,lng)"，geoType 为 "circle" */
		public static void createNewFence(Context ctx, String points, String geoType, String geoName, String remark, String imei, String mapType, String radius, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/createNewFence", handler, "points", points, "geoType", geoType, "geoName", geoName, "remark", remark, "imei", imei, "mapType", mapType, "radius", radius);
		}

		public static void editFence(Context ctx, String points, String geoType, String geoName, String remark, String imei, String mapType, String radius, String fenceId, ObjectHttpResponseHandler<?> handler) {
			// Sends the same fields as createNewFence, in the same order, with fenceId added last.
			post(ctx, "/setting/editFence", handler, "points", points, "geoType", geoType, "geoName", geoName, "remark", remark, "imei", imei, "mapType", mapType, "radius", radius, "fenceId", fenceId);
		}

		public static void GetGeoSetInfo(Context ctx, String userId, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/GetGeoSetInfo", handler, "userId", userId);
		}

		public static void GetOrganize(Context ctx, String userId, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/GetOrganize", handler, "userId", userId);
		}

		public static void getOrgAndDevice(Context ctx, String userId, String keyword, ObjectHttpResponseHandler<?> handler) {
			// keyword is passed as given; this method does no trimming or encoding.
			post(ctx, "/setting/getOrgAndDevice", handler, "userId", userId, "keyword", keyword);
		}

		public static void GetDeviceByOrgId(Context ctx, String orgId, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/GetDeviceByOrgId", handler, "orgId", orgId);
		}

		/** imeis 为 "-1" 时只取消 cancelImeis 中的设备 */
		public static void SaveGeoAlarmSet(Context ctx, String status, String imeis, String fenceId, String cancelImeis, ObjectHttpResponseHandler<?> handler) {
			post(ctx, "/setting/SaveGeoAlarmSet", handler, "status", status, "imeis", imeis, "fenceId", fenceId, "cancelImeis", cancelImeis);
		}

		public static void getNewFunction(Context ctx, int versionCode, String appName, ObjectHttpResponseHandler<?> handler) {
			// versionCode is an int converted to text; appName is sent as given.
			post(ctx, "/setting/getNewFunction", handler, "versionCode", String.valueOf(versionCode), "appName", appName);
		}
	}
}

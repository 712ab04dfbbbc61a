/*
 * Public int switches for a vehicle's alarms and video uploads. Every switch can be read as a
 * field, and three of them can also be read through getters that return the same fields.
 */
package com.fennovel.app.entitys;

/**
 * 车辆的报警与上传视频开关（0 关，1 开），JSON 名即字段名
 */
public class AlarmSettingStatusEntity {
	public int geozoneAlarm; // 电子围栏报警（进入或离开任一开启）
	public int geozoneAlarm_in; // 进入电子围栏
	public int geozoneAlarm_out; // 离开电子围栏
	public int rearviewMirrorAlarm; // 震动报警
	public int uploadVideo; // 异常行为上传视频
	public int sos;
	public int drive; // 驾驶行为
	public int overSpeed; // 超速报警
	/**
	 * The three upload*Video switches have no getter, so they are read directly as fields.
	 */
	public int uploadSosVideo;
	public int uploadGeoVideo;
	public int uploadCrashVideo;
	public int openFlag; // 远程协助

	public int getGeozoneAlarm() {
		return geozoneAlarm;
	}

	public int getRearviewMirrorAlarm() {
		return rearviewMirrorAlarm;
	}

	public int getUploadVideo() {
		return uploadVideo;
	}
}

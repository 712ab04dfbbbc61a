package com.fennovel.app.entitys;

/**
 * 一个轨迹点（设备上报的 GPS 定位）
 */
public class Track {
	public double lat;
	public double lng;
	public int direction; // 方向角
	public double gpsSpeed; // km/h
	public String gpsTime;
}

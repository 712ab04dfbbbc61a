/*
 * Serializable trip segment whose coordinates are held both as text fields and as MyLatLng
 * objects; isCheck marks selection in a list and starts false.
 */
package com.fennovel.app.entitys;

import com.fennovel.map.MyLatLng;

import java.io.Serializable;

/**
 * 一段行程：起止时间、起止位置（经纬度为文本）、里程（米）、行驶时长（秒）
 */
public class Segment implements Serializable {
	public String id;
	public String startTime;
	public String endTime;
	public String startAddr;
	public String endAddr;
	public String startLat;
	public String startLng;
	public String endLat;
	public String endLng;
	public MyLatLng startLatLng;
	public MyLatLng endLatLng;
	public double distance; // 里程，米
	public int runTimeSecond; // 行驶时长，秒
	public boolean isCheck = false;
}

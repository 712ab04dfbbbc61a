/*
 * Serializable holder for one tracked device's position, speed, status, address and account
 * fields. The string fields given "" defaults stay non-null until overwritten, and
 * getIsBatchSendIns turns the text flag into a boolean.
 */
package com.fennovel.app.entitys;

import android.text.TextUtils;

import java.io.Serializable;

public class Car implements Serializable {

	public String id;
	public String plateNum = "";
	public String imei;
	public String devUUID = "";
	public String sim = "";
	public double lat;
	public double lng;
	public double gpsSpeed;
	public int status;
	public int acc;
	public String addres = "";
	public String lastTime = "";
	public String showSetting;
	public String time;
	public String type;
	public String deviceName;
	public String clientNbr;
	public String clientPwd;
	public String camNumber;
	public boolean expirationStr=true;
	public String openFlag;//开通状态
	public String createTime;//设备开通开始时间
	// 方向
	public int direction;
	// 车型
	public String carModels;
	public String mcType = "";
	public String isBatchSendIns; // 是否支持批量发指令 0不支持1支持
	public String isAdas; //adas开关
	public String permission;   //当前设备某个菜单的权限，0 表示禁止，1 表示允许
	
	public boolean getIsBatchSendIns(){
		// Null or empty text gives false without parsing; "1" gives true, any other integer gives
		// false, and non-numeric text throws NumberFormatException.
		return !TextUtils.isEmpty(isBatchSendIns)&&Integer.parseInt(isBatchSendIns) == 1;
	}

}

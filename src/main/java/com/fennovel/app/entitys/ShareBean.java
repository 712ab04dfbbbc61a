/*
 * Plain holder of a share request's imei, current time, valid hours and device number, with two
 * text renderings. Both put each value in double quotes, and a null field prints as the text null.
 */
package com.fennovel.app.entitys;

public class ShareBean {
	private String imei;
	// 当前时间
	private String curtime;
	// 有效时间
	private String validhour;
	// 设备号
	private String deviceNumber;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getCurtime() {
		return curtime;
	}

	public void setCurtime(String curtime) {
		this.curtime = curtime;
	}

	public String getValidhour() {
		return validhour;
	}

	public void setValidhour(String validhour) {
		this.validhour = validhour;
	}

	public String getDeviceNumber() {
		return deviceNumber;
	}

	public void setDeviceNumber(String deviceNumber) {
		this.deviceNumber = deviceNumber;
	}

	/**
	 * Uses only imei and curtime: imei "123" and curtime "t" give {imei:"123", curtime:"t"}. The
	 * keys are unquoted, so the result is not strict JSON.
	 */
	public String getRemotePeoperString() {
		return "{imei:\"" + imei + "\", curtime:\"" + curtime + "\"}";
	}

	@Override
	public String toString() {
		// Same layout as getRemotePeoperString, with validhour and deviceNumber appended.
		return "{imei:\"" + imei + "\", curtime:\"" + curtime + "\", validhour:\"" + validhour + "\", "
			+ "deviceNumber:\"" + deviceNumber + "\"}";
	}
}

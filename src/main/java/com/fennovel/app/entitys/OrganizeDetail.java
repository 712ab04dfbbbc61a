/*
 * Per-device row data within a group, all kept as strings, including the status flags.
 */
package com.fennovel.app.entitys;

/**
 * 分组内的设备
 */
public class OrganizeDetail {
	public String imei;
	public String deviceName;
	public String vehicleIcon;
	public String shutDownStatus;
	public String status;
	public String appFlag; // "0" 未激活或已过期
}

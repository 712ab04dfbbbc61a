/*
 * Push payload fields; statusName and devName default to empty strings rather than null.
 */
package com.fennovel.app.entitys;

/**
 * 推送的自定义消息：附加字段（JSON）为报警内容，message 为消息正文
 */
public class NotifiPushModel {
	public String message;
	public String pushTime; // UTC，yyyy-MM-dd HH:mm:ss
	public String statusName = "";
	public String devName = "";
	public String imei;
}

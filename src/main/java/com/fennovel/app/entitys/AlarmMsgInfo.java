package com.fennovel.app.entitys;

public class AlarmMsgInfo {
	public String userId; // 用户ID
	public String id; // 消息id
	public String alarmType; // 报警类型
	public String typeName; //报警名称
	public String pushTime; // 推送时间
	public String imei; // 发送数据的imei
	public String content; // 推送内容
	public String updationDate; // 修改时间
	public String createType; // 发送数据的设备类型
	public String status; // 车辆状态
	/**
	 * statusName and devName start as empty strings, unlike the other text fields, which stay null
	 * until set.
	 */
	public String statusName=""; // 车辆状态
	public int isRead; // 是否阅读过
	public int enableFlag; // 是否删除
	public String devName="";
	public boolean isCheck=false;

}

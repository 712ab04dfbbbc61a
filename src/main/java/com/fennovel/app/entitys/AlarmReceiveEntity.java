/*
 * Carries one alarm type's push-receive setting. id, parentId and value can only be read here,
 * while configureId, flag and appConfig have setters so callers can change them.
 */
package com.fennovel.app.entitys;

/**
 * 一种报警的推送接收设置：appConfig "1" 接收，"0" 不接收；flag 为要设置的值
 */
public class AlarmReceiveEntity {
	private String id;
	private String parentId;
	private String configureId;
	private String flag;
	private String appConfig;
	private String value; // 报警名称

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public String getConfigureId() {
		return configureId;
	}

	public void setConfigureId(String configureId) {
		this.configureId = configureId;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(String appConfig) {
		this.appConfig = appConfig;
	}

	public String getValue() {
		return value;
	}
}

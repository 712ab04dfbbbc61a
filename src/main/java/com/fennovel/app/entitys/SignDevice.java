/*
 * Serializable device id and status attached to a fence.
 */
package com.fennovel.app.entitys;

import java.io.Serializable;

/**
 * 围栏关联的设备
 */
public class SignDevice implements Serializable {
	public String imei;
	public String status;
}

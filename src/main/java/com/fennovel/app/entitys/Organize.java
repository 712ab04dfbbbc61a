/*
 * An organisation group with its id, name, total text and device list.
 */
package com.fennovel.app.entitys;

import java.util.List;

/**
 * 分组（组织）及其设备
 */
public class Organize {
	public String id;
	public String total;
	public String organizeName;
	public List<OrganizeDetail> devList;
}

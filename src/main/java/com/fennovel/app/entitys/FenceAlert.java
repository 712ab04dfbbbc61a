/*
 * Serializable circular fence with an id, a name, centre coordinates and a radius kept as text, so
 * it can travel in Bundles.
 */
package com.fennovel.app.entitys;

import java.io.Serializable;

/**
 * 车辆的一个圆形围栏
 */
public class FenceAlert implements Serializable {
	public String id;
	public String geoname;
	public double lat;
	public double lng;
	public String radius; // 米
}

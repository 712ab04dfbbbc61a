/*
 * Geozone wrapper whose geometry holds the centre points and the radius.
 */
package com.fennovel.app.entitys;

/**
 * 车辆的地理区域（geozone）
 */
public class GEOBean {
	public Geom geom;
}

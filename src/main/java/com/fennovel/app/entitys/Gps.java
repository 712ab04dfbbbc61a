/*
 * Immutable latitude and longitude pair; PositionUtil returns its converted coordinates in this
 * form.
 */
package com.fennovel.app.entitys;

/**
 * 一个经纬度点（度）
 */
public class Gps {
	private double wgLat;
	private double wgLon;

	public Gps(double wgLat, double wgLon) {
		this.wgLat = wgLat;
		this.wgLon = wgLon;
	}

	public double getWgLat() {
		return wgLat;
	}

	public double getWgLon() {
		return wgLon;
	}
}

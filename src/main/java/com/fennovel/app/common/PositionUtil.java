/*
 * Converts a BD-09 point to GCJ-02 by removing the fixed offset and then undoing a small
 * position-dependent scaling of the radius and the angle; the result is a Gps built as (latitude,
 * longitude).
 */
package com.fennovel.app.common;

import com.fennovel.app.entitys.Gps;

/**
 * 坐标系转换
 */
public class PositionUtil {
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	/**
	 * 百度坐标 (BD-09) 转 火星坐标 (GCJ-02)
	 */
	public static Gps bd09_To_Gcj02(double bd_lat, double bd_lon) {
		double x = bd_lon - 0.0065, y = bd_lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new Gps(z * Math.sin(theta), z * Math.cos(theta));
	}
}

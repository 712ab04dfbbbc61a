/*
 * Provides point interpolation and haversine distance so a vehicle marker can be moved in even
 * steps between two coordinates.
 */
package com.fennovel.app.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 两点之间按步长插值，供车辆平滑移动
 */
public class MoveSpeed {

	/**
	 * Earth's equatorial radius in meters, the WGS-84 value.
	 */
	private static final double EARTH_RADIUS = 6378137.0;

	/** x 为经度，y 为纬度 */
	public static class FYPoint {
		public double x;
		public double y;

		public FYPoint(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * from 到 to 之间每 step 米一个点：含起点，不含终点；distance 为两点距离（米）
	 */
	public static List<FYPoint> calcContinuityPoint(FYPoint from, FYPoint to, float step, float distance) {
		List<FYPoint> points = new ArrayList<FYPoint>();
		// Example: distance 25 and step 10 give count 3 and t = 0, 1/3, 2/3. A step of 0 or less,
		// or a distance of 0, yields just the start point. Interpolation is linear in degrees.
		int count = step > 0 ? (int) Math.ceil(distance / step) : 1;
		if (count < 1) {
			count = 1;
		}
		for (int i = 0; i < count; i++) {
			double t = (double) i / count;
			points.add(new FYPoint(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t));
		}
		return points;
	}

	/** 两点间的球面距离（米） */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// The haversine formula gives the central angle in radians, and multiplying by the radius
		// converts it to meters.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}
}

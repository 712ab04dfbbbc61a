/*
 * Centre points and a radius in metres, with the radius kept as a string.
 */
package com.fennovel.app.entitys;

import java.util.List;

/**
 * 区域的中心点和半径（米）
 */
public class Geom {
	public List<GeomPoint> point;
	public String radius;
}

/*
 * Serializable latitude and longitude of one fence point.
 */
package com.fennovel.app.entitys;

import java.io.Serializable;

/**
 * 围栏的一个点
 */
public class GeomPoint implements Serializable {
	public double lat;
	public double lng;
}

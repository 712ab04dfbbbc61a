/*
 * Plain latitude and longitude of the vehicle position used when setting a fence.
 */
package com.fennovel.app.entitys;

/**
 * 设置围栏时取的车辆位置
 */
public class CarFenceModel {
	public double lat;
	public double lng;
}

/*
 * Serializable record for one fence: its name, type and address, point list, radius, configured
 * devices, and map and camera settings.
 */
package com.fennovel.app.entitys;

import java.io.Serializable;
import java.util.List;

public class GEOBean_New implements Serializable {
	public String fenceId;
	public String fenName;
	public String type;
	public String addr;
	public String scale;
	public String createType;
	public List<GeomPoint> points;
	public double radius;
	public List<SignDevice> configureList;
	public String mapType;
	public int vedioLength;
	public String cameraType;
}

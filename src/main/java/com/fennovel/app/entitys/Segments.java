/*
 * The list of trip segments, under the field name segment.
 */
package com.fennovel.app.entitys;

import java.util.List;

/**
 * 行程列表
 */
public class Segments {
	public List<Segment> segment;
}

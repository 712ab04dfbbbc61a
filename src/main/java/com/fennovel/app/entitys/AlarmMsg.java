/*
 * Generic wrapper whose result list holds one page of items of type T.
 */
package com.fennovel.app.entitys;

import java.util.List;

/**
 * 报警消息的一页
 */
public class AlarmMsg<T> {
	public List<T> result;
}

/*
 * Generic page holder whose result list carries the items of type T.
 */
package com.fennovel.app.entitys;

import java.util.List;

/**
 * 分页列表数据：result 为本页的条目
 */
public class MsgInfo<T> {
    public List<T> result;
}

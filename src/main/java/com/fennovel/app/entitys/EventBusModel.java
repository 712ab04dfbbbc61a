/*
 * Generic event with an integer type code, an optional typed payload and a message; the constants
 * list the type codes the app defines.
 */
package com.fennovel.app.entitys;

public class EventBusModel<T> {
    // 处理通知前进入哪个可相应界面
    public static final int TYPE_NOTIFICATION = 0x1;
    public static final int TYPE_INFO_CENTER = 0x2;
    public static final int TYPE_WARRING = 0x3;
    public static final int TYPE_REF_CAR_LIST = 0x4;
    public static final int TYPE_REF_FLOW_LIST= 0x5;

    /**
     * Only type is set here; data and msg stay null until assigned.
     */
    public EventBusModel(int type) {
        this.type = type;
    }

    /**
     * 事件类型
     */
    public int type;

    /**
     * 事件实体
     */
    public T data;

    public String msg;
}

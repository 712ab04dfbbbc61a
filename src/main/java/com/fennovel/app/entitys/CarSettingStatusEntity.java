/*
 * One setting as a property name and its value, both kept as strings.
 */
package com.fennovel.app.entitys;

/**
 * 车辆设置的一项：属性名与其值（如 SOS_LEN=5）
 */
public class CarSettingStatusEntity {
    public String settingProperty;
    public String settingValue;
}

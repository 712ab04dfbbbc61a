/*
 * Data plan figures kept both as numbers for calculation and as preformatted strings for display,
 * including the expiry date.
 */
package com.fennovel.app.entitys;

/**
 * 流量套餐：总流量、剩余流量（MB）及显示文字
 */
public class FlowInfoModel {
    public String packageTitle;
    public int packageType;
    public int packageFlow;
    public int packageRemFlow;
    public String packageFlowStr;
    public String packageUseFlowStr;
    public String expiryDateStr;
}

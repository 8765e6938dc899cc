/*
 * Describes one showing as parsed from a schedule object: plan id, prices, hall, running time,
 * copy type and language, formatted times, fees, button state, and refund and rebooking texts.
 * Every value is a String, so prices, times and flags such as canRefund must be compared or parsed
 * as text by callers. Several fields start with a capital letter while their accessors take the
 * getHallName form, so the JavaBeans property name (hallName) differs in case from the field name
 * (HallName); a mapping that goes by field name sees the capitalised form. The class is
 * Serializable and its accessors do no checking.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 对应cinema_schedule元素里面的schedule对象
 */
public class Schedule implements Serializable {

    /**
     * Fixed at 1; changing it makes older serialized Schedule objects fail with
     * InvalidClassException when read.
     */
    private static final long serialVersionUID = 1L;

    private String plan_id;  //plan_id
    private String price;
    /**
     * price, priceMin and StandPric are separate strings with no link enforced between them;
     * compare them as numbers only after parsing, since as text "9" sorts after "10".
     */
    private String priceMin;  //票价（最小面额）
    private String priceMinSuffix;  //元/张
    private String StandPric;
    private String HallName; //放映厅名字
    private String HallNo; //放映厅号
    private String FeatureTime; //时长
    private String CopyType; //2D,3D等放映类型
    private String CopyLanguage; //语言
    private String timeFormat; //分时间
    private String timeFormat2; //时间
    private String extra_fee; //附加费用

    private String status; //对应btn的状态 ，可选

    private String btn; //btn的显示文字
    private String refundInfo; //退款文字
    private String refundTitle; //退款整体弹窗标题
    private String refundBody; //退款弹窗内容
    /**
     * Read as text, so test it with "1".equals(canRefund), which also handles null without an
     * exception.
     */
    private String canRefund; //对应btn的状态， 可退款为1
    private String change_txt1; //无座位图的改签
    private String change_txt2; //无座位图的改签
    private String label_txt; //打折文字
    private String TotalTime;

    public String getPriceMin() {
        return priceMin;
    }

    public void setPriceMin(String priceMin) {
        this.priceMin = priceMin;
    }

    public String getPriceMinSuffix() {
        return priceMinSuffix;
    }

    public void setPriceMinSuffix(String priceMinSuffix) {
        this.priceMinSuffix = priceMinSuffix;
    }

    public String getRefundInfo() {
        return refundInfo;
    }

    public void setRefundInfo(String refundInfo) {
        this.refundInfo = refundInfo;
    }

    public String getLabel_txt() {
        return label_txt;
    }

    public void setLabel_txt(String label_txt) {
        this.label_txt = label_txt;
    }

    public String getTimeFormat2() {
        return timeFormat2;
    }

    public void setTimeFormat2(String timeFormat2) {
        this.timeFormat2 = timeFormat2;
    }

    public String getExtra_fee() {
        return extra_fee;
    }

    public void setExtra_fee(String extra_fee) {
        this.extra_fee = extra_fee;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getPlan_id() {
        return plan_id;
    }

    public void setPlan_id(String plan_id) {
        this.plan_id = plan_id;
    }

    public String getHallName() {
        return HallName;
    }

    /**
     * Parameter and field differ only in the case of their first letter, so no this. qualifier is
     * needed; the other capitalised setters work the same way.
     */
    public void setHallName(String hallName) {
        HallName = hallName;
    }

    public String getHallNo() {
        return HallNo;
    }

    public void setHallNo(String hallNo) {
        HallNo = hallNo;
    }

    public String getFeatureTime() {
        return FeatureTime;
    }

    public void setFeatureTime(String featureTime) {
        FeatureTime = featureTime;
    }

    public String getTotalTime() {
        return TotalTime;
    }

    public void setTotalTime(String totalTime) {
        TotalTime = totalTime;
    }

    public String getCopyType() {
        return CopyType;
    }

    public void setCopyType(String copyType) {
        CopyType = copyType;
    }

    public String getCopyLanguage() {
        return CopyLanguage;
    }

    public void setCopyLanguage(String copyLanguage) {
        CopyLanguage = copyLanguage;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * The property name taken from these accessors is standPric, while the field is StandPric.
     */
    public String getStandPric() {
        return StandPric;
    }

    public void setStandPric(String standPric) {
        StandPric = standPric;
    }

    /**
     * Returns the raw status string, which is null when never set, so put the constant on the left
     * of any equals test.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBtn() {
        return btn;
    }

    public void setBtn(String btn) {
        this.btn = btn;
    }

    public String getRefundBody() {
        return refundBody;
    }

    public void setRefundBody(String refundBody) {
        this.refundBody = refundBody;
    }

    public String getCanRefund() {
        return canRefund;
    }

    public void setCanRefund(String canRefund) {
        this.canRefund = canRefund;
    }

    public String getRefundTitle() {
        return refundTitle;
    }

    public void setRefundTitle(String refundTitle) {
        this.refundTitle = refundTitle;
    }

    public String getChange_txt1() {
        return change_txt1;
    }

    public void setChange_txt1(String change_txt1) {
        this.change_txt1 = change_txt1;
    }

    public String getChange_txt2() {
        return change_txt2;
    }

    public void setChange_txt2(String change_txt2) {
        this.change_txt2 = change_txt2;
    }

}

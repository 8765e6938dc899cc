/*
 * Serializable bean of eleven String fields and a List of Card, each exposed through a plain
 * getter and setter, with no logic or validation.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;
import java.util.List;

public class CardToken implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances loadable as long as field changes stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Every value here is kept as a raw String; any parsing into numbers is left to callers, which
     * must also cope with null.
     */
    private String val;
    private String bal;
    private String card_no;
    private String card_id;
    private String unc;
    private String mobile;
    private String unit;
    private String unit_num;
    private String unit_val;
    private String coupon_num;
    private String coupon_val;
    /**
     * Null until setList is called; the list is stored and returned as the same reference without
     * copying, so changes a caller makes to it show up here too.
     */
    private List<Card> list;

    public String getCoupon_val() {
        return coupon_val;
    }

    public void setCoupon_val(String coupon_val) {
        this.coupon_val = coupon_val;
    }

    public String getCoupon_num() {

        return coupon_num;
    }

    public void setCoupon_num(String coupon_num) {
        this.coupon_num = coupon_num;
    }

    public String getUnit_val() {
        return unit_val;
    }

    public void setUnit_val(String unit_val) {
        this.unit_val = unit_val;
    }

    public String getUnit_num() {
        return unit_num;
    }

    public void setUnit_num(String unit_num) {
        this.unit_num = unit_num;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnc() {
        return unc;
    }

    public void setUnc(String unc) {
        this.unc = unc;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getBal() {
        return bal;
    }

    public void setBal(String bal) {
        this.bal = bal;
    }

    public String getCard_no() {
        return card_no;
    }

    public void setCard_no(String card_no) {
        this.card_no = card_no;
    }

    public String getCard_id() {
        return card_id;
    }

    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public List<Card> getList() {
        return list;
    }

    public void setList(List<Card> list) {
        this.list = list;
    }
}

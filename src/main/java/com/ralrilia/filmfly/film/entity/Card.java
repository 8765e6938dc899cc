/*
 * Holds one cinema card (影城卡) as a read-only record of strings: ids, name, type, bound mobile,
 * balance, unit and coupon counts and values, and an expiry text. It has no setters or constructor
 * arguments, so its fields can be filled only by reflection or deserialization. It implements
 * Serializable, so whole cards can be passed between screens.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 影城卡
 */
public class Card implements Serializable {

    /**
     * A fixed serial version keeps serialized cards readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String card_id;
    private String card_no;
    private String card_name;
    private String card_type;
    private String card_mobile;
    /**
     * Kept as a string like the other amounts, so callers parse it before doing arithmetic.
     */
    private String balance;
    private String unit;
    private String unit_num;
    private String unit_val;
    private String coupon_num;
    private String coupon_val;
    private String expired_txt;

    public String getCard_id() {
        return card_id;
    }

    public String getCard_no() {
        return card_no;
    }

    public String getCard_name() {
        return card_name;
    }

    public String getCard_type() {
        return card_type;
    }

    public String getCard_mobile() {
        return card_mobile;
    }

    public String getBalance() {
        return balance;
    }

    public String getUnit() {
        return unit;
    }

    public String getUnit_num() {
        return unit_num;
    }

    public String getUnit_val() {
        return unit_val;
    }

    public String getCoupon_num() {
        return coupon_num;
    }

    public String getCoupon_val() {
        return coupon_val;
    }

    public String getExpired_txt() {
        return expired_txt;
    }
}

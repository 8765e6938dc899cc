/*
 * One top-up amount choice: title, fee to pay, discount, discount label and a manual field, all
 * strings without setters. It is Serializable, so a chosen option can be put in a Bundle or
 * Intent.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 充值金额选项
 */
public class ChargeOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String pay_fee;
    private String discount;
    private String discount_title;
    private String manual;

    public String getTitle() {
        return title;
    }

    public String getPay_fee() {
        return pay_fee;
    }

    public String getDiscount() {
        return discount;
    }

    public String getDiscount_title() {
        return discount_title;
    }

    public String getManual() {
        return manual;
    }
}

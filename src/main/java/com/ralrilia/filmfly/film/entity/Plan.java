/*
 * One showing in the cinema list: plan id, time, price and copytype, all strings. It is
 * Serializable, so a chosen showing can be passed to another screen.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 影院列表里的一个场次
 */
public class Plan implements Serializable {

    private static final long serialVersionUID = 1L;

    private String plan_id;
    private String time;
    private String price;
    private String copytype;

    public String getPlan_id() {
        return plan_id;
    }

    public String getTime() {
        return time;
    }

    public String getPrice() {
        return price;
    }

    public String getCopytype() {
        return copytype;
    }
}

/*
 * One concession item with id, title, logo, selling price and sku from the reply, plus an int num.
 * num is the only settable field; it starts at 0 for each item loaded and is changed locally.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 卖品
 */
public class Sale implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String logo;
    private String price_sell;
    private String sku;
    private int num;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLogo() {
        return logo;
    }

    public String getPrice_sell() {
        return price_sell;
    }

    public String getSku() {
        return sku;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}

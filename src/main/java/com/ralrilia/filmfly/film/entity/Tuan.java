/*
 * Holds one group-buy offer from a JSON tuan object: id, title, sale and standard price, sold text
 * and logo, all as Strings with plain accessors. It is Serializable with serialVersionUID fixed at
 * 1, so its serialized form stays readable as long as that number is kept.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 对应JSON里面的tuan对象
 */
public class Tuan implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id; //团购id
    private String title; //团购标题
    /**
     * Both prices are text; compare them as numbers only after parsing, since as text "100" sorts
     * before "99".
     */
    private String price_sell; //拼团价
    private String price_standard; //原价
    private String sold_info; //已售信息
    private String logo; //图标

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice_sell() {
        return price_sell;
    }

    public void setPrice_sell(String price_sell) {
        this.price_sell = price_sell;
    }

    public String getPrice_standard() {
        return price_standard;
    }

    public void setPrice_standard(String price_standard) {
        this.price_standard = price_standard;
    }

    public String getSold_info() {
        return sold_info;
    }

    public void setSold_info(String sold_info) {
        this.sold_info = sold_info;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}

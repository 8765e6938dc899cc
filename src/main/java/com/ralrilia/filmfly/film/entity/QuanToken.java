/*
 * Holds the token of the quan request: a list of Quan items and a text reason for when coupons
 * cannot be used. Both stay null until set.
 */
package com.ralrilia.filmfly.film.entity;

import java.util.List;

/**
 * 对应/quan接口里面的Token字段
 */
public class QuanToken {

    private List<Quan> list; //代金券价格合集
    private String unavailable; //优惠券不可用原因

    public String getUnavailable() {
        return unavailable;
    }

    public void setUnavailable(String unavailable) {
        this.unavailable = unavailable;
    }

    public List<Quan> getList() {
        return list;
    }

    public void setList(List<Quan> list) {
        this.list = list;
    }
}

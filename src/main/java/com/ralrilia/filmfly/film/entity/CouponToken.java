/*
 * Data part of the coupon (红包) list reply, holding only the Coupon list.
 */
package com.ralrilia.filmfly.film.entity;

import java.util.List;

/**
 * 对应红包列表接口的data
 */
public class CouponToken {

    private List<Coupon> list;

    public List<Coupon> getList() {
        return list;
    }
}

/*
 * Order as the server returns it after creation: its id and total fee, both strings; callers reach
 * it through OrderToken.getOrder.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 创建的订单
 */
public class Order implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String total_fee;

    public String getId() {
        return id;
    }

    public String getTotal_fee() {
        return total_fee;
    }
}

/*
 * Data part of the concession list reply, holding only the Sale list.
 */
package com.ralrilia.filmfly.film.entity;

import java.util.List;

/**
 * 对应卖品列表接口的data
 */
public class SaleToken {

    private List<Sale> list;

    public List<Sale> getList() {
        return list;
    }
}

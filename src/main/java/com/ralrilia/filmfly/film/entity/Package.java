/*
 * Holds one group-buy package item's title, count and price as strings, exposing only getters;
 * Upgrade reuses these same fields.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 团购的套餐内容
 */
public class Package implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    /**
     * Count and price are kept as text, not numbers.
     */
    private String count;
    private String price;

    public String getTitle() {
        return title;
    }

    public String getCount() {
        return count;
    }

    public String getPrice() {
        return price;
    }
}

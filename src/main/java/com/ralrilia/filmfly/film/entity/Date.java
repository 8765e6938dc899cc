/*
 * One schedule day: a date value and its display text. The class name clashes with java.util.Date,
 * so files using both must qualify one.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 影院排期的一天
 */
public class Date implements Serializable {

    private static final long serialVersionUID = 1L;

    private String date;
    private String date_show;

    public String getDate() {
        return date;
    }

    public String getDate_show() {
        return date_show;
    }
}

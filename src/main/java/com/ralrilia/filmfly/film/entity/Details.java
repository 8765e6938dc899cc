/*
 * One two-column row of group-buy details; char1 and char2 hold the first and second column texts.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 团购详情的一行(两列)
 */
public class Details implements Serializable {

    private static final long serialVersionUID = 1L;

    private String char1;
    private String char2;

    public String getChar1() {
        return char1;
    }

    public String getChar2() {
        return char2;
    }
}

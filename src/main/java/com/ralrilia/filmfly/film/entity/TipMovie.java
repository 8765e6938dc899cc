/*
 * A Movie paired with a name used as its tip; the Movie field and its getter are spelled moview.
 */
package com.ralrilia.filmfly.film.entity;

/**
 * 带提示的影片
 */
public class TipMovie {

    private String name;
    private Movie moview;

    public String getName() {
        return name;
    }

    public Movie getMoview() {
        return moview;
    }
}

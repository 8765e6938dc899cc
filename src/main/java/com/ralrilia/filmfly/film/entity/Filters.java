/*
 * One titled group of cinema filters holding its FilterList choices; CinemaToken carries a list of
 * these groups.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 影院筛选的一组
 */
public class Filters implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private List<FilterList> list;

    public String getTitle() {
        return title;
    }

    public List<FilterList> getList() {
        return list;
    }
}

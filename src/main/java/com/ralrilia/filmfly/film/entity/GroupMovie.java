/*
 * Upcoming movies grouped by month: the group's name and its Movie list.
 */
package com.ralrilia.filmfly.film.entity;

import java.util.List;

/**
 * 即将上映按月分组
 */
public class GroupMovie {

    private String name;
    private List<Movie> list;

    public String getName() {
        return name;
    }

    public List<Movie> getList() {
        return list;
    }
}

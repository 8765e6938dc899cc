/*
 * Labelled group of cinema schedules holding its Schedule list; the field and its getter are
 * spelled lable.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 影院排期分组
 */
public class GroupSchedule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String lable;
    private List<Schedule> list;

    public String getLable() {
        return lable;
    }

    public List<Schedule> getList() {
        return list;
    }
}

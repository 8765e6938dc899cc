/*
 * Holds data that Gson fills by field name, so the snake_case fields must match the JSON keys
 * exactly. Being Serializable, it can be passed in a fragment Bundle.
 */
package com.ralrilia.filmfly.activities.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 活动列表里的一个活动
 */
public class Hot implements Serializable {

    /**
     * A fixed ID keeps serialized copies readable after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String cat_title;
    private String android;
    private String type;
    private String start_time;
    private List<Intro> intro;

    public String getTitle() {
        return title;
    }

    public String getCat_title() {
        return cat_title;
    }

    public String getAndroid() {
        return android;
    }

    public String getType() {
        return type;
    }

    public String getStart_time() {
        return start_time;
    }

    public List<Intro> getIntro() {
        return intro;
    }
}

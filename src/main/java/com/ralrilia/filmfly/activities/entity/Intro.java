/*
 * Holds one name/value pair of an activity's description; Gson fills it, and it is serialized
 * together with its Hot.
 */
package com.ralrilia.filmfly.activities.entity;

import java.io.Serializable;

/**
 * 活动的一条说明(名称:内容)
 */
public class Intro implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

/*
 * One city with id, name and fletter. id and name have setters, so a City can also be built by
 * hand, while fletter is read-only.
 */
package com.ralrilia.filmfly.main.entity;

import java.io.Serializable;

/**
 * 城市
 */
public class City implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String fletter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFletter() {
        return fletter;
    }
}

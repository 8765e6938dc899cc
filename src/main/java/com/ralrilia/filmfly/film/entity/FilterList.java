/*
 * One cinema filter choice, such as a district or brand, with id, display name, param_key and
 * fletter, all strings without setters.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 影院筛选的一项(区域或品牌)
 */
public class FilterList implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String param_key;
    private String fletter;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParam_key() {
        return param_key;
    }

    public String getFletter() {
        return fletter;
    }
}

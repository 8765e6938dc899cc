/*
 * A refund option: id, display name, and an info text with its own info_color string, which the
 * caller must turn into a colour.
 */
package com.ralrilia.filmfly.my.entity;

/**
 * 退款方式
 */
public class Method {

    private String id;
    private String name;
    private String info;
    private String info_color;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public String getInfo_color() {
        return info_color;
    }
}

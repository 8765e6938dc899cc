/*
 * A refund reason: an id and the name shown for it.
 */
package com.ralrilia.filmfly.my.entity;

/**
 * 退款原因
 */
public class Reason {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

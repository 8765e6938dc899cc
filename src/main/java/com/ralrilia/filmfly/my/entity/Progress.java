/*
 * One step of a refund's progress: a title, its info and a done flag kept as a string.
 */
package com.ralrilia.filmfly.my.entity;

/**
 * 退款进度的一步
 */
public class Progress {

    private String title;
    private String info;
    private String done;

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getDone() {
        return done;
    }
}

/*
 * One trailer with title, play url, cover, duration and hits, plus four share_ fields giving the
 * title, intro, picture and url for sharing it. All fields are strings without setters, so values
 * come only from deserialization. It is Serializable so it can be handed to another screen.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 预告片
 */
public class Video implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String url;
    private String cover;
    private String duration;
    private String hits;
    private String share_title;
    private String share_intro;
    private String share_pic;
    private String share_url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getCover() {
        return cover;
    }

    public String getDuration() {
        return duration;
    }

    public String getHits() {
        return hits;
    }

    public String getShare_title() {
        return share_title;
    }

    public String getShare_intro() {
        return share_intro;
    }

    public String getShare_pic() {
        return share_pic;
    }

    public String getShare_url() {
        return share_url;
    }
}

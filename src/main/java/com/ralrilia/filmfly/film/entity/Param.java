/*
 * Bundles identifier strings for a movie, cinema, review, event and discover entry, plus a url,
 * all as plain Strings with no checks. Fields left unset read as null, so a caller must test for
 * null before using one; nothing requires any of them to be set.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

public class Param implements Serializable {

    /**
     * Keep at 1 so that earlier serialized Param objects can still be read.
     */
    private static final long serialVersionUID = 1L;

    private String movie_id;
    private String cinema_id;
    private String review_id;
    private String event_id;
    private String discover_id;
    private String url;

    public String getMovie_id() {
        return movie_id;
    }

    public void setMovie_id(String movie_id) {
        this.movie_id = movie_id;
    }

    public String getCinema_id() {
        return cinema_id;
    }

    public void setCinema_id(String cinema_id) {
        this.cinema_id = cinema_id;
    }

    public String getReview_id() {
        return review_id;
    }

    public void setReview_id(String review_id) {
        this.review_id = review_id;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public String getDiscover_id() {
        return discover_id;
    }

    public void setDiscover_id(String discover_id) {
        this.discover_id = discover_id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


}

/*
 * One of the member's own reviews: the film's title, cover, genres, intro and versions beside the
 * review text, rates, comment count, time and votes. Every value is a string, counts included.
 * Only votes and has_voted have setters, so these two are the only fields that can change after
 * the object is filled.
 */
package com.ralrilia.filmfly.my.entity;

/**
 * 我的影评
 */
public class ReViewMine {

    private String review_id;
    private String movie_title;
    private String movie_cover;
    private String movie_genres;
    private String movie_short_intro;
    private String movie_versions;
    private String content;
    private String rates;
    private String comments;
    private String pub_time;
    private String votes;
    private String has_voted;

    public String getReview_id() {
        return review_id;
    }

    public String getMovie_title() {
        return movie_title;
    }

    public String getMovie_cover() {
        return movie_cover;
    }

    public String getMovie_genres() {
        return movie_genres;
    }

    public String getMovie_short_intro() {
        return movie_short_intro;
    }

    public String getMovie_versions() {
        return movie_versions;
    }

    public String getContent() {
        return content;
    }

    public String getRates() {
        return rates;
    }

    public String getComments() {
        return comments;
    }

    public String getPub_time() {
        return pub_time;
    }

    public String getVotes() {
        return votes;
    }

    /**
     * Takes the new count as a string; nothing here parses or checks it, so the caller must keep
     * votes and has_voted in step.
     */
    public void setVotes(String votes) {
        this.votes = votes;
    }

    public String getHas_voted() {
        return has_voted;
    }

    public void setHas_voted(String has_voted) {
        this.has_voted = has_voted;
    }
}

/*
 * One movie review with id, author nick and avatar, rates, content, comments, publish time, stamp,
 * votes and has_voted, all strings. Only votes and has_voted have setters, so a screen can update
 * them after a vote without reloading the review.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 影评
 */
public class ReView implements Serializable {

    private static final long serialVersionUID = 1L;

    private String review_id;
    private String member_nick;
    private String member_avatar;
    private String rates;
    private String content;
    private String comments;
    private String pub_time;
    private String stamp;
    private String votes;
    private String has_voted;

    public String getReview_id() {
        return review_id;
    }

    public String getMember_nick() {
        return member_nick;
    }

    public String getMember_avatar() {
        return member_avatar;
    }

    public String getRates() {
        return rates;
    }

    public String getContent() {
        return content;
    }

    public String getComments() {
        return comments;
    }

    public String getPub_time() {
        return pub_time;
    }

    public String getStamp() {
        return stamp;
    }

    public String getVotes() {
        return votes;
    }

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

/*
 * Groups four private String review values: rates, votes, comments and contents.
 */
package com.ralrilia.filmfly.film.entity;

public class MyReView {

    private String rates;
    private String votes;
    private String comments;
    private String contents;

}

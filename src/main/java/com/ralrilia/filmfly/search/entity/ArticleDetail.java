/*
 * One article in a group: its id, title and cover, read through getters only.
 */
package com.ralrilia.filmfly.search.entity;

/**
 * 文章
 */
public class ArticleDetail {

    private String id;
    private String title;
    private String cover;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }
}

/*
 * A group of articles: id, icon, title, intro and time, plus the articles in it as ArticleDetail
 * items. getList returns the held list itself, so a caller that changes it changes the group.
 */
package com.ralrilia.filmfly.search.entity;

import java.util.List;

/**
 * 文章分组
 */
public class GroupArticle {

    private String id;
    private String icon;
    private String title;
    private String intro;
    private String time;
    private List<ArticleDetail> list;

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public String getTime() {
        return time;
    }

    public List<ArticleDetail> getList() {
        return list;
    }
}

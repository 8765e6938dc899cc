/*
 * The data of the article answer: the article groups, a url, and the title, intro, picture and
 * link used for sharing. Groups nest down to single articles through GroupArticle and
 * ArticleDetail.
 */
package com.ralrilia.filmfly.search.entity;

import java.util.List;

/**
 * 对应文章接口的data
 */
public class TokenArtcle {

    private List<GroupArticle> groups;
    private String url;
    private String share_title;
    private String share_intro;
    private String share_pic;
    private String share_url;

    public List<GroupArticle> getGroups() {
        return groups;
    }

    public String getUrl() {
        return url;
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

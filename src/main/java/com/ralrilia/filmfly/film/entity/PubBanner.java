/*
 * Banner entry from a reply, with id, android, page, flag and a Param, all read-only, plus an int
 * result.
 */
package com.ralrilia.filmfly.film.entity;

/**
 * 对应JSON里面的banner对象
 */
public class PubBanner {

    private String id;
    private String android;
    private String page;
    private String flag;
    private Param param;
    private int result;

    public String getId() {
        return id;
    }

    public String getAndroid() {
        return android;
    }

    public String getPage() {
        return page;
    }

    public String getFlag() {
        return flag;
    }

    public Param getParam() {
        return param;
    }

    public int getResult() {
        return result;
    }

    /**
     * result is the only mutable field; it reads 0 until set.
     */
    public void setResult(int result) {
        this.result = result;
    }
}

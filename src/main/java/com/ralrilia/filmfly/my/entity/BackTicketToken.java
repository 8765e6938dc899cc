/*
 * Holds the refund-progress data: Content rows, Progress steps, and the method and info texts,
 * each exposed only through a getter.
 */
package com.ralrilia.filmfly.my.entity;

import java.util.List;

/**
 * 对应退票进度接口的data
 */
public class BackTicketToken {

    private List<Content> content;
    private List<Progress> progress;
    private String method;
    private String info;

    public List<Content> getContent() {
        return content;
    }

    public List<Progress> getProgress() {
        return progress;
    }

    public String getMethod() {
        return method;
    }

    public String getInfo() {
        return info;
    }
}

/*
 * One message-center entry with title, time, content, a read flag held as a String, and a Custom
 * payload. For the whole object to serialize, its Custom value must be serializable too.
 */
package com.ralrilia.filmfly.my.entity;

import java.io.Serializable;

/**
 * 消息中心的一条消息
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String time;
    private String content;
    private String read;
    private Custom custom;

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public String getRead() {
        return read;
    }

    public Custom getCustom() {
        return custom;
    }
}

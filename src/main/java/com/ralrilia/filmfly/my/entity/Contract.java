/*
 * A named page and its URL. It is Serializable, so it can travel in a Bundle or Intent extra.
 */
package com.ralrilia.filmfly.my.entity;

import java.io.Serializable;

/**
 * 协议或说明页
 */
public class Contract implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}

/*
 * Binding states for QQ, Sina Weibo and WeChat accounts, one string each, in a Serializable class
 * with a fixed serialVersionUID.
 */
package com.ralrilia.filmfly.my.entity;

import java.io.Serializable;

/**
 * 第三方账号绑定状态
 */
public class TypeStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private String qq;
    private String sinaWeibo;
    private String wechat;

    public String getQq() {
        return qq;
    }

    public String getSinaWeibo() {
        return sinaWeibo;
    }

    public String getWechat() {
        return wechat;
    }
}

/*
 * One refund detail line with name, content and price, all kept as text, with getters and no
 * setters.
 */
package com.ralrilia.filmfly.my.entity;

/**
 * 退款明细的一行
 */
public class Content {

    private String name;
    private String content;
    private String price;

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getPrice() {
        return price;
    }
}

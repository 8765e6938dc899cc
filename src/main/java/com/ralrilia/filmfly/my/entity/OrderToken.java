/*
 * Holds the data of an order list or refund answer as five lists: orders, content, methods, pins
 * and reasons. With only getters, the fields stay null unless something fills them by reflection.
 */
package com.ralrilia.filmfly.my.entity;

import java.util.List;

/**
 * 对应订单列表/退款接口的data
 */
public class OrderToken {

    private List<Order> list;
    private List<Content> content;
    private List<Method> method;
    private List<Pins> pins;
    private List<Reason> reason;

    public List<Order> getList() {
        return list;
    }

    public List<Content> getContent() {
        return content;
    }

    public List<Method> getMethod() {
        return method;
    }

    public List<Pins> getPins() {
        return pins;
    }

    public List<Reason> getReason() {
        return reason;
    }
}

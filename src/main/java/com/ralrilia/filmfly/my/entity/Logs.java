/*
 * One account entry with title, fee, time and order number. All are held as strings, so the fee
 * stays as text, not a number.
 */
package com.ralrilia.filmfly.my.entity;

/**
 * 账户明细的一条
 */
public class Logs {

    private String title;
    private String fee;
    private String time;
    private String order_no;

    public String getTitle() {
        return title;
    }

    public String getFee() {
        return fee;
    }

    public String getTime() {
        return time;
    }

    public String getOrder_no() {
        return order_no;
    }
}

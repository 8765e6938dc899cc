/*
 * Holds one order as listed. It covers id, number, type and status; the movie and the cinema with
 * its address, phone and coordinates; the hall, seats and ticket pin; pay and refund flags; and
 * title, intro, logo and expiry texts. Every field is read-only through its getter. Every scalar
 * value, flags and amounts included, is a String.
 */
package com.ralrilia.filmfly.my.entity;

import java.util.List;

/**
 * 订单列表里的一个订单
 */
public class Order {

    private String id;
    private String order_no;
    private String gtype;
    private String status;
    private String status_txt;
    /**
     * can_del and can_refund are strings, not booleans, so callers must compare them with the
     * values the server sends.
     */
    private String can_del;
    private String can_refund;
    /**
     * The remaining pay time is text as well, and nothing here counts it down.
     */
    private String order_pay_time_left;
    private String movie_title;
    private String movie_cover;
    private String plan_date;
    private String cinema_id;
    private String cinema_name;
    private String cinema_addr;
    private String cinema_tel;
    /**
     * Latitude and longitude arrive as strings and need parsing before any numeric use.
     */
    private String cinema_lat;
    private String cinema_lng;
    private String hall_name;
    private String ticket_pin;
    private String mobile;
    private String how_to;
    private String app_service_number;
    private String total_fee_show;
    private String title;
    private String intro;
    private String logo;
    private String expired_txt;
    /**
     * seats and tcert are plain string lists and foods is a list of Foods. Each is null when never
     * set.
     */
    private List<String> seats;
    private List<String> tcert;
    private List<Foods> foods;

    public String getId() {
        return id;
    }

    public String getOrder_no() {
        return order_no;
    }

    public String getGtype() {
        return gtype;
    }

    public String getStatus() {
        return status;
    }

    public String getStatus_txt() {
        return status_txt;
    }

    public String getCan_del() {
        return can_del;
    }

    public String getCan_refund() {
        return can_refund;
    }

    public String getOrder_pay_time_left() {
        return order_pay_time_left;
    }

    public String getMovie_title() {
        return movie_title;
    }

    public String getMovie_cover() {
        return movie_cover;
    }

    public String getPlan_date() {
        return plan_date;
    }

    public String getCinema_id() {
        return cinema_id;
    }

    public String getCinema_name() {
        return cinema_name;
    }

    public String getCinema_addr() {
        return cinema_addr;
    }

    public String getCinema_tel() {
        return cinema_tel;
    }

    public String getCinema_lat() {
        return cinema_lat;
    }

    public String getCinema_lng() {
        return cinema_lng;
    }

    public String getHall_name() {
        return hall_name;
    }

    public String getTicket_pin() {
        return ticket_pin;
    }

    public String getMobile() {
        return mobile;
    }

    public String getHow_to() {
        return how_to;
    }

    public String getApp_service_number() {
        return app_service_number;
    }

    public String getTotal_fee_show() {
        return total_fee_show;
    }

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public String getLogo() {
        return logo;
    }

    public String getExpired_txt() {
        return expired_txt;
    }

    public List<String> getSeats() {
        return seats;
    }

    public List<String> getTcert() {
        return tcert;
    }

    public List<Foods> getFoods() {
        return foods;
    }
}

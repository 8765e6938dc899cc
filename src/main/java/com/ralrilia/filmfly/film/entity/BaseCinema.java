/*
 * Serializable holder for one cinema read from JSON, with string fields that mirror the JSON keys
 * and a list of Plan entries. Only cinema_id, name, address, phone and coordinates have setters.
 * The other fields are read-only here and must be filled by something other than these setters.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 对应JSON里面的cinema对象
 */
public class BaseCinema implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable when fields change compatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * id and cinema_id are separate fields, and only cinema_id has a setter.
     */
    private String id;
    private String bus;
    private String can_refund;
    private String children;
    /**
     * Stored as text like the flags and numbers below, so any numeric or boolean use needs parsing
     * by the caller.
     */
    private String distance;
    private String goods;
    private String has_fav;
    private String has_tuan;
    private String min_price;
    private String parking;
    private String td_glass;
    private String ticket;
    private String cinema_id;
    private String name;
    private String addr;
    private String tel;
    /**
     * Coordinates stay strings and must be parsed before any map or distance maths.
     */
    private String lat;
    private String lng;
    /**
     * Never initialised here, so it stays null unless filled. getPlan returns this list itself,
     * not a copy.
     */
    private List<Plan> plan;

    public String getId() {
        return id;
    }

    public String getBus() {
        return bus;
    }

    public String getCan_refund() {
        return can_refund;
    }

    public String getChildren() {
        return children;
    }

    public String getDistance() {
        return distance;
    }

    public String getGoods() {
        return goods;
    }

    public String getHas_fav() {
        return has_fav;
    }

    public String getHas_tuan() {
        return has_tuan;
    }

    public String getMin_price() {
        return min_price;
    }

    public String getParking() {
        return parking;
    }

    public String getTd_glass() {
        return td_glass;
    }

    public String getTicket() {
        return ticket;
    }

    public String getCinema_id() {
        return cinema_id;
    }

    public void setCinema_id(String cinema_id) {
        this.cinema_id = cinema_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public List<Plan> getPlan() {
        return plan;
    }
}

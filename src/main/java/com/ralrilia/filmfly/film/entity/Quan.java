/*
 * One cash voucher (代金券) with id, title, value, pin, expiry, info, two use types and a movieOnly
 * list of strings. Two booleans hold local UI state rather than reply data: isCheck marks the
 * voucher as chosen and isOnClick marks whether it can be tapped. Both start false.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 代金券
 */
public class Quan implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String val;
    private String pin;
    private String expired_txt;
    private String info;
    private String useType;
    private String useType1;
    private List<String> movieOnly;
    private boolean isCheck; //是否已选中
    private boolean isOnClick; //是否可点击

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getVal() {
        return val;
    }

    public String getPin() {
        return pin;
    }

    public String getExpired_txt() {
        return expired_txt;
    }

    public String getInfo() {
        return info;
    }

    public String getUseType() {
        return useType;
    }

    public String getUseType1() {
        return useType1;
    }

    public List<String> getMovieOnly() {
        return movieOnly;
    }

    public boolean isCheck() {
        return isCheck;
    }

    /**
     * Changes only this instance; nothing here unchecks the other vouchers.
     */
    public void setCheck(boolean check) {
        isCheck = check;
    }

    public boolean isOnClick() {
        return isOnClick;
    }

    public void setOnClick(boolean onClick) {
        isOnClick = onClick;
    }
}

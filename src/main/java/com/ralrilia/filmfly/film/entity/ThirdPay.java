/*
 * One third-party payment method: type, title, icon, info, cat, sort and seType. cat is an Integer
 * and is null when absent, so comparing it with == 1 would throw NullPointerException;
 * Integer.valueOf(1).equals(cat) avoids that. title and seType have setters and can change after
 * loading.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 第三方支付方式
 */
public class ThirdPay implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type; //支付类型
    private String title;
    private String icon;
    private String info;
    private Integer cat; //为1代表银联手机支付
    private String sort;
    private String seType; //手机支付具体类型, PhonePay的SEType也用它

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public String getInfo() {
        return info;
    }

    public Integer getCat() {
        return cat;
    }

    public String getSort() {
        return sort;
    }

    public String getSeType() {
        return seType;
    }

    public void setSeType(String seType) {
        this.seType = seType;
    }
}

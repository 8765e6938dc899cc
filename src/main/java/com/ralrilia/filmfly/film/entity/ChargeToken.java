/*
 * Data part of the top-up options reply: minimum and maximum amounts as strings, plus options and
 * paytype, both lists typed as ThirdPay.
 */
package com.ralrilia.filmfly.film.entity;

import java.util.List;

/**
 * 对应充值选项接口的data
 */
public class ChargeToken {

    private String min_num;
    private String max_num;
    private List<ThirdPay> options;
    private List<ThirdPay> paytype;

    public String getMin_num() {
        return min_num;
    }

    public String getMax_num() {
        return max_num;
    }

    public List<ThirdPay> getOptions() {
        return options;
    }

    public List<ThirdPay> getPaytype() {
        return paytype;
    }
}

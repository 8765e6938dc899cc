/*
 * Extends ThirdPay with named type codes and a second accessor pair, getSEType and setSEType,
 * which delegate to the inherited seType accessors, so both names read and write one value.
 */
package com.ralrilia.filmfly.film.entity;

/**
 * 手机硬件NFC支付方式
 */
public class PhonePay extends ThirdPay {


    /**
     * Codes are two-character strings and the leading zero matters: "04".equals("4") is false.
     */
    public static final String SMARTISAN_PAY = "32";
    public static final String HUAWEI_PAY = "04";
    public static final String SAMSUNG_PAY = "02";
    public static final String ZTE_PAY = "21";
    public static final String MI_PAY = "25";
    public static final String MEIZU_PAY = "27";
    public static final String LE_PAY = "30";
    public static final String VIVO_PAY = "33";

    //PhonePay具体类型, 与ThirdPay的seType是同一个值
    public String getSEType() {
        return getSeType();
    }

    public void setSEType(String SEType) {
        setSeType(SEType);
    }
}

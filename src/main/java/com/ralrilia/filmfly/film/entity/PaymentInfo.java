/*
 * Payment payload of an order reply, with the fields of several channels side by side: order id
 * and fee, a nested Data with a web-bank url or UnionPay tn, Alipay fields, then WeChat fields.
 * The fields are read-only once deserialized. Fields a reply leaves out stay null, so a reader
 * checks the fields of the channel in use before building its request.
 */
package com.ralrilia.filmfly.film.entity;

/**
 * 对应JSON里面的payment_info对象
 */
public class PaymentInfo {

    private String order_id;
    private String total_fee;
    private Data data; //网银支付的url, 银联的tn
    //支付宝
    private String partner;
    private String seller_id;
    private String out_trade_no;
    private String subject;
    private String body;
    private String notify_url;
    private String private_key;
    //微信
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    private String pack;
    private String sign;

    public String getOrder_id() {
        return order_id;
    }

    public String getTotal_fee() {
        return total_fee;
    }

    public Data getData() {
        return data;
    }

    public String getPartner() {
        return partner;
    }

    public String getSeller_id() {
        return seller_id;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public String getPrivate_key() {
        return private_key;
    }

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPack() {
        return pack;
    }

    public String getSign() {
        return sign;
    }

    /**
     * Static nested type, so it can be built without a PaymentInfo instance; both of its strings
     * are read-only.
     */
    public static class Data {

        private String url;
        private String tn;

        public String getUrl() {
            return url;
        }

        public String getTn() {
            return tn;
        }
    }
}

/*
 * Data part of the order create and pay replies: the Order, the status, verified and need_payment
 * values as strings, and the PaymentInfo a payment channel needs. Unlike Order, it is not
 * Serializable.
 */
package com.ralrilia.filmfly.film.entity;

/**
 * 对应订单创建/支付接口的data
 */
public class OrderToken {

    private Order order;
    private String status;
    private String verified;
    private String need_payment;
    private PaymentInfo payment_info;

    public Order getOrder() {
        return order;
    }

    public String getStatus() {
        return status;
    }

    public String getVerified() {
        return verified;
    }

    public String getNeed_payment() {
        return need_payment;
    }

    public PaymentInfo getPayment_info() {
        return payment_info;
    }
}

/*
 * Carries the reply of the order-option request: movie and cinema ids, ticket price, totals and
 * fees, text fragments with their display format and action, counts and lists of coupons, vouchers
 * and cards, payment choices, a countdown and an optional popup. Most values are Strings, so
 * amounts, counts and flags stay text until a caller parses them; only min and max are ints. Field
 * declarations are interleaved with accessors, which Java permits, so their order in the source
 * says nothing about the data. The accessors only store and return references with no checks.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 对应/order/option接口的返回信息
 */
public class OrderOptionToken implements Serializable {

    /**
     * Serializing an instance succeeds only if the lists it holds and the Order, Balance and
     * element types inside are Serializable too; otherwise writeObject throws
     * NotSerializableException.
     */
    private static final long serialVersionUID = 1L;


    private String movieId;
    private String cinemaId;
    /**
     * Primitive int, so an unset value reads as 0 rather than null, unlike the String fields; max
     * below behaves the same.
     */
    private int min;

    public String getMovieId() {
        return movieId;
    }

    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    public String getCinemaId() {
        return cinemaId;
    }

    public void setCinemaId(String cinemaId) {
        this.cinemaId = cinemaId;
    }

    public String getVerified() {
        return verified;
    }

    public void setVerified(String verified) {
        this.verified = verified;
    }

    /**
     * Declared after its accessors; instance fields may be used in methods before their
     * declaration, so this placement changes nothing.
     */
    private String verified;

    /**
     * paytype, options and thirdPays are three separate List<ThirdPay> fields with their own
     * setters; setting one leaves the other two untouched, so a caller must read the field that
     * was actually set.
     */
    private List<ThirdPay> paytype; //可用的第三方支付合集
    public List<ThirdPay> getPaytype() {
        return paytype;
    }

    public void setPaytype(List<ThirdPay> paytype) {
        this.paytype = paytype;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    private int max;


    private String ccbAction169;

    public String getCcbAction169() {
        return ccbAction169;
    }

    public void setCcbAction169(String ccbAction169) {
        this.ccbAction169 = ccbAction169;
    }

    public String getCcb169() {
        return ccb169;
    }

    public void setCcb169(String ccb169) {
        this.ccb169 = ccb169;
    }

    public String getCcbFormat169() {
        return ccbFormat169;
    }

    public void setCcbFormat169(String ccbFormat169) {
        this.ccbFormat169 = ccbFormat169;
    }

    private String ccb169; //第一段文本的值
    private String ccbFormat169; //如为"0"就为文本，为"1"就为链接

    /**
     * Amounts here and below are text; parse before arithmetic or comparison, since as strings
     * "100" sorts before "70".
     */
    private String orderTotalFee; //商品总价

    public String getOrderTotalFee() {
        return orderTotalFee;
    }

    public void setOrderTotalFee(String orderTotalFee) {
        this.orderTotalFee = orderTotalFee;
    }

    public String getSinglePrice() {
        return singlePrice;
    }

    public void setSinglePrice(String singlePrice) {
        this.singlePrice = singlePrice;
    }

    public String getExtraFee() {
        return extraFee;
    }

    public void setExtraFee(String extraFee) {
        this.extraFee = extraFee;
    }

    public String getRefundInfo() {
        return refundInfo;
    }

    public void setRefundInfo(String refundInfo) {
        this.refundInfo = refundInfo;
    }

    private String singlePrice; //票单价
    private String extraFee; //附加费用

    public String getCcbFormat() {
        return ccbFormat;
    }

    public void setCcbFormat(String ccbFormat) {
        this.ccbFormat = ccbFormat;
    }

    private String refundInfo; //退款说明


    private String ccbFormat; //如为"1"就为链接,"0"则为纯文本

    private String ticketAmount; //总张数

    public String getTicketAmount() {
        return ticketAmount;
    }

    public void setTicketAmount(String ticketAmount) {
        this.ticketAmount = ticketAmount;
    }

    public String getCcbAction() {
        return ccbAction;
    }

    public void setCcbAction(String ccbAction) {
        this.ccbAction = ccbAction;
    }

    public String getCcbNum() {
        return ccbNum;
    }

    public void setCcbNum(String ccbNum) {
        this.ccbNum = ccbNum;
    }

    public String getCcbDiscount() {
        return ccbDiscount;
    }

    public void setCcbDiscount(String ccbDiscount) {
        this.ccbDiscount = ccbDiscount;
    }

    public String getCcbMaxNum() {
        return ccbMaxNum;
    }

    public void setCcbMaxNum(String ccbMaxNum) {
        this.ccbMaxNum = ccbMaxNum;
    }

    private String ccbAction;//第一段文本附加的action
    private String ccbNum; //第一段文本附加的码
    private String ccbDiscount; //每100元折扣的文本
    private String ccbMaxNum; //文本最大可抵额

    /**
     * Only a reference to the Order is stored, so later changes made to that Order show through
     * this getter.
     */
    private Order order; //订单的信息

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    private List<ThirdPay> options; //可用的第三方支付合集

    public List<ThirdPay> getOptions() {
        return options;
    }

    public void setOptions(List<ThirdPay> options) {
        this.options = options;
    }

    /**
     * These counts are text and stay null until set; parse them before deciding whether to offer a
     * choice.
     */
    private String canUseCouponNum; //优惠券的可用数目
    private String canUseQuanNum; //代金券的可用数目
    private String canUseCardNum; //会员卡的可用数目

    public String getCanUseCouponNum() {
        return canUseCouponNum;
    }

    public void setCanUseCouponNum(String canUseCouponNum) {
        this.canUseCouponNum = canUseCouponNum;
    }

    public String getCanUseQuanNum() {
        return canUseQuanNum;
    }

    public void setCanUseQuanNum(String canUseQuanNum) {
        this.canUseQuanNum = canUseQuanNum;
    }

    public String getCanUseCardNum() {
        return canUseCardNum;
    }

    public void setCanUseCardNum(String canUseCardNum) {
        this.canUseCardNum = canUseCardNum;
    }

    /**
     * A countdown must parse this first; Integer.parseInt throws NumberFormatException for null or
     * non-numeric text.
     */
    private String timeLeft; //倒计时的剩余时间(秒)

    public String getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(String timeLeft) {
        this.timeLeft = timeLeft;
    }

    public List<Coupon> getCoupons() {
        return coupons;
    }

    public void setCoupons(List<Coupon> coupons) {
        this.coupons = coupons;
    }

    private List<Coupon> coupons; //会员卡的可用券

    public Balance getBalance() {
        return balance;
    }

    public void setBalance(Balance balance) {
        this.balance = balance;
    }

    private Balance balance;

    public List<ChargeOption> getChargeOption() {
        return chargeOption;
    }

    public void setChargeOption(List<ChargeOption> chargeOption) {
        this.chargeOption = chargeOption;
    }

    private List<ChargeOption> chargeOption; //现金支付选项合集

    /**
     * The lower-case q after get keeps the JavaBeans property name as qArr, matching the field;
     * renaming it to getQArr would make the property QArr under Introspector rules. The same holds
     * for getcArr and setcArr.
     */
    public List<Quan> getqArr() {
        return qArr;
    }

    public void setqArr(List<Quan> qArr) {
        this.qArr = qArr;
    }

    public List<Card> getcArr() {
        return cArr;
    }

    public void setcArr(List<Card> cArr) {
        this.cArr = cArr;
    }

    public List<ThirdPay> getThirdPays() {
        return thirdPays;
    }

    public void setThirdPays(List<ThirdPay> thirdPays) {
        this.thirdPays = thirdPays;
    }

    private List<Quan> qArr; //代金券合集

    private List<Card> cArr; //会员卡合集

    private List<ThirdPay> thirdPays; //第三方支付合集

    public String getPopupShow() {
        return popupShow;
    }

    public void setPopupShow(String popupShow) {
        this.popupShow = popupShow;
    }

    public String getPopupTitle() {
        return popupTitle;
    }

    public void setPopupTitle(String popupTitle) {
        this.popupTitle = popupTitle;
    }

    public String getPopupBody() {
        return popupBody;
    }

    public void setPopupBody(String popupBody) {
        this.popupBody = popupBody;
    }

    /**
     * Compared as text, so test it against the string "1", not the number 1.
     */
    private String popupShow; //是否需要弹窗，为1就需要弹窗
    private String popupTitle; //弹窗标题
    private String popupBody; //弹窗内容
}

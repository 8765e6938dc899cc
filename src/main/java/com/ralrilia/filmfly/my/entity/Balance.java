/*
 * Serializable holder of account balance figures, each kept as a string exactly as set, so callers
 * parse any numbers themselves.
 */
package com.ralrilia.filmfly.my.entity;

import java.io.Serializable;

public class Balance implements Serializable {

	/**
	 * A fixed serial version keeps stored Balance objects readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Nothing here checks or converts these values, and any value never set stays null.
	 */
	private String card_num;
	private String quan_num;
	private String rmb;
	private String coupon_amount;
	private String coupon_sum;
	private String point;
	public String getCard_num() {
		return card_num;
	}
	public void setCard_num(String card_num) {
		this.card_num = card_num;
	}
	public String getQuan_num() {
		return quan_num;
	}
	public void setQuan_num(String quan_num) {
		this.quan_num = quan_num;
	}
	public String getRmb() {
		return rmb;
	}
	public void setRmb(String rmb) {
		this.rmb = rmb;
	}
	public String getCoupon_amount() {
		return coupon_amount;
	}
	public void setCoupon_amount(String coupon_amount) {
		this.coupon_amount = coupon_amount;
	}
	public String getCoupon_sum() {
		return coupon_sum;
	}
	public void setCoupon_sum(String coupon_sum) {
		this.coupon_sum = coupon_sum;
	}
	public String getPoint() {
		return point;
	}
	public void setPoint(String point) {
		this.point = point;
	}
	

}

/*
 * Serializable record of one seat. The constructor fixes its grid position and its printed row,
 * column and number; area, price, discount, coupon, description and fee fields are filled later
 * through setters. GestureListener reads and rewrites SeatState to mark taps.
 */
package com.ralrilia.filmfly.base.widget.seatview;

import java.io.Serializable;

public class Seat implements Serializable{

	/**
	 * 座位属性
	 */
	private String SeatState; // 座位状态用于显示座位的状态

	private String GraphRow; // 座位图行数

	private String GraphCol; // 座位图列数

	private String SeatRow; // 座位行

	private String SeatCol; // 座位列

	private String SeatNo; // 座位号
	
	/**
	 * Sets only the six grid and label fields; the rest stay null, and amountPrice stays 0.0,
	 * until their setters run.
	 */
	public Seat(String seatState, String graphRow, String graphCol, String seatRow,
			String seatCol, String seatNo) {
		
		SeatState = seatState;
		GraphRow = graphRow;
		GraphCol = graphCol;
		SeatRow = seatRow;
		SeatCol = seatCol;
		SeatNo = seatNo;
		
	}
	
	private  String SeatArea;
	private  String SeatPrice;
	/**
	 * The only numeric field; every other value is kept as a string.
	 */
	private double amountPrice; //优惠价格
	private String usedCoupon; //使用的优惠券
	private  String desp;//描述
	private String totalCount;//可配服务费
	public String getSeatArea() {
		return SeatArea;
	}
	public void setSeatArea(String seatArea) {
		SeatArea = seatArea;
	}
	public String getSeatPrice() {
		return SeatPrice;
	}
	public void setSeatPrice(String seatPrice) {
		SeatPrice = seatPrice;
	}
	public double getAmountPrice() {
		return amountPrice;
	}
	public void setAmountPrice(double amountPrice) {
		this.amountPrice = amountPrice;
	}
	public String getUsedCoupon() {
		return usedCoupon;
	}
	public void setUsedCoupon(String usedCoupon) {
		this.usedCoupon = usedCoupon;
	}
	public String getDesp() {
		return desp;
	}
	public void setDesp(String desp) {
		this.desp = desp;
	}
	public String getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}
	public String getSeatNo() {
		return SeatNo;
	}
	public void setSeatNo(String seatNo) {
		SeatNo = seatNo;
	}
	public String getGraphRow() {
		return GraphRow;
	}
	public void setGraphRow(String graphRow) {
		GraphRow = graphRow;
	}
	public String getGraphCol() {
		return GraphCol;
	}
	public void setGraphCol(String graphCol) {
		GraphCol = graphCol;
	}
	public String getSeatRow() {
		return SeatRow;
	}
	public void setSeatRow(String seatRow) {
		SeatRow = seatRow;
	}
	public String getSeatCol() {
		return SeatCol;
	}
	public void setSeatCol(String seatCol) {
		SeatCol = seatCol;
	}
	public String getSeatState() {
		return SeatState;
	}
	/**
	 * GestureListener writes "11" when a tap chooses this seat and "0" when a tap releases it; it
	 * leaves any other value unchanged.
	 */
	public void setSeatState(String seatState) {
		SeatState = seatState;
	}


	
}

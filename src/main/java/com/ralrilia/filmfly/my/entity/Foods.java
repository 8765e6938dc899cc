/*
 * Plain holder for one food line: its id, amount, title, order id, price and fee. All are strings
 * with matching getters and setters. Nothing here converts or checks them, so numeric values come
 * back exactly as stored, or null if never set.
 */
package com.ralrilia.filmfly.my.entity;

public class Foods {

	private String food_id;

	private String food_amount;

	private String food_title;

	private String order_id;

	private String food_price;
	
	private String food_fee;



	public String getFood_id() {
		return food_id;
	}

	public void setFood_id(String food_id) {
		this.food_id = food_id;
	}

	public String getFood_amount() {
		return food_amount;
	}

	public void setFood_amount(String food_amount) {
		this.food_amount = food_amount;
	}

	public String getFood_title() {
		return food_title;
	}

	public void setFood_title(String food_title) {
		this.food_title = food_title;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public String getFood_price() {
		return food_price;
	}

	public void setFood_price(String food_price) {
		this.food_price = food_price;
	}

	public String getFood_fee() {
		return food_fee;
	}

	public void setFood_fee(String food_fee) {
		this.food_fee = food_fee;
	}
	

}

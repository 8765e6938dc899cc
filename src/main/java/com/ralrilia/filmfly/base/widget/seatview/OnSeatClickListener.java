/*
 * Callbacks GestureListener fires when a seat is chosen or released, or when the four-seat limit
 * is hit.
 */
package com.ralrilia.filmfly.base.widget.seatview;

public interface OnSeatClickListener {

	public boolean choose(int column, int row, boolean isOlympic);

	public boolean cancle(int column, int row, boolean isOlympic);
	
	public void max();
	
	public void Counpon();
	
	public void Login();
	
	
}

/*
 * Row of Seat2 entries with a description. The list is supplied by setSeatList and used directly
 * by addSeat and getSeat; no list is created here.
 */
package com.ralrilia.filmfly.base.widget.seatview;

import java.util.ArrayList;

public class SeatInfo {
	private String row = null;
	private String desc = null;
	private ArrayList<Seat2> mSeatList = null;
	
	public SeatInfo() {
		super();
	}

	/**
	 * An index outside the list yields a new blank Seat2 rather than an exception.
	 */
	public Seat2 getSeat(int row){
		Seat2 ret = new Seat2();
		if(row < mSeatList.size() && row >= 0)
			ret = mSeatList.get(row);
		return ret;
	}
	public String getDesc(){		
		return nullToEmpty(desc);
	}
	public void addSeat(Seat2 seat){
		mSeatList.add(seat);
	}

	public void setRow(String row) {
		this.row = row;
	}

	public ArrayList getSeatList() {
		return mSeatList;
	}

	public void setSeatList(ArrayList<Seat2> seatList) {
		mSeatList = seatList;
	}

	
	public void setDesc(String desc) {
		this.desc = desc;
	}


	private String nullToEmpty(String value){
		return value == null?"":value;
	}

}

/*
 * Seat entry holding a value n, a damaged flag and a love indicator, all strings left null until
 * set.
 */
package com.ralrilia.filmfly.base.widget.seatview;

public class Seat2 {
	private String n = null;
	private String damagedFlg = null;
	private String loveInd = null;
	
	public Seat2() {
		super();
	}
	public void setN(String n){
		this.n = n;
	}
	
	/**
	 * True only for indicator "1" or "2"; a null indicator gives false because the literal calls
	 * equals.
	 */
	public boolean isLoved(){
		if("1".equals(loveInd) || "2".equals(loveInd)){
			return true;
		}else{
			return false;
		}
	}
	public String getN(){
		return n;
	}
	
	public void setDamagedFlg(String damagedFlg){
		this.damagedFlg = damagedFlg;
	}
	public String getDamagedFlg(){
		return damagedFlg;
	}
	
	public void setLoveInd(String loveInd){
		this.loveInd = loveInd;
	}
	public String getLoveInd(){
		return loveInd;
	}
	
}

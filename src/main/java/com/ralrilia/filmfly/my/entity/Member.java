/*
 * Serializable holder of a member's id, mobile number, passport and related flags. All are strings
 * with plain getters and setters, returned exactly as set.
 */
package com.ralrilia.filmfly.my.entity;

import java.io.Serializable;

public class Member implements Serializable {

	/**
	 * A fixed serial version keeps stored Member objects readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	private String memberId;
	private String mobile;
	private String set_pwd;
	private String fill_mobile;
	/**
	 * passport and passport_timeout are stored side by side; nothing here compares them or tests
	 * for expiry.
	 */
	private String passport;
	private String passport_timeout;
	
	

	public String getPassport() {
		return passport;
	}

	public void setPassport(String passport) {
		this.passport = passport;
	}

	public String getPassport_timeout() {
		return passport_timeout;
	}

	public void setPassport_timeout(String passport_timeout) {
		this.passport_timeout = passport_timeout;
	}

	public String getFill_mobile() {
		return fill_mobile;
	}

	public void setFill_mobile(String fill_mobile) {
		this.fill_mobile = fill_mobile;
	}

	public String getSet_pwd() {
		return set_pwd;
	}

	public void setSet_pwd(String set_pwd) {
		this.set_pwd = set_pwd;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

}

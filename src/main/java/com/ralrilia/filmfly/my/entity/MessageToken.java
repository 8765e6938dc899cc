/*
 * Groups a life string, a list of Message entries and six Contract slots: point notice, coupon
 * notice, contract, quan card, rules card and an Android rules-card variant. Each is read and
 * written through its own getter and setter, with no logic between them. Unlike Member and
 * Balance, this class is not Serializable.
 */
package com.ralrilia.filmfly.my.entity;

import java.util.List;

public class MessageToken {
	private String life;
	/**
	 * Every field left unset stays null, so readers check each Contract and the list before use.
	 */
	private List<Message> list;
	private Contract pointNotice;
	private Contract couponNotice;
	private Contract contract;
	private Contract quanCard;
	private Contract rulesCard;
	private Contract rulesCardMergeAndroid;

	public Contract getRulesCardMergeAndroid() {
		return rulesCardMergeAndroid;
	}

	public void setRulesCardMergeAndroid(Contract rulesCardMergeAndroid) {
		this.rulesCardMergeAndroid = rulesCardMergeAndroid;
	}

	public Contract getRulesCard() {
		return rulesCard;
	}

	public void setRulesCard(Contract rulesCard) {
		this.rulesCard = rulesCard;
	}

	public Contract getQuanCard() {
		return quanCard;
	}

	public void setQuanCard(Contract quanCard) {
		this.quanCard = quanCard;
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public Contract getCouponNotice() {
		return couponNotice;
	}

	public void setCouponNotice(Contract couponNotice) {
		this.couponNotice = couponNotice;
	}

	public Contract getPointNotice() {
		return pointNotice;
	}

	public void setPointNotice(Contract pointNotice) {
		this.pointNotice = pointNotice;
	}

	public List<Message> getList() {
		return list;
	}

	public void setList(List<Message> list) {
		this.list = list;
	}

	public String getLife() {
		return life;
	}

	public void setLife(String life) {
		this.life = life;
	}

}

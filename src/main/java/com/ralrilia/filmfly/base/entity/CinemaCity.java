package com.ralrilia.filmfly.base.entity;

/**
 * 影院与所在城市
 */
public class CinemaCity {

	private int cinema_id;
	private String city_id;

	public int getCinema_id() {
		return cinema_id;
	}

	public String getCity_id() {
		return city_id;
	}
}

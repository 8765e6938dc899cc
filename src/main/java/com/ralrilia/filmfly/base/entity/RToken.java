package com.ralrilia.filmfly.base.entity;

import com.ralrilia.filmfly.film.entity.Casts;
import com.ralrilia.filmfly.film.entity.GroupMovie;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.Photos;
import com.ralrilia.filmfly.film.entity.ReView;
import com.ralrilia.filmfly.film.entity.Video;
import com.ralrilia.filmfly.main.entity.City;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用的 data：各接口只填自己用到的字段
 */
public class RToken {

	private Token token;
	private Ad ad;
	private List<City> city;
	private List<Movie> list;
	private List<GroupMovie> groups;
	private Movie movie;
	private List<Video> videos;
	private ArrayList<Photos> photos;
	private List<Casts> casts;
	private List<ReView> reviews;
	private ReView my_review;
	private ReView review;
	private List<ReView> review_comment;
	private ReView comment;

	public Token getToken() {
		return token;
	}

	public Ad getAd() {
		return ad;
	}

	public List<City> getCity() {
		return city;
	}

	public List<Movie> getList() {
		return list;
	}

	public List<GroupMovie> getGroups() {
		return groups;
	}

	public Movie getMovie() {
		return movie;
	}

	public List<Video> getVideos() {
		return videos;
	}

	public ArrayList<Photos> getPhotos() {
		return photos;
	}

	public List<Casts> getCasts() {
		return casts;
	}

	public List<ReView> getReviews() {
		return reviews;
	}

	public ReView getMy_review() {
		return my_review;
	}

	public ReView getReview() {
		return review;
	}

	public List<ReView> getReview_comment() {
		return review_comment;
	}

	public ReView getComment() {
		return comment;
	}
}

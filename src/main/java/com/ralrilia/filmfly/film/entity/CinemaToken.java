/*
 * Data part of the cinema replies, with one field for each shape a reply may carry: one cinema or
 * a list, filter groups, movies, schedule dates, tips, grouped schedules, a single schedule and
 * nested seat lists. Any field a given reply leaves out stays null, so readers check before use.
 */
package com.ralrilia.filmfly.film.entity;

import com.ralrilia.filmfly.base.widget.seatview.Seat;
import java.io.Serializable;
import java.util.List;

/**
 * 对应cinema接口的data
 */
public class CinemaToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private BaseCinema cinema;
    private List<BaseCinema> list;
    private List<Filters> filters;
    private List<Movie> movies;
    private List<Date> dates;
    private String tips;
    private List<GroupSchedule> plans;
    private Schedule plan;
    private List<List<Seat>> seats;

    public BaseCinema getCinema() {
        return cinema;
    }

    public List<BaseCinema> getList() {
        return list;
    }

    public List<Filters> getFilters() {
        return filters;
    }

    public List<Movie> getMovies() {
        return movies;
    }

    public List<Date> getDates() {
        return dates;
    }

    public String getTips() {
        return tips;
    }

    public List<GroupSchedule> getPlans() {
        return plans;
    }

    public Schedule getPlan() {
        return plan;
    }

    public List<List<Seat>> getSeats() {
        return seats;
    }
}

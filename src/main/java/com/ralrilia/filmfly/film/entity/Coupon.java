/*
 * Serializable coupon bean whose identity is its id alone: equals and hashCode ignore every other
 * field, so collections treat two coupons with the same id as one. Most fields are Strings with
 * plain getters and setters. movieOnly is a List, and isOnClick is a boolean flag stored with
 * them. toString lists most fields in a Coupon{...} text.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;
import java.util.List;

public class Coupon implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * id is the only field equals and hashCode read, so changing it while the coupon sits in a
     * HashSet or HashMap leaves it under the wrong hash.
     */
    private String id;
    private String val;
    private String expired;
    private String txt0;
    private String title;
    /**
     * canUse is a String, not a boolean; nothing here converts or checks it.
     */
    private String canUse;
    private String info;
    /**
     * Stored and returned as the same reference, so edits through getMovieOnly change this coupon.
     */
    private List<String> movieOnly;
    private String useType;
    private String name;
    private String timeLeft;
    private String is_used;
    private String coupon_start_time;
    private String movie_id_json;
    private String min_order_fee;
    private String coupon_expired;
    private String end_hi;
    private String start_hi;
    private String plan_ymd_json;
    private String weeks;
    private String member_id;
    private String add_extra_fee;
    private String is_using;
    /**
     * Not part of equals, hashCode or toString, so toggling it never changes equality; as a
     * boolean it starts false.
     */
    private boolean isOnClick;

    public boolean isOnClick() {
        return isOnClick;
    }

    public void setOnClick(boolean onClick) {
        isOnClick = onClick;
    }

    public String getAdd_extra_fee() {
        return add_extra_fee;
    }

    public void setAdd_extra_fee(String add_extra_fee) {
        this.add_extra_fee = add_extra_fee;
    }

    public String getIs_using() {
        return is_using;
    }

    public void setIs_using(String is_using) {
        this.is_using = is_using;
    }

    public String getMovie_id_json() {
        return movie_id_json;
    }

    public void setMovie_id_json(String movie_id_json) {
        this.movie_id_json = movie_id_json;
    }

    public String getMin_order_fee() {
        return min_order_fee;
    }

    public void setMin_order_fee(String min_order_fee) {
        this.min_order_fee = min_order_fee;
    }

    public String getCoupon_expired() {
        return coupon_expired;
    }

    public void setCoupon_expired(String coupon_expired) {
        this.coupon_expired = coupon_expired;
    }

    public String getEnd_hi() {
        return end_hi;
    }

    public void setEnd_hi(String end_hi) {
        this.end_hi = end_hi;
    }

    public String getStart_hi() {
        return start_hi;
    }

    public void setStart_hi(String start_hi) {
        this.start_hi = start_hi;
    }

    public String getPlan_ymd_json() {
        return plan_ymd_json;
    }

    public void setPlan_ymd_json(String plan_ymd_json) {
        this.plan_ymd_json = plan_ymd_json;
    }

    public String getWeeks() {
        return weeks;
    }

    public void setWeeks(String weeks) {
        this.weeks = weeks;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getIs_used() {
        return is_used;
    }

    public void setIs_used(String is_used) {
        this.is_used = is_used;
    }

    public String getCoupon_start_time() {
        return coupon_start_time;
    }

    public void setCoupon_start_time(String coupon_start_time) {
        this.coupon_start_time = coupon_start_time;
    }

    public String getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(String timeLeft) {
        this.timeLeft = timeLeft;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getExpired() {
        return expired;
    }

    public void setExpired(String expired) {
        this.expired = expired;
    }

    public String getTxt0() {
        return txt0;
    }

    public void setTxt0(String txt0) {
        this.txt0 = txt0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCanUse() {
        return canUse;
    }

    public void setCanUse(String canUse) {
        this.canUse = canUse;
    }

    public List<String> getMovieOnly() {
        return movieOnly;
    }

    public void setMovieOnly(List<String> movieOnly) {
        this.movieOnly = movieOnly;
    }

    public String getUseType() {
        return useType;
    }

    public void setUseType(String useType) {
        this.useType = useType;
    }

    @Override
    public int hashCode() {
        // Reads only id, matching equals: equal coupons share a hash, and a null id hashes to 0
        // like any other null-id coupon.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        // Checks run in order: null, then identity, then exact runtime class; using getClass
        // rather than instanceof means a subclass instance never equals a plain Coupon.
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        else {
            Coupon txt = (Coupon) obj;
            // Two null ids count as equal; otherwise String.equals decides. For example, two
            // coupons with id "12" but different val are equal, and a HashSet keeps only the first
            // one added.
            if (this.getId() == null ? txt.getId() == null : this.getId().equals(txt.getId())) {
                return true;
            }
            return false;
        }
    }

    @Override
    public String toString() {
        // Omits movieOnly, useType and isOnClick; null fields print as null inside the quotes, for
        // example id='null'.
        return "Coupon{" +
                "id='" + id + '\'' +
                ", val='" + val + '\'' +
                ", expired='" + expired + '\'' +
                ", txt0='" + txt0 + '\'' +
                ", title='" + title + '\'' +
                ", canUse='" + canUse + '\'' +
                ", add_extra_fee='" + add_extra_fee + '\'' +
                ", is_using='" + is_using + '\'' +
                ", movie_id_json='" + movie_id_json + '\'' +
                ", min_order_fee='" + min_order_fee + '\'' +
                ", coupon_expired='" + coupon_expired + '\'' +
                ", end_hi='" + end_hi + '\'' +
                ", start_hi='" + start_hi + '\'' +
                ", plan_ymd_json='" + plan_ymd_json + '\'' +
                ", weeks='" + weeks + '\'' +
                ", member_id='" + member_id + '\'' +
                ", is_used='" + is_used + '\'' +
                ", coupon_start_time='" + coupon_start_time + '\'' +
                ", name='" + name + '\'' +
                ", info='" + info + '\'' +
                ", timeLeft='" + timeLeft + '\'' +
                '}';
    }
}

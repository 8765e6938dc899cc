/*
 * Holds one movie as parsed from a JSON movie object: its id, poster and video links, rating, sale
 * status, intro texts, button labels and share data. Every field is a String, even counts, ratings
 * and flags, so flags are tested against text such as "1" and numbers must be parsed by the
 * caller. Identity rests on movie_id alone: equals and hashCode both key on it, so two instances
 * with the same id count as one movie in sets and maps. The class is Serializable, and its
 * accessors only store and return values with no checks.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * 对应JSON里面的movie对象
 */
public class Movie implements Serializable {

    /**
     * Fixed at 1 so serialized instances stay readable; changing it makes earlier serialized Movie
     * objects fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Sole input to equals and hashCode; while it is null the instance is equal only to itself.
     */
    private String movie_id;  //电影ID

    private String poster;   //电影海报

    private String bgc;   //头条背景色
    private String video_url; //视频地址
    private String video_file_url; //视频来源地址

    /**
     * Held as text like the other flags, so a test must compare with the string "1", not a number.
     */
    private String has_video_cover;//为"1"则表示有封面


    private String title;   //标签名称
    private String genres;  //电影类型

    private String comments; //评价数目
    /**
     * Rating stays a String; arithmetic needs a parse first, and sorting the raw text puts "10"
     * before "9".
     */
    private String rates;  //评分
    private String cover;
    private String share_url;

    private String versions;  //版本
    private String countries;  //国家
    private String my_rate; //我的评分

    /**
     * Another text flag; "1".equals(has_fav) tests it and also copes with null without an
     * exception.
     */
    private String has_fav; //1代表已有该影片的想看标签
    private String release_time; //上映时间

    private String runtime; //时长
    private String sale_status; //售票状态
    private String sale_color; //售票状态文字颜色

    private String sale_txt; //售票状态文字

    private String short_intro; //简单介绍
    private String long_intro; //完整介绍

    private String rates_txt;//了解更多剧情
    private String btn_txt1; //我要看电影
    private String btn_txt2; //想看电影
    private String btn_txt3; //购买
    private String show_info; //影片详情是否已显示，为1代表已显示


    private String wish_count; //想看人数
    private String review; //提交评论button的文字
    private String share_title; //分享的标题
    private String share_pic; //分享的图片
    private String share_intro; //分享的简介


    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public String getShare_pic() {
        return share_pic;
    }

    public void setShare_pic(String share_pic) {
        this.share_pic = share_pic;
    }

    public String getShare_title() {
        return share_title;
    }

    public void setShare_title(String share_title) {
        this.share_title = share_title;
    }

    public String getShare_intro() {
        return share_intro;
    }

    public void setShare_intro(String share_intro) {
        this.share_intro = share_intro;
    }

    public String getRates_txt() {
        return rates_txt;
    }

    public void setRates_txt(String rates_txt) {
        this.rates_txt = rates_txt;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public String getSale_txt() {
        return sale_txt;
    }

    public void setSale_txt(String sale_txt) {
        this.sale_txt = sale_txt;
    }


    public String getBtn_txt3() {
        return btn_txt3;
    }

    public void setBtn_txt3(String btn_txt3) {
        this.btn_txt3 = btn_txt3;
    }

    public String getHas_video_cover() {
        return has_video_cover;
    }

    public void setHas_video_cover(String has_video_cover) {
        this.has_video_cover = has_video_cover;
    }

    public String getSale_color() {
        return sale_color;
    }

    public void setSale_color(String sale_color) {
        this.sale_color = sale_color;
    }


    public String getRelease_time() {
        return release_time;
    }

    public void setRelease_time(String release_time) {
        this.release_time = release_time;
    }

    public String getVideo_file_url() {
        return video_file_url;
    }

    public void setVideo_file_url(String video_file_url) {
        this.video_file_url = video_file_url;
    }

    public String getBgc() {
        return bgc;
    }

    public void setBgc(String bgc) {
        this.bgc = bgc;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getMovie_id() {
        return movie_id;
    }

    /**
     * Changing the id changes equals and hashCode, so do not call this while the instance is in a
     * HashSet or is a HashMap key, or later lookups will miss it.
     */
    public void setMovie_id(String movie_id) {
        this.movie_id = movie_id;
    }

    public String getShow_info() {
        return show_info;
    }

    public void setShow_info(String show_info) {
        this.show_info = show_info;
    }


    public String getWish_count() {
        return wish_count;
    }

    public void setWish_count(String wish_count) {
        this.wish_count = wish_count;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGenres() {
        return genres;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public String getVersions() {
        return versions;
    }

    public void setVersions(String versions) {
        this.versions = versions;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public String getCountries() {
        return countries;
    }

    public void setCountries(String countries) {
        this.countries = countries;
    }

    public String getRates() {
        return rates;
    }

    public void setRates(String rates) {
        this.rates = rates;
    }

    public String getMy_rate() {
        return my_rate;
    }

    public void setMy_rate(String my_rate) {
        this.my_rate = my_rate;
    }

    public String getHas_fav() {
        return has_fav;
    }

    public void setHas_fav(String has_fav) {
        this.has_fav = has_fav;
    }

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public String getSale_status() {
        return sale_status;
    }

    public void setSale_status(String sale_status) {
        this.sale_status = sale_status;
    }

    public String getShort_intro() {
        return short_intro;
    }

    public void setShort_intro(String short_intro) {
        this.short_intro = short_intro;
    }

    public String getBtn_txt1() {
        return btn_txt1;
    }

    public void setBtn_txt1(String btn_txt1) {
        this.btn_txt1 = btn_txt1;
    }

    public String getBtn_txt2() {
        return btn_txt2;
    }

    public void setBtn_txt2(String btn_txt2) {
        this.btn_txt2 = btn_txt2;
    }


    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getLong_intro() {
        return long_intro;
    }

    public void setLong_intro(String long_intro) {
        this.long_intro = long_intro;
    }

    @Override
    public int hashCode() {
        // With an id, the hash is the id's String hash, so equal ids give equal hashes as equals
        // requires; without one it falls back to Object's identity hash, which agrees with equals
        // treating a null-id instance as equal only to itself.
        return movie_id != null ? movie_id.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Null is never equal; the same reference is always equal, even when movie_id is null.
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        }
        // Exact class match rather than instanceof, so a subclass instance never equals a plain
        // Movie even with the same id.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        Movie other = (Movie) obj;
        // Equal only when this id is non-null and matches the other's: ids "100" and "100" give
        // true, while null and null give false, and a null other id gives false because
        // String.equals(null) is false.
        if (this.getMovie_id() != null && this.getMovie_id().equals(other.getMovie_id())) {
            return true;
        } else {
            return false;
        }
    }
}

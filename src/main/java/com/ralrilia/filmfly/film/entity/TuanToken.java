/*
 * Data part of the group-buy (团购) replies, as one flat field set that each reply fills only in
 * part. It holds ids, title, images, selling and standard price, refund1 and refund2, sold info,
 * expiry, tips, minimum, sku, amount, trade number, cinema name, service number and status, all as
 * strings. Nested lists carry deals (list and other), Package contents, Upgrade options, Details
 * rows, cinemas and Pins. Any field a reply leaves out stays null, so each screen reads only the
 * fields its own reply fills. The whole token is Serializable and can be handed between screens.
 */
package com.ralrilia.filmfly.film.entity;

import com.ralrilia.filmfly.my.entity.Pins;
import java.io.Serializable;
import java.util.List;

/**
 * 对应团购接口的data
 */
public class TuanToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String cinema_id;
    private String title;
    private String cover;
    private String logo;
    private String price_sell;
    private String price_standard;
    private String info;
    private String refund1;
    private String refund2;
    private String sold_info;
    private String expired;
    private String tips;
    private String minimum;
    private String sku;
    private String amount;
    private String out_trade_no;
    private String cinema_name;
    private String app_service_number;
    private String status;
    private String status_txt;
    private List<Tuan> list;
    private List<Tuan> other;
    /**
     * Package here means this package's entity, which takes precedence over the automatically
     * imported java.lang.Package.
     */
    private List<Package> packages;
    /**
     * Upgrade extends Package, so upgrade items carry the same title, count and price fields.
     */
    private List<Upgrade> upgrade;
    private List<Details> details;
    private List<BaseCinema> cinemas;
    /**
     * Pins is the only type in this class that comes from outside the film entity package.
     */
    private List<Pins> pins;

    public String getId() {
        return id;
    }

    public String getCinema_id() {
        return cinema_id;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public String getLogo() {
        return logo;
    }

    public String getPrice_sell() {
        return price_sell;
    }

    public String getPrice_standard() {
        return price_standard;
    }

    public String getInfo() {
        return info;
    }

    public String getRefund1() {
        return refund1;
    }

    public String getRefund2() {
        return refund2;
    }

    public String getSold_info() {
        return sold_info;
    }

    public String getExpired() {
        return expired;
    }

    public String getTips() {
        return tips;
    }

    public String getMinimum() {
        return minimum;
    }

    public String getSku() {
        return sku;
    }

    public String getAmount() {
        return amount;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public String getCinema_name() {
        return cinema_name;
    }

    public String getApp_service_number() {
        return app_service_number;
    }

    public String getStatus() {
        return status;
    }

    public String getStatus_txt() {
        return status_txt;
    }

    public List<Tuan> getList() {
        return list;
    }

    public List<Tuan> getOther() {
        return other;
    }

    public List<Package> getPackages() {
        return packages;
    }

    public List<Upgrade> getUpgrade() {
        return upgrade;
    }

    public List<Details> getDetails() {
        return details;
    }

    public List<BaseCinema> getCinemas() {
        return cinemas;
    }

    public List<Pins> getPins() {
        return pins;
    }
}

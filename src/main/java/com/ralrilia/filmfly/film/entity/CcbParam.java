/*
 * Serializable bean of six String fields, each with a plain getter and setter and no logic.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

/**
 * With no declared serialVersionUID, Java derives one from the class shape, so adding or removing
 * members changes it and older serialized instances no longer load.
 */
public class CcbParam implements Serializable {
    private String show;
    private String ico;
    private String mainTxt;
    private String subTxt;
    /**
     * Held as an opaque String; this class neither parses nor validates it.
     */
    private String ccbParam;
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCcbParam() {
        return ccbParam;
    }

    public void setCcbParam(String ccbParam) {
        this.ccbParam = ccbParam;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public String getIco() {
        return ico;
    }

    public void setIco(String ico) {
        this.ico = ico;
    }

    public String getMainTxt() {
        return mainTxt;
    }

    public void setMainTxt(String mainTxt) {
        this.mainTxt = mainTxt;
    }

    public String getSubTxt() {
        return subTxt;
    }

    public void setSubTxt(String subTxt) {
        this.subTxt = subTxt;
    }
}

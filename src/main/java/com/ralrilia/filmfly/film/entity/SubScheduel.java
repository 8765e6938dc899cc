/*
 * Pairs a label string with one Schedule; setSche stores the reference, so later edits to that
 * Schedule show through getSche.
 */
package com.ralrilia.filmfly.film.entity;

public class SubScheduel {

    private String lable;

    public String getLable() {
        return lable;
    }

    public void setLable(String lable) {
        this.lable = lable;
    }

    public Schedule getSche() {
        return sche;
    }

    public void setSche(Schedule sche) {
        this.sche = sche;
    }

    private Schedule sche;
}

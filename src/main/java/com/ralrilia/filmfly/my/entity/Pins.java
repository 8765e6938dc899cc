/*
 * One group-buy code: its id, the pin, and a status with its display text. It is Serializable with
 * a fixed serialVersionUID, and has getters only.
 */
package com.ralrilia.filmfly.my.entity;

import java.io.Serializable;

/**
 * 团购券码
 */
public class Pins implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String pin;
    private String st;
    private String status_txt;
    private String t;

    public String getId() {
        return id;
    }

    public String getPin() {
        return pin;
    }

    public String getSt() {
        return st;
    }

    public String getStatus_txt() {
        return status_txt;
    }

    public String getT() {
        return t;
    }
}

/*
 * Serializable holder of two Strings, rmb and icon, with plain getters and setters.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

public class Balance implements Serializable {
    /**
     * A fixed serialVersionUID keeps older serialized instances loadable across compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;
    private String rmb;
    private String icon;

    public String getRmb() {
        return rmb;
    }

    public void setRmb(String rmb) {
        this.rmb = rmb;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}

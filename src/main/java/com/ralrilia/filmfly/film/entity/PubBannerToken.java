/*
 * Wraps a list of PubBanner items; the list is stored by reference and is null until set.
 */
package com.ralrilia.filmfly.film.entity;

import java.util.List;

public class PubBannerToken {

    private List<PubBanner> list;

    public List<PubBanner> getList() {
        return list;
    }

    public void setList(List<PubBanner> list) {
        this.list = list;
    }
}

/*
 * Read-only cast or crew entry with avatar, name and play; unlike most sibling entities it is not
 * Serializable.
 */
package com.ralrilia.filmfly.film.entity;

/**
 * 演职人员
 */
public class Casts {

    private String avatar;
    private String name;
    private String play;

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public String getPlay() {
        return play;
    }
}

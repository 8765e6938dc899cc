package com.ralrilia.filmfly.film.entity;

/**
 * 团购的升级选项 (the same fields as a package item)
 */
public class Upgrade extends Package {

    private static final long serialVersionUID = 1L;
}

/*
 * Serializable object with one package-private int result that starts at 0.
 */
package com.ralrilia.filmfly.film.entity;

import java.io.Serializable;

public class CCBECBean implements Serializable {
    int result = 0;
    public CCBECBean(){
    }

}

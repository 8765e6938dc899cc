/*
 * Holds the app's custom permission name as a string constant.
 */
package com.ralrilia.filmfly;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.ralrilia.filmfly.permission.JPUSH_MESSAGE";
    }
}

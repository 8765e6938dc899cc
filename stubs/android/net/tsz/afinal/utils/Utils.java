/*
 * Replacement for afinal's Utils (net.tsz.afinal.utils): the one check the app calls.
 */
package net.tsz.afinal.utils;

public class Utils {

    /** False for null and for "". */
    public static boolean isNotNull(String str) {
        return str != null && str.length() > 0;
    }
}

/*
 * Orders any two objects by the String ordering of their toString text.
 */
package net.tsz.afinal.utils;

import java.util.Comparator;

public class SpellComparator implements Comparator<Object> {

    @Override
    public int compare(Object obj1, Object obj2) {

        try {
            return obj1.toString().compareTo(obj2.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null objects or failing toString calls end here and compare as equal.
        return 0;
    }
}

/*
 * Comparator shared by several entity types. It orders two objects only when both are the same one
 * of City, ReView, FilterList or Quan. It returns 0 for cinemas, mixed types or any other type, so
 * a stable sort keeps such pairs in their given order.
 */
package com.ralrilia.filmfly.main.entity;

import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.FilterList;
import com.ralrilia.filmfly.film.entity.Quan;
import com.ralrilia.filmfly.film.entity.ReView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;

public class NewComparator implements Comparator<Object> {
    public NewComparator() {
    }

    @Override
    public int compare(Object object1, Object object2) {
        int result = 0;
            if (object1 instanceof City && object2 instanceof City) {
            City city1 = (City) object1;
            City city2 = (City) object2;
            if (city1.getFletter().equals(city2.getFletter())) {
                result = 0;
            } else if (city1.getFletter().equals("@")|| city2.getFletter().equals("#")){
                result = -1;
            } else if (city1.getFletter().equals("#")||city2.getFletter().equals("@")){
                result = 1;
            }else {
                // Other letters compare ignoring case, so a and A are equal here.
                result= city1.getFletter().compareToIgnoreCase(city2.getFletter());
            }

        }
        else if (object1 instanceof ReView && object2 instanceof ReView) {
            ReView city1 = (ReView) object1;
            ReView city2 = (ReView) object2;
            // If both reviews have a stamp, they go in ascending stamp order. Otherwise the
            // first review's pub_time decides.
            if (Utils.isNotNull(city1.getStamp()) && Utils.isNotNull(city2.getStamp())){
                result = city1.getStamp().compareTo(city2.getStamp());
            } else if (Utils.isNotNull(city1.getPub_time())){
                // Only month, day and time are parsed, so dates fall in the same default year;
                // result compares time2 with time1, putting newer reviews first.
                DateFormat format1 = new SimpleDateFormat("MM-dd HH:mm");
                Calendar time1 = Calendar.getInstance();
                Calendar time2 = Calendar.getInstance();
                try {
                    time1.setTime(format1.parse(city1.getPub_time()));
                    time2.setTime(format1.parse(city2.getPub_time()));
                } catch (ParseException e) {
                    // If a parse fails, any calendar not yet set keeps the current time from
                    // getInstance.
                    System.err.println("格式不正确");
                }
                result  = time2.compareTo(time1);
            }
        }
        else if (object1 instanceof FilterList && object2 instanceof FilterList) {
            FilterList city1 = (FilterList) object1;
            FilterList city2 = (FilterList) object2;
            if (Utils.isNotNull(city1.getFletter())){
                // Case-sensitive, unlike the City branch; when Utils.isNotNull rejects the first
                // letter, the pair counts as equal.
                result = city1.getFletter().compareTo(city2.getFletter());
            }

        }
        else if (object1 instanceof BaseCinema && object2 instanceof BaseCinema) {
            // cinemas are treated as equal
        }
        else if (object1 instanceof Quan && object2 instanceof Quan) {
            Quan quan1 = (Quan) object1;
            Quan quan2 = (Quan) object2;
            result  = quan1.getUseType().compareTo(quan2
                    .getUseType());
        }
        return result;
    }
}

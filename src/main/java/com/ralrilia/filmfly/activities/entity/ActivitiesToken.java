/*
 * Gson fills the list field of this wrapper from the response data; it stays null when the JSON
 * has no list.
 */
package com.ralrilia.filmfly.activities.entity;

import java.util.List;

/**
 * 对应event2List/event2joined接口的data
 */
public class ActivitiesToken {

    private List<Hot> list;

    public List<Hot> getList() {
        return list;
    }
}

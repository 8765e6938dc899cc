/*
 * Wraps the account entries. getList() returns null when no list was set.
 */
package com.ralrilia.filmfly.my.entity;

import java.util.List;

/**
 * 对应账户明细接口的data
 */
public class LogsToken {

    private List<Logs> list;

    public List<Logs> getList() {
        return list;
    }
}

/*
 * My_Fragment parses this through a Gson TypeToken for both the profile and the avatar calls, but
 * reads only getProfile() there. exists and avatar are kept as plain strings.
 */
package com.ralrilia.filmfly.my.entity;

/**
 * 对应会员接口的data
 */
public class MyToken {

    private Member member;
    private Profile profile;
    private Balance balance;
    private String exists;
    private String avatar;

    public Member getMember() {
        return member;
    }

    public Profile getProfile() {
        return profile;
    }

    public Balance getBalance() {
        return balance;
    }

    public String getExists() {
        return exists;
    }

    public String getAvatar() {
        return avatar;
    }
}

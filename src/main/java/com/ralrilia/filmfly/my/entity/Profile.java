/*
 * A member's profile: id, nickname, avatar, mobile, and the third-party binding states held in a
 * TypeStatus. Nothing in the class sets the fields.
 */
package com.ralrilia.filmfly.my.entity;

/**
 * 会员资料
 */
public class Profile {

    private String id;
    private String nick;
    private String avatar;
    private String mobile;
    private TypeStatus bind;

    public String getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public TypeStatus getBind() {
        return bind;
    }
}

/*
 * Stand-in for Umeng social's SHARE_MEDIA (com.umeng.socialize.bean), not the real SDK: the
 * platforms the app shares to or signs in with.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, SINA, WEIXIN, WEIXIN_CIRCLE
}

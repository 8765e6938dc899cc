/*
 * Stand-in for the base of Umeng social's share contents (com.umeng.socialize.media), not the real
 * SDK: the content is accepted and, as nothing is shared, not kept.
 */
package com.umeng.socialize.media;

public abstract class BaseShareContent {

    public void setShareContent(String content) {
    }

    public void setTitle(String title) {
    }

    public void setShareImage(UMImage image) {
    }

    public void setTargetUrl(String url) {
    }
}

/*
 * Stand-in for Umeng social's QQShareContent (com.umeng.socialize.media), not the real SDK.
 */
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}

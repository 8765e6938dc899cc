/*
 * Stand-in for Umeng social's SinaShareContent (com.umeng.socialize.media), not the real SDK.
 */
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}

/*
 * Stand-in for Umeng social's QZoneShareContent (com.umeng.socialize.media), not the real SDK.
 */
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}

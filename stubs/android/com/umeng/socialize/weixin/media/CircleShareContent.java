/*
 * Stand-in for Umeng social's CircleShareContent (com.umeng.socialize.weixin.media), not the real SDK.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}

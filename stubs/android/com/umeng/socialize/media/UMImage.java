/*
 * Stand-in for Umeng social's UMImage (com.umeng.socialize.media), not the real SDK: the image of
 * a share, which nothing here loads.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, String url) {
    }
}

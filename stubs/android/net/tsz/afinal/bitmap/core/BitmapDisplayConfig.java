/*
 * Replacement for afinal's BitmapDisplayConfig (net.tsz.afinal.bitmap.core): the size FinalBitmap
 * decodes an image to, and the animation it starts when the image is shown.
 */
package net.tsz.afinal.bitmap.core;

import android.view.animation.Animation;

public class BitmapDisplayConfig {
    private int bitmapWidth;
    private int bitmapHeight;
    private Animation animation;
    private int animationType;

    public static class AnimationType {
        public static final int userDefined = 0;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public void setBitmapWidth(int bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public void setBitmapHeight(int bitmapHeight) {
        this.bitmapHeight = bitmapHeight;
    }

    public Animation getAnimation() {
        return animation;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public int getAnimationType() {
        return animationType;
    }

    public void setAnimationType(int animationType) {
        this.animationType = animationType;
    }
}

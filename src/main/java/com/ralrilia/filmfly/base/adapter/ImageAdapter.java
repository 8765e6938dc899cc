/*
 * Gallery adapter that turns drawable ids into ImageViews, each showing the image with a fading
 * mirrored reflection below it. createImages decodes each resource scaled toward the target size,
 * draws the composite and stores one view per id. getCount then reports Integer.MAX_VALUE, and
 * getView and getItem wrap positions by modulo over the stored views, so the gallery scrolls
 * endlessly.
 */
package com.ralrilia.filmfly.base.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ralrilia.filmfly.base.utils.BitmapScaleDownUtil;

public class ImageAdapter extends BaseAdapter {

    private final String TAG = "ImageAdapter";
    private Context mContext;
    private ImageView[] mImages;
    private int[] mImageIds;
    private String[] mImageUrl;
    private Gallery.LayoutParams mImagesLayoutParams;

    public ImageAdapter(Context c, int[] imageIds) {
        mContext = c;
        mImageIds = imageIds;
        // One slot per drawable id. The slots stay null until createImages fills them.
        mImages = new ImageView[mImageIds.length];
        mImagesLayoutParams = new Gallery.LayoutParams(
                Gallery.LayoutParams.WRAP_CONTENT,
                Gallery.LayoutParams.WRAP_CONTENT);
    }


    public ImageAdapter(Context c, String[] imageUrl) {
        mContext = c;
        mImages = new ImageView[imageUrl.length];
        mImagesLayoutParams = new Gallery.LayoutParams(
                Gallery.LayoutParams.WRAP_CONTENT,
                Gallery.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Must run before the gallery asks for views, because getView returns whatever is stored in
     * mImages.
     */
    public void createImages(int targetWidth, int targetHeight) {
        int i = 0;
        for (int imageId : mImageIds) {
            Bitmap originalBmp = BitmapScaleDownUtil.decodeSampledBitmapFromResource(
                    mContext.getResources(), imageId, targetWidth, targetHeight);
            int originalWidth = originalBmp.getWidth();
            int originalHeight = originalBmp.getHeight();

            // 创建反转的倒影位图
            Matrix matrix = new Matrix();
            // A vertical flip applied to the lower half of the image. A 200-pixel-tall source
            // yields a 100-pixel reflection made from rows 100 to 199, upside down.
            matrix.setScale(1, -1);
            Bitmap reflectionBmp = Bitmap.createBitmap(originalBmp, 0, originalHeight / 2,
                    originalWidth, originalHeight / 2, matrix, false);

            // 创建原图与倒影相结合的位图Bitmap
            Bitmap bitmapWithReflection = Bitmap.createBitmap(originalWidth,
                    (originalHeight + (originalHeight / 2) + 5), Bitmap.Config.ARGB_8888);

            // 创建画布
            Canvas canvas = new Canvas(bitmapWithReflection);

            // 先将原始位图绘制到画布中
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG));
            // The composite is the original height, plus half of it, plus a 5-pixel gap. For 200
            // that is 200 + 100 + 5 = 305. The original fills the top.
            canvas.drawBitmap(originalBmp, 0, 0, null);

            // 绘制一个矩形填充空隙
            Paint strokePaint = new Paint();
            strokePaint.setColor(Color.LTGRAY);
            // Fills the 5-pixel gap between the image and its reflection with light gray.
            canvas.drawRect(0, originalHeight, originalWidth, originalHeight + 5, strokePaint);

            // 在空隙下方绘制倒影位图
            canvas.drawBitmap(reflectionBmp, 0, originalHeight + 5, null);

            // 绘制一个从半透明到全透明的线性渐变遮罩
            Paint paint = new Paint();
            // The gradient runs from alpha 0x70 at the bottom edge of the original to 0 at the
            // bottom of the composite. It covers the gap strip as well as the reflection.
            paint.setShader(new LinearGradient(0, originalHeight, 0,
                    bitmapWithReflection.getHeight(), 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            // DST_IN keeps the pixels already drawn and scales them by the gradient's alpha, so
            // the lower area fades to transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            canvas.drawRect(0, originalHeight, originalWidth,
                    bitmapWithReflection.getHeight(), paint);

            ImageView iv = new ImageView(mContext);
            iv.setImageBitmap(bitmapWithReflection);
            iv.setLayoutParams(mImagesLayoutParams);
            // The tag records the image index.
            iv.setTag(i);

            // Both source bitmaps are freed once drawn, and only the composite stays in memory.
            originalBmp.recycle();
            reflectionBmp.recycle();

            mImages[i] = iv;
            i++;

        }
    }


    @Override
    public int getCount() {
        // Reports an effectively endless list so the gallery can keep scrolling. Positions are
        // wrapped back onto the real images.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // With 5 images, position 12 maps to mImages[2].
        return mImages[position%mImages.length];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the same prebuilt ImageView for a given index every time and ignores
        // convertView.
        return mImages[position%mImages.length];
    }
}

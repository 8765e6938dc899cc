/*
 * View that draws the bitmap given via setBitmap at its top-left corner, and draws nothing while
 * none is set.
 */
package com.ralrilia.filmfly.base.widget.seatview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralrilia.filmfly.R;

public class SeatThumView extends View {
	private Context mCtx = null;
	private Bitmap bitmap = null;
	private Paint paint = null;

	public SeatThumView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		mCtx = ctx;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		if (bitmap != null) {
			Paint paint = new Paint();
			paint.setColor(mCtx.getResources().getColor(R.color.white));
			canvas.drawBitmap(bitmap, 0, 0, this.paint);
		}
	}
	/**
	 * Recycles and drops the bitmap once; later calls do nothing. No redraw is requested here, and
	 * the next onDraw finds no bitmap and draws nothing.
	 */
	public void free(){
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
		}
	}

}

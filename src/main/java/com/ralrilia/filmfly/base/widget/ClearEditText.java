/*
 * Keeps a clear icon in the right compound-drawable slot only while the field has focus and text,
 * and clears the text when a touch is released over that icon. The icon is captured once in the
 * constructor; setClearIconVisible then swaps it in or out of the slot. Focus and text changes
 * both recompute visibility, and onTextChanged has to tolerate running before the icon exists.
 */
package com.ralrilia.filmfly.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有文字且获得焦点时右侧显示清除图标，点击图标清空内容。
 * The icon is the layout's drawableRight when one is given, else a grey circle with a white
 * cross drawn in code.
 */
public class ClearEditText extends EditText {

	private Drawable mClearDrawable;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Index 2 of the compound drawables is the right one (left, top, right, bottom).
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			// Size is 18dp in pixels, e.g. 36px at density 2.
			mClearDrawable = new ClearDrawable((int) (18 * context.getResources().getDisplayMetrics().density));
		}
		// setCompoundDrawables uses the bounds as they are, so without this the icon would have
		// empty bounds and not show.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		// Starts hidden, so the slot is empty until the field has focus and text.
		setClearIconVisible(false);
	}

	/**
	 * 按下位置落在清除图标的横向范围内即视为点击图标。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP is checked, and only while the icon is in the slot, so a hidden icon's
		// area does nothing.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// The hit band runs from where the total right padding (icon plus drawable padding)
			// starts to where the plain right padding starts, i.e. across the icon's column at any
			// height.
			boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
					&& event.getX() < (getWidth() - getPaddingRight());
			if (touchable) {
				setText("");
			}
		}
		// The event still goes to EditText, so cursor and focus handling run as usual after a
		// clear.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Losing focus hides the icon even when text remains.
		setClearIconVisible(focused && getText().length() > 0);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable right = visible ? mClearDrawable : null;
		// Re-passes the other three drawables so only the right slot changes.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// TextView calls this from its own constructor, before mClearDrawable is set
		if (mClearDrawable != null && isFocused()) {
			// Clearing via the icon also arrives here and hides the icon, since the text length
			// becomes 0.
			setClearIconVisible(text.length() > 0);
		}
	}

	/** 灰色圆底白色叉号 */
	private static class ClearDrawable extends Drawable {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int size;

		ClearDrawable(int size) {
			this.size = size;
		}

		@Override
		public void draw(Canvas canvas) {
			// Geometry comes from the bounds: for a 36px icon r = 18, the cross strokes are 4.5px
			// wide and reach 7.2px from the centre each way.
			float r = getBounds().width() / 2f;
			float cx = getBounds().left + r;
			float cy = getBounds().top + getBounds().height() / 2f;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.LTGRAY);
			canvas.drawCircle(cx, cy, r, paint);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(r / 4);
			float d = r / 2.5f;
			canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint);
			canvas.drawLine(cx - d, cy + d, cx + d, cy - d, paint);
		}

		@Override
		public int getIntrinsicWidth() {
			return size;
		}

		@Override
		public int getIntrinsicHeight() {
			return size;
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}

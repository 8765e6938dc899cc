/*
 * Custom View that draws a vertical wheel of adapter strings centred on the current item between
 * two grey lines. Drags build up scrollingOffset, and each half-row crossed steps currentItem
 * through setCurrentItem, which wraps or clamps and notifies listeners. The offset then moves back
 * by a full row, and release resets it to zero. Without a non-empty adapter the view draws only
 * the lines and ignores touches.
 */
package com.ralrilia.filmfly.base.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖直显示 5 项，中间一项为当前项（黑色，右侧带标签），上下拖动逐项切换，
 * 松手时对齐到当前项。cyclic 为 true 时首尾相接。当前项改变时通知 OnWheelChangedListener。
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private int currentItem;
	private boolean isCyclic;
	private String label;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint();
	private int itemHeight;
	/** 拖动中当前项相对中线的偏移 */
	private float scrollingOffset;
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().scaledDensity;
		itemPaint.setTextSize(18 * density);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.LTGRAY);
		// Text is 18sp via scaledDensity, and each row is twice that tall: at scaledDensity 2 that
		// is 36px text in 72px rows.
		itemHeight = (int) (18 * density * 2);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Pulls currentItem back inside the new range without notifying listeners; an empty
		// adapter leaves it at 0.
		if (currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		invalidate();
	}

	public void setLabel(String newLabel) {
		label = newLabel;
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (isCyclic) {
			// The double modulo makes negative indexes wrap: with 10 items, -1 becomes 9 and 10
			// becomes 0.
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(count - 1, index));
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			// Iterates over a copy, so a listener may add listeners during its callback.
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the longest label plus three extra widths of "0"; with no adapter that is 4 + 3
		// = 7 widths, plus padding.
		int maxLength = adapter == null ? 4 : adapter.getMaximumLength();
		int width = (int) (itemPaint.measureText("0") * (maxLength + 3)) + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		float textOffset = -(itemPaint.descent() + itemPaint.ascent()) / 2;
		// Draws one row beyond the visible five on each side (i from -3 to 3), so rows sliding in
		// during a drag are already painted.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			float y = centerY + i * itemHeight + scrollingOffset;
			itemPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(adapter.getItem(index), centerX, y + textOffset, itemPaint);
			if (i == 0 && label != null) {
				// Text is centre-aligned, so the label's centre sits half the item width plus half
				// the label width plus 4px right of centre.
				float x = centerX + itemPaint.measureText(adapter.getItem(index)) / 2 + itemPaint.measureText(label) / 2 + 4;
				canvas.drawText(label, x, y + textOffset, itemPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			// Stops parent views from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			scrollingOffset += event.getY() - lastY;
			lastY = event.getY();
			// 向下拖过半项换到上一项，向上拖过半项换到下一项
			while (scrollingOffset > itemHeight / 2f) {
				// On a non-cyclic wheel at the first item, the offset is capped at half a row, so
				// the wheel stops instead of stepping below 0.
				if (!isCyclic && currentItem == 0) {
					scrollingOffset = itemHeight / 2f;
					break;
				}
				setCurrentItem(currentItem - 1);
				scrollingOffset -= itemHeight;
			}
			while (scrollingOffset < -itemHeight / 2f) {
				if (!isCyclic && currentItem == adapter.getItemsCount() - 1) {
					scrollingOffset = -itemHeight / 2f;
					break;
				}
				setCurrentItem(currentItem + 1);
				scrollingOffset += itemHeight;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Snaps back to the current item with no animation; currentItem already reflects the
			// last half-row crossing.
			scrollingOffset = 0;
			invalidate();
			break;
		}
		return true;
	}
}

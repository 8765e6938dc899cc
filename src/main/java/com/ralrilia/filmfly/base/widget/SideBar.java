/*
 * Draws a column of index entries in equal slices of its height and maps touches to entries by
 * their y position. During a touch, each move onto a new entry notifies the listener, shows the
 * entry in the optional TextView and highlights it; UP or CANCEL clears the highlight and hides
 * that TextView. setIndexText swaps in a new entry list and clears the highlight.
 */
package com.ralrilia.filmfly.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 城市列表右侧的字母索引条：索引项从上到下平分高度，按下或滑过某项时回调该项文字，
 * 并在 setTextView 给的 TextView 中显示它，松手后隐藏。默认索引是 A-Z 和 #。
 */
public class SideBar extends View {

	private List<String> letters = new ArrayList<String>(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"));
	/**
	 * Index of the highlighted entry; -1 means none.
	 */
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView mTextDialog;
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	/**
	 * 替换索引项（如"热门"加城市首字母）
	 */
	public void setIndexText(ArrayList<String> indexText) {
		// The caller's list is kept by reference, so later changes to it appear on the next draw.
		letters = indexText;
		choose = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (letters.isEmpty()) {
			return;
		}
		int width = getWidth();
		// Each entry gets an equal slice: 540px and 27 entries give 20px each.
		float singleHeight = (float) getHeight() / letters.size();
		// Text is 80% of the slice but capped at 12sp, e.g. 16px from a 20px slice unless 12sp is
		// smaller.
		paint.setTextSize(Math.min(singleHeight * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
		for (int i = 0; i < letters.size(); i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399FF") : Color.GRAY);
			float x = width / 2f - paint.measureText(letters.get(i)) / 2;
			// Centres text vertically in its slice: ascent is negative, so subtracting half of
			// descent plus ascent moves the baseline down.
			float y = singleHeight * i + singleHeight / 2 - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(letters.get(i), x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// y maps to its slice: y = 300 in a 540px bar of 27 entries gives index 15. Touches above
		// or below the bar give indexes outside the list.
		int index = letters.isEmpty() ? -1 : (int) (event.getY() / getHeight() * letters.size());
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			// Fires only when the entry changes and the index is valid, so holding on one entry
			// reports it once and drags beyond the bar are ignored.
			if (index != choose && index >= 0 && index < letters.size()) {
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters.get(index));
				}
				if (mTextDialog != null) {
					mTextDialog.setText(letters.get(index));
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = index;
				invalidate();
			}
			break;
		}
		// Returning true for every event keeps the MOVE events of the gesture coming to this view.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}

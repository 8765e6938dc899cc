/*
 * Counts the text up from 0 to a target number over a set duration. The withNumber overload last
 * called decides whether frames show whole numbers or two decimals, and each start runs a new
 * ValueAnimator that calls the end listener on its last frame.
 */
package com.ralrilia.filmfly.base.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrilia.filmfly.base.entity.IRiseNumber;

import java.text.DecimalFormat;

/**
 * 数字从 0 滚动增长到目标值的 TextView；整数按整数显示，小数保留两位。结束时回调 EndListener。
 */
public class RiseNumerTextView extends TextView implements IRiseNumber {

	private float number;
	private boolean isInt;
	private long duration = 1000;
	private EndListener mEndListener;

	public RiseNumerTextView(Context context) {
		super(context);
	}

	public RiseNumerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void start() {
		// Each start builds a new animator from 0, so calling it twice runs two animators writing
		// the same text.
		ValueAnimator animator = ValueAnimator.ofFloat(0, number);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				// Integer mode truncates the frame value (12.7 shows as "12"); float mode formats
				// to two decimals, e.g. "12.70".
				setText(isInt ? String.valueOf((int) value) : new DecimalFormat("0.00").format(value));
				// Fires from the update on the final frame (fraction 1), not from an end listener.
				if (animation.getAnimatedFraction() >= 1 && mEndListener != null) {
					mEndListener.onEndFinish();
				}
			}
		});
		animator.start();
	}

	@Override
	public void withNumber(int number) {
		this.number = number;
		// Stored as a float, so very large ints may lose precision before display.
		isInt = true;
	}

	@Override
	public void withNumber(float number) {
		this.number = number;
		isInt = false;
	}

	@Override
	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public void setOnEndListener(EndListener callback) {
		mEndListener = callback;
	}

	public interface EndListener {
		void onEndFinish();
	}
}

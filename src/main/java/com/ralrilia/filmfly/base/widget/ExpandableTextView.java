/*
 * Shows text with a toggle button underneath only when the text needs more than four lines.
 * setText marks the view for re-evaluation; the next onMeasure measures the text unlimited, counts
 * its lines and then decides on the button and line limit. The button's click flips mCollapsed,
 * applies the limit directly and reports the new state to the listener, without re-counting lines.
 */
package com.ralrilia.filmfly.base.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 可展开的文字：收起时最多显示 4 行，超出时下方显示"展开"/"收起"，点击切换并通知监听。
 * Its two child views are made here, so the layout gives it no children.
 */
public class ExpandableTextView extends LinearLayout {

	private static final int MAX_COLLAPSED_LINES = 4;

	private TextView mTv;
	private TextView mButton;
	/**
	 * Survives later setText calls, so new long text opens in whatever state the user left.
	 */
	private boolean mCollapsed = true;
	/**
	 * Set by setText and cleared by the first onMeasure that runs while visible, so lines are
	 * counted once per text change.
	 */
	private boolean mRelayout;
	private OnExpandStateChangeListener mListener;

	public ExpandableTextView(Context context) {
		this(context, null);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTv = new TextView(context);
		mTv.setTextColor(Color.DKGRAY);
		addView(mTv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mButton = new TextView(context);
		mButton.setTextColor(Color.GRAY);
		mButton.setGravity(Gravity.RIGHT);
		mButton.setText("展开");
		mButton.setVisibility(GONE);
		addView(mButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCollapsed = !mCollapsed;
				mButton.setText(mCollapsed ? "展开" : "收起");
				// Collapsing again restores the four-line limit; expanding removes any limit.
				mTv.setMaxLines(mCollapsed ? MAX_COLLAPSED_LINES : Integer.MAX_VALUE);
				if (mListener != null) {
					mListener.onExpandStateChanged(mTv, !mCollapsed);
				}
			}
		});
	}

	/**
	 * 先不限行数量出总行数，超过 4 行才显示按钮并按当前状态限制行数。
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// While the view is GONE the flag stays set, so the check runs on the first measure after
		// it becomes visible.
		if (!mRelayout || getVisibility() == GONE) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		mRelayout = false;
		mButton.setVisibility(GONE);
		// The button is hidden and the limit lifted first so getLineCount reflects the full text
		// at this width.
		mTv.setMaxLines(Integer.MAX_VALUE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Four lines or fewer: the unlimited measure stands and the button stays GONE.
		if (mTv.getLineCount() <= MAX_COLLAPSED_LINES) {
			return;
		}
		if (mCollapsed) {
			mTv.setMaxLines(MAX_COLLAPSED_LINES);
		}
		mButton.setVisibility(VISIBLE);
		// Second measure, e.g. text of 6 lines collapsed: limit set to 4, button shown, and the
		// size re-measured with both.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setOnExpandStateChangeListener(OnExpandStateChangeListener listener) {
		mListener = listener;
	}

	public void setText(String text) {
		mRelayout = true;
		mTv.setText(text);
		// Null or empty text hides the whole view, button included.
		setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
		requestLayout();
	}

	public interface OnExpandStateChangeListener {
		/**
		 * @param textView 显示文字的 TextView
		 * @param isExpanded 是否已展开
		 */
		void onExpandStateChanged(TextView textView, boolean isExpanded);
	}
}

package com.ralrilia.filmfly.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilia.filmfly.R;

/**
 * 提示框：标题、内容和至多两个按钮（左取消、右确定）。
 * Builder style: new AlertDialog(ctx).builder().setTitle(..).setMsg(..).setPositiveButton(..)
 * .setNegativeButton(..).show(). A button closes the dialog and then calls its listener. With no
 * button set, a single "确定" button only closes it. The views are built in code.
 */
public class AlertDialog {

	private Context context;
	private Dialog dialog;
	private TextView txt_title;
	private TextView txt_msg;
	private TextView btn_neg;
	private TextView btn_pos;
	private View line_btn;
	private boolean showPosBtn = false;
	private boolean showNegBtn = false;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public AlertDialog builder() {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(dp(8));
		root.setBackgroundDrawable(bg);

		txt_title = text(18, Color.BLACK);
		txt_title.setTypeface(Typeface.DEFAULT_BOLD);
		txt_title.setPadding(dp(15), dp(15), dp(15), 0);
		txt_title.setVisibility(View.GONE);
		root.addView(txt_title);

		txt_msg = text(16, Color.DKGRAY);
		txt_msg.setPadding(dp(15), dp(20), dp(15), dp(20));
		root.addView(txt_msg);

		root.addView(line(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		btn_neg = text(16, Color.GRAY);
		btn_pos = text(16, Color.parseColor("#037BFF"));
		line_btn = line();
		buttons.addView(btn_neg, new LinearLayout.LayoutParams(0, dp(45), 1));
		buttons.addView(line_btn, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
		buttons.addView(btn_pos, new LinearLayout.LayoutParams(0, dp(45), 1));
		btn_neg.setVisibility(View.GONE);
		line_btn.setVisibility(View.GONE);
		btn_pos.setVisibility(View.GONE);
		root.addView(buttons);

		dialog = new Dialog(context, R.style.DialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 宽度为屏幕的八成
		int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
		dialog.setContentView(root, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return this;
	}

	public AlertDialog setTitle(String title) {
		txt_title.setText(title);
		txt_title.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		txt_msg.setText(msg);
		return this;
	}

	public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
		showPosBtn = true;
		bind(btn_pos, text, listener);
		return this;
	}

	public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
		showNegBtn = true;
		bind(btn_neg, text, listener);
		return this;
	}

	public void show() {
		if (!showPosBtn && !showNegBtn) {
			setPositiveButton("确定", null);
		}
		btn_pos.setVisibility(showPosBtn ? View.VISIBLE : View.GONE);
		btn_neg.setVisibility(showNegBtn ? View.VISIBLE : View.GONE);
		line_btn.setVisibility(showPosBtn && showNegBtn ? View.VISIBLE : View.GONE);
		dialog.show();
	}

	private void bind(TextView button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}

	private TextView text(int sp, int color) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setTextColor(color);
		return tv;
	}

	private View line() {
		View v = new View(context);
		v.setBackgroundColor(Color.LTGRAY);
		return v;
	}

	private int dp(float value) {
		return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}

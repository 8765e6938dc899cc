/*
 * A full-screen popup that shows a title and a body taken from an OrderOptionToken and closes from
 * its OK button. The caller must set the token with setOrderOptionToken before calling
 * showPopupWindow. Without a token that call does nothing, and a call while the popup is open
 * dismisses it instead.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.entity.OrderOptionToken;

public class ReFoundPopWindow extends PopupWindow implements View.OnClickListener{
	private OrderOptionToken orderOptionToken;
	private Context mContext;
	private TextView tv_refound_title;
	private TextView tv_refound_info;
	private TextView tv_ok;
	
	/**
	 * The window is sized to the display's full width and height, so it covers the whole screen.
	 * initPopupWindow runs first to make it focusable and outside-touchable.
	 */
	public ReFoundPopWindow(Context context) {
		mContext = context;
		initPopupWindow();
		View view = View.inflate(context, R.layout.refound_pop_window, null);
		setContentView(view);

		WindowManager wm = (WindowManager) mContext.getSystemService(android.content.Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		setHeight(height);
		setWidth(width);
		tv_refound_title = (TextView) view.findViewById(R.id.tv_refound_title);
		tv_refound_info = (TextView) view.findViewById(R.id.tv_refound_info);
		tv_ok = (TextView) view.findViewById(R.id.tv_ok);
		tv_ok.setOnClickListener(this);
	}
	
	/**
	 * 设置PopupWindow信息
	 */
	private void initPopupWindow() {
		setFocusable(true);// 设置获取焦点
		setOutsideTouchable(true);
	}
	
	/**
	 * 显示PopupWindow
	 * @param view
	 */
	public void showPopupWindow(View view) {
		try{
			if(orderOptionToken == null)return;
			tv_refound_title.setText(orderOptionToken.getPopupTitle());
			tv_refound_info.setText(orderOptionToken.getPopupBody());
			// Acts as a toggle. The texts are refreshed on every call, but a window that is
			// already showing is dismissed rather than shown again.
			if (!this.isShowing()) {
				this.showAtLocation(view, Gravity.CENTER, 0, 0);
			} else {
				this.dismiss();
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public OrderOptionToken getOrderOptionToken() {
		return orderOptionToken;
	}

	public void setOrderOptionToken(OrderOptionToken orderOptionToken) {
		this.orderOptionToken = orderOptionToken;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_ok) {
			if(isShowing())dismiss();
		}
	}
	
}

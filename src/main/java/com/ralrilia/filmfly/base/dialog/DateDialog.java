/*
 * Bottom-anchored year, month and day picker that reports the chosen date through OnClickListener.
 * One Calendar holds the selection: initDatas seeds it and the wheels from a "yyyy-MM-dd" string
 * or today, and the wheel listeners write every change back into it. getYear, getMonth and getDay
 * read the calendar, not the wheels. The day wheel's range is rebuilt from the calendar's month
 * length whenever year or month changes.
 */
package com.ralrilia.filmfly.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.base.widget.wheelview.NumericWheelAdapter;
import com.ralrilia.filmfly.base.widget.wheelview.OnWheelChangedListener;
import com.ralrilia.filmfly.base.widget.wheelview.WheelView;

import java.util.Calendar;

public class DateDialog extends Dialog {

	private OnClickListener onClickListener;
	private WheelView mYearWheel;
	private WheelView mMonthWheel;
	private WheelView mDayWheel;
	private Display display;
	private String date;
	private Calendar calendar = Calendar.getInstance();
	private BaseFragment mFragment;
	private SethButton mLBtn;
	private SethButton mRBtn;

	public DateDialog(BaseFragment cx, String date) {
		super(cx.getActivity(), R.style.DialogStyle);
		mFragment = cx;
		this.date = date;
		display = ((WindowManager) mFragment.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		init();
	}

	public void init() {
		View view = View.inflate(getContext(), R.layout.date_dialog, null);
		// Content at full screen width and a bottom-gravity window with zero offsets make the
		// dialog sit along the screen's lower edge like a sheet.
		view.setMinimumWidth(display.getWidth());
		setContentView(view);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = 0;
		window.setAttributes(wl);
		initView(view);
		initDatas();
		initListener();
	}

	public void initView(View view) {
		mYearWheel = (WheelView) view.findViewById(R.id.year);
		mMonthWheel = (WheelView) view.findViewById(R.id.month);
		mDayWheel = (WheelView) view.findViewById(R.id.day);
		mRBtn = (SethButton) view.findViewById(R.id.cancel);
		mLBtn = (SethButton) view.findViewById(R.id.sure);
	}

	public void initDatas() {
		// With no date the array keeps three null parts, so each branch below falls back to the
		// calendar's current value.
		String[] str = new String[3];
		if(Utils.isNotNull(date)){
			str = date.split("-");
		}
		/** 年 **/
		mYearWheel.setAdapter(new NumericWheelAdapter(1900, 2100));
		mYearWheel.setLabel("年");// 添加文字
		// Wheel index is year minus 1900, so "2024" selects index 124 in the 1900 to 2100 range.
		if (!Utils.isNull(str[0])) {
			calendar.set(Calendar.YEAR, Integer.valueOf(str[0]));
			setYear(Integer.valueOf(str[0]));
		}else{
			setYear(getYear());
		}

		/** 月 **/
		mMonthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		mMonthWheel.setLabel("月");
		// The text month is one-based and the calendar's zero-based, hence the minus one;
		// setCalendarMonth clamps the day, so "2023-02" on the 31st of a month yields February 28.
		if (!Utils.isNull(str[1])) {
			setCalendarMonth(Integer.valueOf(str[1]) - 1);
			setMonth(Integer.valueOf(str[1]));
		}else{
			setMonth(getMonth());
		}
		mMonthWheel.setCyclic(true);

		/** 日 **/
		int n = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		mDayWheel.setAdapter(new NumericWheelAdapter(1, n, "%02d"));
		mDayWheel.setLabel("日");
		if (!Utils.isNull(str[2])) {
			calendar.set(Calendar.DAY_OF_MONTH,	Integer.valueOf(str[2]));
			setDay(Integer.valueOf(str[2]));
		}else{
			setDay(getDay());
		}
		mDayWheel.setCyclic(true);

	}

	public void initListener() {
		/** 确定 **/
		mLBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirm button is mLBtn, bound to R.id.sure; it reports the calendar's
				// values, with the month one-based.
				onClickListener.OnText(getYear(), getMonth(), getDay());
				dismiss();
			}
		});
		
		/** 取消 **/
		mRBtn.setOnClickListener(new View.OnClickListener() {  
			 
            @Override  
            public void onClick(View v) {  
                dismiss();  
            }  
        });  

		/** 年滚轮变换事件 **/
		mYearWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Index plus 1900 gives the year; the day wheel is rebuilt because the day count
				// depends on year and month. The year is set in January, so setCalendarMonth can
				// clamp the day: Feb 29 becomes Feb 28 in a common year.
				int month = calendar.get(Calendar.MONTH);
				calendar.set(Calendar.MONTH, Calendar.JANUARY);
				calendar.set(Calendar.YEAR, newValue + 1900);
				setCalendarMonth(month);
				mDayWheel.setAdapter(new NumericWheelAdapter(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH),"%02d"));
			}
		});

		/** 月滚轮变换事件 **/
		mMonthWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The wheel index equals the zero-based calendar month, so index 1 moves to
				// February and the day is clamped to its length.
				setCalendarMonth(newValue + 1 - 1);
				mDayWheel.setAdapter(new NumericWheelAdapter(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH),"%02d"));
			}
		});
		/** 日滚轮变换事件 **/
		mDayWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Stores index plus one as the day; the day wheel is then rebuilt from the same
				// month length.
				calendar.set(Calendar.DAY_OF_MONTH, newValue + 1);
				mDayWheel.setAdapter(new NumericWheelAdapter(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH),"%02d"));
			}
		});
		
		
	}


	public interface OnClickListener {
		public void OnText(int Year,int Month,int Day);
	}

	/**
	 * 对外公开的设置弹出框监听的接口
	 * 
	 * @param onClickListener
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}


	public void setYear(int n) {
		// Moves the year wheel to index n minus 1900; it does not itself write to the calendar.
		mYearWheel.setCurrentItem(n - 1900);
	}

	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	public void setMonth(int n) {
		mMonthWheel.setCurrentItem(n - 1);
	}

	/**
	 * Changes the month without rolling into the next one: the day is parked at 1 before the month
	 * is set, then restored but capped at the new month's length, so 31 March moved to April
	 * becomes 30 April.
	 */
	private void setCalendarMonth(int month) {
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}

	public int getMonth() {
		// Calendar months are zero-based, so January returns 1.
		return calendar.get(Calendar.MONTH) + 1;
	}

	
	public void setDay(int n) {
		mDayWheel.setCurrentItem(n - 1);
	}

	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
}

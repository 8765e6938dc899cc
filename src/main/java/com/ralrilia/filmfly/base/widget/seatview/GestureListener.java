/*
 * Turns taps and drags on a SeatView into seat toggles and scrolling. A tap maps its point to a
 * row and column, flips that seat between states "0" and "11", keeps a running count capped at
 * four, and reports through the view's OnSeatClickListener. A drag, when getIsMove allows it,
 * scrolls the view and clamps its stored offsets to the content edges. Both paths call
 * SetIsThum(true) and setNumThum(3), then invalidate the view.
 */
package com.ralrilia.filmfly.base.widget.seatview;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.List;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {
	private SeatView mSsView = null;
	/**
	 * Count of seats this listener has switched to "11"; setNumchose lets the owner reset it.
	 */
	private int numchose = 0;
	GestureListener(SeatView ssv) {
		this.mSsView = ssv;
	}

	public int getNumchose() {
		return numchose;
	}

	public void setNumchose(int numchose) {
		this.numchose = numchose;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		
		int col = mSsView.columnAt((int) e.getX());//当前位置的横坐标
		int row = mSsView.rowAt((int) e.getY());//当前位置的纵坐标
	
		List<List<Seat>> rows = mSsView.GetSeatList();//拿到座位列表
		// Taps outside the grid, or past the end of a shorter row, change no seat but still reach
		// the redraw below.
		if (row >= 0 && row < rows.size() ) {
			List<Seat> seatList = rows.get(row);//当前所选的第几行
			if (col >= 0 && col < seatList.size()) {
				Log.i("TAG", "排数："+row+"列数："+col);//选中的所在的数据 
				String state = rows.get(row).get(col).getSeatState();//坐座位的状态
				if (state.contentEquals("11")) {
					--numchose;
					rows.get(row).get(col).setSeatState("0");//座位的状态：选中的把它置为可选状态
					mSsView.getOnSeatClickListener().cancle(col, row, false);//点击实现的回调接口
				} else if (state.contentEquals("0")) {
					
					// Allows at most four choices: at a count of 3 a tap raises it to 4, and the
					// next tap on a "0" seat calls max instead.
					if(numchose<4){
						++numchose;
						rows.get(row).get(col).setSeatState("11");
						if(mSsView.getOnSeatClickListener()!=null){
						mSsView.getOnSeatClickListener().choose(col, row, false);
						}
					}
					else{
						mSsView.getOnSeatClickListener().max();
						
					}
					

				}
			}
		}
		// The tap point is passed to setcurrentSeat only while isFirst is set.
		if(mSsView.isFirst){
			mSsView.setcurrentSeat(e);//将currentSeat传出
		}
		mSsView.SetIsThum(true);
		mSsView.setNumThum(3);

		mSsView.invalidate();//刷新了
		return false;
	}

	public boolean onDoubleTap(MotionEvent e) {
		// nothing to do
		return super.onDoubleTap(e);

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (!mSsView.getIsMove())
			return false;
		mSsView.SetIsThum(true);
		mSsView.setNumThum(3);

		boolean horizontal = true;
		boolean vertical = true;
		// Scrolling on an axis stays off when the content fits inside the view and no offset has
		// been applied yet.
		if (mSsView.getViewWidth() < mSsView.getMeasuredWidth()
				&& 0.0f == mSsView.getPxOff()) {
			horizontal = false;
		}
		if (mSsView.getViewHigh() < mSsView.getMeasuredHeight()
				&& 0.0f == mSsView.getPyOff()) {
			vertical = false;
		}
		
		if (horizontal) {
			int iDis = Math.round(distanceX);//四舍五入
			mSsView.scrollHorizontal(iDis);
			mSsView.addDisToLine(iDis);//更改左偏移量
			
			// Clamps at the right edge. With viewWidth 1200, measured width 800 and offset 450,
			// the sum 1250 exceeds 1200, so the offset becomes 400 and pxOff becomes -400.
			if (mSsView.getDisToLine() + mSsView.getMeasuredWidth() > mSsView
					.getViewWidth()) {
				Log.i("TAG", "滑到最右");
				mSsView.setDisToLine((mSsView.getViewWidth() - mSsView
						.getMeasuredWidth()));
				mSsView.setPxOff(mSsView.getMeasuredWidth()
						- mSsView.getViewWidth());//滑到最右了的以左偏移量
			}
			if (mSsView.getDisToLine() < 0 ) {
				Log.i("TAG", "滑到最左");

				mSsView.setDisToLine(0);
				mSsView.setPxOff(0);
			}

		}
		if (vertical) {
			int iDis = Math.round(distanceY);
			
			mSsView.scrollVertical(iDis);//竖直滚动
			mSsView.addDisToTop(iDis);//添加距离
			Log.i("TAG", "" + mSsView.getDisToTop());

			if (mSsView.getDisToTop() < 0) {

				mSsView.setDisToTop(0);//滑到顶部时，Top值清零

				mSsView.setPyOff(0);//偏移值赋零
				
			}
			if (mSsView.getDisToTop() + mSsView.getMeasuredHeight() > mSsView
					.getViewHigh()) {//滑动到最底部

				mSsView.setDisToTop((mSsView.getViewHigh() - mSsView
						.getMeasuredHeight()));

				mSsView.setPyOff(mSsView.getMeasuredHeight()
						- mSsView.getViewHigh());
			
			}
			
		}
		mSsView.invalidate();
		return false;
	}
	public boolean onDown(MotionEvent e) {
		// nothing to do
		return false;
	}

	public void onShowPress(MotionEvent e) {
		// nothing to do
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		// nothing to do
		return false;
	}

	public void onLongPress(MotionEvent e) {
		// nothing to do
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// nothing to do
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		// nothing to do
		return super.onDoubleTapEvent(e);
	}
}

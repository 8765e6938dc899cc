/*
 * Binds order rows, choosing the content by gtype: "0" rows show a movie ticket order with cinema,
 * seats, hall, foods and price, and "1" rows show a group-buy order with its title, expiry and
 * intro. Orders with status "0" get a payment countdown: one TimeThread per order id sleeps a
 * second, decrements its HandlerInfo.remainTime and posts it to Timehandler, whose callback calls
 * countTime to redraw the TextView and Button that HandlerInfo currently points at. getView
 * re-points these targets as rows are recycled. Row, pay and detail taps open fragments through
 * the owning BaseFragment; delete and state taps go to the caller's listener with the position
 * tag.
 */
package com.ralrilia.filmfly.my.adapter;

import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.adapter.LListAdapter;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.activity.OrderPayFragment;
import com.ralrilia.filmfly.film.activity.TakeTickerFragment;
import com.ralrilia.filmfly.film.activity.TuanOrderPayFragment;
import com.ralrilia.filmfly.my.activity.TicketDetailFragment;
import com.ralrilia.filmfly.my.activity.TuanTickerDetailFragment;
import com.ralrilia.filmfly.my.entity.Foods;
import com.ralrilia.filmfly.my.entity.Order;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

// 订单列表
public class OrderAdapter extends LListAdapter<Order> {
	private FinalBitmap fb;
	private BitmapDisplayConfig config;
	private ListView mListView;
	private BaseFragment fragment;
	private View.OnClickListener mListener;

	private final int GET_SMS = 1002;
	private int Count_Num = 0;
	private final int TIME = 1000;
	private final int ORDER_CANCEL_SUCCESS = 12;
	private final int ORDER_CANCEL_FAIL = 13;
	/**
	 * One countdown thread per unpaid order, keyed by order id, so a refreshed list keeps each
	 * order's own remaining time.
	 */
	private Map<String, TimeThread> time = new HashMap<String, TimeThread>();

	public void setListView(ListView lv) {
		mListView = lv;
	}

	/**
	 * Creates the image loader with one placeholder for both loading and failure, and a display
	 * config of a square half the screen width, e.g. 720 px wide gives 360×360. The constructor
	 * calls it, so fb exists before any getView.
	 */
	public void initImage() {
		fb = FinalBitmap.create(mContext);
		fb.configLoadfailImage(R.drawable.loading_s);
		fb.configLoadingImage(R.drawable.loading_s);
		config = new BitmapDisplayConfig();
		config.setAnimation(new Animation() {
		});
		config.setAnimationType(0);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int hval=((int) Math.floor(dm.widthPixels / 2));

		config.setBitmapHeight(hval);
		config.setBitmapWidth(hval);

	}

	public OrderAdapter(BaseFragment fragment, List<Order> list,
			View.OnClickListener listener) {
		super(fragment.getActivity(), list);
		this.fragment = fragment;
		this.mListener = listener;
		initImage();
	}

	/**
	 * Replaces the backing list and redraws; the countdown map is not cleared, so an order id that
	 * stays in the new list keeps its running thread and its remaining time.
	 */
	public void updateData(List<Order> list) {
		mList = list;
		for (int i = 0; i < list.size(); i++) {
		}
		notifyDataSetChanged();
	}

	/**
	 * Caches the row's child views for reuse by recycled convertViews; tv_djs and bt_do are also
	 * the views a TimeThread draws into through HandlerInfo.
	 */
	public class Holder {
		private ImageView iv_icon, iv_delete, imageView1;
		private TextView tv_movie, tv_num, tv_time, tv_hall_name, tv_seat,
				tv_price, tv_state, tv_djs, tv_cinema, tv_sale;
		private LinearLayout ll, ll_djs;
		private Button bt_do;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.order_item_new, null);

			holder.tv_cinema = (TextView) convertView.findViewById(R.id.tv_cinema);
			holder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
			holder.ll = (LinearLayout) (convertView.findViewById(R.id.ll));
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tv_movie = (TextView) convertView.findViewById(R.id.tv_movie);
			holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_hall_name = (TextView) convertView.findViewById(R.id.tv_hall_name);
			holder.tv_seat = (TextView) convertView.findViewById(R.id.tv_seat);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.ll_djs = (LinearLayout) convertView.findViewById(R.id.ll_djs);
			holder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.tv_djs = (TextView) convertView.findViewById(R.id.tv_djs);
			holder.bt_do = (Button) convertView.findViewById(R.id.bt_do);
			holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			holder.tv_sale = (TextView) convertView.findViewById(R.id.tv_sale);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Order order = mList.get(position);// 获得数据
		// A recycled row no longer shows the countdown of the order it showed before.
		for (TimeThread tt : time.values()) {
			if (tt.hi.tvdjs == holder.tv_djs) {
				tt.hi.set(null, null);
			}
		}

		holder.tv_cinema.setText(order.getCinema_name());

		// Only "1" shows the delete icon; its tag holds the position so the shared listener can
		// find the order.
		if (order.getCan_del().equals("1")) {
			holder.iv_delete.setVisibility(View.VISIBLE);
		} else {
			holder.iv_delete.setVisibility(View.GONE);
		}
		holder.iv_delete.setTag(Integer.valueOf(position));
		holder.iv_delete.setOnClickListener(mListener);

		if (order.getGtype().equals("0")) {

			// For status "0" the countdown row and pay button are shown; any other status hides
			// the countdown and shows the state text instead.
			if (order.getStatus().equals(String.valueOf(0))) {
				holder.ll_djs.setVisibility(View.VISIBLE);
				holder.imageView1.setVisibility(View.VISIBLE);
				holder.tv_state.setVisibility(View.GONE);
				holder.bt_do.setVisibility(View.VISIBLE);
				holder.bt_do.setEnabled(true);

				// Paints the server's remaining seconds at once, so the row has text before the
				// first one-second tick; if a thread already tracks this order, the else branch
				// overwrites this with the thread's newer value.
				countTime(Integer.parseInt(order.getOrder_pay_time_left()),
						holder.tv_djs, holder.bt_do);
				// A thread starts only the first time an order id is seen; later binds reuse it,
				// so scrolling back to an order does not start a second countdown for it.
				if (!time.containsKey(order.getId())) {
					TimeThread tt = new TimeThread(new HandlerInfo(
							holder.tv_djs, holder.bt_do, Integer.parseInt(order
									.getOrder_pay_time_left())));

					tt.start();
					time.put(order.getId(), tt);
				} else {
					// The thread keeps running, but its ticks are redirected to the views now
					// showing this order, because a recycled convertView may hold different
					// views.
					time.get(order.getId()).hi.set(holder.tv_djs, holder.bt_do);
					countTime(time.get(order.getId()).hi.remainTime, holder.tv_djs, holder.bt_do);
				}

				// The label comes from the server value, not the thread's count, e.g. "0" gives
				// "已超时" while countTime(0) still shows "剩余付款时间：00秒" until the thread's first tick
				// hides the button.
				if (Utils.isNotNull(order.getOrder_pay_time_left())
						&& (!order.getOrder_pay_time_left().equals("0"))) {
					holder.bt_do.setText("付款");
				} else {
					holder.bt_do.setText("已超时");
				}
			} else {
				holder.ll_djs.setVisibility(View.GONE);
				holder.tv_state.setVisibility(View.VISIBLE);
				// Statuses 3, 1 and 4 get a tappable state text with ">" appended. Other statuses
				// show plain text that a tap passes to the row.
				if (order.getStatus().equals(String.valueOf(3))
						|| order.getStatus().equals(String.valueOf(1))
						|| order.getStatus().equals(String.valueOf(4))) {

					holder.tv_state.setTag(Integer.valueOf(position));
					holder.tv_state.setOnClickListener(mListener);
					holder.tv_state.setText(order.getStatus_txt() + ">");

				} else {
					holder.tv_state.setText(order.getStatus_txt());
					holder.tv_state.setOnClickListener(null);
					holder.tv_state.setClickable(false);
				}
			}

			// Only the first of several "|"-separated cover images is loaded, e.g. "a.jpg|b.jpg"
			// loads "a.jpg".
			if (Utils.isNotNull(order.getMovie_cover())) {

				String suffix = order.getMovie_cover();

				String[] img = suffix.split("\\|");

				fb.display(holder.iv_icon, img[0]);
			}

			// Each food becomes "title X amount" followed by three spaces, e.g. two items give "A
			// X 1   B X 2   ".
			if (order.getFoods() != null) {
				holder.tv_sale.setVisibility(View.VISIBLE);
				StringBuffer sb = new StringBuffer();
				for (Foods food : order.getFoods()) {
					sb.append(food.getFood_title());
					sb.append(" X ");
					sb.append(food.getFood_amount());
					sb.append("   ");
				}
				holder.tv_sale.setText(sb.toString());
			} else {
				holder.tv_sale.setVisibility(View.GONE);
			}

			holder.tv_movie.setText(order.getMovie_title());
			holder.tv_num.setText(order.getSeats().size() + "张");// 数量
			holder.tv_time.setText(order.getPlan_date());// 时间

			// Seats are joined with "|" and the trailing separator is dropped, e.g. ["A1","A2"]
			// gives "A1|A2"; the hall name is put in front and tv_seat is blanked, since the seats
			// show in tv_hall_name.
			StringBuffer sb = new StringBuffer();
			for (String str : order.getSeats()) {
				sb.append(str);
				sb.append("|");
			}
			sb.deleteCharAt(sb.length() - 1);
			holder.tv_hall_name.setText(order.getHall_name() + " "
					+ sb.toString());
			holder.tv_seat.setText("");
			holder.tv_price.setText(order.getTotal_fee_show());

			// Status "1" opens TakeTickerFragment; every other status opens TicketDetailFragment
			// for the same order id.
			holder.ll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (order.getStatus().equals(String.valueOf(1))) {
						fragment.startFragment(TakeTickerFragment
								.newInstance(order.getId()));
					} else {
						fragment.startFragment(TicketDetailFragment
								.newInstance(order.getId()));
					}
				}
			});

			holder.bt_do.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Payment opens only while the order's own pay_time_left field is positive;
					// the thread's count does not gate this tap. A non-numeric food price or
					// amount throws NumberFormatException here before OrderPayFragment opens.
					if (Integer.valueOf(order.getOrder_pay_time_left()) > 0) {

						if (order.getFoods() != null) {

							for (Foods foodItem : order.getFoods()) {
								Double.parseDouble(foodItem
										.getFood_price());
								Integer.parseInt(foodItem
										.getFood_amount());
							}
						}
						fragment.startFragment(OrderPayFragment
								.newInstance(1, order.getId()));
					}
				}
			});

		} else if (order.getGtype().equals("1")) {

			// Same countdown setup as the gtype "0" branch and the same shared map, but the pay
			// button here opens TuanOrderPayFragment without checking the remaining time.
			if (order.getStatus().equals(String.valueOf(0))) {
				holder.ll_djs.setVisibility(View.VISIBLE);
				holder.imageView1.setVisibility(View.VISIBLE);
				holder.tv_state.setVisibility(View.GONE);
				holder.bt_do.setVisibility(View.VISIBLE);
				holder.bt_do.setEnabled(true);

				countTime(Integer.parseInt(order.getOrder_pay_time_left()),
						holder.tv_djs, holder.bt_do);

				if (!time.containsKey(order.getId())) {
					TimeThread tt = new TimeThread(new HandlerInfo(
							holder.tv_djs, holder.bt_do, Integer.parseInt(order
									.getOrder_pay_time_left())));

					tt.start();
					time.put(order.getId(), tt);
				} else {
					time.get(order.getId()).hi.set(holder.tv_djs, holder.bt_do);
					countTime(time.get(order.getId()).hi.remainTime, holder.tv_djs, holder.bt_do);
				}

				if (Utils.isNotNull(order.getOrder_pay_time_left())
						&& (!order.getOrder_pay_time_left().equals("0"))) {
					holder.bt_do.setText("付款");
				} else {
					holder.bt_do.setText("已超时");
				}

				holder.bt_do.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						fragment.startFragment(TuanOrderPayFragment
								.newInstance(order.getId()));

					}
				});
			} else {
				holder.ll_djs.setVisibility(View.GONE);
				holder.tv_state.setVisibility(View.GONE);
				holder.tv_state.setVisibility(View.VISIBLE);
				holder.tv_state.setText(order.getStatus_txt());
				holder.tv_state.setOnClickListener(null);
				holder.tv_state.setClickable(false);
			}
			// Group-buy rows reuse the time and seat views for expiry and intro text, and clear
			// the hall name, the ticket count and the food line.
			holder.tv_time.setText(order.getExpired_txt());
			holder.tv_seat.setText(order.getIntro());
			holder.tv_price.setText(order.getTotal_fee_show());
			holder.tv_movie.setText(order.getTitle());
			holder.tv_hall_name.setText("");
			holder.tv_num.setText("");
			holder.tv_sale.setVisibility(View.GONE);

			if (Utils.isNotNull(order.getLogo())) {
				String suffix = order.getLogo();

				String[] img = suffix.split("\\|");

				fb.display(holder.iv_icon, img[0]);
			}

			// Every group-buy row, whatever its status, opens TuanTickerDetailFragment for its
			// order id.
			holder.ll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					fragment.startFragment(TuanTickerDetailFragment
							.newInstance(order.getId()));

				}
			});

		}

		return convertView;
	}

	/**
	 * Counts down one order's seconds off the UI thread; it does not touch views itself and only
	 * posts its HandlerInfo to Timehandler.
	 */
	public class TimeThread extends Thread {
		private HandlerInfo hi;

		public TimeThread(HandlerInfo hi) {
			this.hi = hi;
		}

		@Override
		public void run() {

			// Each thread stops after the tick that takes its own order's time below zero.
			while (hi.remainTime >= 0) {
				try {
					// Exceptions, including interrupts, are swallowed. Only the remaining time
					// ends the loop.
					Thread.sleep(1000);
					// The decrement is written on this thread and read by getView on the handler's
					// thread, hence remainTime is volatile; after construction only this thread
					// writes it. Starting from 2, the ticks send 1, 0 and -1, and the loop then
					// exits.
					HandlerInfo info = this.hi;
					Message msg = Timehandler.obtainMessage();
					info.remainTime = info.remainTime - 1;
					msg.obj = info;
					msg.what = 1;
					msg.sendToTarget();
				} catch (Exception e) {

				}
			}

			Timehandler.sendEmptyMessage(2);
		}

	}

	/**
	 * Links a countdown to the views it draws into; set(null, null) detaches it when its row is
	 * recycled for another order, and the handler then skips drawing.
	 */
	class HandlerInfo {
		public TextView tvdjs;
		public Button btdjs;
		public volatile int remainTime;

		public HandlerInfo(TextView tvdjs, Button btdjs, int remainTime) {
			this.tvdjs = tvdjs;
			this.btdjs = btdjs;
			this.remainTime = remainTime;
		}

		private void set(TextView tvdjs, Button btdjs) {
			this.tvdjs = tvdjs;
			this.btdjs = btdjs;
		}
	}

	/**
	 * Built with the looper of the thread that constructs the adapter, so countTime runs there
	 * rather than on the TimeThreads. Returning false lets the Handler's own handleMessage also
	 * see the message.
	 */
	Handler Timehandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				HandlerInfo info = ((HandlerInfo) msg.obj);
				// A countdown whose row now shows another order draws nowhere.
				if (info.tvdjs != null) {
					countTime(info.remainTime, info.tvdjs,
							info.btdjs);
				}

				break;
			}

			return false;
		}
	});

	/**
	 * Formats the remaining seconds. Above 60 it shows minutes plus zero-padded seconds, e.g. 125
	 * gives "2分05秒"; at 60 and below it shows seconds only, e.g. 60 gives "60秒" and 7 gives "07秒".
	 * Below zero the text becomes "已超时" and the button is disabled and hidden.
	 */
	private void countTime(int remainTime, TextView Tv, Button btn) {
		String minute, second, tint = "";
		if (remainTime >= 0) {

			if (remainTime > 60) {
				minute = (Long.valueOf(remainTime / 60) + "");

				long ss = Long.valueOf(remainTime % 60).longValue();

				if (ss >= 10)
					second = ss + "秒";
				else
					second = "0" + ss + "秒";
				tint = minute + "分" + second;

			} else {
				if (remainTime >= 10)
					second = remainTime + "秒";
				else
					second = "0" + remainTime + "秒";

				tint = second;
			}
			Tv.setText("剩余付款时间：" + tint);
		} else {
			Tv.setText("已超时");
			btn.setEnabled(false);
			btn.setVisibility(View.GONE);
		}
	}

}

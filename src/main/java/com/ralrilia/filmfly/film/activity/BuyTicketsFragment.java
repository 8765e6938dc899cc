/*
 * Runs the seat-selection screen for one showing. It loads the hall's seat grid for the plan id
 * passed in, lets the user pick seats, and keeps a running list of chosen seats with a price
 * summary. On confirm it fetches the cinema's sale items and opens the next screen. Network
 * callbacks post Message objects to handler, which builds the grid or navigates. mSeatlist,
 * mChooselist and mSeatView share seat state, and upChoose redraws the summary after every change.
 * When a request fails with a token error code, token() stores a fresh token and repeats that
 * request.
 */
package com.ralrilia.filmfly.film.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.seatview.OnSeatClickListener;
import com.ralrilia.filmfly.base.widget.seatview.Seat;
import com.ralrilia.filmfly.base.widget.seatview.SeatThumView;
import com.ralrilia.filmfly.base.widget.seatview.SeatView;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.CinemaToken;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.Sale;
import com.ralrilia.filmfly.film.entity.SaleToken;
import com.ralrilia.filmfly.film.entity.Schedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 购票
 */
public class BuyTicketsFragment extends BaseQFragment {

	/**
	 * Stores the plan id under "id" and the Movie under "movieName". initData reads back exactly
	 * these keys, so both sides must change together.
	 */
	public static BaseFragment newInstance(String id, Movie movie) {
		BaseFragment fragment = new BuyTicketsFragment();
		Bundle b = new Bundle();
		b.putString("id", id);
		b.putSerializable("movieName", movie);
		fragment.setArguments(b);
		return fragment;
	}

	private AppConfig mConfig;
	/**
	 * Values for Message.what; each network callback picks one of these, and handler switches on
	 * them.
	 */
	private final int SALE_SUCCESS = 0;
	private final int SALE_FAIL = 1;
	private final int SALE_ERROR = 2;
	private final int RESPONSE_SUCCESS = 3;
	/**
	 * ROW and EACH_ROW_COUNT are only defaults that initSource overwrites from the loaded grid.
	 * MAX_PAY is handed to SeatView as its selection limit.
	 */
	private int ROW = 15;
	private int EACH_ROW_COUNT = 15;
	private int MAX_PAY = 4;

	@Override
	public int getContentViewResource() {
		return R.layout.buy_ticks_fragment;
	}

	@Override
	public void initComponent() {
		// getView() must already return the inflated layout, so this has to run after the
		// fragment's view exists.
		mSeatView = (SeatView) getView().findViewById(R.id.seatview);
		mThumView = (SeatThumView) getView().findViewById(R.id.small_seatview);
		mName = (TextView) getView().findViewById(R.id.movie_name);
		mDate = (TextView) getView().findViewById(R.id.date);
		mSure = (TextView) getView().findViewById(R.id.sure);
		mTick1 = (Button) getView().findViewById(R.id.bt1);
		mTick2 = (Button) getView().findViewById(R.id.bt2);
		mTick3 = (Button) getView().findViewById(R.id.bt3);
		mTick4 = (Button) getView().findViewById(R.id.bt4);
		mTvRoom = (TextView) getView().findViewById(R.id.tv_room);
		mSeatLayout = (LinearLayout) getView().findViewById(R.id.seat_layout);
		mUnSeated = (TextView) getView().findViewById(R.id.unseated);
		mNumTickText = (TextView) getView().findViewById(R.id.num_ticket);
		mNoPrice = (TextView) getView().findViewById(R.id.no_price_total);
		mPriceLayout = (LinearLayout) getView().findViewById(R.id.price_layout);
		mTotalTextView = (TextView) getView().findViewById(R.id.price_total);
		mBtnBack = (LinearLayout) getView().findViewById(R.id.btn_back);
		mCinemaName = (TextView) getView().findViewById(R.id.title);
		mVersion = (ImageView) getView().findViewById(R.id.version);
	}

	private AlertDialog mDialog;
	private LinearLayout mBtnBack;
	private TextView mName;
	private TextView mDate;
	private TextView mCinemaName;
	private TextView mSure;
	private SeatView mSeatView;
	private Button mTick1;
	private Button mTick2;
	private Button mTick3;
	private Button mTick4;

	private LinearLayout mSeatLayout;
	private TextView mUnSeated;
	private TextView mNumTickText;
	private TextView mNoPrice;

	private LinearLayout mPriceLayout;
	private TextView mTotalTextView;

	private SeatThumView mThumView;
	private TextView mTvRoom;
	private BaseCinema mCinema;

	private Schedule mSche;

	private Movie mMovie;

	private ImageView mVersion;

	/**
	 * mSeatlist is indexed as [row][column]. mChooselist keeps seats in the order they were
	 * picked, and that order decides which of the four buttons shows which seat.
	 */
	private List<List<Seat>> mSeatlist = new ArrayList<List<Seat>>();
	private List<Seat> mChooselist = new ArrayList<Seat>();
	private List<Button> mBtList = new ArrayList<Button>();
	private List<Sale> mSaleList;

	/**
	 * Price from the schedule, charged for any chosen seat that has no price of its own.
	 */
	private double mPrice = 0;

	@Override
	public void initData() {
		mConfig = AppConfig.getAppConfig(getContext());
		mSaleList = new ArrayList<Sale>();
		// Button order bt1 to bt4 maps to chosen-seat index 0 to 3 in upChoose.
		mSeatView.setXOffset(20);
		mBtList.clear();
		mBtList.add(mTick1);
		mBtList.add(mTick2);
		mBtList.add(mTick3);
		mBtList.add(mTick4);
		mPlanId = getArguments().getString("id");
		mMovie = (Movie) getArguments().getSerializable("movieName");
		// mMovie is used without a null check, so the "movieName" argument must be present.
		mName.setText(mMovie.getTitle());
		CommonUtil.showVersion(mVersion, mMovie.getVersions());
		query(mPlanId);
	}

	private String mPlanId;

	/**
	 * Posts the stored token pair with plan_id. A successful CinemaToken is not used here but
	 * passed to handler, whose RESPONSE_SUCCESS case calls initSource.
	 */
	public void query(String id) {
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token_id", token_id);
		params.put("token", token);
		params.put("plan_id", id);
		mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaSeats1(), params,
				new TypeToken<BaseResponse<CinemaToken>>() {
				}.getType(), new Response.Listener<BaseResponse<CinemaToken>>() {

			@Override
			public void onResponse(BaseResponse<CinemaToken> response) {
				if (response.isSuccessed()) {
					CinemaToken bean = response.getData();
					Message msg = new Message();
					msg.obj = bean;
					msg.what = RESPONSE_SUCCESS;
					handler.sendMessage(msg);
				} else {
					// These three codes start a token refresh with type 1, which calls
					// query(mPlanId) again once the new token is saved; any other failure only
					// shows the server's message.
					if (response.getRet_code().equals("40013")
							|| response.getRet_code().equals("40010")
							|| response.getRet_code().equals("40011")) {
						token(1);
					} else
						Utils.showToast(response.getRet_message());
				}
				endLoading();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed seat request stops the loading state and shows a message.
				Utils.showToast("请求出错");
				endLoading();
			}
		});
	}
	
	/**
	 * Reads mCinema, which only initSource sets, so this request works only after the seat grid
	 * has loaded. The confirm button reaches it only once seats are chosen.
	 */
	public void query() {
			startLoading();
			String token = mConfig.getToken();
			String token_id = mConfig.getToken_id();
			Map<String, String> params = AppInterface.getParams();
			params.put("token_id", token_id);
			params.put("token", token);
			params.put("cinema_id", mCinema.getId());
			mQueryRequest = SethVolleyUtils.post(AppInterface.foodList(), params,
					new TypeToken<BaseResponse<SaleToken>>() {
					}.getType(), new Response.Listener<BaseResponse<SaleToken>>() {

				@Override
				public void onResponse(BaseResponse<SaleToken> response) {
					if (response.isSuccessed()) {
						Message msg = new Message();
						msg.obj = response.getData().getList();
						msg.what = SALE_SUCCESS;
						handler.sendMessage(msg);
					} else {
						// Same token codes as the seat request, but type 2 makes token() repeat
						// this sale-item query; other failures go to handler as SALE_FAIL.
						if(response.getRet_code().equals("40013")||response.getRet_code().equals("40010")
								||response.getRet_code().equals("40011"))
						{
							token(2);
						}
						else
							{
							Message msg = new Message();
							msg.obj = response.getRet_message();
							msg.what = SALE_FAIL;
							handler.sendMessage(msg);
							}
					}
					endLoading();
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					handler.sendEmptyMessage(SALE_ERROR);
					endLoading();
				}
			});
	}

	/**
	 * Built without an explicit Looper, so messages are handled on the thread that created the
	 * fragment; every case returns false.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case RESPONSE_SUCCESS:
				CinemaToken b = (CinemaToken) msg.obj;
				initSource(b);
				break;
			case SALE_FAIL:
				Utils.showToast((String) msg.obj);
				break;
			case SALE_ERROR:
				Utils.showToast("请求出错");
				break;
			case SALE_SUCCESS:
				List<Sale> s = (List<Sale>) msg.obj;
				// The received list is copied before mSaleList is cleared and refilled.
				List<Sale> s1 = new ArrayList<Sale>(s);
				mSaleList.clear();
				mSaleList.addAll(s1);
				 // With no sale items the order check screen opens directly with a null sale list
				 // and 0; otherwise the sale screen gets the items. Both receive mChooselist
				 // itself.
				 if (mSaleList.size() == 0) {
					 startFragment(CheckOrderFragment.newInstance(mMovie, mCinema,
								mSche, mChooselist, null,0));
				 } else {
				startFragment(SaleFragment.newInstance(mMovie, mCinema,
						mSche, mChooselist, mSaleList));
				 }
				break;
			default:
				break;
			}
			return false;
		}
	});

	@Override
	public void setListener() {
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishFragment();
			}
		});
		mSeatView.setOnSeatClickListener(new OnSeatClickListener() {

			@Override
			public boolean choose(int x, int y, boolean isPre) {
				// The listener gives x as the column and y as the row, hence get(y) before get(x).
				List<Seat> mGSeatList = mSeatlist.get(y);
				Seat mGSeat = mGSeatList.get(x);
				mChooselist.add(mGSeat);
				upChoose();
				return false;
			}

			@Override
			public void Login() {

			}

			@Override
			public boolean cancle(int x, int y, boolean isPre) {
				List<Seat> mGSeatList = mSeatlist.get(y);
				Seat mGSeat = mGSeatList.get(x);
				// Removes the first list entry equal to this Seat; nothing happens if it isn't
				// there.
				mChooselist.remove(mGSeat);
				upChoose();
				return false;
			}

			@Override
			public void max() {
				// The message's limit of 4 matches MAX_PAY and the four seat buttons.
				Utils.showToast("一次最多购买4张票,超过4张请分批购买");
			}

			@Override
			public void Counpon() {

			}
		});
		mSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mChooselist == null || mChooselist.size() == 0) {
					Utils.showToast("请选择座位");
				} else {
					// CommonUtil.ticketRule checks the whole grid; when it returns false the
					// dialog is shown and no request is sent.
					if (CommonUtil.ticketRule(mSeatlist)) {
						query();
					} else {
						mDialog=new AlertDialog(getContext())
						.builder()
						.setMsg("旁边不能留下单个位置")
						.setPositiveButton("确定",
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {

									}
								});
						mDialog.show();
					}
					
				}

			}
		});
	}

	/**
	 * Rebuilds the selection summary. The total text is reset to "0.0" and then used as the
	 * accumulator: each chosen seat reads it, adds its price and writes it back. lh counts seats
	 * per price label in insertion order. Example: two seats priced "35" and one unpriced seat
	 * with mPrice 40 give the label "35.0元x2+40.0元x1" and a total of 110.0.
	 */
	public void upChoose() {
		LinkedHashMap<String, Integer> lh = new LinkedHashMap<String, Integer>();
		mTotalTextView.setText("0.0");
		// An empty selection hides the seat buttons and price and disables the confirm view.
		if (mChooselist.size() == 0) {
			if (mChooselist.size() == 0) {
				mSeatLayout.setVisibility(View.GONE);
				mUnSeated.setVisibility(View.VISIBLE);
				mNoPrice.setVisibility(View.VISIBLE);
				mPriceLayout.setVisibility(View.GONE);
				mSure.setEnabled(false);
			}

		} else {
			mSeatLayout.setVisibility(View.VISIBLE);
			mUnSeated.setVisibility(View.GONE);
			mNoPrice.setVisibility(View.GONE);
			mPriceLayout.setVisibility(View.VISIBLE);
			mSure.setEnabled(true);
			// Only four slots exist, so seats past index 3 in mChooselist would not be shown or
			// added to the total.
			for (int i = 0; i < 4; i++) {
				if (i < mChooselist.size()) {
					Seat mSeat = mChooselist.get(i);
					mBtList.get(i).setText(
							mSeat.getSeatRow() + "排" + mSeat.getSeatCol()
									+ "座 X");
					mBtList.get(i).setTag(mSeat);
					mBtList.get(i).setOnClickListener(mClickListener);
					mBtList.get(i).setVisibility(View.VISIBLE);

					double total = 0;
					total = Double
							.valueOf(mTotalTextView.getText().toString()
									.trim());
					;
					// The key is built from a double, so a price of "35" becomes "35.0元"; a
					// missing seat price falls back to mPrice.
					if (Utils.isNotNull(mChooselist.get(i).getSeatPrice())) {
						total += Double.valueOf(mChooselist.get(i)
								.getSeatPrice());
						double tempPrice = Double.valueOf(mChooselist.get(i)
								.getSeatPrice());
						if (lh.containsKey(tempPrice + "元")) {
							int num = lh.get(tempPrice + "元") + 1;
							lh.put(tempPrice + "元", num);
						} else
							lh.put(tempPrice + "元", 1);
					} else {
						total += mPrice;

						if (lh.containsKey(mPrice + "元")) {
							int num = lh.get(mPrice + "元") + 1;
							lh.put(mPrice + "元", num);
						} else {
							lh.put(mPrice + "元", 1);
						}

					}
					StringBuffer sb = new StringBuffer();
					for (String key : lh.keySet()) {
						sb.append(key + "x" + lh.get(key) + "+");
					}
					String str = sb.toString();
					// Drops the trailing "+" left by the loop above.
					if (Utils.isNotNull(str))
						str = str.substring(0, str.length() - 1);
					mNumTickText.setText(str);
					BigDecimal b = new BigDecimal(total);
					// Rounded to two decimals after each added seat, not once at the end.
					total = b.setScale(2, RoundingMode.HALF_UP).doubleValue();
					mTotalTextView.setText(String.valueOf(total));
				} else {
					// INVISIBLE rather than GONE keeps the unused button's space in the layout.
					mBtList.get(i).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Each seat button carries its Seat as the tag, so a tap deselects that exact seat.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Seat seat = (Seat) v.getTag();
			upGraph(seat);
		}
	};

	// 取消已选座位并同步座位图
	public void upGraph(Seat seat) {
		mChooselist.remove(seat);
		// Graph row and column are 1-based strings; here x is the row index, the reverse of the
		// choose callback's naming. Resetting the state to "0" and lowering SeatView's chosen
		// count keeps its limit check in step before the redraw.
		int x = Integer.parseInt(seat.getGraphRow()) - 1;
		int y = Integer.parseInt(seat.getGraphCol()) - 1;
		mSeatlist.get(x).get(y).setSeatState("0");
		int i = mSeatView.gs.getNumchose();
		mSeatView.gs.setNumchose(--i);
		mSeatView.invalidate();
		upChoose();
	}

	/**
	 * Replaces the grid with the response's seats and takes the column count from the first row
	 * for the whole view. mPrice is parsed with Double.parseDouble, so a non-numeric plan price
	 * throws. An empty grid leaves SeatView uninitialised.
	 */
	public void initSource(CinemaToken b) {
		if (b != null) {
			mSeatlist.clear();
			mCinema = b.getCinema();
			mSche = b.getPlan();
			mPrice = Double.parseDouble(mSche.getPrice());
			List<List<Seat>> lone = new ArrayList<List<Seat>>(b.getSeats());
			mCinemaName.setText(mCinema.getName());
			mDate.setText(mSche.getTimeFormat2());
			mTvRoom.setText(mSche.getHallName() + "银幕");
			mSeatlist.addAll(lone);
			if (mSeatlist != null && mSeatlist.size() > 0) {
				EACH_ROW_COUNT = mSeatlist.get(0).size();
				ROW = mSeatlist.size();
				mSeatView.init(EACH_ROW_COUNT, ROW, mSeatlist, mThumView,
						MAX_PAY);
			}
		}

	}

	@Override
	public String getNavTitle() {
		return "选座购票";
	}

	/*
	 * 获取token
	 */
	public void token(final int type) {
		final String timestamp = CommonUtil.getStamp();
		final String sign = CommonUtil.getSign();
		final String version = DeviceUtils.getVersionName(getContext());

		final String device = DeviceUtils.getDeviceID(getContext());
		final String mem_passport = mConfig.getPassort();
		Map<String, String> params = CommonUtil.getParams();
		params.put("stamp", timestamp);
		params.put("sign", sign);
		params.put("client_ver", version);
		params.put("device_imei", device);
		params.put("device_os", AppInterface.DEVICE_OS);
		// With no stored passport the fixed AppInterface.MEMBER_PASSPORT is sent instead.
		if (Utils.isNotNull(mem_passport))
			params.put("member_passport", mem_passport);
		else
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
		}.getType(), new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> response) {
				if (response.isSuccessed()) {
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());
					if(type==1)
					query(mPlanId);
					else if(type==2)
						query();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.showToast("请求出错");
			}
		});
	}

}

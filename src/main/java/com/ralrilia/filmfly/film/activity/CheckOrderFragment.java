/*
 * Shows an order confirmation for a chosen showing, its seats and optional food, adds up the
 * prices, and submits the order. Data arrives through the Bundle built by newInstance, which
 * initData reads before initSource fills the views. If AppConfig holds a passport, the submit
 * button calls postNewOrder directly. Otherwise it first logs in with an SMS code through
 * loginYZM, and the Handler's case 3 then places the order. Network callbacks post Messages to
 * mHandler, and expired-token ret codes call token(type), which refreshes token and token_id in
 * AppConfig and reruns the request that failed.
 */
package com.ralrilia.filmfly.film.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.GsonUtils;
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
import com.ralrilia.filmfly.base.widget.ClearEditText;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.base.widget.seatview.Seat;
import com.ralrilia.filmfly.film.adapter.SalePriceAdapter;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.CinemaToken;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.Order;
import com.ralrilia.filmfly.film.entity.OrderToken;
import com.ralrilia.filmfly.film.entity.Sale;
import com.ralrilia.filmfly.film.entity.Schedule;
import com.ralrilia.filmfly.my.entity.Member;
import com.ralrilia.filmfly.my.entity.MessageToken;
import com.ralrilia.filmfly.my.entity.MyToken;
import com.ralrilia.filmfly.my.entity.Profile;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.ACache;

/**
 * mQueryRequest, errorListener, startLoading, endLoading and startFragment are not declared here
 * and are inherited from BaseQFragment or its parents; every request below stores its request in
 * mQueryRequest except the token refresh.
 */
public class CheckOrderFragment extends BaseQFragment {

    private TextView mTvCinema;
    private TextView mTvMovie;
    private TextView mTvDate;
    private TextView mTvRoom;
    private TextView mTvSeat;
    private TextView mDx;
    private TextView mTvpriceAll;
    private TextView mExPrice;
    private TextView mAllPrice;
    private TextView mSaleAllPrice;
    private TextView mSaleName;
    private EditText mEtPhone;
    private ClearEditText mCodeEdit;
    private SethButton mSureCheck;
    private Movie mMovie;
    private BaseCinema mCinema;
    private Schedule mSche;
    /**
     * Must be non-null: initData calls size() on it, and the price, label and order-body loops all
     * iterate over it.
     */
    private List<Seat> mSeat;
    /**
     * May be null or empty. initSource then hides both the food list and the combined-total row,
     * and getFood returns an empty string.
     */
    private List<Sale> food;
    /**
     * Only the seven-argument newInstance puts this key, so it is null when the six-argument
     * factory was used.
     */
    private CinemaToken cinemaToken;

    /**
     * The mobile stored in AppConfig. It is copied into the phone field only when a passport is
     * already stored.
     */
    private String mPhone;
    private ImageView mVersion;
    private AppConfig mConfig;

    private int mCount;
    /**
     * Also used as the Handler "what" for countdown ticks, so it must stay distinct from GET_SMS,
     * the order and profile codes, and the literal 3.
     */
    private final static int TIME = 1000;  //定时器延时
    private final static int GET_SMS = 1002;  //获取短信
    private final static int DELAY_TIME = 60;  //倒数时间

    private MyListView mMyListView;

    private LinearLayout mSaleLayout;
    private SalePriceAdapter mPriceAdapter;
    private LinearLayout mIvEt;

    private LinearLayout mEtLayout;
    /**
     * Food subtotal handed in by the caller. It is shown unrounded and added to the rounded seat
     * total.
     */
    private double mPrice;

    private ImageView mCancel;
    private LinearLayout mALlLayout;
    private TextView tv_refound_title;
    private TextView tv_refound_info;

    @Override
    public int getContentViewResource() {
        return R.layout.check_order;
    }

    @Override
    public String getNavTitle() {
        return "确认订单";
    }

    /**
     * The Bundle keys here must match those read in initData. The lists are cast to Serializable,
     * so callers must pass a serializable implementation such as ArrayList, or the cast throws
     * ClassCastException.
     */
    public static BaseFragment newInstance(Movie movie, BaseCinema cinema, Schedule sche, List<Seat> seat
            , List<Sale> food, double price) {
        BaseFragment fragment = new CheckOrderFragment();
        Bundle data = new Bundle();
        data.putSerializable("movieName", movie);
        data.putSerializable("cinema", cinema);
        data.putSerializable("schedule", sche);
        data.putSerializable("seat", (Serializable) seat);
        data.putSerializable("food", (Serializable) food);
        data.putDouble("price", price);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Same as the six-argument factory, plus the cinema token under the key "cinemaToken".
     */
    public static BaseFragment newInstance(Movie movie, BaseCinema cinema, Schedule sche, List<Seat> seat
            , List<Sale> food, double price,CinemaToken cinema_toke) {
        BaseFragment fragment = new CheckOrderFragment();
        Bundle data = new Bundle();
        data.putSerializable("movieName", movie);
        data.putSerializable("cinema", cinema);
        data.putSerializable("schedule", sche);
        data.putSerializable("seat", (Serializable) seat);
        data.putSerializable("food", (Serializable) food);
        data.putSerializable("cinemaToken",cinema_toke);
        data.putDouble("price", price);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void initComponent() {
        mTvCinema = (TextView) getView().findViewById(R.id.tvcinema);
        mTvMovie = (TextView) getView().findViewById(R.id.tvmovie);
        mTvDate = (TextView) getView().findViewById(R.id.tvdate);
        mTvRoom = (TextView) getView().findViewById(R.id.tvroom);
        mTvSeat = (TextView) getView().findViewById(R.id.tvseat);
        mEtPhone = (EditText) getView().findViewById(R.id.et_phone);
        mDx = (TextView) getView().findViewById(R.id.duanxin);
        mTvpriceAll = (TextView) getView().findViewById(R.id.tvprice_all);
        mSureCheck = (SethButton) getView().findViewById(R.id.btn_sure_check);
        mExPrice = (TextView) getView().findViewById(R.id.ex_tvprice);
        mAllPrice = (TextView) getView().findViewById(R.id.tv_price);
        mSaleName = (TextView) getView().findViewById(R.id.tv_sale);
        mSaleAllPrice = (TextView) getView().findViewById(R.id.sale_tvprice);
        mSaleLayout = (LinearLayout) getView().findViewById(R.id.sale_layout);
        mMyListView = (MyListView) getView().findViewById(R.id.sale_list);
        mVersion = (ImageView) getView().findViewById(R.id.version);
        mCodeEdit = (ClearEditText) getView().findViewById(R.id.et_code);
        mIvEt = (LinearLayout) getView().findViewById(R.id.et);
        mALlLayout = (LinearLayout) getView().findViewById(R.id.all_price);
        mEtLayout = (LinearLayout) getView().findViewById(R.id.et_layout);
        mCancel = (ImageView) getView().findViewById(R.id.cancel);
        tv_refound_title = (TextView) getView().findViewById(R.id.tv_refound_title);
        tv_refound_info = (TextView) getView().findViewById(R.id.tv_refound_info);
    }

    @Override
    public void initData() {
        showNavBar();
        mConfig = AppConfig.getAppConfig(getContext());
        mSureCheck.addEditText(mEtPhone);
        mPhone = mConfig.getMobile();
        mMovie = (Movie) getArguments().getSerializable("movieName");
        mCinema = (BaseCinema) getArguments().getSerializable("cinema");
        mSche = (Schedule) getArguments().getSerializable("schedule");
        mSeat = (List<Seat>) getArguments().getSerializable("seat");
        food = (List<Sale>) getArguments().getSerializable("food");

        cinemaToken= (CinemaToken) getArguments().getSerializable("cinemaToken");
        mPrice = getArguments().getDouble("price");

        // With no stored passport, the phone and SMS-code inputs are shown so the user can log in
        // during checkout. With a passport, they are hidden and the phone field is prefilled,
        // because the submit handler still validates that field.
        if(Utils.isNull(mConfig.getPassort())){
            mEtLayout.setVisibility(View.VISIBLE);
        }else{
            mEtLayout.setVisibility(View.GONE);
            if(Utils.isNotNull(mPhone)){
                mEtPhone.setText(mPhone);
            }else{
                mEtPhone.setText("");
            }
        }
        mCount = mSeat.size();
        // The empty-string fallback covers only the version badge. mMovie must still be non-null
        // because initSource reads its title.
        CommonUtil.showVersion(mVersion, mMovie != null ? mMovie.getVersions() : "");
        initSource();
    }

    /**
     * Fills the summary views from the fields loaded in initData, so it depends on mCinema,
     * mMovie, mSche and mSeat all being set.
     */
    public void initSource() {
        if (food != null && food.size() != 0) {
            mALlLayout.setVisibility(View.VISIBLE);
            mSaleLayout.setVisibility(View.VISIBLE);
            mPriceAdapter = new SalePriceAdapter(getContext(), food);
            mMyListView.setAdapter(mPriceAdapter);
        } else {
            mALlLayout.setVisibility(View.GONE);
            mSaleLayout.setVisibility(View.GONE);
        }
        mTvCinema.setText(mCinema.getName());
        mTvMovie.setText(mMovie.getTitle());
        mTvDate.setText(mSche.getTimeFormat());
        // The refund title and body replace the layout's text only when the schedule supplies
        // them; otherwise whatever the layout holds stays visible.
        if (Utils.isNotNull(mSche.getRefundTitle())) {
            tv_refound_title.setText(mSche.getRefundTitle());
        }
        if (Utils.isNotNull(mSche.getRefundBody())) {
            tv_refound_info.setText(mSche.getRefundBody());
        }
        mTvRoom.setText(" " + mSche.getHallName());
        mExPrice.setText(mSche.getExtra_fee());
        double priceAll = 0;
        // A seat's own price wins; the schedule price is the fallback. For example, one seat
        // priced "35.5" and one with no price under a schedule price of "40" give 75.5.
        // Double.valueOf throws NumberFormatException on non-numeric text.
        for (Seat seatPrice : mSeat) {
            if (Utils.isNotNull(seatPrice.getSeatPrice())) {
                priceAll += Double.valueOf(seatPrice.getSeatPrice());
            } else {
                priceAll += Double.valueOf(mSche.getPrice());
            }
        }
        // BigDecimal.valueOf uses the double's shortest decimal form, and RoundingMode.HALF_UP
        // rounds to the nearest at two places. For example, 33.333 becomes 33.33, while 75.5 stays 75.5.
        BigDecimal decimal = BigDecimal.valueOf(priceAll);
        decimal = decimal.setScale(2, RoundingMode.HALF_UP);
        // doubleValue drops the trailing zeros added by setScale, so a total of 40.00 is displayed
        // as "40.0元".
        mAllPrice.setText(decimal.doubleValue() + "元");
        mSaleAllPrice.setText(String.valueOf(mPrice) + "元");
        // This total uses the per-seat sum shown above and adds the food price. For example,
        // seats at 35.5 and 40 with food 15 give "90.5元".
        mTvpriceAll.setText(decimal.add(BigDecimal.valueOf(mPrice)).doubleValue() + "元");
        StringBuffer buffer = new StringBuffer();
        // Each seat becomes row + "排" + column + "座" followed by a tab. For example, row 5, column
        // 8 gives "5排8座\t".
        for (Seat seat : mSeat) {
            buffer.append(seat.getSeatRow() + "排" + seat.getSeatCol() + "座" + "\t");
        }
        mTvSeat.setText(buffer.toString());
    }

    @Override
    public void setListener() {
        // Clearing the text also fires the TextWatcher below, which hides this clear button again.
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEtPhone.setText("");
            }
        });
        // The clear button shows only while the phone field is focused and holds text, and it
        // always hides on losing focus.
        mEtPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (Utils.isNotNull(mEtPhone.getText().toString().trim())) {
                        if (mEtPhone.getText().toString().trim().length() > 0) {
                            mCancel.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    mCancel.setVisibility(View.GONE);
                }
            }
        });
        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the clear button in step with typing: visible for any non-empty text,
                // hidden when the field becomes empty.
                if (s.length() > 0) {
                    mCancel.setVisibility(View.VISIBLE);
                } else {
                    mCancel.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mDx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty phone is ignored without a message, and a malformed one gets a toast;
                // only a valid mobile number triggers the SMS request.
                if (Utils.isNull(mEtPhone.getText().toString().trim())) {
                    return;
                }
                if (!Utils.isMobileNO(mEtPhone.getText().toString().trim())) {
                    Utils.showToast("请输入正确的手机格式");
                    return;
                }
                verifyMobile();
            }
        });

        mSureCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user without a passport must supply a valid phone and a non-empty code and is
                // logged in first. A user with a passport needs only a valid phone, and the code
                // field is not read.
                if (Utils.isNull(mConfig.getPassort())) {
                    if (!Utils.isMobileNO(mEtPhone.getText().toString().trim())) {
                        Utils.showToast("请输入正确的手机格式!");
                        return;
                    }
                    if (Utils.isNull(mCodeEdit.getText().toString().trim())) {
                        Utils.showToast("请输入验证码!");
                        return;
                    }
                    loginYZM();
                } else {
                    if (!Utils.isMobileNO(mEtPhone.getText().toString().trim())) {
                        Utils.showToast("请输入正确的手机格式!");
                        return;
                    }
                    postNewOrder();
                }

            }
        });
    }

    /**
     * The loading state started here is ended by orderString's callbacks. A token retry calls
     * orderString directly, so loading is not started twice.
     */
    public void postNewOrder() {
        startLoading();
        orderString();
    }

    /**
     * Sends the phone and SMS code to the mobile-login endpoint. On success the Member is posted
     * as message 3, which caches the login and then places the order.
     */
    public void loginYZM() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String phone = mEtPhone.getText().toString().trim();
        String code = mCodeEdit.getText().toString().trim();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("mobile", phone);
        params.put("code", code);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberMobileLogin(), params,
                new TypeToken<BaseResponse<MyToken>>() {
                }.getType(), new Response.Listener<BaseResponse<MyToken>>() {
                    @Override
                    public void onResponse(BaseResponse<MyToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            msg.obj = response.getData().getMember();
                            msg.what = 3;
                            mHandler.sendMessage(msg);
                        } else {
                            // Ret codes 40013, 40010 and 40011 lead to a token refresh with type
                            // 4, after which token runs loginYZM again.
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                token(4);
                            } else {
                                Utils.showToast(response.getRet_message());
                            }
                        }
                        endLoading();
                    }
                }, errorListener);
    }

    /**
     * Reached here only through token(3). On success it stores the profile id in AppConfig, while
     * PROFILE_FAIL and PROFILE_ERROR reach Handler cases that take no action.
     */
    public void queryProfile() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberGetProfile(), params,
                new TypeToken<BaseResponse<MyToken>>() {
                }.getType(), new Response.Listener<BaseResponse<MyToken>>() {
                    @Override
                    public void onResponse(BaseResponse<MyToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            msg.obj = response.getData().getProfile();
                            msg.what = PROFILE_SUCCESS;
                            mHandler.sendMessage(msg);
                        } else {
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                token(3);
                            } else {
                                Message msg = new Message();
                                msg.obj = response.getRet_message();
                                msg.what = PROFILE_FAIL;
                                mHandler.sendMessage(msg);
                            }
                        }
                        endLoading();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mHandler.sendEmptyMessage(PROFILE_ERROR);
                        endLoading();
                    }
                });
    }

    /**
     * Builds the form body by hand because every seat repeats the keys seat_ids[], rows[], cols[]
     * and seat_areas[], which a Map with unique keys cannot hold. Values are appended as they are,
     * in the order app_key, token_id, token, plan_id, the seat groups, mobile, foods, noncestr and
     * finally sign1.
     */
    public void orderString() {
        // The random string is the noncestr, and the same value must appear in both the body and
        // the signature map so that sign1 matches.
        String stamp = CommonUtil.getRandomString();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String planId = mSche.getPlan_id();
        String phone = mEtPhone.getText().toString().trim();
        StringBuffer sbid = new StringBuffer();
        sbid.append("app_key=" + AppInterface.APP_KEY);
        sbid.append("&");
        sbid.append("token_id=" + token_id);
        sbid.append("&");
        sbid.append("token=" + token);
        sbid.append("&");
        sbid.append("plan_id=" + planId);
        sbid.append("&");

        // Each seat adds four keys in a fixed order, and a missing area is sent as an empty value.
        // The arrays therefore keep one entry per seat and stay aligned by index; for example, one
        // seat gives "seat_ids[]=S&rows[]=5&cols[]=8&seat_areas[]=&".
        for (Seat seat : mSeat){
            sbid.append("seat_ids[]=" + seat.getSeatNo());
            sbid.append("&");
            sbid.append("rows[]=" + seat.getSeatRow());
            sbid.append("&");
            sbid.append("cols[]=" + seat.getSeatCol());
            sbid.append("&");
            sbid.append("seat_areas[]=" + (Utils.isNotNull(seat.getSeatArea())?seat.getSeatArea():""));
            sbid.append("&");

        }

        sbid.append("mobile=" + phone);
        sbid.append("&");
        sbid.append("foods=" + getFood());
        sbid.append("&");
        sbid.append("noncestr=" + stamp);
        // Only the scalar fields go into the signature input, not the per-seat arrays. getFood is
        // called again here and returns the same string as long as the food list is unchanged.
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_key", AppInterface.APP_KEY);
        map.put("token_id", token_id);
        map.put("token", token);
        map.put("plan_id", planId);
        map.put("mobile", phone);
        map.put("foods", getFood());
        map.put("noncestr", stamp);
        // The signature is appended after noncestr with its own "&", making sign1 the last
        // parameter.
        String sign = CommonUtil.getSignValue(map);
        sbid.append("&");
        sbid.append("sign1=" + sign);

        mQueryRequest = SethVolleyUtils.postString(AppInterface.orderCreate(), sbid.toString(),
                new TypeToken<BaseResponse<OrderToken>>() {
                }.getType(), new Response.Listener<BaseResponse<OrderToken>>() {
                    @Override
                    public void onResponse(BaseResponse<OrderToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            msg.obj = response.getData().getOrder();
                            msg.what = ORDER_SUCCESS;
                            mHandler.sendMessage(msg);
                        } else {
                            // token(2) calls orderString again after the refresh, so a fresh nonce
                            // and a new signature are built over the new token.
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                token(2);
                            } else {
                                Message msg = new Message();
                                msg.obj = response.getRet_message();
                                msg.what = ORDER_FAIL;
                                mHandler.sendMessage(msg);
                            }
                        }
                        endLoading();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mHandler.sendEmptyMessage(ORDER_FAIL);
                        endLoading();
                    }
                });
    }

    /**
     * Sends the seat numbers, rows and columns as JSON array strings, each under a single key,
     * through the shared param map. It uses no signature, no food and no token retry. The three
     * lists drop empty values independently, so their lengths can differ.
     */
    public void postOrder() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String planId = mSche.getPlan_id();
        List<String> seatId = getSeatId();
        List<String> seat_Row = getSeatRow();
        List<String> seat_Col = getSeatCol();
        String phone = mEtPhone.getText().toString().trim();
        Map<String, String> params = AppInterface.getParams();
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("plan_id", planId);
        params.put("seat_ids[]", GsonUtils.toJson(seatId));
        params.put("rows[]", GsonUtils.toJson(seat_Row));
        params.put("cols[]", GsonUtils.toJson(seat_Col));
        params.put("mobile", phone);
        mQueryRequest = SethVolleyUtils.post(AppInterface.orderCreate(), params,
                new TypeToken<BaseResponse<OrderToken>>() {
                }.getType(), new Response.Listener<BaseResponse<OrderToken>>() {
                    @Override
                    public void onResponse(BaseResponse<OrderToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            msg.obj = response.getData().getOrder();
                            msg.what = ORDER_SUCCESS;
                            mHandler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.obj = response.getRet_message();
                            msg.what = ORDER_FAIL;
                            mHandler.sendMessage(msg);
                        }
                        endLoading();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mHandler.sendEmptyMessage(ORDER_FAIL);
                        endLoading();
                    }
                });
    }

    /**
     * These codes, GET_SMS, TIME and the literal 3 share one switch in mHandler, so each value
     * must be distinct.
     */
    private final int ORDER_SUCCESS = 0;
    private final int ORDER_FAIL = 1;
    private final int PROFILE_SUCCESS = 200;
    private final int PROFILE_FAIL = 201;
    private final int PROFILE_ERROR = 202;

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that constructs the
     * fragment. The countdown thread's TIME ticks therefore update mDx on that thread, not on the
     * background thread.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ORDER_SUCCESS:
                    // The created order's id is passed to OrderPayFragment, and payment continues
                    // there.
                    Order order = (Order) msg.obj;
                    startFragment(OrderPayFragment.newInstance(0, order.getId()));
                    break;
                case ORDER_FAIL:
                    String ret_mess = (String) msg.obj;
                    new AlertDialog(getContext()).builder().setMsg(ret_mess).show();
                    break;
                case GET_SMS:
                    // obj is the code lifetime string from verifyMobile, and Integer.valueOf
                    // throws on non-numeric text. For example, "60" disables the button, shows
                    // "60s" and starts one countdown thread.
                    String Count = (String) msg.obj;
                    Count_Num =Integer.valueOf(Count);
                    mDx.setEnabled(false);
                    mDx.setText(Count_Num + "s");
                    new Thread(new timeRunable()).start();
                    break;
                case TIME:
                    // Each tick redraws the remaining seconds. Once Count_Num reaches 0, the
                    // button is re-enabled with its original "获取验证码" label.
                    if (Count_Num <= 0) {
                        mDx.setEnabled(true);
                        mDx.setText("获取验证码");
                    } else {
                        mDx.setText(Count_Num + "s");
                    }
                    break;
                case PROFILE_SUCCESS:
                    Profile profile = (Profile) msg.obj;
                    // Stores the profile id from queryProfile as the AppConfig id.
                    AppConfig.getAppConfig(getContext()).setFilmfly_id(profile.getId());
                    break;
                case PROFILE_FAIL:
                    break;
                case PROFILE_ERROR:
                    break;
                case 3:
                    // The passport is saved before the order is placed, so a token refresh during
                    // ordering sends the member passport instead of the default. The EventMsg with
                    // code 3 and login_1 = 1 goes to other EventBus subscribers.
                    setCacheYZM((Member) msg.obj);
                    Bundle bundle = new Bundle();
                    bundle.putInt("login_1", 1);
                    EventMsg event = new EventMsg(3, bundle);
                    EventBus.getDefault().post(event);
                    postNewOrder();
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage after this callback.
            return false;
        }

    });

    /**
     * Collects seat numbers for postOrder and skips seats whose number is empty; getSeatRow and
     * getSeatCol apply the same filter to rows and columns.
     */
    public List<String> getSeatId() {
        List<String> list = new ArrayList<>();
        for (Seat seat : mSeat) {
            if (Utils.isNotNull(seat.getSeatNo())) {
                list.add(seat.getSeatNo());
            }
        }
        return list;
    }

    public List<String> getSeatRow() {
        List<String> list = new ArrayList<>();
        for (Seat seat : mSeat) {
            if (Utils.isNotNull(seat.getSeatRow())) {
                list.add(seat.getSeatRow());
            }
        }
        return list;
    }

    public List<String> getSeatCol() {
        List<String> list = new ArrayList<>();
        for (Seat seat : mSeat) {
            if (Utils.isNotNull(seat.getSeatCol())) {
                list.add(seat.getSeatCol());
            }
        }
        return list;
    }

    /**
     * Seconds left in the SMS countdown. It is overwritten from the server's lifetime on GET_SMS,
     * decremented by timeRunable and read by the Handler.
     */
    private int Count_Num = 60;

    /**
     * Writes the login to ACache, using passport_timeout parsed by Integer.valueOf as the cache
     * lifetime, and to AppConfig. The local mConfig here shadows the field, and it also records
     * the member id and the mobile number that was typed.
     */
    public void setCacheYZM(Member member) {
        ACache cache = ACache.get(getContext());
        cache.put("passport", member.getPassport(), Integer.valueOf(member.getPassport_timeout()));
        cache.put("mobile", mEtPhone.getText().toString().trim());
        AppConfig mConfig = AppConfig.getAppConfig(getContext());
        mConfig.setPassort(member.getPassport());
        mConfig.setMobile(mEtPhone.getText().toString().trim());
        mConfig.setFilmfly_id(member.getMemberId());
    }

    /**
     * Asks the member-code endpoint to send an SMS for the login service id. On success the
     * returned lifetime starts the countdown through GET_SMS, and an expired token retries through
     * token(1).
     */
    public void verifyMobile() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        String mobile = mEtPhone.getText().toString().trim();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("mobile", mobile);
        params.put("service_id", AppInterface.PHONE_YZM_LOGIN);// 验证码服务ID
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberCode(), params,
                new TypeToken<BaseResponse<MessageToken>>() {
                }.getType(), new Response.Listener<BaseResponse<MessageToken>>() {
                    @Override
                    public void onResponse(BaseResponse<MessageToken> response) {
                        if (response.isSuccessed()) {
                            Message message = mHandler.obtainMessage();
                            message.obj = response.getData().getLife();
                            message.what = GET_SMS;
                            message.sendToTarget();
                        } else {
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                token(1);
                            } else {
                                Utils.showToast(response.getRet_message());
                            }
                        }
                        endLoading();
                    }
                }, errorListener);
    }

    /**
     * Sleeps one second, decrements Count_Num and posts TIME, repeating until the count is 0 or
     * below; a start value of 3 gives three ticks over about three seconds. An interrupt is caught
     * and printed, and the loop carries on without decrementing.
     */
    private class timeRunable implements Runnable {
        public void run() {
            while (true) {
                if (Count_Num > 0) {
                    try {
                        Thread.sleep(1000);
                        Count_Num--;
                        Message message = mHandler.obtainMessage();
                        message.what = TIME;
                        message.sendToTarget();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } else {
                    break;
                }
            }
        }
    }

    //    Request Token
    public void token(final int type) {
        // Asks pubInit for a new token, sending the stamp, sign, version name, device id, OS, and
        // the stored passport or AppInterface.MEMBER_PASSPORT when none is stored. On success the
        // new token and token_id go into AppConfig before the request chosen by type is rerun. A
        // non-success reply does nothing further, and a network error goes to the shared
        // errorListener.
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String versionCode = DeviceUtils.getVersionName(getContext());
        String deviceId = DeviceUtils.getDeviceID(getContext());
        String passport = mConfig.getPassort();
        Map<String, String> rparams = CommonUtil.getParams();
        rparams.put("stamp", stamp);
        rparams.put("sign", sign);
        rparams.put("client_ver", versionCode);//版本号
        rparams.put("device_imei", deviceId);//设备id
        rparams.put("device_os", AppInterface.DEVICE_OS);
        if (Utils.isNotNull(passport)) {
            rparams.put("member_passport", passport);
        } else {
            rparams.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), rparams, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    // Type 1 reruns verifyMobile, 2 reruns orderString, 3 reruns queryProfile and
                    // 4 reruns loginYZM; any other value only refreshes the token.
                    if (type == 1) {
                        verifyMobile();
                    } else if (type == 2) {
                        orderString();
                    } else if (type == 3){
                        queryProfile();
                    } else if (type == 4) {
                        loginYZM();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Joins each item with a non-zero quantity as "id|num" separated by commas, then drops the
     * trailing comma. For example, items 12×2, 7×0 and 9×1 give "12|2,9|1". A null list, or one
     * where every quantity is zero, gives "".
     */
    public String getFood() {
        StringBuffer sb = new StringBuffer();
        if (food != null) {
            for (Sale sale : food) {
                if (sale.getNum() != 0) {
                    sb.append(sale.getId());
                    sb.append("|");
                    sb.append(sale.getNum());
                    sb.append(",");
                }
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
}

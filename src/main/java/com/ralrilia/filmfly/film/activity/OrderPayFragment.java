/*
 * Drives the payment page for one pending order: it fetches the order's payment options, runs a
 * countdown, lets the user apply a red packet, exchange voucher or card deduction, pick balance or
 * a third-party channel, and then submits the payment. queryPoint posts the options request, and
 * its reply reaches mHandler as OPTION_SUCCESS, which fills prices, channels, deduction badges and
 * balance and starts the countdown thread. Deductions come back through onFragmentResult into
 * mChoicePrice and the coupon, voucher and card ids, which orderPay sends together with mType and
 * the balance checkbox. Token-expiry codes make token() refresh the token and re-run the failed
 * step, and payment outcomes arrive through onEventMainThread or onActivityResult.
 */
package com.ralrilia.filmfly.film.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.dialog.OrderPayDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.film.alipay.PayActivity;
import com.ralrilia.filmfly.film.alipay.WxPayActivity;
import com.ralrilia.filmfly.film.entity.Balance;
import com.ralrilia.filmfly.film.entity.Card;
import com.ralrilia.filmfly.film.entity.Coupon;
import com.ralrilia.filmfly.film.entity.OrderOptionToken;
import com.ralrilia.filmfly.film.entity.OrderToken;
import com.ralrilia.filmfly.film.entity.PaymentInfo;
import com.ralrilia.filmfly.film.entity.PhonePay;
import com.ralrilia.filmfly.film.entity.Quan;
import com.ralrilia.filmfly.film.entity.ThirdPay;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.ReChargeSureFragment;
import com.ralrilia.filmfly.my.adapter.ThirdPayAdapter;
import com.unionpay.UPPayAssistEx;
import com.unionpay.UPQuerySEPayInfoCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单支付(未完成订单指入此)
 */
public class OrderPayFragment extends BaseQFragmentEventBus {
    private TextView mTvTime;// 剩余支付时间
    private TextView mTvNo;// 红包卡券显示
    private TextView mTvMoney;// 余额显示
    private MyListView mListView;// 支付宝等支付项
    private ImageView mIvChoice, mIvYe;// 选择红包卡券显示/余额显示
    private SethButton mBtPay;// 确认支付/支付金额显示
    private CheckBox mCbYe;// 余额复选框
    private LinearLayout mBtnBack, ll_main_view;// 跳转返回页面
    private TextView mTvRefundInfo, mDyDitig, mHbDitig, mDhqDitig;// 退款说明
    private TextView mIvDy, mIvDhq, mIvHb;// 电影通,兑换券,红包标识
    private TextView mTvAllMoneyText, mTvRe;// 总金额描述
    private LinearLayout mLlYe;// 余额
    private LinearLayout mLlOrderPayBottom;// 支付选择

    private ReFoundPopWindow reFoundPopWindow;
    private ScrollView mScrollView;

    private LinearLayout mLlRedPacket;

    private LinearLayout mLlDhq;
    private LinearLayout mLlDyk;
    private FinalBitmap fb;
    private BitmapDisplayConfig config;
    /**
     * Message codes for mHandler, all distinct: OPTION_* come from queryPoint, PAY_* from
     * orderPay, ORDER_CANCEL_* from orderCancel, while TIME and GET_SMS drive the countdown.
     */
    private final int OPTION_SUCCESS = 0;
    private final int OPTION_FAIL = 1;
    private final int PAY_SUCCESS = 10;
    private final int PAY_FAIL = 11;
    private final int ORDER_CANCEL_SUCCESS = 12;
    private final int ORDER_CANCEL_FAIL = 13;
    /**
     * Sent as payType. It is 0 when the balance is chosen or a channel is deselected, and
     * otherwise holds the selected ThirdPay type. PAY_SUCCESS treats 2, 3 and 35 specially, and 5
     * switches pricing to addJSChoice.
     */
    private int mType = 0;// 支付类型
    private boolean mFlag;// 是否已选择支付方式
    /**
     * mChoicePrice is kept as text, and every place that parses it reads null or empty as "0".
     */
    private String mOrderId, mSinglePrice, mChoicePrice;// 订单id,商品单价,选中价格
    private List<Coupon> mCouponList = new ArrayList<Coupon>();// 红包列表
    private List<Card> mCardList = new ArrayList<Card>();// 电影卡列表
    private List<Quan> mQuanList = new ArrayList<Quan>();// 代金卷列表
    /**
     * 倒计时
     */
    private static final int TIME = 1000;
    /**
     * 启动倒计时
     */
    private static final int GET_SMS = 1002;
    private static final int DELAY_TIME = 900;
    private OrderOptionToken options;

    /**
     * Order total from orderTotalFee; every shown price is derived from it.
     */
    private double mAllPrice = 0;// 总金额
    /**
     * Count_Num is the remaining seconds. mORDER_CANCEL_TYPE picks where ORDER_CANCEL_SUCCESS
     * returns: 0 to BuyTicketsFragment, 1 to MainFragment. index is the list position of the
     * selected channel, used to fetch that ThirdPay for type 35.
     */
    private int Count_Num, mORDER_CANCEL_TYPE = 0, index;// count倒计时,mORDER_CANCEL_TYPE订单取消类型
    /**
     * Written on the main thread and read by the countdown thread, hence volatile, so the loop
     * sees the change.
     */
    private volatile boolean mTimerStopped;// 倒计时是否已停止
    private AppConfig mConfig;
    /**
     * Server verified flag. While it is "0", the pay button first collects a code in
     * OrderPayDialog and orderPay sends it as veriCode. It starts as "0" and is replaced by the
     * options and pay replies.
     */
    private String mStatus = "0";
    private OrderPayDialog mDialog;
    /**
     * Code typed into OrderPayDialog, sent as veriCode.
     */
    private String mMessage = "";
    private String mCouponId, mCardId, mQuanId, mMovieId;
    /**
     * Total left after the current deduction for the card and voucher paths.
     */
    private Double mChoiceAllPrice = 0.00;// 选中后总金额
    /**
     * Part of the total that is not tickets: total minus single price times ticket amount.
     */
    private Double mSalePrice = 0.00;// 非影票总金额
    private Double mTicketPrice = 0.00;// 影票总金额
    /**
     * Kind of deduction in use: 0 none, 1 card (3002), 2 voucher (3001), 3 red packet (3000).
     * addJSChoice branches on it.
     */
    private int mChoiceType = 0;
    private int mTypeOrder = 0;
    /**
     * 联动项
     */
    private String mCCbAction;
    /**
     * Linked-offer settings filled by OPTION_SUCCESS. mCCbNum is how many tickets the discount
     * covers, mCCbDiscount the per-ticket discount, and mCCbFormat the dialog text with a {sum}
     * placeholder. The 169 fields describe a separate offer priced at mCCb169 per ticket with its
     * own text.
     */
    private int mCCbNum = 0;
    private int mCCbMaxNum = 0;
    private double mCCbDiscount = 0.0;
    private String mCCbFormat;
    private String mCCbAction169;
    private String mCCb169;
    private String mCCbFormat169;
    private int mTicketAmount = 0;

    /**
     * 进入界面
     *
     * @param type    订单类型
     * @param orderId 订单id
     * @return fragment实例
     */
    public static BaseFragment newInstance(int type, String orderId) {
        // initData reads both arguments back; order_id is read with getString, which returns the
        // String stored here.
        OrderPayFragment mFragment = new OrderPayFragment();
        Bundle args = new Bundle();
        args.putSerializable("order_id", orderId);
        args.putInt("type", type);
        mFragment.setArguments(args);
        return mFragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.order_pay_fragment1;
    }

    @Override
    public String getNavTitle() {
        return "支付订单";
    }

    @Override
    public void initComponent() {
        // Every lookup goes through getView(), so the fragment view must already exist when this
        // runs.
        mBtnBack = (LinearLayout) getView().findViewById(R.id.btn_back);
        mScrollView = (ScrollView) getView().findViewById(R.id.svmain);
        mTvTime = (TextView) getView().findViewById(R.id.tv_time);
        mTvNo = (TextView) getView().findViewById(R.id.tv_no);
        mIvChoice = (ImageView) getView().findViewById(R.id.iv_choice);
        mDyDitig = (TextView) getView().findViewById(R.id.dy_shuzi);
        mLlRedPacket = (LinearLayout) getView().findViewById(R.id.ll_hb);
        ll_main_view = (LinearLayout) getView().findViewById(R.id.ll_main_view);
        mIvDy = (TextView) getView().findViewById(R.id.iv_movie);
        mDhqDitig = (TextView) getView().findViewById(R.id.dhq_shuzi);
        mLlDhq = (LinearLayout) getView().findViewById(R.id.ll_dhq);
        mIvDhq = (TextView) getView().findViewById(R.id.iv_dhq);
        mHbDitig = (TextView) getView().findViewById(R.id.hb_shuzi);
        mLlDyk = (LinearLayout) getView().findViewById(R.id.ll_dyk);
        mIvHb = (TextView) getView().findViewById(R.id.iv_hb);
        mLlYe = (LinearLayout) getView().findViewById(R.id.ll_ye);
        mIvYe = (ImageView) getView().findViewById(R.id.iv_ye);
        mTvMoney = (TextView) getView().findViewById(R.id.tv_money);
        mTvRe = (TextView) getView().findViewById(R.id.tv_re);
        mCbYe = (CheckBox) getView().findViewById(R.id.cb_ye);
        mTvRefundInfo = (TextView) getView().findViewById(R.id.tv_refundInfo);
        mLlOrderPayBottom = (LinearLayout) getView().findViewById(
                R.id.ll_order_pay_bottom);
        mTvAllMoneyText = (TextView) getView().findViewById(R.id.tv_paymoney);
        mBtPay = (SethButton) getView().findViewById(R.id.bt_pay);
        mListView = (MyListView) getView().findViewById(R.id.lv_option);

        // Created once here and shown only when the options reply sets popupShow to "1".
        reFoundPopWindow = new ReFoundPopWindow(getActivity());
    }

    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());
        mOrderId = getArguments().getString("order_id");
        mTypeOrder = getArguments().getInt("type");
        mScrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);// ListView失去焦点
        // The list and adapter must exist before queryPoint, because OPTION_SUCCESS clears and
        // fills mPayList and calls setters on mThirdAdapter.
        mPayList = new ArrayList<ThirdPay>();
        mThirdAdapter = new ThirdPayAdapter(this, mPayList);
        mListView.setAdapter(mThirdAdapter);
        queryPoint();// 查询
    }

    @Override
    public void setListener() {
        // Tapping the deduction indicator removes the current red packet, voucher or card choice.
        mIvChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IvChoiceVisitivy();
            }
        });
        // 去付款
        mBtPay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // With mStatus "0", payment waits for OrderPayDialog: its callback stores the code
                // in mMessage and then calls orderPay. Any other status pays at once without a
                // code.
                if (Utils.isNotNull(mStatus) && mStatus.equals("0")) {
                    if (mDialog != null) {
                        mDialog = null;
                    }
                    mDialog = new OrderPayDialog(OrderPayFragment.this);
                    mDialog.show();
                    mDialog.setOnClickListener(new OrderPayDialog.OnClickListener() {
                        @Override
                        public void OnText(String text) {
                            mMessage = text;
                            orderPay();
                        }
                    });

                } else {
                    orderPay();
                }
            }
        });
        // 选择第三方
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // While a deduction is shown, the tap is ignored whenever CommonUtil.MethodDoub
                // holds for the deduction price against the total.
                if (mIvChoice.getVisibility() == View.VISIBLE) {
                    if (CommonUtil.MethodDoub(Double.parseDouble(Utils
                                    .isNull(mChoicePrice) ? "0" : mChoicePrice),
                            mAllPrice)) {
                        return;
                    }
                }
                // Choosing a channel unchecks the balance, and choosing balance clears the
                // channels, so at most one of the two is active.
                if (mCbYe.isChecked()) {
                    mCbYe.setChecked(false);
                    mThirdAdapter.setGone(false);
                }

                // Single selection: every row except the tapped one is cleared before the tapped
                // row is toggled.
                for (int i = 0; i < mPayList.size(); i++) {
                    if (i != position) {
                        mThirdAdapter.isSelected.put(i, false);
                    }
                }
                // Tapping the already selected row deselects it and resets mType to 0. The button
                // shows total minus deduction, e.g. total 70 with mChoicePrice "20" shows "确认支付
                // ￥50.0元".
                if (mThirdAdapter.isSelected.get(position)) {

                    mThirdAdapter.isSelected.put(position, false);
                    double djPrice = mAllPrice
                            - Double.parseDouble(Utils.isNull(mChoicePrice) ? "0"
                            : mChoicePrice);
                    mBtPay.setText("确认支付 ￥"
                            + djPrice + "元");// 支付金额
                    mThirdAdapter.setGone(false);
                    mFlag = false;
                    mType = 0;
                } else {
                    index = position;
                    mThirdAdapter.isSelected.put(position, true);
                    // The type string must be an integer. mBankName is passed to BankPayFragment
                    // if the payment falls through to the bank page.
                    mType = Integer.valueOf(mPayList.get(position).getType());
                    mBankName = mPayList.get(position).getTitle();
                    mFlag = true;
                    // Type 5 is priced by addJSChoice, which applies the linked offers instead of
                    // a plain subtraction.
                    if (mType == 5) {
                        addJSChoice();
                    } else {
                        double djPrice = mAllPrice
                                - Double.parseDouble(Utils.isNull(mChoicePrice) ? "0"
                                : mChoicePrice);
                        mThirdAdapter.setGone(false);
                        mBtPay.setText("确认支付 ￥" + djPrice + "元");// 支付金额
                    }

                }

                mThirdAdapter.notifyDataSetChanged();
            }
        });
        // 选中余额并开启按钮
        mLlYe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is hidden when the balance comparison fails and the recharge link
                // is shown instead, so taps do nothing then.
                if (mCbYe.getVisibility() == View.GONE) {
                    return;
                }
                // Same guard as on the channel list: no change while MethodDoub holds for the
                // deduction against the total.
                if (CommonUtil.MethodDoub(Double.parseDouble(Utils
                                .isNull(mChoicePrice) ? "0" : mChoicePrice),
                        mAllPrice)) {
                    return;
                }

                // Checking clears every channel and sets mType to 0, so orderPay sends payType 0
                // with useBalance 1. Unchecking only clears the box and leaves mType and the
                // button text as they were.
                if (mCbYe.isChecked()) {
                    mCbYe.setChecked(false);
                    mFlag = false;
                } else {
                    mCbYe.setChecked(true);
                    mFlag = true;
                    mType = 0;
                    for (int i = 0; i < mPayList.size(); i++) {
                        mThirdAdapter.isSelected.put(i, false);
                    }
                    mThirdAdapter.notifyDataSetChanged();
                    double djPrice = mAllPrice
                            - Double.parseDouble(Utils.isNull(mChoicePrice) ? "0"
                            : mChoicePrice);
                    mBtPay.setText("确认支付 ￥"
                            + djPrice + "元");// 支付金额
                }
            }

        });
        // 跳转到充值界面
        mTvRe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The recharged fee comes back either as result code 5005 or 5006 in
                // onFragmentResult or as an event in onEventMainThread.
                startFragment(ReChargeSureFragment.newInstance(13, ""));

            }
        });

        // 取消支付
        mBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirming sets mORDER_CANCEL_TYPE to 1, so a successful cancel returns to
                // MainFragment; onBackPressed shows the same dialog.
                new AlertDialog(getContext()).builder().setMsg("确认取消支付吗?")
                        .setPositiveButton("确认", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mORDER_CANCEL_TYPE = 1;
                                orderCancel();
                            }
                        }).setNegativeButton("取消", new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();

            }
        });
        mLlRedPacket.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // All three pickers share request code 20015. onFragmentResult tells them apart by
                // result code: 3000 red packet, 3001 voucher, 3002 card. This picker receives the
                // ticket part of the price, not the full total.
                startFragmentForResult(RedPayFragment.newInstance(
                        mTicketPrice, mCouponId, mMovieId, 7), 20015);
            }
        });

        mLlDhq.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The voucher picker gets the ticket total, the order, the single price and the
                // ticket count.
                startFragmentForResult(
                        QuanPayFragment.newstance(mTicketPrice, mQuanId,
                                mOrderId, mMovieId, mSinglePrice,
                                mTicketAmount), 20015);

            }
        });

        mLlDyk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The card picker gets the full total and the current mCardType, which the 3002
                // result may replace.
                startFragmentForResult(
                        MovieCardFragment.newstance(mAllPrice, mCardId, mCardType),
                        20015);
            }
        });
    }

    /**
     * 查询订单
     */
    private void queryPoint() {
        // The loading indicator is ended on each reply path below, whether success, server error
        // or network error.
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        // token, token_id and order_id are added to the common parameters from
        // AppInterface.getParams().
        Map<String, String> map = AppInterface.getParams();
        map.put("token", token);
        map.put("token_id", token_id);
        map.put("order_id", mOrderId);

        mQueryRequest = SethVolleyUtils.post(AppInterface.orderOptions12(), map,
                new TypeToken<BaseResponse<OrderOptionToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<OrderOptionToken>>() {

                    @Override
                    public void onResponse(BaseResponse<OrderOptionToken> response) {
                        // Success is passed to mHandler as OPTION_SUCCESS with the
                        // OrderOptionToken, so all view work happens there.
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            msg.obj = response.getData();
                            msg.what = OPTION_SUCCESS;
                            mHandler.sendMessage(msg);
                        } else {
                            // Codes 40013, 40010 and 40011 call token(1), which stores a new token
                            // and calls queryPoint again. Any other failure shows the server
                            // message.
                            if (response.getRet_code().equals("40013")
                                    || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {// token失效
                                token(1);
                            } else {
                                Utils.showToast(response.getRet_message());
                            }
                        }
                        endLoading();
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error sends OPTION_FAIL, which the handler ignores, so the
                        // page stays as it was.
                        mHandler.sendEmptyMessage(OPTION_FAIL);
                        endLoading();
                    }
                });

    }

    // 第三方支付
    private List<ThirdPay> mPayList;
    private ThirdPayAdapter mThirdAdapter;

    /**
     * A null or empty list hides the channel area. Otherwise the channels are appended, the first
     * one's type becomes the default mType, and UPPayAssistEx.getSEPayInfo is asked about the
     * device. On a result, cat 1 entries take the returned title and seType. On an error, cat 1
     * entries are removed. Both paths then sort and refresh.
     */
    public void initOptions(List<ThirdPay> ThirdPays) {
        if (ThirdPays == null || ThirdPays.size() == 0) {
            mLlOrderPayBottom.setVisibility(View.GONE);
        } else {
            mLlOrderPayBottom.setVisibility(View.VISIBLE);
            // addAll appends, so the caller must clear mPayList first, as OPTION_SUCCESS does.
            mPayList.addAll(ThirdPays);
            mThirdAdapter.initBoolean();
            mType = Integer.parseInt(ThirdPays.get(0).getType());
            mFlag = true;
            mThirdAdapter.initBoolean();
            UPPayAssistEx.getSEPayInfo(getContext(),
                    new UPQuerySEPayInfoCallback() {
                        @Override
                        public void onResult(String title, String seType,
                                             int maxTime, Bundle mResultBundle) {
                            for (ThirdPay mPay : mPayList) {
                                if (mPay.getCat() == 1) {
                                    mPay.setTitle(title);
                                    mPay.setSeType(seType);
                                }
                            }
                            // Sorts ascending by the sort field parsed as an integer, so "2" comes
                            // before "10". A non-numeric sort value throws NumberFormatException.
                            Collections.sort(mPayList,
                                    new Comparator<ThirdPay>() {

                                        @Override
                                        public int compare(ThirdPay lhs,
                                                           ThirdPay rhs) {
                                            return Integer.parseInt(lhs.getSort())
                                                    - Integer.parseInt(rhs
                                                    .getSort());
                                        }
                                    });
                            mThirdAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(String tn, String appName,
                                            String appPaName, String access) {
                            // Rebuilding into a new list and copying back removes the cat 1
                            // entries without changing mPayList while iterating it.
                            List<ThirdPay> mThirdPay = new ArrayList<ThirdPay>();
                            for (ThirdPay mPay : mPayList) {
                                if (mPay.getCat() != 1) {
                                    mThirdPay.add(mPay);
                                }
                            }
                            mPayList.clear();
                            mPayList.addAll(mThirdPay);
                            Collections.sort(mPayList,
                                    new Comparator<ThirdPay>() {

                                        @Override
                                        public int compare(ThirdPay lhs,
                                                           ThirdPay rhs) {
                                            return Integer.parseInt(lhs.getSort())
                                                    - Integer.parseInt(rhs
                                                    .getSort());
                                        }
                                    });
                            mThirdAdapter.notifyDataSetChanged();
                        }
                    });
        }
    }

    // 优惠券
    public void initCoupon(int couNums) {
        // Shows the count on the red packet badge, or hides the badge when the count is 0 or less.
        // initCard and initQuan do the same for the card and voucher badges.
        if (couNums > 0) {
            mHbDitig.setVisibility(View.VISIBLE);
            mHbDitig.setText(couNums + "");
        } else {
            mHbDitig.setVisibility(View.GONE);
        }
    }

    // 优惠卡
    public void initCard(int couNums) {
        if (couNums > 0) {
            mDyDitig.setVisibility(View.VISIBLE);
            mDyDitig.setText(couNums + "");
        } else {
            mDyDitig.setVisibility(View.GONE);
        }
    }

    // 代金券
    public void initQuan(int couNums) {

        if (couNums > 0) {
            mDhqDitig.setVisibility(View.VISIBLE);
            mDhqDitig.setText(couNums + "");
        } else {
            mDhqDitig.setVisibility(View.GONE);
        }
    }

    // 余额添加
    public void initBalance(Balance balance) {
        // The balance text is parsed back as a double by YEChoice and the recharge paths, so it
        // must be numeric. It is compared against the full total here because no deduction is
        // chosen yet.
        mTvMoney.setText(balance.getRmb());
        YEChoice(mAllPrice);
    }

    private int mCardType;
    private String mBankName = "";

    /**
     * Takes the amount still to pay. Both branches make the same choice:
     * CommonUtil.MethodDoub(balance, price) shows the balance checkbox, otherwise the recharge
     * link. MethodEDoub(price, 0) decides the extra step: when it holds and mType is 5,
     * addJSChoice reprices. Otherwise every selected channel is cleared.
     */
    private void YEChoice(Double price) {
        if (CommonUtil.MethodEDoub(price, (double) 0)) {// 比较应付金额与零
            if (CommonUtil.MethodDoub(
                    Double.parseDouble(mTvMoney.getText().toString().trim()),
                    price)) {// 余额是否足够
                mTvRe.setVisibility(View.GONE);
                mCbYe.setVisibility(View.VISIBLE);
            } else {

                mCbYe.setVisibility(View.GONE);
                mTvRe.setVisibility(View.VISIBLE);
            }
            if (mType == 5) {
                addJSChoice();
            }
        } else {

            if (CommonUtil.MethodDoub(
                    Double.parseDouble(mTvMoney.getText().toString().trim()),
                    price)) {
                mTvRe.setVisibility(View.GONE);
                mCbYe.setVisibility(View.VISIBLE);
            } else {

                mCbYe.setVisibility(View.GONE);
                mTvRe.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < mPayList.size(); i++) {
                if (mThirdAdapter.isSelected.get(i)) {
                    mThirdAdapter.isSelected.put(i, false);
                }
                mThirdAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * The countdown thread is started from the handler. A start still queued can be dropped with
     * removeMessages(GET_SMS), as the timeout, PAY_SUCCESS and cancel paths do.
     */
    private void TimeLeft() {
        Message msg = mHandler.obtainMessage();
        msg.what = GET_SMS;
        msg.sendToTarget();
    }

    /**
     * One instance is started for each GET_SMS message and counts down the shared Count_Num field.
     */
    private class timeRunable implements Runnable {// 支付倒计时

        @SuppressWarnings("static-access")
        @Override
        public void run() {
            // Runs on its own thread. It decrements Count_Num once per second and posts TIME to
            // mHandler, which updates the view on the main thread. The loop ends once Count_Num is
            // 0 or less, or once mTimerStopped is set.
            while (Count_Num > 0 && !mTimerStopped) {

                try {
                    // The sleep comes before the decrement, so the first tick lands one second
                    // after start. An InterruptedException is printed and the loop goes on; only
                    // Count_Num or mTimerStopped ends it.
                    Thread.currentThread().sleep(1000);
                    Count_Num--;
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIME;
                    msg.sendToTarget();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
     * the fragment. The network callbacks and the countdown thread only post here, and all view
     * changes happen inside this callback.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Handles TIME, one tick posted per second by timeRunable. At
                // zero the timeout dialog returns to MainFragment.
                case TIME:
                    // Ticks that arrive after onDestroy or after the fragment has left its
                    // activity are dropped before any view is touched.
                    if (mTimerStopped || getActivity() == null) {
                        break;
                    }
                    if (Count_Num <= 0) {
                        mORDER_CANCEL_TYPE = 0;
                        mTvTime.setText("剩余付款时间:0秒");
                        // removeMessages drops only a GET_SMS message still waiting in the queue.
                        // A countdown thread that has already started keeps running until
                        // Count_Num reaches 0 or mTimerStopped is set.
                        mHandler.removeMessages(GET_SMS);
                        // The timeout dialog is skipped when the activity is already finishing.
                        if (!getActivity().isFinishing()) {
                            new AlertDialog(getActivity())
                                    .builder()
                                    .setMsg("订单超时，请重新购票！")
                                    .setNegativeButton("确认",
                                            new OnClickListener() {

                                                @Override
                                                public void onClick(View arg0) {

                                                    finish(OrderPayFragment.class,
                                                            MainFragment.class);
                                                }
                                            }).show();
                        }
                    } else {
                        // For example, Count_Num 125 gives minutes 2 and seconds 5,
                        // shown as "剩余付款时间:2分5秒". Below 60 seconds only the seconds are shown.
                        int minutes = Count_Num / 60;
                        int seconds = Count_Num - minutes * 60;
                        mTvTime.setText("剩余付款时间:" + (minutes > 0 ? minutes + "分" : "")
                                + seconds + "秒");
                    }

                    break;
                // Starts one countdown thread over the current Count_Num.
                case GET_SMS:
                    timeRunable timeRun = new timeRunable();
                    new Thread(timeRun).start();
                    break;
                // Fills the page from the order options; the steps depend on mAllPrice being set
                // before the price fields are derived.
                case OPTION_SUCCESS:
                    options = (OrderOptionToken) msg.obj;
                    mStatus = options.getVerified();
                    mMovieId = options.getMovieId();
                    // timeLeft must be an integer number of seconds; TimeLeft then starts the
                    // countdown from it.
                    Count_Num = Integer.valueOf(options.getTimeLeft());
                    TimeLeft();// 倒计时
                    mAllPrice = Double.valueOf(options.getOrderTotalFee());
                    // For example, total 100, single price 35 and 2 tickets give mSalePrice 100 −
                    // 70 = 30 and mTicketPrice 70.
                    mSalePrice = mAllPrice
                            - Double.valueOf(options.getSinglePrice())
                            * Integer.valueOf(options.getTicketAmount());
                    mTicketPrice = mAllPrice - mSalePrice;
                    mTvAllMoneyText.setText(mAllPrice + "元");

                    // The first button text shows the full total, since no deduction or discount
                    // applies yet.
                    mBtPay.setText("确认支付 " + mAllPrice + "元");

                    mTvRefundInfo
                            .setText(options.getRefundInfo());
                    mBtPay.setEnabled(true);
                    // Cleared so that a repeated options reply does not duplicate channels when
                    // initOptions appends.
                    mPayList.clear();
                    List<ThirdPay> optionis = options.getThirdPays();
                    ArrayList<ThirdPay> ThirdPays = new ArrayList<ThirdPay>(
                            optionis);

                    // 联动
                    mCCbAction169 = options.getCcbAction169();
                    mCCb169 = options.getCcb169();
                    mCCbFormat169 = options.getCcbFormat169();
                    mThirdAdapter.setCCbAction169Price(options.getCcb169());
                    // 联动
                    mCCbNum = Integer.parseInt(options.getCcbNum());
                    mCCbAction = options.getCcbAction();
                    mCCbMaxNum = Integer.parseInt(options.getCcbMaxNum());
                    mCCbDiscount = Double.parseDouble(options.getCcbDiscount());
                    mCCbFormat = options.getCcbFormat();
                    mThirdAdapter.setCCbActionPrice(options.getCcbDiscount());
                    mSinglePrice = options.getSinglePrice();
                    mTicketAmount = Integer.parseInt(options.getTicketAmount());

                    initOptions(ThirdPays);
                    // Only the string "1" turns each offer on; any other value turns it off.
                    mThirdAdapter.setCCbAction169(options.getCcbAction169().equals("1") ? true : false);
                    mThirdAdapter.setCCbAction(options.getCcbAction().equals("1") ? true : false);
                    mThirdAdapter.setCCbNum(Integer.parseInt(options.getCcbNum()));
                    mThirdAdapter.setTickAmount(Integer.parseInt(options.getTicketAmount()));
                    mThirdAdapter.setGone(true);
                    // Each count sets its badge through initCard, initCoupon and initQuan.
                    int cardNum = Integer.valueOf(options.getCanUseCardNum());
                    int couponNum = Integer.valueOf(options.getCanUseCouponNum());
                    int quanNum = Integer.valueOf(options.getCanUseQuanNum());
                    initCard(cardNum);
                    initCoupon(couponNum);
                    initQuan(quanNum);
                    // Runs after mAllPrice and mType are set, because YEChoice compares the
                    // balance with mAllPrice and may call addJSChoice for type 5.
                    initBalance(options.getBalance());

                    // The popup is shown only when popupShow equals "1", ignoring case.
                    if ("1".equalsIgnoreCase(options.getPopupShow())) {
                        reFoundPopWindow.setOrderOptionToken(options);
                        reFoundPopWindow.showPopupWindow(ll_main_view);
                    }
                    break;
                case OPTION_FAIL:

                    break;
                // Any countdown start still queued is dropped before the pay reply is read.
                case PAY_SUCCESS:
                    mHandler.removeMessages(GET_SMS);
                    OrderToken token = (OrderToken) msg.obj;
                    mStatus = token.getVerified();// 客户端是否需要进行风险提示
                    // A verified value of "0" in the reply means the code failed. The handler
                    // exits with the toast, and since mStatus is "0" again, the next pay tap
                    // reopens OrderPayDialog.
                    if (mStatus.equals("0")) {
                        Utils.showToast("验证码验证不通过,请重新验证");
                        return false;
                    }

                    // need_payment "0" means no third-party payment is needed. The timer stops,
                    // the ticket page opens and this page closes. With "1" the channel is picked
                    // by mType. Any other value does nothing.
                    if (token.getNeed_payment().equals("0")) {// 是否需要调第三方支付
                        mTimerStopped = true;
                        startFragment(TakeTickerFragment.newInstance(mOrderId));
                        finish(OrderPayFragment.class, MainFragment.class);
                        finish(OrderPayFragment.class, OrderPayFragment.class);
                    } else {
                        if (token.getNeed_payment().equals("1")) {
                            // Type 2 hands payment_info and the order id to PayActivity with type
                            // 7.
                            if (Integer.valueOf(mType) == 2) {// 支付宝支付
                                PaymentInfo paymentInfo = token.getPayment_info();
                                String id = mOrderId;

                                PayActivity paypay = new PayActivity(OrderPayFragment.this, paymentInfo, id, 7);
                                paypay.pay();
                            } else if (Integer.valueOf(mType) == 3) {// 微信支付
                                // Sets CommonUtil.TYPE to 7 before WxPayActivity starts, because
                                // onEventMainThread acts on a result event only while TYPE is 7.
                                CommonUtil.TYPE = 7;
                                PaymentInfo paymentInfo = token.getPayment_info();
                                String id = mOrderId;

                                WxPayActivity wxpaypay = new WxPayActivity(OrderPayFragment.this, paymentInfo, id);
                                wxpaypay.pay();
                            } else if (mType == 35) {

                                // Type 35 reads the tn from payment_info. The ThirdPay at index
                                // decides the call: a PhonePay uses startSEPay with its SE type,
                                // any other entry uses startPay.
                                ThirdPay mThirdPay = mThirdAdapter.getList().get(
                                        index);

                                String tn = token.getPayment_info().getData()
                                        .getTn();
                                Context ctx = getContext();
                                if (mThirdPay instanceof PhonePay) {
                                    PhonePay phonePay = (PhonePay) mThirdPay;
                                    UPPayAssistEx.startSEPay(ctx, null, null, tn, "00", phonePay.getSEType());
                                } else {
                                    UPPayAssistEx.startPay(ctx, null, null, tn,
                                            "00");
                                }
                            } else {
                                // Every other type opens BankPayFragment with the returned URL and
                                // the channel title saved when it was picked.
                                startFragment(BankPayFragment.newInstance(
                                        7,
                                        token.getPayment_info().getData()
                                                .getUrl(), mBankName, mOrderId));
                            }
                        }
                    }
                    break;

                case PAY_FAIL:
                    Utils.showToast("支付失败");
                    break;
                case ORDER_CANCEL_SUCCESS:
                    // CheckOrderFragment is finished first, whatever ret_code says.
                    JSONObject response = (JSONObject) msg.obj;
                    try {
                        finish(CheckOrderFragment.class, CheckOrderFragment.class);
                        // ret_code "0" drops any queued countdown start and closes pages according
                        // to mORDER_CANCEL_TYPE. Codes 40013, 40010 and 40011 call token(2) to
                        // refresh and cancel again. Other codes show ret_message. A missing key
                        // raises JSONException, which is only printed.
                        if (response.getString("ret_code").equals("0")) {
                            mHandler.removeMessages(GET_SMS);

                            if (mORDER_CANCEL_TYPE == 0) {
                                finish(OrderPayFragment.class,
                                        BuyTicketsFragment.class);
                                finish(OrderPayFragment.class,
                                        OrderPayFragment.class);
                            } else if (mORDER_CANCEL_TYPE == 1) {

                                finish(OrderPayFragment.class, MainFragment.class);
                                finish(OrderPayFragment.class,
                                        OrderPayFragment.class);

                            }
                        } else {
                            if (response.getString("ret_code").equals("40013")
                                    || response.getString("ret_code").equals("40010")
                                    || response.getString("ret_code").equals("40011")) {// token失效
                                token(2);
                            } else {
                                Utils.showToast(response.getString("ret_message"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ORDER_CANCEL_FAIL:
                    Utils.showToast("订单取消失败");
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    public void onDestroy() {
        // Stopping the flag ends the countdown loop and makes later TIME ticks no-ops. The removal
        // drops ticks still queued.
        mTimerStopped = true;
        mHandler.removeMessages(TIME);
        super.onDestroy();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // 返回视图
        if (resultCode == 3000) {
            mChoiceType = 3;
            mCardType = 0;
            mQuanId = "";
            mCardId = "";
            mChoicePrice = data.getStringExtra("price");
            mCouponId = data.getStringExtra("id");
            String size = data.getStringExtra("size");

            // Double.valueOf runs only when the price is not null, thanks to short-circuit &&.
            // When MethodEDoub does not hold, the choice is reset and the full total is shown
            // again.
            if (Utils.isNotNull(mChoicePrice)
                    && CommonUtil.MethodEDoub(Double.valueOf(mChoicePrice),
                    (double) 0)) {
                mIvDy.setEnabled(false);
                mIvDhq.setEnabled(false);
                mIvHb.setEnabled(true);
                mThirdAdapter.setGone(false);
                mTvNo.setText("红包  抵扣" + mChoicePrice + "元");
                mIvChoice.setVisibility(View.VISIBLE);
                double djPrice = rectPrice(Double.valueOf(mChoicePrice));

                mBtPay.setText("确认支付 ￥" + djPrice + "元");// 支付金额
                YEChoice(djPrice);
            } else {
                mIvHb.setEnabled(false);
                mTvNo.setText("请选择卡券/红包支付");
                mIvChoice.setVisibility(View.GONE);
                mCouponId = "";
                double djPrice = rectPrice(0.00);
                mBtPay.setText("确认支付 ￥" + djPrice + "元");// 支付金额
                YEChoice(djPrice);
            }
        }
        // Voucher result: card and coupon are cleared, and the amount after the deduction is kept
        // in mChoiceAllPrice.
        if (resultCode == 3001) {
            mChoiceType = 2;
            mCardId = "";
            mCardType = 0;
            mCouponId = "";
            mChoicePrice = data.getStringExtra("price");
            mQuanId = data.getStringExtra("id");
            String size = data.getStringExtra("size");

            if (Utils.isNotNull(mChoicePrice)
                    && CommonUtil.MethodEDoub(Double.valueOf(mChoicePrice),
                    (double) 0)) {
                mIvDy.setEnabled(false);
                mIvDhq.setEnabled(true);
                mIvHb.setEnabled(false);
                mTvNo.setText("兑换券  抵扣" + mChoicePrice + "元");
                mIvChoice.setVisibility(View.VISIBLE);
                mThirdAdapter.setGone(false);
                mChoiceAllPrice = rectPrice(Double.valueOf(mChoicePrice));// 抵扣后金额
                mBtPay.setText("确认支付 ￥" + mChoiceAllPrice + "元");
                YEChoice(mChoiceAllPrice);

            } else {
                mTvNo.setText("请选择卡券/红包支付");
                mIvChoice.setVisibility(View.GONE);
                mIvDhq.setEnabled(false);
                mQuanId = "";
                mChoiceAllPrice = rectPrice(0.00);
                mBtPay.setText("确认支付 ￥" + mChoiceAllPrice + "元");
                YEChoice(mChoiceAllPrice);
            }

        }
        // Card result: the "type" extra sets mCardType, which later decides whether orderPay sends
        // the id as cardId or as cardCiArr. The deduction text is shown in points.
        if (resultCode == 3002) {
            mChoiceType = 1;
            mQuanId = "";
            mCouponId = "";
            mChoicePrice = data.getStringExtra("price");
            mCardId = data.getStringExtra("id");
            String size = data.getStringExtra("size");
            mCardType = data.getIntExtra("type", 0);
            if (Utils.isNotNull(mChoicePrice)
                    && CommonUtil.MethodEDoub(Double.valueOf(mChoicePrice),
                    (double) 0)) {
                mIvDy.setEnabled(true);
                mIvDhq.setEnabled(false);
                mIvHb.setEnabled(false);
                mTvNo.setText("观影通   抵扣" + mChoicePrice + "点");

                mIvChoice.setVisibility(View.VISIBLE);
                mThirdAdapter.setGone(false);
                mChoiceAllPrice = rectPrice(Double.valueOf(mChoicePrice));// 抵扣后金额
                mBtPay.setText("确认支付 ￥" + mChoiceAllPrice + "元");
                YEChoice(mChoiceAllPrice);
            } else {
                mTvNo.setText("请选择卡券/红包支付");
                mIvChoice.setVisibility(View.GONE);
                mChoiceAllPrice = rectPrice(0.00);
                mIvDy.setEnabled(false);
                mCardId = "";
                mBtPay.setText("确认支付 ￥" + mChoiceAllPrice + "元");
                YEChoice(mChoiceAllPrice);
            }
        }

        // data must be non-null for every result code handled here.
        if (resultCode == 5005 || resultCode == 5006) {//添加余额返回
            // The fee is added to the shown balance with CommonUtil.add. The comparison uses total
            // minus the current deduction, so the checkbox reflects what is still owed.
            String fee = data.getStringExtra("fee");
            double price = CommonUtil.add(mTvMoney.getText().toString().trim(),
                    fee);
            mTvMoney.setText(price + "");
            if (CommonUtil.MethodDoub(
                    Double.parseDouble(mTvMoney.getText().toString().trim()),
                    rectPrice(Double.parseDouble(Utils.isNull(mChoicePrice) ? "0" : mChoicePrice)))) {
                mTvRe.setVisibility(View.GONE);
                mCbYe.setVisibility(View.VISIBLE);
            } else {
                mCbYe.setVisibility(View.GONE);
                mTvRe.setVisibility(View.VISIBLE);
            }

        }
        if (resultCode == 80) {
            String fail = data.getStringExtra("fail");
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    /**
     * Total minus the given deduction with no floor, e.g. 100 − 30 = 70.
     */
    public double rectPrice(double num) {
        return mAllPrice - num;
    }

    /**
     * 订单取消
     */
    public void orderCancel() {
        startLoading();
        FinalHttp fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("order_id", mOrderId);
        params.put("noncestr", CommonUtil.getRandomString());
        // sign1 is computed from params.getUrlParams() at this moment, so every signed field must
        // be put before this line.
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        fh.post(AppInterface.orderCancel(), params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t, Object... objects) {
                super.onSuccess(t, objects);
                // A null or empty body sends no message and only ends loading. A body that does
                // not parse as JSON sends ORDER_CANCEL_FAIL.
                if (t == null || "".equals(t.toString())) {
                } else {
                    String str = new String(t.toString());
                    try {
                        JSONObject result = new JSONObject(str);

                        Message msg = new Message();
                        msg.obj = result;
                        msg.what = ORDER_CANCEL_SUCCESS;
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                        mHandler.sendEmptyMessage(ORDER_CANCEL_FAIL);
                    }
                }
                endLoading();
            }

            @Override
            public void onFailure(Exception e, Object... extra) {
                super.onFailure(e, extra);
                // A network failure also ends in ORDER_CANCEL_FAIL, which shows a toast and leaves
                // the page open.
                mHandler.sendEmptyMessage(ORDER_CANCEL_FAIL);
                endLoading();
            }
        });
    }

    /**
     * 订单支付
     */
    public void orderPay() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> map = AppInterface.getParams();
        map.put("token", token);
        map.put("token_id", token_id);
        map.put("orderId", mOrderId);
        map.put("payType", String.valueOf(mType));
        if (Utils.isNotNull(mCouponId)) {
            map.put("couponId", mCouponId);
        } else {
            map.put("couponId", "0");
        }

        // mCardType 0 sends the id as cardId with an empty cardCiArr. Any other type sends it as
        // cardCiArr with cardId "0". For example, type 1 with id "12" gives cardCiArr "12" and
        // cardId "0".
        if (mCardType == 0) {// 电影卡
            if (Utils.isNotNull(mCardId)) {
                map.put("cardId", mCardId);
            } else {
                map.put("cardId", "0");
            }
            map.put("cardCiArr", "");
        } else {// 电影卡id
            if (Utils.isNotNull(mCardId)) {
                map.put("cardCiArr", mCardId);
            } else {
                map.put("cardCiArr", "");
            }
            map.put("cardId", "0");
        }

        if (Utils.isNotNull(mQuanId)) {
            map.put("quanArr", mQuanId);
        } else {
            map.put("quanArr", "");
        }
        // The checkbox state alone decides useBalance, independent of mType.
        if (mCbYe.isChecked()) {
            map.put("useBalance", "1");
        } else {
            map.put("useBalance", "0");
        }

        // veriCode is sent only while the verified flag is "0", using the code from
        // OrderPayDialog.
        if (Utils.isNotNull(mStatus) && mStatus.equals("0")) {
            map.put("veriCode", mMessage);
        }
        mQueryRequest = SethVolleyUtils.post(AppInterface.orderPay4(), map,
                new TypeToken<BaseResponse<OrderToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<OrderToken>>() {

                    @Override
                    public void onResponse(BaseResponse<OrderToken> response) {
                        if (response.isSuccessed()) {
                            Message msg = new Message();
                            msg.obj = response.getData();
                            msg.what = PAY_SUCCESS;
                            mHandler.sendMessage(msg);
                        } else {
                            // Codes 40013, 40010 and 40011 call token(3), which refreshes and
                            // calls orderPay again with the same choices. Other server failures
                            // show the message without PAY_FAIL.
                            if (response.getRet_code().equals("40013")
                                    || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {// token失效
                                token(3);
                            } else {
                                Utils.showToast(response.getRet_message());
                            }
                        }
                        endLoading();
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mHandler.sendEmptyMessage(PAY_FAIL);
                        endLoading();
                    }
                });

    }

    /**
     * The locals mCardId and mQuanId hide the fields of the same names. The one read from
     * add_quan_num bumps the mDhqDitig badge, and the one from add_card_num bumps mDyDitig.
     */
    @Override
    public void onEventMainThread(EventMsg msg) {
        Bundle data = msg.data;
        String code = data.getString("code");
        int rechargeType = data.getInt("recharge_type");
        String mCardId = data.getString("add_quan_num");
        String mQuanId = data.getString("add_card_num");
        String mHbId = data.getString("add_red_num");
        boolean mBoolean = data.getBoolean("merger_card_no_id");
        if (Utils.isNotNull(code)) {

            // A payment code is acted on only while CommonUtil.TYPE is 7. Code "0" stops the
            // timer, closes the page and opens the ticket page. Any other code shows a failure
            // toast.
            if (code.equals("0") && CommonUtil.TYPE == 7) {
                mTimerStopped = true;
                finish(OrderPayFragment.class, MainFragment.class);
                startFragment(TakeTickerFragment.newInstance(mOrderId));
            } else if (CommonUtil.TYPE == 7) {
                Utils.showToast("支付失败");
            }
        }
        if (Utils.isNotNull(mCardId)) {
            if (mDhqDitig.getVisibility() == View.GONE) {
                mDhqDitig.setVisibility(View.VISIBLE);
            }
            // The badge text is parsed as an integer and raised by one, e.g. "2" becomes "3". Its
            // text must already be numeric.
            int num = Integer.valueOf(mDhqDitig.getText().toString().trim());
            num++;
            mDhqDitig.setText(num + "");
        }
        if (Utils.isNotNull(mQuanId)) {
            if (mDyDitig.getVisibility() == View.GONE) {
                mDyDitig.setVisibility(View.VISIBLE);
            }
            int num = Integer.valueOf(mDyDitig.getText().toString().trim());
            num++;
            mDyDitig.setText(num + "");
        }
        if (Utils.isNotNull(mHbId)) {
            if (mHbDitig.getVisibility() == View.GONE) {
                mHbDitig.setVisibility(View.VISIBLE);
            }
            int num = Integer.valueOf(mHbDitig.getText().toString().trim());
            num++;
            mHbDitig.setText(num + "");
        }
        // merger_card_no_id true clears the current deduction through IvChoiceVisitivy.
        if (mBoolean) {
            IvChoiceVisitivy();

        }

        // recharge_type 13 matches the type this page passes to ReChargeSureFragment. The fee is
        // added to the shown balance, and the balance-or-recharge choice is redone.
        if (rechargeType == 13) {
            String fee = data.getString("fee");
            double price = CommonUtil.add(mTvMoney.getText().toString().trim(), fee);

            mTvMoney.setText(price + "");
            if (CommonUtil.MethodDoub(
                    Double.parseDouble(mTvMoney.getText().toString().trim()),
                    rectPrice(Double.parseDouble(Utils.isNull(mChoicePrice) ? "0" : mChoicePrice)))) {
                mTvRe.setVisibility(View.GONE);
                mCbYe.setVisibility(View.VISIBLE);
            } else {
                mCbYe.setVisibility(View.GONE);
                mTvRe.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        new AlertDialog(getContext()).builder().setMsg("确认取消支付吗?")
                .setPositiveButton("确认", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same cancel path as the back button, with the popup reference dropped as
                        // well.
                        mORDER_CANCEL_TYPE = 1;
                        orderCancel();
                        reFoundPopWindow = null;
                    }
                }).setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show();

        return true;
    }

    /**
     * Requests a new token from pubInit with the stamp, sign, version, device id and OS. The
     * stored passport is used, or AppInterface.MEMBER_PASSPORT when none is stored. On success
     * token and token_id are saved and step picks the retry: 1 queryPoint, 2 orderCancel, 3
     * orderPay. Failure replies and network errors do nothing, so the original action is not
     * retried.
     */
    public void token(final int step) {

        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String client_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String passort = mConfig.getPassort();
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_key", AppInterface.APP_KEY);
        map.put("stamp", stamp);
        map.put("sign", sign);
        map.put("client_ver", client_ver);
        map.put("device_imei", device_imei);
        map.put("device_os", AppInterface.DEVICE_OS);

        if (Utils.isNotNull(passort)) {
            map.put("member_passport", passort);
        } else {
            map.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }

        SethVolleyUtils.post(AppInterface.pubInit(), map,
                new TypeToken<BaseResponse<RToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<RToken>>() {

                    @Override
                    public void onResponse(BaseResponse<RToken> response) {

                        if (response.isSuccessed()) {
                            mConfig.setToken(response.getData().getToken()
                                    .getToken());
                            mConfig.setToken_id(response.getData().getToken()
                                    .getToken_id());
                            if (step == 1) {
                                queryPoint();
                            } else if (step == 2) {
                                orderCancel();
                            } else if (step == 3) {
                                orderPay();
                            }

                        }

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

    }

    /**
     * Acts only while the deduction indicator is visible. It clears the price, ids and
     * mChoiceType, so the next orderPay sends no deduction. If balance is unchecked, the adapter's
     * gone state is set from mType 5. The checkbox or recharge link is then chosen by
     * MethodEDoub(balance, total), and the button returns to the full total.
     */
    private void IvChoiceVisitivy() {
        if (mIvChoice.getVisibility() == View.VISIBLE) {

            mIvChoice.setVisibility(View.GONE);
            mChoicePrice = "";
            mTvNo.setText("请选择卡券/红包支付");
            mIvDy.setEnabled(false);
            mIvDhq.setEnabled(false);
            mIvHb.setEnabled(false);
            mCouponId = "";
            mQuanId = "";
            mCardId = "";
            mChoiceType = 0;

            if (!mCbYe.isChecked()) {
                if (mType == 5) {
                    mThirdAdapter.setGone(true);
                } else {
                    mThirdAdapter.setGone(false);
                }
            }

            if (CommonUtil.MethodEDoub(
                    Double.parseDouble(mTvMoney.getText().toString().trim()),
                    mAllPrice)) {
                mTvRe.setVisibility(View.GONE);
                mCbYe.setVisibility(View.VISIBLE);
            } else {
                mCbYe.setVisibility(View.GONE);
                mTvRe.setVisibility(View.VISIBLE);
            }
            mBtPay.setText("确认支付 ￥" + mAllPrice + "元");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // For request 1000, a result other than RESULT_OK shows the "result" extra as a toast when
        // data is present.
        if (requestCode == 1000) {
            String msg = "";
            if (resultCode != Activity.RESULT_OK) {
                if (data != null) {
                    msg = data.getStringExtra("result");
                    Utils.showToast(msg);
                }
            }
        }
        if (data == null) {
            return;
        }
        // A "pay_result" extra equal to "success", ignoring case, opens the ticket page.
        String result = data.getStringExtra("pay_result");
        if ("success".equalsIgnoreCase(result)) {// 支付结果成功
            // Stops the countdown before leaving so no later tick shows the timeout dialog.
            mTimerStopped = true;

            finish(OrderPayFragment.class, MainFragment.class);
            startFragment(TakeTickerFragment.newInstance(mOrderId));
        }

    }

    /**
     * Prices the linked offer for type 5 and writes it on the pay button. The first branch runs
     * when a deduction is chosen, i.e. a card or coupon id parses to a positive integer or a
     * voucher id is non-empty. Since && binds tighter than ||, these are three alternatives.
     * mCardId and mCouponId must be integer strings here.
     */
    private void addJSChoice() {
        double djPrice;
        if (Utils.isNotNull(mCardId) && Integer.parseInt(mCardId) > 0
                || Utils.isNotNull(mCouponId) && Integer.parseInt(mCouponId) > 0
                || Utils.isNotNull(mQuanId) && mQuanId.length() > 0) {

            // When the offer is off or mCCbNum is 0, nothing in this branch runs and the button
            // keeps its text.
            if (mCCbAction.equals("1") && mCCbNum > 0) {
                // Card: the discount covers at most mCCbNum tickets and applies to the whole
                // total. For example, total 120, 3 tickets, mCCbNum 2, discount 10 and
                // mChoicePrice "25" give 120 − 20 − 25 = 75.0.
                if (mChoiceType == 1) {
                    if (mTicketAmount >= mCCbNum) {
                        djPrice = mAllPrice - mCCbNum * Double.valueOf(mCCbDiscount)
                                - Double.parseDouble(Utils.isNull(mChoicePrice) ? "0" : mChoicePrice);
                    } else {
                        djPrice = mAllPrice - mTicketAmount * Double.valueOf(mCCbDiscount)
                                - Double.parseDouble(Utils.isNull(mChoicePrice) ? "0" : mChoicePrice);
                    }

                } else if (mChoiceType == 2) {
                    // Voucher: the capped discount and the deduction come off the ticket part
                    // only. If MethodDoub(0.00, djPrice) holds, only mSalePrice remains; otherwise
                    // mSalePrice is added back. E.g. tickets 90, 3 tickets, mCCbNum 2, discount
                    // 10, price "20" give 50, then 80.0 with sale 30.
                    if (mTicketAmount >= mCCbNum) {
                        djPrice = mTicketPrice - mCCbNum
                                * Double.valueOf(mCCbDiscount)
                                - Double.parseDouble(Utils.isNull(mChoicePrice) ? "0" : mChoicePrice);

                    } else {
                        djPrice = mTicketPrice - mTicketAmount
                                * Double.valueOf(mCCbDiscount)
                                - Double.parseDouble(Utils.isNull(mChoicePrice) ? "0" : mChoicePrice);

                    }
                    if (CommonUtil.MethodDoub(0.00, djPrice)) {
                        djPrice = mSalePrice + 0.00;
                    } else {
                        djPrice += mSalePrice;
                    }

                } else if (mChoiceType == 3) {

                    // Red packet: same arithmetic as the voucher case, on the ticket part with
                    // mSalePrice added back.
                    if (mTicketAmount >= mCCbNum) {
                        djPrice = mTicketPrice - mCCbNum
                                * Double.valueOf(mCCbDiscount)
                                - Double.parseDouble(Utils.isNull(mChoicePrice) ? "0" : mChoicePrice);

                    } else {
                        djPrice = mTicketPrice - mTicketAmount
                                * Double.valueOf(mCCbDiscount)
                                - Double.parseDouble(Utils.isNull(mChoicePrice) ? "0" : mChoicePrice);

                    }
                    if (CommonUtil.MethodDoub(0.00, djPrice)) {
                        djPrice = mSalePrice + 0.00;
                    } else {
                        djPrice = mSalePrice + djPrice;
                    }

                } else {
                    // No recorded deduction kind gives 0, which the display check below may show
                    // as 0.01.
                    djPrice = 0;
                }
                // When MethodDoub(0.00, djPrice) holds, the button shows 0.01 instead of the
                // computed amount.
                if (CommonUtil.MethodDoub(0.00, djPrice)) {
                    mBtPay.setText("确认支付 ￥0.01元");// 支付金额
                } else {
                    mBtPay.setText("确认支付 ￥" + djPrice + "元");// 支付金额
                }

                // The notice appears only when more tickets are bought than the offer covers. Its
                // text is mCCbFormat with {sum} replaced by the amount, e.g. "75.0".
                if (mCCbNum < mTicketAmount) {
                    new AlertDialog(getContext())
                            .builder()
                            .setMsg(
                                    mCCbFormat.replace("{sum}", djPrice + ""))
                            .setNegativeButton("确认", new OnClickListener() {

                                @Override
                                public void onClick(View arg0) {

                                }
                            }).show();
                }
            }
        } else {// 169联动
            // The 169 offer prices each ticket at mCCb169 and adds mSalePrice, e.g. 2 tickets at
            // 10 with sale 30 give 50.0. Its notice is always shown with {sum} filled in.
            if (Utils.isNotNull(mCCbAction169) && mCCbAction169.equals("1")) {
                mThirdAdapter.setGone(true);
                djPrice = mTicketAmount * Double.parseDouble(mCCb169) + mSalePrice;
                mBtPay.setText("确认支付 ￥" + djPrice + "元");// 支付金额

                new AlertDialog(getContext()).builder().setMsg(mCCbFormat169.replace("{sum}", djPrice + "")).setNegativeButton("确认", new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                    }
                }).show();
            } else {
                // No deduction, but the linked discount is on: the capped discount comes off the
                // ticket part and the sale part is added. E.g. tickets 90, 3 tickets, mCCbNum 2,
                // discount 10, sale 30 give 100.0.
                if (mCCbAction.equals("1") && mCCbNum > 0) {

                    if (mTicketAmount >= mCCbNum) {
                        djPrice = mTicketPrice - mCCbNum * Double.valueOf(mCCbDiscount) + mSalePrice;

                    } else {
                        djPrice = mTicketPrice - mTicketAmount * Double.valueOf(mCCbDiscount) + mSalePrice;

                    }
                    if (CommonUtil.MethodDoub(0.00, djPrice)) {
                        mBtPay.setText("确认支付 ￥0.01元");// 支付金额
                    } else {
                        mBtPay.setText("确认支付 ￥" + djPrice + "元");// 支付金额
                    }
                    if (mCCbNum < mTicketAmount) {
                        new AlertDialog(getContext())
                                .builder()
                                .setMsg(
                                        mCCbFormat.replace("{sum}", djPrice + ""))
                                .setNegativeButton("确认", new OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {

                                    }
                                }).show();
                    }

                } else {
                    // Neither offer applies, so the price is total minus any deduction, the same
                    // as for other channels.
                    djPrice = mAllPrice
                            - Double.parseDouble(Utils.isNull(mChoicePrice) ? "0"
                            : mChoicePrice);
                    mThirdAdapter.setGone(false);
                    mBtPay.setText("确认支付 ￥" + djPrice + "元");// 支付金额
                }

            }
        }

    }
}

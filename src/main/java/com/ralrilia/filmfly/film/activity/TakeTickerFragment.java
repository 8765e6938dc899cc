/*
 * Waits for ticket issuing on one order: it loads the order details and shows them, then polls the
 * order status until the server reports success, a failure status or the retry limit runs out,
 * while a frame animation plays. Network callbacks only post messages to mHandler, and all state
 * changes and screen moves happen in handleMessage on the thread that created the fragment. A
 * delayed message with what 100 drives each repeated status query. Token errors from either
 * request start a token refresh that replays the request that failed. isHave stops further polling
 * once the outcome is known or the fragment is destroyed, and mQuerying plus the pending-100 check
 * keep the retry button from starting a second query.
 */
package com.ralrilia.filmfly.film.activity;

import android.graphics.drawable.AnimationDrawable;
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
import com.ralrilia.filmfly.film.entity.OrderToken;
import com.ralrilia.filmfly.my.activity.MyOrderFragment;
import com.ralrilia.filmfly.my.activity.TicketDetailFragment;
import com.ralrilia.filmfly.my.entity.Foods;
import com.ralrilia.filmfly.my.entity.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Title : TakeTickerFragment.java
 * @Description: 出票页面
 */
public class TakeTickerFragment extends BaseQFragment {

    private TextView mTvTime;
    private TextView mTvName;
    private TextView mTvDate;
    private TextView mTvShop;
    private TextView mTvSeat;

    private ImageView mIvMove; // 动画图片
    private Button mBtRe;

    private AnimationDrawable mAniDraw;
    private ImageView mVersion; // 版本控制
    private LinearLayout mBack; // 返回按钮
    private Order mOrder;
    private String mOrderId;
    private AppConfig mConfig;

    private TextView mSaleName;
    private LinearLayout mLayout;
    private List<Foods> mFoods;

    /**
     * Set once the status is final or the fragment is destroyed; the status branch and the delayed
     * poll both check it, so later responses start nothing new.
     */
    private boolean isHave = false; // 标志 判断是否出过票

    /**
     * Handler message codes 0 to 5; the delayed poll uses 100, so these codes must stay distinct
     * from it.
     */
    private final int ORDER_STATU_SUCCESS = 0;
    private final int ORDER_STATU_FAIL = 1;
    private final int ORDER_STATU_ERROR = 2;

    private final int ORDER_GET_SUCCESS = 3;
    private final int ORDER_GET_FAIL = 4;
    private final int ORDER_GET_ERROR = 5;

    /**
     * Number of delayed re-queries scheduled so far. It is never reset, so the 120 limit covers
     * the fragment's whole life, including queries started by the retry button.
     */
    private int count;
    /**
     * True from the start of queryOrderStatus until a status success, fail or error message is
     * handled; a token refresh in between keeps it true.
     */
    private boolean mQuerying = false;

    /**
     * The order id is the only argument; initData reads it back under the same "order_id" key.
     */
    public static BaseFragment newInstance(String orderId) {
        TakeTickerFragment f = new TakeTickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("order_id", orderId);
        f.setArguments(bundle);
        return f;
    }

    /**
     * 初始化控件
     */
    @Override
    public void initComponent() {
        mTvTime = (TextView) getView().findViewById(R.id.tv_time);
        mTvName = (TextView) getView().findViewById(R.id.tv_name);
        mTvDate = (TextView) getView().findViewById(R.id.tv_date);
        mTvShop = (TextView) getView().findViewById(R.id.tv_shop);
        mTvSeat = (TextView) getView().findViewById(R.id.tv_seat);
        mIvMove = (ImageView) getView().findViewById(R.id.iv_move);
        mBtRe = (Button) getView().findViewById(R.id.bt_re);
        mSaleName = (TextView) getView().findViewById(R.id.sale_name);
        mLayout = (LinearLayout) getView().findViewById(R.id.sale_layout);
        mVersion = (ImageView) getView().findViewById(R.id.version);
        mBack = (LinearLayout) getView().findViewById(R.id.btn_back);
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());

        mOrderId = getArguments().getString("order_id");

        // 设置图片帧动画
        mIvMove.setBackgroundResource(R.drawable.tt_move);
        mFoods = new ArrayList<Foods>();
        // The cast relies on tt_move being a frame-animation drawable; the animation runs until a
        // final status stops it.
        mAniDraw = (AnimationDrawable) mIvMove.getBackground();
        mAniDraw.start();

        // Starts the chain: details first; the status polling begins only when ORDER_GET_SUCCESS
        // is handled.
        queryOrderGet();

    }

    /**
     * 监听器集中放置区
     */
    @Override
    public void setListener() {

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming opens the order list and closes this screen; Cancel only dismisses
                // the dialog.
                new AlertDialog(getContext()).builder()
                        .setMsg("出票还未成功.确定退出吗?")
                        .setPositiveButton("确定", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                startFragment(MyOrderFragment.newInstance());
                                finish(TakeTickerFragment.class, TakeTickerFragment.class);
                            }
                        }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
            }
        });

        mBtRe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queries only when no status request is in flight and no delayed poll is waiting,
                // so repeated taps cannot start parallel polling loops.
                if (!mQuerying && !mHandler.hasMessages(100)) {
                    queryOrderStatus();
                }
            }
        });
    }

    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ORDER_STATU_SUCCESS:
                    mQuerying = false;
                    // Status codes read here: "0" means issued, "-1" means still issuing, and any
                    // other value means issuing failed.
                    OrderToken row = (OrderToken) msg.obj;
                    if (!isHave && Utils.isNotNull(row.getStatus())) {
                        if (row.getStatus().equals("0")) {// 出票成功
                            isHave = true;
                            mAniDraw.stop();
                            // On success, the ticket detail screen replaces this one and the
                            // loading indicator is ended.
                            startFragment(TicketDetailFragment.newInstance(mOrderId));
                            finish(TakeTickerFragment.class,TakeTickerFragment.class);
                            endLoading();
                        } else if (!row.getStatus().equals("-1")) { // -1为正在出票
                            // A failure status is final: polling stops, and closing the dialog
                            // closes this fragment.
                            isHave = true;
                            mAniDraw.stop();
                            new AlertDialog(getContext()).builder().setMsg("出票失败！票款将返还到您的账户余额")
                                    .setNegativeButton("知道了", new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            finishFragment();
                                        }
                                    }).show();
                        } else { // -1循环查询
                            // Status "-1" means the ticket is still being issued. The loop waits
                            // one second and then queries again. It makes at most 120 retries,
                            // which is about 120 seconds plus request time, and then stops showing
                            // loading.
                            try {
                                // 120秒出票超时
                                if (count < 120) {
                                    // Trace: after count reaches 120, the next "-1" only ends
                                    // loading and schedules nothing. Each later retry tap then
                                    // makes one query and, on "-1", ends loading again.
                                    count++;
                                    mHandler.sendEmptyMessageDelayed(100, 1000);
                                } else {
                                    endLoading();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;

                // Failure case: the server's ret_message is shown as a toast.
                case ORDER_STATU_FAIL:
                    mQuerying = false;
                    Utils.showToast((String) msg.obj);
                    endLoading();
                    break;
                // Network or parse error: loading ends with no message shown, and the retry button
                // can query again.
                case ORDER_STATU_ERROR:
                    mQuerying = false;
                    endLoading();
                    break;
                //订单查询到数据
                case ORDER_GET_SUCCESS:
                    endLoading();
                    // The status query is started before the views are filled; initView itself
                    // skips a null order.
                    mOrder = (Order) msg.obj;
                    queryOrderStatus();
                    initView(mOrder);
                    break;
                case ORDER_GET_FAIL:
                    Utils.showToast((String) msg.obj);
                    endLoading();
                    break;
                case ORDER_GET_ERROR:
                    endLoading();
                    break;
                // Delayed poll: the loading started by the previous query is ended, then
                // queryOrderStatus starts it again unless the outcome is already known.
                case 100:
                    endLoading();
                    if (!isHave) {
                        queryOrderStatus();
                    }
                    break;
            }
            // Returning false lets Handler go on to its own handleMessage, which this plain
            // Handler does not override.
            return false;
        }
    });

    //订单详情
    public void queryOrderGet() {
        // Loading is ended by whichever ORDER_GET_* message follows, or again when the request is
        // replayed after a token refresh.
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> maps = AppInterface.getParams();
        maps.put("token", token);
        maps.put("token_id", token_id);
        maps.put("order_id", mOrderId);
        // The request is kept in mQueryRequest, which queryOrderStatus later overwrites with its
        // own request.
        mQueryRequest = SethVolleyUtils.post(AppInterface.orderGet(), maps,
                new TypeToken<BaseResponse<Order>>() {
                }.getType(), new Response.Listener<BaseResponse<Order>>() {
                    @Override
                    public void onResponse(BaseResponse<Order> response) {
                        //订单查询成功
                        if (response.isSuccessed()) {
                            Message message = new Message();
                            message.obj = response.getData();
                            message.what = ORDER_GET_SUCCESS;
                            mHandler.sendMessage(message);
                        } else {
                            //token失效重新获取Token
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                                // Type 1 tells token() to replay queryOrderGet once the new token
                                // is stored.
                                token(1);
                            } else {
                                // Any other error code is shown to the user through
                                // ORDER_GET_FAIL.
                                Message message = new Message();
                                message.obj = response.getRet_message();
                                message.what = ORDER_GET_FAIL;
                                mHandler.sendMessage(message);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or parse failure only ends loading; no toast is shown.
                        mHandler.sendEmptyMessage(ORDER_GET_ERROR);
                    }
                });
    }

    //订单状态
    public void queryOrderStatus() {
        startLoading();
        // Set before the request is sent so the retry button is blocked at once; only the
        // ORDER_STATU_* handler cases clear it.
        mQuerying = true;
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> maps = AppInterface.getParams();
        maps.put("token", token);
        maps.put("token_id", token_id);
        maps.put("order_id", mOrderId);
        mQueryRequest = SethVolleyUtils.post(AppInterface.orderStatus(), maps,
                new TypeToken<BaseResponse<OrderToken>>() {
                }.getType(), new Response.Listener<BaseResponse<OrderToken>>() {
                    @Override
                    public void onResponse(BaseResponse<OrderToken> response) {
                        //订单查询成功
                        if (response.isSuccessed()) {
                            Message message = new Message();
                            message.obj = response.getData();
                            message.what = ORDER_STATU_SUCCESS;
                            mHandler.sendMessage(message);
                        } else {
                            //token失效重新获取Token
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                                // Type 2 replays queryOrderStatus after the refresh; mQuerying
                                // stays true meanwhile.
                                token(2);
                            } else {
                                Message message = new Message();
                                message.obj = response.getRet_message();
                                message.what = ORDER_STATU_FAIL;
                                mHandler.sendMessage(message);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Ends loading and clears mQuerying through the handler, which allows a
                        // retry tap.
                        mHandler.sendEmptyMessage(ORDER_STATU_ERROR);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the outcome as known so a delayed 100 message or status response that arrives
        // after destruction starts no further query.
        isHave = true;
    }

    /**
     * Method: initView
     *
     * @param order 传入参数:mOrder 返回值:无
     * @Description:将传入的值设置到已有的控件上
     */
    public void initView(Order order) {
        // A null order leaves every view unchanged.
        if (order != null) {
            mTvName.setText(order.getMovie_title());
            mTvDate.setText(order.getPlan_date());
            mTvShop.setText(order.getCinema_name() + " " + order.getHall_name());

            // 动态获取座位信息
            StringBuffer buffer = new StringBuffer();
            // Seats are joined with two spaces and the trailing pair is cut off: seats "A1", "A2"
            // give "A1  A2  ", which becomes "A1  A2".
            for (String str : order.getSeats()) {
                buffer.append(str);
                buffer.append("  ");
            }
            // The length check keeps setLength from running on an empty buffer when there are
            // no seats.
            if (buffer.toString().length() > 0) {
                buffer.setLength(buffer.length() - 2);
            }
            mTvSeat.setText(buffer.toString());

            // 动态判断是否有套餐
            if (order.getFoods() != null) {
                // The food section is shown whenever the list is non-null, even if it is empty, in
                // which case the text is empty.
                mLayout.setVisibility(View.VISIBLE);
                StringBuffer buf = new StringBuffer();
                // Each line is title, "X", then amount; for a title "Popcorn" with amount 2 this
                // gives "PopcornX2\n", and the last newline is removed below.
                for (Foods foods : order.getFoods()) {
                    buf.append(foods.getFood_title());
                    buf.append("X");
                    buf.append(foods.getFood_amount());
                    buf.append("\n");
                }
                if (buf.toString().length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                mSaleName.setText(buf.toString());
            } else {
                // No food list hides the whole food section.
                mLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches a new token from pubInit using a timestamp, a signature, the client version, the
     * device id and a member passport, then replays the request named by type.
     */
    public void token(final int type) {
        final String t = CommonUtil.getStamp();
        String licenseCode = CommonUtil.getSign();
        String deviceVersion = DeviceUtils.getVersionName(getContext());
        String deviceCode = DeviceUtils.getDeviceID(getContext());
        String member_passport = mConfig.getPassort();


        Map<String, String> maps = new HashMap<String, String>();
        maps.put("app_key", AppInterface.APP_KEY);
        maps.put("stamp", t);
        maps.put("sign", licenseCode);
        maps.put("client_ver", deviceVersion);
        maps.put("device_imei", deviceCode);
        maps.put("device_os", AppInterface.DEVICE_OS);
        // Uses the stored passport when Utils.isNotNull accepts it, otherwise the default
        // AppInterface.MEMBER_PASSPORT.
        if (Utils.isNotNull(member_passport)) {
            maps.put("member_passport", member_passport);
        } else {
            maps.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), maps, new TypeToken<BaseResponse<RToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {
                            // The new token and token id go into the shared config, and the
                            // replayed request reads them from there.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            // Only types 1 and 2 retry anything. An unsuccessful or failed refresh
                            // reports an error for the original request.
                            if (type == 1) {
                                queryOrderGet();
                            } else if (type == 2) {
                                queryOrderStatus();
                            }
                        } else {
                            mHandler.sendEmptyMessage(type == 1 ? ORDER_GET_ERROR : ORDER_STATU_ERROR);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network failure of the refresh is reported like a failure of the
                        // original request, so loading ends and for type 2 mQuerying is cleared.
                        mHandler.sendEmptyMessage(type == 1 ? ORDER_GET_ERROR : ORDER_STATU_ERROR);
                    }
                });
    }

    /**
     * 获取内容ID
     *
     * @return
     */
    @Override
    public int getContentViewResource() {
        return R.layout.taketicket;
    }

    /**
     * 获取导航条标题
     *
     * @return
     */
    @Override
    public String getNavTitle() {
        return "订单出票";
    }
}

/*
 * Shows the group-buy codes for one order and then polls that order's status until it settles.
 * initData builds the two lists and their adapters and calls queryTuanGet. Every network callback
 * only posts a message to mHandler, so list updates, dialogs and navigation all run in its
 * handleMessage. A successful first response fills the package and upgrade lists and starts
 * queryTuanStatus; status "-1" schedules another status query every 5 seconds, and any other
 * status ends the polling.
 */
package com.ralrilia.filmfly.film.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.film.adapter.TuanSaleAdapter;
import com.ralrilia.filmfly.film.adapter.TuanUpgradeAdapter;
import com.ralrilia.filmfly.film.entity.OrderToken;
import com.ralrilia.filmfly.film.entity.TuanToken;
import com.ralrilia.filmfly.film.entity.Upgrade;
import com.ralrilia.filmfly.my.activity.TuanTickerDetailFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 团购票详情
 */
public class TuanTakeTickerFragment extends BaseQFragment {


    @Override
    public int getContentViewResource() {
        return R.layout.taketsellticket;
    }

    @Override
    public String getNavTitle() {
        return "团购券码";
    }

    /**
     * initData reads the order id back with getArguments(), so a fragment created without this
     * factory has no arguments to read.
     */
    public static BaseFragment newInstance(String orderId) {
        BaseFragment fragment=new TuanTakeTickerFragment();
        Bundle b=new Bundle();
        b.putString("orderId",orderId);
        fragment.setArguments(b);
        return  fragment;
    }

    /**
     * Looks views up through getView(), so it needs the fragment's view to exist already; initData
     * then attaches adapters to the two list views found here.
     */
    @Override
    public void initComponent() {
        mLlCode = (LinearLayout) getView().findViewById(R.id.ll_code);
        mLlWait = (LinearLayout) getView().findViewById(R.id.ll_wait);
        mSaleListView = (MyListView) getView().findViewById(R.id.sale_listview);
        mUpListView = (MyListView) getView().findViewById(R.id.up_listview);
        mTvCode = (TextView) getView().findViewById(R.id.tv_code);
        mTvShop = (TextView) getView().findViewById(R.id.tv_shop);
    }

    /**
     * The lists and adapters are created before queryTuanGet so that initView has something to
     * fill when the response arrives.
     */
    @Override
    public void initData() {
        showNavBar();
        mConfig = AppConfig.getAppConfig(getContext());
        mOrderId=getArguments().getString("orderId");
        mPackageList=new ArrayList<>();
        mUpgradeList=new ArrayList<>();
        mTuanSaleAdapter=new TuanSaleAdapter(getContext(),mPackageList);
        mTuanUpgradeAdapter=new TuanUpgradeAdapter(getContext(),mUpgradeList);
        mSaleListView.setAdapter(mTuanSaleAdapter);
        mUpListView.setAdapter(mTuanUpgradeAdapter);
        queryTuanGet();
    }


    @Override
    public void setListener() {

    }


    private LinearLayout mLlCode, mLlWait;
    private MyListView mSaleListView, mUpListView;
    private TextView mTvCode, mTvShop;

    private TuanSaleAdapter mTuanSaleAdapter;

    private TuanUpgradeAdapter mTuanUpgradeAdapter;

    private List<com.ralrilia.filmfly.film.entity.Package> mPackageList;

    private List<Upgrade> mUpgradeList;

    /**
     * Holds the last successful queryTuanGet result, which is also what initView receives.
     */
    private TuanToken mTuanToken;

    //多次请求的变量
    private int count;

    /**
     * Set to true when a status response ends the polling, either by opening the detail screen or
     * by showing the failure dialog.
     */
    private boolean isHave;

    private AppConfig mConfig;

    private  String mOrderId;

    /**
     * Message codes the Volley callbacks post to mHandler; TUAN_STATUS_RETRY is only ever sent
     * delayed, from the handler itself.
     */
    private final int TUAN_GET_SUCCESS = 0;
    private final int TUAN_GET_FAIL = 1;
    private final int TUAN_GET_ERROR = 2;
    private final int TUAN_STATUS_SUCCESS = 3;
    private final int TUAN_STATUS_FAIL = 4;
    private final int TUAN_STATUS_ERROR = 5;
    private final int TUAN_STATUS_RETRY = 6;


    /**
     * Posts token, token_id and order_id to the tuanGet endpoint. The Gson type tells
     * SethVolleyUtils to parse the body as BaseResponse<TuanToken>. Success posts the data, a
     * failed response posts its ret_message, and a network error posts an empty message.
     */
    public void queryTuanGet() {
        startLoading();


        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> requestParams = AppInterface.getParams();
        requestParams.put("token", token);
        requestParams.put("token_id", token_id);
        requestParams.put("order_id",mOrderId);

        Type t = new TypeToken<BaseResponse<TuanToken>>() {
        }.getType();
        mQueryRequest = SethVolleyUtils.post(AppInterface.tuanGet(), requestParams, t, new Response.Listener<BaseResponse<TuanToken>>() {
            @Override
            public void onResponse(BaseResponse<TuanToken> response) {
                if (response.isSuccessed()) {
                    Message m = new Message();
                    m.obj = response.getData();
                    m.what = TUAN_GET_SUCCESS;
                    mHandler.sendMessage(m);
                } else {
                    Message m = new Message();
                    m.obj = response.getRet_message();
                    m.what = TUAN_GET_FAIL;
                    mHandler.sendMessage(m);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mHandler.sendEmptyMessage(TUAN_GET_ERROR);
            }
        });
    }

    /**
     * Same parameters as queryTuanGet but sent to the orderStatus endpoint and parsed as
     * BaseResponse<OrderToken>; it is called once after the first query succeeds and again on each
     * retry message.
     */
    public void queryTuanStatus() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> requestParams = AppInterface.getParams();
        requestParams.put("token", token);
        requestParams.put("token_id", token_id);
        requestParams.put("order_id",mOrderId);

        Type t = new TypeToken<BaseResponse<OrderToken>>() {
        }.getType();
        mQueryRequest = SethVolleyUtils.post(AppInterface.orderStatus(), requestParams, t, new Response.Listener<BaseResponse<OrderToken>>() {
            @Override
            public void onResponse(BaseResponse<OrderToken> response) {
                if (response.isSuccessed()) {
                    Message m = new Message();
                    m.obj = response.getData();
                    m.what = TUAN_STATUS_SUCCESS;
                    mHandler.sendMessage(m);
                } else {
                    Message m = new Message();
                    m.obj = response.getRet_message();
                    m.what = TUAN_STATUS_FAIL;
                    mHandler.sendMessage(m);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mHandler.sendEmptyMessage(TUAN_STATUS_ERROR);
            }
        });
    }

    /**
     * Replaces, rather than appends to, both lists, and tells each adapter to redraw. A null
     * argument leaves both lists as they were.
     */
    public void initView(TuanToken data) {
        if (data != null) {
            mPackageList.clear();
            List<com.ralrilia.filmfly.film.entity.Package> packages = new ArrayList<>(data.getPackages());
            mPackageList.addAll(packages);
            mTuanSaleAdapter.notifyDataSetChanged();
            mUpgradeList.clear();
            List<Upgrade> upgrades = new ArrayList<>(data.getUpgrade());
            mUpgradeList.addAll(upgrades);
            mTuanUpgradeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Built without a Looper argument, so messages are handled on the Looper of the thread that
     * creates this fragment.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TUAN_GET_SUCCESS:
                    mTuanToken = (TuanToken) msg.obj;
                    queryTuanStatus();
                    initView(mTuanToken);
                    break;
                case TUAN_STATUS_SUCCESS:
                    OrderToken data = (OrderToken) msg.obj;
                    // A status that Utils.isNotNull rejects matches no branch, so polling stops
                    // without any dialog or navigation.
                    if (Utils.isNotNull(data.getStatus())) {
                        if (data.getStatus().equals("0")) {
                            isHave = true;
                            startFragment(TuanTickerDetailFragment.newInstance(mOrderId));
                            // Opens the detail screen for the same order id and closes this
                            // fragment.
                            finish(TuanTakeTickerFragment.class, TuanTakeTickerFragment.class);
                        } else if (!data.getStatus().equals("-1")) {
                            isHave = true;
                            new AlertDialog(getContext()).builder().setMsg("出票失败！票款将返还到您的账户余额").setNegativeButton("知道了", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finishFragment();
                                }
                            }).show();
                        } else {
                            // Status "-1" keeps polling. count runs from 0 to 9 across ten
                            // scheduled retries, so at most eleven status queries are sent, spaced
                            // about 5 seconds apart. On the response that finds count at 10, the
                            // loop stops.
                            try {
                                // 超过次数则不再请求
                                if (count >= 10) {
                                    // Leaves the switch and skips the endLoading just below, but
                                    // the endLoading after the switch still runs.
                                    break;
                                }
                                count += 1;
                                mHandler.sendEmptyMessageDelayed(TUAN_STATUS_RETRY, 5000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    endLoading();
                    break;

                // A failed status response shows the server message as a toast and schedules no
                // retry.
                case TUAN_STATUS_FAIL:
                    String retMsg = (String) msg.obj;
                    Utils.showToast(retMsg);
                    endLoading();
                    break;
                case TUAN_STATUS_RETRY:
                    queryTuanStatus();
                    break;

                default:
                    break;
            }
            // Runs for every message code, so TUAN_GET_FAIL and TUAN_GET_ERROR, which fall to
            // default, still end the loading state. Returning false lets Handler.handleMessage run
            // as well, and this handler does not override it.
            endLoading();
            return false;
        }

    });

    @Override
    public void onDestroy() {
        // Drops a pending delayed retry so that it cannot call queryTuanStatus after the fragment
        // is destroyed.
        mHandler.removeMessages(TUAN_STATUS_RETRY);
        super.onDestroy();
    }

}

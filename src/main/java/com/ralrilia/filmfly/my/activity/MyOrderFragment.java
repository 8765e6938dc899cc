/*
 * Shows the signed-in user's order list as a pull-to-refresh list that pages through results and
 * lets a row be deleted or opened for ticket return. initComponent binds the views, initData
 * builds the adapter and loads page 1, and setListener wires paging and the back button. Network
 * replies are turned into Message objects and posted to mHandler, which updates mOrderList and the
 * adapter and stops the pull indicator. mPage is shared between the pull listeners, the request
 * builders and the handler, and it is rolled back when a page request fails. When the server
 * reports an expired token, token() fetches a new one, stores it in AppConfig and repeats the
 * order query.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshListView;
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
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.my.adapter.OrderAdapter;
import com.ralrilia.filmfly.my.entity.Order;
import com.ralrilia.filmfly.my.entity.OrderToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单列表
 */
public class MyOrderFragment extends BaseQFragment {

    private PullToRefreshListView mListView;
    private List<Order> mOrderList;
    private OrderAdapter mOrderAdapter;
    private LinearLayout mLlNo;
    private LinearLayout mBack;
    private AppConfig mConfig;
    /**
     * Message codes posted to mHandler; its switch handles ORDER_SUCCESS, ORDER_DELETE_SUCCESS and
     * ORDER_DELETE_FAIL, while the other codes only reach the onRefreshComplete call after it.
     */
    private final int ORDER_SUCCESS=0;
    private final int ORDER_FAIL=1;
    private final int ORDER_DELETE_SUCCESS=2;
    private final int ORDER_DELETE_FAIL=3;
    private final int ORDER_CANCEL_SUCCESS=12;
    private final int ORDER_CANCEL_FAIL=13;
    /**
     * Position of the row whose button was last tapped, read from that button's view tag before
     * the dialog or ticket screen opens.
     */
    private int mPos;
    /**
     * One-based page number sent as "page"; 1 means the list is rebuilt, higher values append.
     */
    private int mPage = 1;



    /**
     * The bundle is set but left empty, so the fragment needs no arguments to load its orders.
     */
    public static BaseFragment newInstance(){
        MyOrderFragment fragment = new MyOrderFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initComponent() {
        // Requires the content view from getContentViewResource to be inflated already, since
        // getView() is used directly.
        mLlNo = (LinearLayout) getView().findViewById(R.id.ll_no);
        mListView = (PullToRefreshListView) getView().findViewById(R.id.lv_order);
        mBack = (LinearLayout) getView().findViewById(R.id.btn_back);

    }
    /**
     * setting pull to refresh listview
     */
    private void setPullToRefreshLable()
    {
        // (true, false) targets only the header shown when pulling down; the (false, true) proxy
        // below targets only the footer shown when pulling up.
        ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新中...");// 刷新时
        startLabels.setReleaseLabel("释放即可刷新");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("拼命加载中...");// 刷新时
        endLabels.setReleaseLabel("释放即可加载更多");// 上拉达到一定距离时，显示的提示
    }

    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());
        // BOTH enables the header and the footer, which map to onPullDownToRefresh and
        // onPullUpToRefresh in setListener.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        setPullToRefreshLable();
        mOrderList = new ArrayList<>();
        // One listener serves every row; it tells the delete icon and the state label apart by
        // view id.
        mOrderAdapter = new OrderAdapter(this, mOrderList, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter is expected to store the row position as an Integer tag, and this
                // cast fails on any other tag type.
                mPos = (int) view.getTag();
                switch (view.getId()) {
                    case R.id.iv_delete:
                        // Deletion is bound to the negative button, labelled "确认"; the positive
                        // button, labelled "取消", has an empty handler, so it only closes the
                        // dialog.
                        new AlertDialog(getContext()).builder()
                                .setMsg("确认删除吗？删除后不可恢复哦")
                                .setPositiveButton("取消", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).setNegativeButton("确认", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                queryDelete(mPos);
                            }
                        }).show();
                        break;
                    case R.id.tv_state:
                        // Opens the return-ticket screen with the tapped order's id, an empty
                        // string and 0.
                        startFragment(BackTicketingFragment.newInstance(mOrderList.get(mPos).getId(),"",0));
                        break;
                }

            }
        });
        mListView.setAdapter(mOrderAdapter);
        // The first load runs with mPage still 1, so the handler clears the list before filling
        // it.
        queryAllOrder();
    }
    /**
     * 删除订单
     */
    public void queryDelete(int pos) {
        startLoading();
        // The Order object is captured now and sent back with the reply, so the row that is
        // removed is the one tapped even if the list or mPos changes while the request is in
        // flight.
        final Order order = mOrderList.get(pos);
        FinalHttp fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("order_id", mOrderList.get(pos).getId());
        params.put("noncestr", CommonUtil.getRandomString());
        // sign1 is computed over the parameters already added, so it must stay the last put; a
        // parameter added after it would not be signed.
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        fh.post(AppInterface.orderDel(), params,
                new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t, Object... objs) {
                        super.onSuccess(t, objs);
                        // An empty or null body posts no message, so neither a toast nor a list
                        // change follows, but loading still ends below.
                        if (t != null && !"".equals(t.toString())) {
                            String json = new String(t.toString());
                            try {
                                JSONObject jo = new JSONObject(json);
                                Message msg = new Message();
                                msg.obj = new Object[]{jo, order};
                                msg.what = ORDER_DELETE_SUCCESS;
                                mHandler.sendMessage(msg);
                            } catch (Exception e) {
                                // A body that is not JSON is reported the same way as a network
                                // failure.
                                mHandler.sendEmptyMessage(ORDER_DELETE_FAIL);
                            }
                        }
                        endLoading();
                    }

                    @Override
                    public void onFailure(Exception e, Object... objs) {
                        super.onFailure(e, objs);
                        mHandler.sendEmptyMessage(ORDER_DELETE_FAIL);
                        endLoading();
                    }

                });


    }

    @Override
    public void setListener() {
        // OnRefreshListener2 gives separate callbacks for the header and the footer, which drive
        // mPage in opposite ways.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = StringUtils.getDateTime();
                refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
                // Pulling down always returns to page 1, so the handler replaces the list rather
                // than appending to it.
                mPage =1;
                queryAllOrder();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Add more message in the list
                refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
                // mPage is raised before the request; queryAllOrder lowers it again on failure, so
                // a failed page-3 load leaves mPage at 2 and the next pull asks for 3 again.
                mPage+=1;
                queryAllOrder();
            }
        });
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button and the hardware back key both close the fragment with result
                // code 3003.
                finishFragment(3003);
            }
        });

    }

    /**
     * 手机按键的返回键的点击
     */
    @Override
    public boolean onBackPressed() {
        finishFragment(3003);
        return super.onBackPressed();
    }

    /**
     * Built without an explicit Looper, so it runs on the thread that creates the fragment, and
     * every list and view change from network replies goes through it.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ORDER_SUCCESS:
                    // Page 1 replaces the list and later pages append to it; OrderToken.getList()
                    // is copied into a new list before being added.
                    if (mPage == 1)
                        mOrderList.clear();
                    OrderToken data = (OrderToken)msg.obj;
                    ArrayList<Order> list = new ArrayList<>(data.getList());
                    mOrderList.addAll(list);
                        // The empty view replaces the list only when no orders have been loaded at
                        // all; an empty later page keeps the rows already shown.
                        if (null == mOrderList || mOrderList.size() == 0) {
                            mLlNo.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.GONE);
                        } else {
                            mLlNo.setVisibility(View.GONE);
                            mListView.setVisibility(View.VISIBLE);
                            mOrderAdapter.updateData(mOrderList);
                        }

                    endLoading();
                    break;
                case ORDER_DELETE_SUCCESS:
                    Object[] reply = (Object[]) msg.obj;
                    JSONObject joDelete = (JSONObject) reply[0];
                    try {
                        // Only ret_code "0" counts as a deletion; any other code shows the
                        // server's ret_message and leaves the list as it is.
                        if (joDelete.getString("ret_code").equals("0")) {
                            Utils.showToast("删除成功");
                            // The order captured when the request was sent is removed, whatever
                            // mPos holds when the reply arrives.
                            mOrderList.remove(reply[1]);
                            mOrderAdapter.notifyDataSetChanged();
                        } else {
                            Utils.showToast(joDelete.getString("ret_message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ORDER_DELETE_FAIL:
                    Utils.showToast("删除失败");
                    break;


            }
            // Runs after every message, including codes with no case, so the header or footer
            // indicator always closes after a reply.
            mListView.onRefreshComplete();
            return false;
        }
    });

    /**
     * 获取所有订单列表
     */
    public void queryOrder() {
        // Uses the FinalHttp client and signs its own parameters, unlike queryAllOrder, which uses
        // the Volley helper and AppInterface.getParams().
        startLoading();
        FinalHttp fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        // The page number is sent as a decimal string, e.g. "2" for the second page.
        params.put("page", "" + mPage);
        params.put("noncestr", CommonUtil.getRandomString());
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        fh.post(AppInterface.orderAll(), params,
                new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t, Object... objs) {
                        super.onSuccess(t, objs);
                        if (t != null && !"".equals(t.toString())) {
                            String json = new String(t.toString());
                            try {
                                JSONObject jo = new JSONObject(json);
                                Message msg = new Message();
                                msg.obj = jo;
                                msg.what = ORDER_SUCCESS;
                                mHandler.sendMessage(msg);
                            } catch (Exception e) {
                                mHandler.sendEmptyMessage(ORDER_FAIL);
                            }
                        }
                        endLoading();
                    }

                    @Override
                    public void onFailure(Exception e, Object... objs) {
                        super.onFailure(e, objs);
                        mHandler.sendEmptyMessage(ORDER_FAIL);
                        endLoading();
                    }

                });


    }

    /**
     * Main list loader, called by initData, by both pull directions and by token() after a token
     * refresh.
     */
    public void queryAllOrder() {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        // Base parameters come from AppInterface.getParams(); only the token pair and the page are
        // added here.
        Map params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("page", "" + mPage);
        // The TypeToken gives Gson the full generic type, so the reply arrives as
        // BaseResponse<OrderToken> and getData() can be posted as is.
        mQueryRequest = SethVolleyUtils.post(AppInterface.orderAll1(), params, new TypeToken<BaseResponse<OrderToken>>() {
        }.getType(), new Response.Listener<BaseResponse<OrderToken>>() {
            @Override
            public void onResponse(BaseResponse<OrderToken> response) {
                if (response.isSuccessed()) {
                    Message msg = new Message();
                    msg.obj = response.getData();
                    msg.what = ORDER_SUCCESS;
                    mHandler.sendMessage(msg);
                } else {
                    // token 失效时重新获取 token 后再查询
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                        token();
                    } else {
                        Utils.showToast(response.getRet_message());
                        // Rolls back the increment made by a pull-up, but never below 1.
                        if (mPage > 1)
                            mPage -= 1;
                    }
                    // ORDER_FAIL has no case in the handler, so this only stops the refresh
                    // indicator; the list keeps its rows.
                    mHandler.sendEmptyMessage(ORDER_FAIL);
                    endLoading();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport or parse error undoes the pull-up increment in the same way as a
                // server error.
                if (mPage > 1)
                    mPage -= 1;
                mHandler.sendEmptyMessage(ORDER_FAIL);
                endLoading();
            }
        });
    }

    /**
     * 取消订单
     */
    public void orderCancel(String id) {
        // Same signed FinalHttp pattern as queryDelete, but keyed by an order id string instead of
        // a list position.
        startLoading();
        FinalHttp fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("order_id", id);
        params.put("noncestr", CommonUtil.getRandomString());
        params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
        fh.post(AppInterface.orderCancel(), params,
                new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t, Object... objs) {
                        super.onSuccess(t, objs);
                        // A reply that is not JSON is swallowed here with no message sent, so only
                        // endLoading runs.
                        if (t != null && !"".equals(t.toString())) {
                            String json = new String(t.toString());
                            try {
                                JSONObject jo = new JSONObject(json);
                                Message msg = new Message();
                                msg.obj = jo;
                                msg.what = ORDER_CANCEL_SUCCESS;
                                mHandler.sendMessage(msg);
                            } catch (Exception e) {

                            }
                        }
                        endLoading();

                    }

                    @Override
                    public void onFailure(Exception e, Object... objs) {
                        super.onFailure(e, objs);
                        mHandler.sendEmptyMessage(ORDER_CANCEL_FAIL);
                        endLoading();
                    }

                });


    }

    /**
     * Requests a new token pair from the init endpoint using the app key, a timestamp, a sign, the
     * app version and the device id.
     */
    public void token() {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String versionName = DeviceUtils.getVersionName(getContext());
        String deviceID = DeviceUtils.getDeviceID(getContext());
        String passort = mConfig.getPassort();
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_key", AppInterface.APP_KEY);
        map.put("stamp", stamp);
        map.put("sign", sign);
        map.put("client_ver", versionName);
        map.put("device_imei", deviceID);
        map.put("device_os", AppInterface.DEVICE_OS);
        // When no passport is stored, AppInterface.MEMBER_PASSPORT is sent in its place.
        if (Utils.isNotNull(passort)) {
            map.put("member_passport", passort);
        } else {
            map.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), map, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    // Both parts of the new token are stored in AppConfig before the retry,
                    // because queryAllOrder reads them from there.
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    // The retry uses the current mPage; an unsuccessful reply or a network error
                    // stops the process here without another query.
                    queryAllOrder();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    @Override
    public int getContentViewResource() {
        // Layout that must contain ll_no, lv_order and btn_back for initComponent to find them.
        return R.layout.my_order_fragment;
    }

    @Override
    public String getNavTitle() {
        return "我的订单";
    }
}

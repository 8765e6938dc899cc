/*
 * Lists the user's coupons in a pull-to-refresh list and lets the user add a coupon by typing its
 * code. initData builds an empty list and adapter, and then queryRed posts the stored token with
 * mPage. Each reply is passed to mHandler, which fills the list, and initView then switches
 * between the list and the empty layout. postCoupon sends the typed code signed with a nonce, and
 * a "0" reply resets to page 1 and reloads. When either call returns one of the three listed error
 * codes, token fetches a new token into the shared mConfig and repeats that call.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.film.adapter.RedPayAdapter;
import com.ralrilia.filmfly.film.entity.Coupon;
import com.ralrilia.filmfly.film.entity.CouponToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MyRedFragment extends BaseQFragment{

    /**
     * Message codes for mHandler: queryRed sends the first two and postCoupon the last two. They
     * must stay distinct because handleMessage switches on them.
     */
    private final int COUPON_SUCCESS = 0;
    private final int COUPON_FAIL = 1;
    private final int ADD_COUPON_SUCCESS = 2;
    private final int ADD_COUPON_FAIL = 3;

    /**
     * The handler changes this list in place and then calls notifyDataSetChanged on
     * mRedPayAdapter, which was given this same list in initData.
     */
    private List<Coupon> mCouponList;
    private RedPayAdapter mRedPayAdapter;

    private PullToRefreshListView mListView;
    private LinearLayout mLlNo;
    private LinearLayout mAddLayout;
    private LinearLayout mLlUse;
    private LinearLayout mBtnBack;
    private TextView mTvNum;
    private TextView mTvMoney;

    private Button mBtSure;
    private EditText mEtAdd;
    private Button mBtAdd;
    private TextView mTitle;
    private TextView mAdd;
    private TextView mRule;
    private TextView mBind;

    /**
     * Holds the last code sent from the add button, so that token(2) can send the same code again
     * after a renewal.
     */
    private String mPin;
    /**
     * The page sent by queryRed. When it is 1, COUPON_SUCCESS clears the list before adding the
     * reply; any other value adds to the rows already shown.
     */
    private int mPage = 1;

    private AppConfig mConfig;

    public static BaseFragment newInstance(){
        BaseFragment bf = new MyRedFragment();
        Bundle bundle = new Bundle();
        bf.setArguments(bundle);
        return bf;
    }


    @Override
    public int getContentViewResource() {
        return R.layout.red_pay_fragment;
    }

    @Override
    public String getNavTitle() {
        // The visible title comes from mTitle, which initData sets.
        return "";
    }

    @Override
    public void initComponent() {
        // initData and setListener both use these views, so they are null until this method has
        // run.
        mEtAdd = (EditText) getView().findViewById(R.id.et_add);
        mBtAdd = (Button) getView().findViewById(R.id.bt_add);
        mLlNo = (LinearLayout) getView().findViewById(R.id.ll_no);
        mListView = (PullToRefreshListView) getView().findViewById(R.id.lv_redbao);
        mLlUse = (LinearLayout) getView().findViewById(R.id.ll_use);
        mTvNum = (TextView) getView().findViewById(R.id.tv_num);
        mTvMoney = (TextView) getView().findViewById(R.id.tv_money);
        mBtSure = (Button) getView().findViewById(R.id.bt_sure);
        mBtnBack = (LinearLayout) getView().findViewById(R.id.btn_back);
        mTitle = (TextView) getView().findViewById(R.id.title);
        mAdd = (TextView) getView().findViewById(R.id.add);
        mAddLayout = (LinearLayout) getView().findViewById(R.id.add_card_layout);
        mBind = (TextView)getView().findViewById(R.id.bind_btn);
        mRule = (TextView)getView().findViewById(R.id.rule);
    }

    /**
     * 设置下拉和上拉标签
     */
    private void setPullToRefreshLable(){
        // Passing (true, false) selects the header labels for pulling down; (false, true) below
        // selects the footer labels for pulling up.
        ILoadingLayout startLabe = mListView.getLoadingLayoutProxy(true, false);
        startLabe.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        startLabe.setRefreshingLabel("正在刷新中...");// 刷新时
        startLabe.setReleaseLabel("释放即可刷新");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabe = mListView.getLoadingLayoutProxy(false, true);
        endLabe.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
        endLabe.setRefreshingLabel("拼命加载中...");// 加载时
        endLabe.setReleaseLabel("释放即可加载更多");// 上拉达到一定距离时，显示的提示
    }

    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());
        // The use bar and its count, amount and confirm views are hidden here and are never shown
        // elsewhere in this class.
        mLlUse.setVisibility(View.GONE);
        // With mode DISABLED the list takes no pull gestures; the labels are still set for both
        // ends.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        setPullToRefreshLable();

        mTitle.setText("红包");
        mCouponList = new ArrayList<Coupon>();

        // The adapter gets mCouponList itself, so the handler refreshes rows by changing this list
        // and notifying the adapter.
        mRedPayAdapter = new RedPayAdapter(MyRedFragment.this,mCouponList,8);
        mListView.setAdapter(mRedPayAdapter);
        queryRed();
    }

    /**
     * Starts the spinner and posts token, token_id and page to the available-coupon endpoint. On
     * success the list goes to mHandler as COUPON_SUCCESS, and the handler stops the spinner. For
     * the three listed codes, token(1) renews the token and repeats this request, and the spinner
     * keeps running until that finishes. Any other code shows ret_message and stops loading here.
     */
    public void queryRed(){
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();

        // AppInterface.getParams supplies the base parameters. The three keys put afterwards
        // replace any entries with the same names.
        Map<String,String> map = AppInterface.getParams();
        map.put("token_id", token_id);
        map.put("token",token);
        // The page is sent as a decimal string; for example, mPage 2 gives "2".
        map.put("page",""+mPage);

        // The request is kept in the inherited mQueryRequest field.
        mQueryRequest = SethVolleyUtils.post(AppInterface.couponAvailable(), map, new TypeToken<BaseResponse<CouponToken>>(){}.getType(), new Response.Listener<BaseResponse<CouponToken>>() {
            @Override
            public void onResponse(BaseResponse<CouponToken> response) {
                if (response.isSuccessed()){
                    // The list is handed to mHandler rather than applied here, so every change to
                    // the list and adapter goes through handleMessage.
                    Message message = new Message();
                    message.obj = response.getData().getList();
                    message.what = COUPON_SUCCESS;
                    mHandler.sendMessage(message);
                }else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")){
                    // Loading is not ended here: the repeated queryRed ends it, or token(1) ends
                    // it if the renewal fails.
                    token(1);
                }else{
                    Utils.showToast(response.getRet_message());
                    endLoading();
                    mListView.onRefreshComplete();
                }
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                // handleMessage has no COUPON_FAIL case, so no toast appears; loading and refresh
                // are cleared directly on the next two lines.
                mHandler.sendEmptyMessage(COUPON_FAIL);
                endLoading();
                mListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void setListener() {

        // mRule and mAdd both open the same UserAgreement page with argument 3.
        mRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(UserAgreement.newInstance(3));
            }
        });

        // mBind and mAddLayout both open AddRedFragment with request code 2000. onFragmentResult
        // checks only the result code, not this request code.
        mBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragmentForResult(AddRedFragment.newInstance(), 2000);
            }
        });

        mAddLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startFragmentForResult(AddRedFragment.newInstance(), 2000);
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finishFragment();
            }
        });

        mAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startFragment(UserAgreement.newInstance(3));
            }
        });

        //下拉刷新、上拉加载
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // The time label is set just before the reload, so it shows when this pull
                // started.
                String label = StringUtils.getDateTime();
                // 显示最后更新的时间
                refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
                // Resetting to page 1 makes COUPON_SUCCESS clear the old rows before adding the
                // new reply.
                mPage = 1;
                queryRed();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
                queryRed();
            }
        });


        mBtAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed before the check, so an empty or whitespace-only entry only
                // shows the prompt and sends nothing.
                if (Utils.isNull(mEtAdd.getText().toString().trim())){
                    Utils.showToast("请输入红包密码!");
                }
                else {
                    CommonUtil.hide(getContext(), mBtAdd);
                    // Stored in mPin before posting, because token(2) sends mPin again after a
                    // renewal.
                    mPin = mEtAdd.getText().toString().trim();
                    postCoupon(mPin);
                }
            }
        });



    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Reloads whenever the result code is 9000, whatever the request code was; mPage is not
        // changed here.
        if (resultCode == 9000){
            queryRed();
        }
    }

    /**
     * Posts the code with the token pair and a random noncestr, then signs them into sign1. sign1
     * is computed from params.getUrlParams() at that moment, so it must be added last; any key put
     * after it would not be part of the signature. A "0" reply clears the input and reloads from
     * page 1.
     */
    public void postCoupon(String pin){
        startLoading();
        FinalHttp finalHttp = new FinalHttp();
        AjaxParams params = new AjaxParams();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        params.put("app_key",AppInterface.APP_KEY);
        params.put("token",token);
        params.put("token_id",token_id);
        params.put("pin",pin);
        params.put("noncestr", CommonUtil.getRandomString());
        String sign = CommonUtil.getSignValue(params.getUrlParams());
        params.put("sign1", sign);
        String url = AppInterface.couponApply();
        finalHttp.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t, Object... values) {
                super.onSuccess(t, values);
                // A null or empty body sends no message, so no result is shown; a non-JSON body
                // reports failure. The spinner is still stopped below.
                if (t != null && !"".equals(t.toString())) {
                    String json = new String(t.toString());
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(json);
                        Message message = new Message();
                        message.obj = jsonObject;
                        message.what = ADD_COUPON_SUCCESS;
                        mHandler.sendMessage(message);
                    } catch (Exception e) {
                        // Any exception thrown while parsing, not only JSONException, is reported
                        // as ADD_COUPON_FAIL.
                        mHandler.sendEmptyMessage(ADD_COUPON_FAIL);
                    }
                }
                // Runs after every success callback, including an empty body, so the spinner stops
                // before mHandler handles the message.
                endLoading();
            }

            @Override
            public void onFailure(Exception t, Object... values) {
                super.onFailure(t, values);
                mHandler.sendEmptyMessage(ADD_COUPON_FAIL);
                endLoading();
            }
        });
    }

    /**
     * Built with only a Callback, so it uses the Looper of the thread that creates this fragment.
     * The callbacks above route their results here, so the list and its views change only inside
     * handleMessage.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case COUPON_SUCCESS:

                    //第一页时先清除旧数据
                    if (mPage == 1) {
                        mCouponList.clear();
                    }

                    // Unchecked cast: msg.obj is the List<Coupon> that queryRed took from
                    // response.getData().getList().
                    List<Coupon> list = (List<Coupon>) msg.obj;
                    mCouponList.addAll(list);

                    // initView runs after the list has changed so that visibility matches the new
                    // size. For example, an empty first page shows mLlNo and hides the list and
                    // the add row.
                    initView();
                    mRedPayAdapter.notifyDataSetChanged();
                    endLoading();
                    mListView.onRefreshComplete();
                    break;

                case ADD_COUPON_SUCCESS:

                    JSONObject obj1 = (JSONObject) msg.obj;
                    try {
                        // ret_code is read as a string. "0" counts as added: the input is cleared,
                        // mPage returns to 1, and the list reloads.
                        if (obj1.getString("ret_code").equals("0")){
                            Utils.showToast("添加红包成功");
                            mEtAdd.setText("");
                            mPage = 1;
                            queryRed();
                        }else if (obj1.getString("ret_code").equals("40013") || obj1.getString("ret_code").equals("40010") || obj1.getString("ret_code").equals("40011")){
                            // token(2) renews the token and then calls postCoupon(mPin) again.
                            // postCoupon already stopped its spinner before this message ran.
                            token(2);
                        }else {
                            Utils.showToast(obj1.getString("ret_message"));
                        }
                    } catch (JSONException e) {
                        // A reply without ret_code, or without ret_message in the last branch, is
                        // only logged and no toast is shown.
                        e.printStackTrace();
                    }
                    break;

                case ADD_COUPON_FAIL:
                    Utils.showToast("添加红包失败");
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    public void initView(){
        // The empty layout and the list with its add row are never shown together: a null or empty
        // list shows only mLlNo.
        if (mCouponList == null || mCouponList.size() == 0){
            mLlNo.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mAddLayout.setVisibility(View.GONE);
        }else {
            mLlNo.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAddLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gets a fresh token from pubInit and stores token and token_id in mConfig, then retries the
     * call that hit the token error. Flag 1 reruns queryRed and flag 2 reruns postCoupon with
     * mPin. Any other flag only stores the token. If the renewal is unsuccessful or the request
     * fails, flag 1 stops the spinner and refresh state.
     */
    public void token(final int flag){
        String timeStamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String versionName = DeviceUtils.getVersionName(getContext());
        String deviceID = DeviceUtils.getDeviceID(getContext());
        String passport =mConfig.getPassort();

        Map<String, String> map = new HashMap<String,String>();
        map.put("app_key", AppInterface.APP_KEY);
        map.put("stamp",timeStamp);
        map.put("sign",sign);
        map.put("client_ver", versionName);
        map.put("device_imei", deviceID);
        map.put("device_os", AppInterface.DEVICE_OS);

        // A stored passport is sent when Utils.isNotNull accepts it; otherwise the fixed
        // AppInterface.MEMBER_PASSPORT is sent.
        if (Utils.isNotNull(passport)){
            map.put("member_passport", passport);
        }else{
            map.put("member_passport",AppInterface.MEMBER_PASSPORT);
        }

        SethVolleyUtils.post(AppInterface.pubInit(), map, new TypeToken<BaseResponse<RToken>>(){}.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                // Both token fields are saved before the retry, because queryRed and postCoupon
                // read them from mConfig.
                if (response.isSuccessed()){
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    if (flag == 1){
                        queryRed();
                    }else if (flag == 2){
                        postCoupon(mPin);
                    }
                }else if (flag == 1){
                    endLoading();
                    mListView.onRefreshComplete();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (flag == 1){
                    endLoading();
                    mListView.onRefreshComplete();
                }
            }
        });
    }

}

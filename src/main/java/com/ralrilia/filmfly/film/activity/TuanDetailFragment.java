/*
 * Shows one group-buy deal, identified by the id and cinema_id that newInstance stores in the
 * arguments. initData creates empty lists, binds them to adapters and calls queryGet. queryGet's
 * Volley reply becomes a Message for mHandler, which on success stores the returned TuanToken and
 * fills the screen through initGetSource. Three return codes instead send the flow through
 * token(), which stores a fresh token pair and calls queryGet again. The stored TuanToken is what
 * the buy button hands to CheckTuanOrderFragment, while taps on other deals or on the "more
 * cinemas" row open new fragments.
 */
package com.ralrilia.filmfly.film.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.BitmapManager;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.film.adapter.FootviewAdapter;
import com.ralrilia.filmfly.film.adapter.TuanAdapter;
import com.ralrilia.filmfly.film.adapter.TuanSaleAdapter;
import com.ralrilia.filmfly.film.adapter.TuanUpgradeAdapter;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.Details;
import com.ralrilia.filmfly.film.entity.Tuan;
import com.ralrilia.filmfly.film.entity.TuanToken;
import com.ralrilia.filmfly.film.entity.Upgrade;
import com.ralrilia.filmfly.my.adapter.DetailAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TuanDetailFragment extends BaseQFragment {
    private ImageView mIvBig;
    private TextView mTvPriceSell;
    private  Button mTvBuy;
    private TextView mCinemaName;
    private TextView mInfo;
    private TextView mRefund1;
    private ImageView mIvRefund1;
    private ImageView mIvRefund2;
    private TextView mRefund2;
    private TextView mSoldInfo;
    private TextView mExpired;
    private MyListView mSaleListView;
    private MyListView mUpListView;
    private TuanSaleAdapter mTuanSaleAdapter;
    private TuanUpgradeAdapter mTuanUpgradeAdapter;
    /**
     * initData creates this list and the other lists once and hands them to adapters.
     * initGetSource therefore refills them in place with clear and addAll, so the adapters keep
     * the same instances.
     */
    private List<com.ralrilia.filmfly.film.entity.Package> mPackageList;
    private List<Upgrade> mUpgradeList;
    private String mId;
    private List<Tuan> mTuanList;
    private List<BaseCinema> mCinemaList;
    private BitmapManager bitmapManager;
    private TextView mMore;
    private MyListView mTuanListView;
    private LinearLayout mTuanLayout;
    private LinearLayout mTuanAllLayout;
    private ScrollView mScrollView;
    private LinearLayout mBigLl;
    private FootviewAdapter mCinemaAdapter;
    /**
     * Starts as the argument value and is replaced by the cinema_id of each successful reply.
     * Later taps on other deals pass on the replied id.
     */
    private String mCinemaId;
    private AppConfig mConfig;
    private TuanAdapter mTuanAdapter;
    private MyListView mDetailListView;
    /**
     * Stays the empty list from initData unless a reply has more than three cinemas. Until then
     * the row that opens TuanAllCinemaFragment stays hidden.
     */
    private List<BaseCinema> mOtherCinema;
    private MyListView mMyListView;
    private DetailAdapter mDetailAdapter;
    private List<Details> mDetailList;
    private TextView mTvPriceStandard;

    /**
     * Both strings travel in the arguments bundle, so initData can read them back after the
     * fragment is recreated.
     */
    public static BaseFragment newInstance(String id,String cinema_id) {
        BaseFragment instance = new TuanDetailFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("cinema_id",cinema_id);
        instance.setArguments(b);
        return instance;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.tuan_detail_fragment;
    }

    @Override
    public String getNavTitle() {
        return "团购详情";
    }

    @Override
    public void initComponent() {
        mIvBig = (ImageView) getView().findViewById(R.id.iv_big);
        mTvPriceSell = (TextView) getView().findViewById(R.id.tv_price_sell);
        mTvPriceStandard = (TextView) getView().findViewById(R.id.tv_price_standard);
        mTvBuy = (Button) getView().findViewById(R.id.tv_buy);
        mCinemaName = (TextView) getView().findViewById(R.id.cinema_name);
        mInfo = (TextView) getView().findViewById(R.id.info);
        mRefund1 = (TextView) getView().findViewById(R.id.refund1);
        mIvRefund1 = (ImageView) getView().findViewById(R.id.iv_refund1);
        mIvRefund2 = (ImageView) getView().findViewById(R.id.iv_refund2);
        mRefund2 = (TextView) getView().findViewById(R.id.refund2);
        mSoldInfo = (TextView) getView().findViewById(R.id.sold_info);
        mExpired = (TextView) getView().findViewById(R.id.expired);
        mSaleListView = (MyListView) getView().findViewById(R.id.sale_listview);
        mUpListView = (MyListView) getView().findViewById(R.id.up_listview);
        mDetailListView = (MyListView) getView().findViewById(R.id.detail_listview);
        mMyListView = (MyListView) getView().findViewById(R.id.list_view);
        mBigLl = (LinearLayout) getView().findViewById(R.id.big_ll);
        mMore = (TextView) getView().findViewById(R.id.more);
        mTuanListView = (MyListView) getView().findViewById(R.id.tuan_list_view);
        mTuanLayout = (LinearLayout) getView().findViewById(R.id.tuan_big_ll);
        mTuanAllLayout = (LinearLayout) getView().findViewById(R.id.tuan_layout);
        mScrollView = (ScrollView) getView().findViewById(R.id.scrollview);

    }

    private void initImage(){
        bitmapManager = new BitmapManager();
    }

    @Override
    public void initData() {
        showNavBar();
        initImage();

        // Stops child views such as the embedded list views from taking focus. A focused child
        // could otherwise make the ScrollView jump to it when content loads.
        mScrollView.setDescendantFocusability(ScrollView.FOCUS_BLOCK_DESCENDANTS);

        // queryGet reads the stored token and token_id from this config, token() writes new ones
        // to it, and the buy button reads it, so it must be set before the query starts.
        mConfig = AppConfig.getAppConfig(getContext());

        mCinemaId = getArguments().getString("cinema_id");
        mId = getArguments().getString("id");
        mPackageList = new ArrayList<com.ralrilia.filmfly.film.entity.Package>();
        mUpgradeList = new ArrayList<Upgrade>();
        mTuanList = new ArrayList<Tuan>();
        mCinemaList = new ArrayList<BaseCinema>();
        mOtherCinema = new ArrayList<BaseCinema>();
        mDetailList = new ArrayList<Details>();

        mTuanSaleAdapter = new TuanSaleAdapter(getContext(),mPackageList);
        mSaleListView.setAdapter(mTuanSaleAdapter);

        mTuanUpgradeAdapter = new TuanUpgradeAdapter(getContext(),mUpgradeList);
        mUpListView.setAdapter(mTuanUpgradeAdapter);

        // Unlike the adapters above, this one and FootviewAdapter get no list here. They receive
        // data later through setAdapterData in initGetSource.
        mTuanAdapter = new TuanAdapter(this,mTuanListView);
        mTuanListView.setAdapter(mTuanAdapter);

        mDetailAdapter = new DetailAdapter(getContext(),mDetailList);
        mDetailListView.setAdapter(mDetailAdapter);

        mCinemaAdapter = new FootviewAdapter(this,mMyListView);
        mMyListView.setAdapter(mCinemaAdapter);


        // Runs last, after every adapter is attached, because a reply can reach initGetSource and
        // update these adapters.
        queryGet();
    }

    @Override
    public void setListener() {
        mTuanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //打开其它团购的详情
                startFragment(TuanDetailFragment.newInstance(mTuanList.get(position).getId(),mCinemaId));
            }
        });

        mBigLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes mOtherCinema, the full cinema list from the reply. The row is visible
                // only when that list holds more than three cinemas.
                startFragment(TuanAllCinemaFragment.newInstance(mOtherCinema));
            }
        });

        mTvBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String passort = mConfig.getPassort();

                // token is set only by a successful detail reply. Before one arrives, tapping buy
                // does nothing.
                if (token != null){
                    startFragment( CheckTuanOrderFragment.newInstance(token) );
                }

            }
        });


    }


    /**
     * 查询团购详情
     */
    private final int TUAN_GET_SUCCESS = 0;
    /**
     * These values become Message.what. The handler acts on success and failure, while ERROR only
     * reaches the endLoading call after the switch.
     */
    private final int TUAN_GET_FAIL = 1;
    private final int TUAN_GET_ERROR = 2;

    /**
     * Built with only a Callback, so it delivers on the looper of the thread that creates the
     * fragment. Both queryGet and token() route their outcomes through it.
     */
    Handler mHandler = new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TUAN_GET_SUCCESS:
                    token = (TuanToken) msg.obj;
                    initGetSource(token);
                    break;
                case TUAN_GET_FAIL:
                    Utils.showToast((String) msg.obj);
                    break;
            }

            // Runs for every message type, including ERROR, which has no case of its own. Each
            // request outcome therefore clears the loading state.
            endLoading();
            return false;
        }
    });

    /**
     * Adds the stored member token pair plus cinema_id and id to the shared parameter map from
     * AppInterface.getParams. It posts this map to the deal detail endpoint.
     */
    public void queryGet(){
        startLoading();

        String memberToken = mConfig.getToken();
        String memberTokenID = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", memberTokenID);
        params.put("token", memberToken);
        params.put("cinema_id", mCinemaId);
        params.put("id", mId);


        // The request is kept in mQueryRequest, and the reply is parsed into
        // BaseResponse<TuanToken> using the TypeToken's generic type.
        mQueryRequest = SethVolleyUtils.post(AppInterface.tuanGet(), params,
                new TypeToken<BaseResponse<TuanToken>>() {}.getType(),
                new Response.Listener<BaseResponse<TuanToken>>() {
                    @Override
                    public void onResponse(final BaseResponse<TuanToken> response) {
                        if (response.isSuccessed()) {

                            Message message = new Message();
                            message.obj = response.getData();
                            message.what = TUAN_GET_SUCCESS;
                            mHandler.sendMessage(message);

                        } else {
                            // These three codes lead to a token refresh and a repeat of this query
                            // rather than a toast. For example, a reply with code "40010" calls
                            // token(), and on success token() calls queryGet again.
                            if (response.getRet_code().equals("40013")
                                    || response.getRet_code().equals("40010")
                                    || response.getRet_code().equals("40011")) {
                                token();
                            } else {
                                Message message = new Message();
                                message.obj = response.getRet_message();
                                message.what = TUAN_GET_FAIL;
                                mHandler.sendMessage(message);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or parse error sends only the message type. The handler shows
                        // nothing and just ends loading.
                        mHandler.sendEmptyMessage(TUAN_GET_ERROR);
                    }
                });
    }

    /**
     * Shared between the handler, which assigns it on success, and the buy button, which reads it.
     * It holds the last successful reply.
     */
    TuanToken token;
    /**
     * A null reply leaves every view and list unchanged. Each list the reply returns must be
     * non-null, because copying a null collection throws NullPointerException.
     */
    public void initGetSource(TuanToken res){
        if (res != null){
            // The cover image is loaded only when the reply has a cover value, so a missing cover
            // leaves the ImageView as it was.
            if (Utils.isNotNull(res.getCover())){
                bitmapManager.loadBitmap(res.getCover(),mIvBig);
            }
            mTvPriceSell.setText(res.getPrice_sell());
            mTvPriceStandard.getPaint().setAntiAlias(true);//抗锯齿
            // ORing with the current flags keeps any existing paint flags and adds a line through
            // the standard price, shown next to the selling price.
            mTvPriceStandard.getPaint().setFlags(mTvPriceStandard.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mTvPriceStandard.setText("影院价:"+res.getPrice_standard()+"元");
            // Later taps on other deals use this replied cinema id in place of the argument value.
            mCinemaId = res.getCinema_id();
            mCinemaName.setText(res.getTitle());
            mInfo.setText(res.getInfo());
            mRefund1.setText(res.getRefund1());
            mRefund2.setText(res.getRefund2());
            mSoldInfo.setText(res.getSold_info());
            mExpired.setText(res.getExpired());
            mPackageList.clear();
            // The reply's list is copied, so clearing mPackageList on a later reply never changes
            // the response object.
            List<com.ralrilia.filmfly.film.entity.Package> packages = new ArrayList<>(res.getPackages());
            mPackageList.addAll(packages);
            mTuanSaleAdapter.notifyDataSetChanged();

            mUpgradeList.clear();
            List<Upgrade> uplist = new ArrayList<>(res.getUpgrade());
            mUpgradeList.addAll(uplist);
            mTuanUpgradeAdapter.notifyDataSetChanged();

            mDetailList.clear();
            List<Details> deList = new ArrayList<>(res.getDetails());
            mDetailList.addAll(deList);
            mDetailAdapter.notifyDataSetChanged();

            //循环CINEMAS
            mCinemaList.clear();
            List<BaseCinema> cinemas = new ArrayList<>(res.getCinemas());
            mCinemaList.addAll(cinemas);

            int count = mCinemaList.size();

            // Cinema counts 0 to 3 all hide the row. With 5 cinemas, the row shows "查看其它4家影院",
            // meaning all but one are listed as others.
            if (count <= 1){
                mBigLl.setVisibility(View.GONE);
            }else if (count > 1 && count <= 3){
                mBigLl.setVisibility(View.GONE);
            }else {
                mBigLl.setVisibility(View.VISIBLE);
                mOtherCinema = res.getCinemas();
                mMore.setText("查看其它"+(count-1)+"家影院");
            }
            //循环显示
            mCinemaAdapter.setAdapterData(mCinemaList);
            //循环其它
            mTuanList.clear();
            List<Tuan> others = new ArrayList<>(res.getOther());
            mTuanList.addAll(others);

            // With no other deals the whole section is hidden and the adapter keeps its previous
            // data. Otherwise the adapter receives the refreshed list.
            if (mTuanList.size() == 0){
                mTuanAllLayout.setVisibility(View.GONE);
            }else {
                mTuanAllLayout.setVisibility(View.VISIBLE);
                mTuanAdapter.setAdapterData(mTuanList);
            }
        }
    }


    /**
     * 获取TOKEN
     */
    public void token(){

        // Builds the signed parameters for the public init endpoint: app key, stamp, sign, client
        // version, device id and OS.
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String version = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String passort = mConfig.getPassort();

        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver",version);
        params.put("device_imei",device_imei);
        params.put("device_os",AppInterface.DEVICE_OS);
        // When Utils.isNotNull rejects the stored passport, the fixed AppInterface.MEMBER_PASSPORT
        // is sent instead.
        if (Utils.isNotNull(passort)){
            params.put("member_passport",passort);
        }else {
            params.put("member_passport",AppInterface.MEMBER_PASSPORT);
        }

        // Unlike queryGet, the returned request object is not kept.
        SethVolleyUtils.post(AppInterface.pubInit(), params,
                new TypeToken<BaseResponse<RToken>>() {}.getType(),
                new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(final BaseResponse<RToken> response) {
                        // Only a successful reply stores the new token pair and repeats
                        // queryGet(). Any other reply or a network error is passed to
                        // mHandler, which ends the loading state.
                        if (response.isSuccessed()) {
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            queryGet();
                        } else {
                            Message message = new Message();
                            message.obj = response.getRet_message();
                            message.what = TUAN_GET_FAIL;
                            mHandler.sendMessage(message);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mHandler.sendEmptyMessage(TUAN_GET_ERROR);
                    }
                });
    }
}

/*
 * Lists the movies the user follows, one page at a time. initData creates the list, the adapter
 * and the empty-state view, then query posts the stored token pair and the page number to
 * movieWatched2. A successful reply goes through handler to initSource, which appends the page to
 * mList and switches between the list and the ll_no empty view. Ret codes 40013, 40010 and 40011
 * make token fetch a new token pair and call query again. Pull-down resets mPage to 1, and pull-up
 * increments it before querying.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.my.adapter.CareCinemaAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 关注的电影
 */
public class CareFilm1Fragment extends BaseQFragment {

    private RadioGroup mRadioGroup;
    private RadioButton mWantedBtn;
    private RadioButton mWantBtn;
    private PullToRefreshListView mListView;
    /**
     * Backing list shared with mAdapter; initSource appends to it and notifies the adapter, so it
     * should not be replaced after initData.
     */
    private List<Movie> mList ;
    private CareCinemaAdapter mAdapter;
    private final int CARE_FILM_SUCCESS = 0;
    private final int CARE_FILM_FAIL = 1;
    /**
     * Page number sent with each query; it starts at 1.
     */
    private int mPage=1;
    private AppConfig mConfig;
    /**
     * Empty-state layout (ll_no), made visible in initData and hidden once a page leaves mList
     * non-empty.
     */
    private LinearLayout mLayout;

    public static BaseFragment newInstance() {
        BaseFragment fragment = new CareFilm1Fragment();
        Bundle bundle=new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initComponent() {
        mListView= (PullToRefreshListView) getView().findViewById(R.id.lv_want);
        mLayout= (LinearLayout) getView().findViewById(R.id.ll_no);

    }

    @Override
    public void initData() {
        mConfig=AppConfig.getAppConfig(getContext());
        // In DISABLED mode no pull gesture is offered, so the OnRefreshListener2 set in
        // setListener only fires after another mode is set.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        setPullToRefreshLable();
        mList= new ArrayList<>();
        // The adapter is given mList itself, so later addAll calls change what it shows once
        // notifyDataSetChanged runs.
        mAdapter=new CareCinemaAdapter(this,mList);
        mListView.setAdapter(mAdapter);
        mLayout.setVisibility(View.VISIBLE);
        query();
    }

    @Override
    public void setListener() {
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                //加载最新数据
                String formattedTime = StringUtils.getDateTime();
                refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + formattedTime);
                mPage=1;
                query();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
                // Pull-up asks for the next page, so after pages 1 and 2 have been loaded, mPage
                // becomes 3.
                mPage++;
                query();
                // onRefreshComplete runs as soon as the request is sent, not when the reply
                // arrives, because query only posts an asynchronous request.
                refreshView.onRefreshComplete();
            }
        });
    }

    /**
     * Sets the header labels for pull-down and the footer labels for pull-up.
     */
    private void setPullToRefreshLable() {
        ILoadingLayout start = mListView.getLoadingLayoutProxy(true, false);
        start.setPullLabel("下拉刷新");
        start.setRefreshingLabel("正在刷新中...");
        start.setReleaseLabel("释放即可刷新");
        ILoadingLayout end = mListView.getLoadingLayoutProxy(false, true);
        end.setPullLabel("上拉加载更多");
        end.setRefreshingLabel("拼命加载中...");
        end.setReleaseLabel("释放即可加载更多");
    }

    /**
     * Loading stays on through token renewal. It ends in handler on success and ends directly on
     * server errors or network failures.
     */
    public void query() {
        startLoading();
        String token= mConfig.getToken();
        String token_id= mConfig.getToken_id();
        Map<String,String>params= AppInterface.getParams();
        params.put("token_id",token_id);
        params.put("token",token);
        params.put("page",mPage+"");
        // The reply is parsed as BaseResponse<RToken>, and handler then casts getData().getList()
        // to List<Movie>.
        Type type =new TypeToken<BaseResponse<RToken>>(){}.getType();
        mQueryRequest = SethVolleyUtils.post(
                AppInterface.movieWatched2(),
                params,
                type,
                new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        if(response.isSuccessed()){
                            Message msg =new Message();
                            msg.obj = response.getData().getList();
                            msg.what = CARE_FILM_SUCCESS;
                            handler.sendMessage(msg);
                        }else if(response.getRet_code().equals("40013")||response.getRet_code().equals("40010")||response.getRet_code().equals("40011")){
                            token();
                        }
                        else{
                            Utils.showToast(response.getRet_message());
                            endLoading();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // handler shows a toast for CARE_FILM_FAIL; the loading state is ended
                        // here.
                        handler.sendEmptyMessage(CARE_FILM_FAIL);
                        endLoading();
                    }
                });
    }    Handler handler =new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Success appends the page and then ends loading; CARE_FILM_FAIL only shows the fixed
            // network toast.
            switch (msg.what) {
                case CARE_FILM_SUCCESS:
                    List<Movie> list=(List<Movie>) msg.obj;
                    initSource(list);
                    endLoading();
                    break;
                case CARE_FILM_FAIL:
                    Utils.showToast("网络连接失败，请稍后重试");
                    break;

            }
            return false;
        }
    });
    /**
     * Appends rather than replaces, so page 1 with 10 movies followed by page 2 with 5 leaves 15
     * in mList. The list argument must not be null, since addAll throws NullPointerException on
     * null. If mList is still empty afterwards, the empty view is shown instead of the list.
     */
    public void initSource(List<Movie> list) {
        mList.addAll(list);
        if(mList!=null&&mList.size()!=0){
            mLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }else{
            mLayout.setVisibility(View.VISIBLE );
            mListView.setVisibility(View.GONE);
        }
    };

    /**
     * Same token renewal as in the order screen: on success it saves the new token and retries
     * query(); failures end the loading state.
     */
    public void token(){
        String stamp= CommonUtil.getStamp();
        String sign= CommonUtil.getSign();
        String client_ver= DeviceUtils.getVersionName(getContext());
        String device_imei=DeviceUtils.getDeviceID(getContext());
        // The stored member passport is sent when Utils.isNotNull accepts it; otherwise
        // AppInterface.MEMBER_PASSPORT is sent.
        String passport= mConfig.getPassort();
        Map<String,String> params=new HashMap<String, String>();
        params.put("app_key",AppInterface.APP_KEY);
        params.put("stamp",stamp);
        params.put("sign",sign );
        params.put("client_ver",client_ver);
        params.put("device_imei",device_imei);
        params.put("device_os",AppInterface.DEVICE_OS);
        if (Utils.isNotNull(passport))
        {
            params.put("member_passport",passport);
        }
        else {
            params.put("member_passport",AppInterface.MEMBER_PASSPORT);
        }
        Type type =new TypeToken<BaseResponse<RToken>>(){}.getType();
        SethVolleyUtils.post(
                AppInterface.pubInit(),
                params,
                type,
                new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> response) {
                        // The new token and token_id are saved before query runs, because query
                        // reads them from mConfig.
                        if(response.isSuccessed()){
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            query();
                        }else{
                            Utils.showToast(response.getRet_message());
                            endLoading();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A network error during renewal ends loading without any toast.
                        endLoading();
                    }
                });
    }
    @Override
    public int getContentViewResource() {
        return R.layout.care_film_fragment;
    }

    @Override
    public String getNavTitle() {
        return "关注的电影";
    }
}

/*
 * Shows the empty-orders panel for unused orders and hides the pull-to-refresh list, whose refresh
 * and load-more callbacks are empty. orderUnused posts the stored token pair to the order endpoint
 * and, on a successful reply, hands the returned list to mHandler as an ORDER_SUCCESS message; an
 * unsuccessful reply shows its ret_message as a toast instead.
 */
package com.ralrilia.filmfly.my.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.xlistview.XListView;
import com.ralrilia.filmfly.my.entity.OrderToken;

import java.util.Map;

public class NoConsumptionFragment extends BaseQFragment {

    private LinearLayout mLlNo;
    private TextView mTvNo;
    private XListView mNoComsumeListview;
    private AppConfig mConfig;
    /**
     * What codes for mHandler messages; ORDER_SUCCESS is the only one sent in this file.
     */
    private final int ORDER_SUCCESS=0;
    private final int ORDER_FAIL=1;


    @Override
    public void initComponent() {
        mLlNo = (LinearLayout) getView().findViewById(R.id.ll_no);
        mTvNo = (TextView) getView().findViewById(R.id.tv_no);
        mNoComsumeListview = (XListView) getView().findViewById(R.id.no_comsume_listview);
    }

    @Override
    public void initData() {
        // The tv_no text is not set here, so the text the layout defines is shown.
        mLlNo.setVisibility(View.VISIBLE);
        mNoComsumeListview.setVisibility(View.GONE);
        mConfig =AppConfig.getAppConfig(getContext());

    }

    @Override
    public void setListener() {

        mNoComsumeListview.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {

            }
        });
    }

    public void orderUnused(){
        startLoading();
        String token =mConfig.getToken();
        String token_id =mConfig.getToken_id();
        // Common parameters come from AppInterface.getParams, and the stored token pair is added
        // on top of them.
        Map<String,String> params= AppInterface.getParams();
        params.put("token", token);
        params.put("token_id", token_id);
        // The request is kept in mQueryRequest, a base class field. Transport errors go to the
        // inherited errorListener, so the endLoading below runs only once a response is parsed.
        mQueryRequest= SethVolleyUtils.post(AppInterface.orderAll1(), params, new TypeToken<BaseResponse<OrderToken>>() {
                }.getType(),
                new Response.Listener<BaseResponse<OrderToken>>() {
                    @Override
                    public void onResponse(BaseResponse<OrderToken> response) {
                        if (response.isSuccessed()){

                            Message message=new Message();
                            message.obj=response.getData().getList();
                            message.what=ORDER_SUCCESS;
                            mHandler.sendMessage(message);


                        }else{
                            Utils.showToast(response.getRet_message());
                        }
                        // Ends loading after both the success branch and the ret_message branch.
                        endLoading();
                    }
                }, errorListener);


    }

    /**
     * Created on the constructing thread's looper; returning false lets the Handler's default
     * handling run as well.
     */
    Handler mHandler =new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what){
                case ORDER_SUCCESS:

                    break;
            }


            return false;
        }
    });


    @Override
    public int getContentViewResource() {
        return R.layout.no_comsumption_fragment;
    }

    @Override
    public String getNavTitle() {
        return "";
    }
}

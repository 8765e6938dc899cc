/*
 * Shows one cinema's address, phone, transit and extras, loaded by id from the server. initData
 * reads the id and calls queryCinema, and a successful reply is posted through mHandler, which
 * stores the cinema in mBaseCinema and fills the views in initSource. Three return codes make
 * token() fetch a new token pair and run the query again. The phone row opens a dialog with the
 * shown number. The map row opens CinemaFilmMapFragment with mBaseCinema, which stays null until a
 * reply arrives.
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
import com.ralrilia.filmfly.base.dialog.PhoneDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.CinemaToken;

import java.util.Map;

/**
 * 影院的地址,电话,交通,优惠信息界面
 */
public class CinemaFilmDetailDetailFragment extends BaseQFragment {
    /**
     * The bus pair and the CC/BB pair are each shown or hidden together by initSource, while the
     * four extras rows are toggled one by one.
     */
    private LinearLayout mMapLayout,mPhoneLayout,mBusLayoutLayout,mBusLayoaut,mCCLayout,mBBLayout
            ,mGoodLayout,mGlassLayout,mChildLayout,mParkLayout,mBack;
    private TextView mAddress,mPhone,mBusTxt,mGoodTxt,mGlassTxt,mChildTxt,mParkTxt,mTitle,mCinemaName;
    /**
     * Rebuilt on every phone-row tap, so it carries the number shown at that moment.
     */
    private PhoneDialog mDialog;
    private String mCinemaId;
    private AppConfig mConfig;
    /**
     * Null until the first successful query; only mHandler sets it.
     */
    private BaseCinema mBaseCinema;

    /**
     * Stores the id with putSerializable; initData reads it back with getString, which works
     * because the stored value is a String.
     */
    public static BaseFragment newInstance(String id) {
        BaseFragment fragment = new CinemaFilmDetailDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("cinema_id", id);
        fragment.setArguments(bundle);
        return fragment;
    }




    @Override
    public void initComponent() {
        // Every lookup goes through getView(), so this must run after the fragment's view has been
        // created.
        mBack = (LinearLayout)getView().findViewById(R.id.btn_back);
        mTitle=(TextView)getView().findViewById(R.id.title);
        mMapLayout=(LinearLayout)getView().findViewById(R.id.map_layout);
        mPhoneLayout=(LinearLayout)getView().findViewById(R.id.phone_layout);
        mBusLayoutLayout=(LinearLayout)getView().findViewById(R.id.bus_layout_layout);
        mBusLayoaut=(LinearLayout)getView().findViewById(R.id.bus_layout);
        mCCLayout=(LinearLayout)getView().findViewById(R.id.ccc_layout);
        mBBLayout=(LinearLayout)getView().findViewById(R.id.bb_layout);
        mGoodLayout=(LinearLayout)getView().findViewById(R.id.goods_layout);
        mGlassLayout=(LinearLayout)getView().findViewById(R.id.glass_layout);
        mChildLayout=(LinearLayout)getView().findViewById(R.id.children_layout);
        mParkLayout=(LinearLayout)getView().findViewById(R.id.parking_layout);
        mAddress=(TextView)getView().findViewById(R.id.address);
        mPhone=(TextView)getView().findViewById(R.id.phone);
        mBusTxt=(TextView)getView().findViewById(R.id.tv_bus);
        mGoodTxt=(TextView)getView().findViewById(R.id.tv_goods);
        mGlassTxt=(TextView)getView().findViewById(R.id.tv_td_glass);
        mChildTxt=(TextView)getView().findViewById(R.id.tv_children);
        mParkTxt=(TextView)getView().findViewById(R.id.tv_parking);
        mCinemaName=(TextView)getView().findViewById(R.id.cinema_name);
    }

    @Override
    public void initData() {
        mCinemaId = getArguments().getString("cinema_id");
        mConfig= AppConfig.getAppConfig(getContext());
        // Needs mConfig from the line above, since queryCinema reads token and token_id from it.
        queryCinema(mCinemaId);
    }

    @Override
    public void setListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishFragment();
            }
        });
        mPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses whatever the phone TextView holds at tap time; before the reply arrives
                // that is the layout's own text.
                mDialog=new PhoneDialog(CinemaFilmDetailDetailFragment.this,mPhone.getText().toString().trim());
                mDialog.show();
            }
        });

        mMapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes mBaseCinema as it is; if tapped before load it is null, and the map
                // fragment, having no id either, closes itself.
                startFragment(CinemaFilmMapFragment.newInstance(mBaseCinema));
            }
        });
    }

    /**
     * Message what 1 carries the BaseCinema from a successful query; returning false lets the
     * Handler's own handleMessage see the message as well.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                mBaseCinema = (BaseCinema) msg.obj;
                initSource(mBaseCinema);
            }
            return false;
        }
    });

    /**
     * 请求影院详情
     * @param id 影院id
     */
    public void queryCinema(String id) {
        // Shows the loading state; every reply path, parsed or error, calls endLoading.
        startLoading();
        String token=mConfig.getToken();
        String token_id=mConfig.getToken_id();
        // Base parameters from AppInterface plus the token and token_id last saved in AppConfig
        // and the cinema id.
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id",token_id);
        params.put("token",token);
        params.put("cinema_id",id);
        // The request is kept in mQueryRequest from the base class, and Gson parses the reply into
        // BaseResponse<CinemaToken> through the TypeToken.
        mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaGet(),
                params, new TypeToken<BaseResponse<CinemaToken>>() {}.getType(),
                new Response.Listener<BaseResponse<CinemaToken>>() {
                    public void onResponse(BaseResponse<CinemaToken> response) {
                        if (response.isSuccessed()) {
                            // The cinema is handed to mHandler rather than shown here, so
                            // initSource runs from handleMessage.
                            Message message=new Message();
                            message.obj=response.getData().getCinema();
                            message.what=1;
                            mHandler.sendMessage(message);
                        }else if(response.getRet_code().equals("40013")||response.getRet_code().equals("40010")
                                ||response.getRet_code().equals("40011")){
                            // Codes 40013, 40010 and 40011 start a token refresh; on success
                            // token() calls queryCinema again, which restarts loading.
                            token();
                        }else {
                            Utils.showToast(response.getRet_message());
                        }
                        // Reached on every parsed reply, including the refresh branch, so loading
                        // ends here before a retried query starts it again.
                        endLoading();
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // A failed request only ends loading; no message is shown and no retry is
                        // made.
                        endLoading();
                    }
                });
    }

    /**
     * 向组件中添加数据
     * @param baseCinema 影院信息
     */
    private void initSource(BaseCinema baseCinema){
        // Title and name fall back to an empty string when Utils.isNotNull rejects the name.
        mTitle.setText(Utils.isNotNull(baseCinema.getName()) ? baseCinema.getName() : "");
        mCinemaName.setText(Utils.isNotNull(baseCinema.getName())?baseCinema.getName():"");
        // Both bus layouts move together: with no bus text, neither appears.
        if(Utils.isNull(baseCinema.getBus())){
            mBusLayoutLayout.setVisibility(View.GONE);
            mBusLayoaut.setVisibility(View.GONE);
        }else {
            mBusLayoutLayout.setVisibility(View.VISIBLE);
            mBusLayoaut.setVisibility(View.VISIBLE);
            mBusTxt.setText(baseCinema.getBus());
        }
        // The extras block hides as a whole only when all four fields are empty; otherwise each
        // row is shown on its own. For example, with only parking set, both outer layouts show and
        // just the parking row reads 停车: followed by its value.
        if(Utils.isNull(baseCinema.getGoods())&&Utils.isNull(baseCinema.getTd_glass())
                &&Utils.isNull(baseCinema.getChildren())&&Utils.isNull(baseCinema.getParking())){
            mCCLayout.setVisibility(View.GONE);
            mBBLayout.setVisibility(View.GONE);
        }else {
            mCCLayout.setVisibility(View.VISIBLE);
            mBBLayout.setVisibility(View.VISIBLE);
            if(Utils.isNotNull(baseCinema.getGoods())){
                mGoodLayout.setVisibility(View.VISIBLE);
                mGoodTxt.setText("卖品:" + baseCinema.getGoods());
            }else {
                mGoodLayout.setVisibility(View.GONE);
            }
            if(Utils.isNotNull(baseCinema.getTd_glass())){
                mGlassLayout.setVisibility(View.VISIBLE);
                mGlassTxt.setText("3D眼镜:" + baseCinema.getTd_glass());
            }else {
                mGlassLayout.setVisibility(View.GONE);
            }
            if(Utils.isNotNull(baseCinema.getChildren())){
                mChildLayout.setVisibility(View.VISIBLE);
                mChildTxt.setText("儿童优惠:" + baseCinema.getChildren());
            }else {
                mChildLayout.setVisibility(View.GONE);
            }
            if(Utils.isNotNull(baseCinema.getParking())){
                mParkLayout.setVisibility(View.VISIBLE);
                mParkTxt.setText("停车:" + baseCinema.getParking());
            }else {
                mParkLayout.setVisibility(View.GONE);
            }
        }
        // Address and phone are set without an emptiness check, unlike the other fields.
        mAddress.setText(baseCinema.getAddr());
        mPhone.setText(baseCinema.getTel());
    }
    /****************************************更新Token**************************************************************/
    public void token(){
        // Builds the init request from a timestamp, a signature, the app version, the device id
        // and the OS.
        String stamp= CommonUtil.getStamp();
        String sign=CommonUtil.getSign();
        String client_ver= DeviceUtils.getVersionName(getContext());
        String device_imei=DeviceUtils.getDeviceID(getContext());
        String member_passport=mConfig.getPassort();
        Map<String, String> params = CommonUtil.getParams();
        params.put("stamp",stamp);
        params.put("sign",sign);
        params.put("client_ver",client_ver);
        params.put("device_imei",device_imei);
        params.put("device_os", AppInterface.DEVICE_OS);
        // A stored passport is sent when Utils.isNotNull accepts it; otherwise
        // AppInterface.MEMBER_PASSPORT is used.
        if(Utils.isNotNull(member_passport)){
            params.put("member_passport",member_passport);
        }else {
            params.put("member_passport",AppInterface.MEMBER_PASSPORT);
        }

        SethVolleyUtils.post(AppInterface.pubInit(),
                params, new TypeToken<BaseResponse<RToken>>() {}.getType(),
                new Response.Listener<BaseResponse<RToken>>() {
                    public void onResponse(BaseResponse<RToken> response) {
                        // A reply without success is dropped with no retry and no message.
                        if (response.isSuccessed()) {
                            // Saves the new token pair to AppConfig before retrying, so the
                            // retried queryCinema reads the new values.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            queryCinema(mCinemaId);
                        }
                    }
                }, new Response.ErrorListener() {
                    // A refresh that errors shows a message. Loading was already ended by the query that
                    // asked for it.
                    public void onErrorResponse(VolleyError error) {
                        Utils.showToast("更新Token失败");
                    }
                });
    }
    /****************************************UI设置**************************************************************/
    @Override
    public int getContentViewResource() {
        return R.layout.cinema_film_detail_detail_fragment;
    }

    @Override
    public String getNavTitle() {
        return "";
    }
}

/*
 * Shows the details of one seat-booked ticket order. The order id arrives in the fragment
 * arguments, and initData reads it along with the saved city coordinates before calling query.
 * query posts the order id and the stored token pair to the order endpoint, and a successful reply
 * goes through mHandler to initSource, which fills the views and works out the distance from the
 * saved location to the cinema. When the reply carries ret code 40013, 40010 or 40011, token
 * fetches a new token pair, stores it in AppConfig and calls query again. The click listeners read
 * the loaded mOrder to open BackOrderFragment, the cinema screen or a phone dialog.
 */
package com.ralrilia.filmfly.my.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.mapapi.model.LatLng;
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
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailDetailFragment;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.my.entity.Order;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

/**
 * 选座票
 */
public class BuyTicketDetailFragment extends BaseQFragment {


    private TextView mTvName;
    private TextView mTvNum;
    private ImageView mMovieIcon;
    private TextView mTvDate;
    private TextView mTvShop;
    private TextView mTvRoom;
    private TextView mTvSeat;
    private TextView mTvSale;
    private TextView mTvOrderno;
    private TextView mBtBackOrder;
    private TextView mTvPhone;
    private TextView mTvCode;
    private TextView mTvHowTo;
    private TextView mTvCinemaName;
    private TextView mTvCinemaAddress;
    private TextView mTvDistance;
    private TextView mTvPhoneFw;
    private LinearLayout mLlShop;
    private LinearLayout mLlPhoneFw;
    private ImageView mIvPhone;

    /**
     * Message codes passed from the Volley callbacks to mHandler; only ORDER_ID_SUCCESS and
     * ORDER_ID_FAIL have a case there.
     */
    private final int ORDER_ID_SUCCESS = 0;
    private final int ORDER_ID_FAIL = 1;
    private final int ORDER_ID_ERROR = 2;
    private final int QR_WIDTH = 800;
    private final int QR_HEIGHT = 800;

    /**
     * Set from the "order_id" argument in initData and sent with every query, including the one
     * that token repeats.
     */
    private String mOrderId;
    private AppConfig mConfig;
    /**
     * Stays null until mHandler receives ORDER_ID_SUCCESS; initSource and three of the click
     * listeners test it for null before use.
     */
    private Order mOrder;
    /**
     * Image loader and display settings built by initImage; both must exist before initSource
     * displays the cover.
     */
    private FinalBitmap fb;
    private BitmapDisplayConfig config;
    /**
     * Current position read as floats from the "city" preferences and widened to double; each is 0
     * when nothing is stored.
     */
    private double mLat;
    private double mLng;
    private PhoneDialog mPhoneDialog;
    private ImageView mTvImageCode;
    private LinearLayout mLl;

    /**
     * Stores the id under "order_id", the same key initData reads back with getArguments.
     */
    public static BaseFragment newInstance( String orderId) {
        BaseFragment fragment = new BuyTicketDetailFragment();
        Bundle args=new Bundle();
        args.putString("order_id",orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initComponent() {
        // Binds the views from ticket_detail_fragment; initData and setListener use these fields,
        // so this has to run before them.
        mTvName= (TextView) getView().findViewById(R.id.tv_name);
        mTvNum= (TextView) getView().findViewById(R.id.tv_num);
        mMovieIcon= (ImageView) getView().findViewById(R.id.movie_icon);
        mTvDate= (TextView) getView().findViewById(R.id.tv_date);
        mTvShop= (TextView) getView().findViewById(R.id.tv_shop);
        mTvRoom= (TextView) getView().findViewById(R.id.tv_room);
        mTvSeat= (TextView) getView().findViewById(R.id.tv_seat);
        mTvSale= (TextView) getView().findViewById(R.id.tv_sale);
        mTvOrderno= (TextView) getView().findViewById(R.id.tv_orderno);
        mBtBackOrder= (TextView) getView().findViewById(R.id.bt_back_order);
        mTvPhone= (TextView) getView().findViewById(R.id.tv_phone);
        mTvCode= (TextView) getView().findViewById(R.id.tv_code);
        mTvHowTo= (TextView) getView().findViewById(R.id.tv_how_to);
        mTvCinemaName= (TextView) getView().findViewById(R.id.tv_cinema_name);
        mTvCinemaAddress= (TextView) getView().findViewById(R.id.tv_cinema_address);
        mTvDistance= (TextView) getView().findViewById(R.id.tv_distance);
        mTvPhoneFw= (TextView) getView().findViewById(R.id.tv_phone_fw);
        mLlShop= (LinearLayout) getView().findViewById(R.id.ll_shop);
        mLlPhoneFw= (LinearLayout) getView().findViewById(R.id.ll_phone_fw);
        mTvImageCode= (ImageView) getView().findViewById(R.id.tv_image_code);
        mIvPhone= (ImageView) getView().findViewById(R.id.iv_phone);
        mLl= (LinearLayout) getView().findViewById(R.id.ll);
    }

    @Override
    public void initData() {
        showNavBar();
        // Runs before query so that fb and config are ready when the reply reaches initSource.
        initImage();
        mConfig=AppConfig.getAppConfig(getContext());
        SharedPreferences city = getContext().getSharedPreferences("city", 0);
        // getFloat returns 0 when no location is saved, so the distance is then measured from
        // latitude 0, longitude 0.
        mLng = city.getFloat("lng", 0);
        mLat = city.getFloat("lat", 0);
        mOrderId=getArguments().getString("order_id");

        query();

    }

    /**
     * Loading starts here and ends in every branch except token renewal, which keeps the indicator
     * up until the repeated query finishes or the renewal fails.
     */
    public void query( ) {
        startLoading();
        String token= mConfig.getToken();
        String token_id= mConfig.getToken_id();
        // Base parameters from AppInterface.getParams, plus the token pair stored in AppConfig and
        // the order id.
        Map<String,String>params= AppInterface.getParams();
        params.put("token_id",token_id);
        params.put("token",token);
        params.put("order_id", mOrderId);
        // The anonymous TypeToken subclass keeps the generic type BaseResponse<Order> at runtime,
        // so the reply can be parsed into an Order.
        Type type =new TypeToken<BaseResponse<Order>>(){}.getType();
        // The request is kept in mQueryRequest, a field inherited from the base class.
        mQueryRequest = SethVolleyUtils.post(
                AppInterface.orderGet(),
                params,
                type,
                new Response.Listener<BaseResponse<Order>>() {
                    @Override
                    public void onResponse(BaseResponse<Order> response) {
                        if(response.isSuccessed()){
                            Message msg =new Message();
                            msg.obj = response.getData();
                            msg.what = ORDER_ID_SUCCESS;
                            mHandler.sendMessage(msg);
                            endLoading();
                        }else if(response.getRet_code().equals("40013")||response.getRet_code().equals("40010")||response.getRet_code().equals("40011")){
                            token();
                        }
                        else{
                            Message msg =new Message();
                            msg.obj  = response.getRet_message();
                            msg.what = ORDER_ID_FAIL;
                            mHandler.sendMessage(msg);
                            endLoading();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // mHandler has no case for ORDER_ID_ERROR, so a network failure shows no
                        // message; it only ends loading.
                        mHandler.sendEmptyMessage(ORDER_ID_ERROR);
                        endLoading();
                    }
                });
    }    final Handler mHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // On success it stores the order and fills the views; on failure it shows the server's
            // ret message as a toast.
            switch (msg.what) {
                case ORDER_ID_SUCCESS:
                    mOrder=(Order)msg.obj;
                    initSource();
                    break;
                case ORDER_ID_FAIL:
                    Utils.showToast((String) msg.obj);
                    break;

            }
            // Returning false from the callback lets the Handler's own handleMessage run
            // afterwards as well.
            return false;
        }
    });

    // Shows the ticket code image, or hides its container when there is none
    Handler mHanlder=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 10) {
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap != null) {
                    mLl.setVisibility(View.VISIBLE);
                    mTvImageCode.setImageBitmap(bitmap);
                } else {
                    mLl.setVisibility(View.GONE);
                }
            }
            return false;
        }
    });

    /**
     * Fills every view from mOrder and does nothing while mOrder is null.
     */
    private void initSource() {
        if(mOrder!=null){
            mTvName.setText(mOrder.getMovie_title());
            // The ticket count is the number of seat strings, so three seats give "3张".
            mTvNum.setText(mOrder.getSeats().size()+"张");
            fb.display(mMovieIcon,mOrder.getMovie_cover(),config);
            mTvDate.setText(mOrder.getPlan_date());
            mTvShop.setText(mOrder.getCinema_name());
            mTvRoom.setText(mOrder.getHall_name());
            // Joins the seats with "|": seats A1 and A2 first give "A1|A2|", and the trailing bar
            // is removed below, leaving "A1|A2".
            StringBuffer sb=new StringBuffer();
            for (String seat : mOrder.getSeats()) {
                sb.append(seat).append("|");
            }
            // Relies on the order holding at least one seat; with none the buffer is empty and
            // deleteCharAt(-1) throws StringIndexOutOfBoundsException.
            sb.deleteCharAt(sb.length()-1);
            mTvSeat.setText(sb.toString());
            mTvOrderno.setText("订单号:"+mOrder.getOrder_no());
            mTvPhone.setText("手机号:"+mOrder.getMobile());
            mTvCode.setText("验证码:"+mOrder.getTicket_pin()  ) ;
            mTvHowTo.setText(mOrder.getHow_to());
            mTvCinemaName.setText(mOrder.getCinema_name());
            mTvCinemaAddress.setText(mOrder.getCinema_addr());
            LatLng nowLocation=new LatLng(mLat,mLng);
            // The cinema coordinates arrive as strings and are parsed with Float.valueOf, which
            // throws NumberFormatException when either one is not a number.
            LatLng cinemaLocation=new LatLng(Float.valueOf(mOrder.getCinema_lat()),Float.valueOf(mOrder.getCinema_lng()));
            mTvDistance.setText( CommonUtil.getDistance(nowLocation,cinemaLocation)+"km");
            mTvPhoneFw.setText(mOrder.getApp_service_number());
            // The back-order button is shown only when the status string equals "5"; any other
            // status hides it.
            if(mOrder.getStatus().equals(String.valueOf(5))){
                mBtBackOrder.setVisibility(View.VISIBLE);
            }else{
                mBtBackOrder.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Configures FinalBitmap with an empty Animation and a decode size of half the screen width on
     * both sides, so covers on a 1080-pixel-wide screen decode at 540 by 540.
     */
    public void initImage(){
        fb = FinalBitmap.create(getContext()); // 初始化FinalBitmap模块
        config=new BitmapDisplayConfig();
        config.setAnimation(new Animation() {

        });
        config.setAnimationType(0);
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        // width / 2 is already integer division, so floor leaves it unchanged; for example, 1081
        // becomes 540.
        width = (int) Math.floor(width / 2);
        config.setBitmapHeight(width);
        config.setBitmapWidth(width);
    }
    @Override

    public void setListener() {

        mBtBackOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment( BackOrderFragment.newInstance(mOrder.getId(),0));
            }
        });
        // The BaseCinema is filled from the order, but only its cinema id is passed to
        // CinemaFilmDetailDetailFragment.
        mLlShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOrder == null) return;
                BaseCinema cinema=new BaseCinema();
                cinema.setName(mOrder.getCinema_name());
                cinema.setLat(mOrder.getCinema_lat());
                cinema.setLng(mOrder.getCinema_lng());
                cinema.setAddr(mOrder.getCinema_addr());
                cinema.setTel(mOrder.getCinema_tel());
                cinema.setCinema_id(mOrder.getCinema_id());
                startFragment(CinemaFilmDetailDetailFragment.newInstance(cinema.getCinema_id()));
            }
        });
        // Both phone listeners open a PhoneDialog only when Utils.isNotNull accepts the number:
        // iv_phone uses the cinema telephone and ll_phone_fw uses the app service number.
        mIvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOrder == null) return;
                if (Utils.isNotNull(mOrder.getCinema_tel())) {
                    mPhoneDialog = new PhoneDialog(BuyTicketDetailFragment.this, mOrder.getCinema_tel());
                    mPhoneDialog.show();
                }
            }
        });
        mLlPhoneFw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOrder == null) return;
                if (Utils.isNotNull(mOrder.getApp_service_number())) {
                    mPhoneDialog = new PhoneDialog(BuyTicketDetailFragment.this, mOrder.getApp_service_number());
                    mPhoneDialog.show();
                }
            }
        });
    }

    /**
     * Asks pubInit for a new token pair, sending stamp, sign, client version, device id and OS. On
     * success it saves the pair and reruns query; otherwise it sends ORDER_ID_FAIL or
     * ORDER_ID_ERROR to mHandler and ends loading.
     */
    public void token(){
        String stamp= CommonUtil.getStamp();
        String sign= CommonUtil.getSign();
        String client_ver= DeviceUtils.getVersionName(getContext());
        String device_imei=DeviceUtils.getDeviceID(getContext());
        String passport= mConfig.getPassort();
        Map<String,String> params=new HashMap<String, String>();
        params.put("app_key",AppInterface.APP_KEY);
        params.put("stamp",stamp);
        params.put("sign",sign );
        params.put("client_ver",client_ver);
        params.put("device_imei",device_imei);
        params.put("device_os",AppInterface.DEVICE_OS);
        // Falls back to AppInterface.MEMBER_PASSPORT when no member passport is stored.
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
                        if(response.isSuccessed()){
                            // Both values are saved before query runs, because query reads the
                            // token and token_id back from mConfig.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            query();
                        }else{
                            Message msg =new Message();
                            msg.obj  = response.getRet_message();
                            msg.what = ORDER_ID_FAIL;
                            mHandler.sendMessage(msg);
                            endLoading();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mHandler.sendEmptyMessage(ORDER_ID_ERROR);
                        endLoading();
                    }
                });
    }
    @Override
    public int getContentViewResource() {
        return R.layout.ticket_detail_fragment;
    }

    @Override
    public String getNavTitle() {
        return "选座票详情";
    }

}

/*
 * Shows one cinema as a marker on a Baidu map, with a popup card holding its name, address and
 * phone. It is built either from a BaseCinema object or from a cinema id. initData reads both
 * arguments, and initSource uses the object if present, otherwise queries by id, otherwise closes.
 * A queried cinema comes back through mHandler, which stores it and calls initSource again, now
 * taking the object branch. The popup opens a phone dialog, the navigation icon opens a
 * DaoHangDialog, and a token refresh retries the query.
 */
package com.ralrilia.filmfly.film.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.dialog.DaoHangDialog;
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
 * 影院地址
 */
public class CinemaFilmMapFragment extends BaseQFragment {
    // 地图相关
    private MapView mMap;
    /**
     * Taken from the MapView in initData; setListener uses it as well, so it depends on initData
     * having run first.
     */
    private BaiduMap mBaiduMap;
    /**
     * Created in initOverlay and recycled in onDestroy.
     */
    private BitmapDescriptor mIcon;
    private InfoWindow mInfoWindow;
    private Marker mMarker;
    /**
     * Cinema position, set in initSource and reused for the marker and for every info window.
     */
    private LatLng ptCenter;
    // UI相关
    private LinearLayout mBtnBack;
    private TextView mTitle;
    private TextView mName, mAddress, mPhone;
    private ImageView mPic, mDaoHang;
    private AppConfig mConfig;
    private BaseCinema mBaseCinema;
    /**
     * Popup view inflated in initOverlay; each info window is rendered from it as a bitmap.
     */
    private View view;
    /**
     * Created in initV with the popup's phone number; the info listener toggles it.
     */
    private PhoneDialog mPhoneDialog;
    private String mCinemaId;

    /**
     * Opens the map straight from a loaded cinema, so no request is made.
     */
    public static BaseFragment newInstance(BaseCinema baseCinema) {
        BaseFragment fragment = new CinemaFilmMapFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("cinema", baseCinema);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Opens the map from an id only; the cinema is then fetched by queryCinema.
     */
    public static BaseFragment newInstance(String cinema_id) {
        BaseFragment fragment = new CinemaFilmMapFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cinema_id",cinema_id);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void initComponent() {
        mMap = (MapView) getView().findViewById(R.id.map);
        mBtnBack = (LinearLayout)getView().findViewById(R.id.btn_back);
        mTitle=(TextView)getView().findViewById(R.id.title);
        mDaoHang=(ImageView)getView().findViewById(R.id.daohang);
    }

    @Override
    public void initData() {
        // Each factory sets only one of the two arguments, and the other reads back as null; a
        // failed cast is caught and leaves the fields unchanged.
        try {
            mBaseCinema = (BaseCinema) getArguments().getSerializable("cinema");
            mCinemaId=getArguments().getString("cinema_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        mConfig= AppConfig.getAppConfig(getContext());
        mBaiduMap = mMap.getMap();
        // initSource chooses its path from which argument was present.
        initSource();
    }

    /**
     * On success the cinema goes to mHandler; on codes 40013, 40010 or 40011 token() refreshes and
     * retries; otherwise the server message is shown.
     */
    public void queryCinema(String id){
        startLoading();
        String token=mConfig.getToken();
        String token_id=mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id",token_id);
        params.put("token",token);
        params.put("cinema_id",id);
        mQueryRequest = SethVolleyUtils.post(AppInterface.cinemaGet(),
                params, new TypeToken<BaseResponse<CinemaToken>>() {}.getType(),
                new Response.Listener<BaseResponse<CinemaToken>>() {
                    public void onResponse(BaseResponse<CinemaToken> response) {
                        if (response.isSuccessed()) {
                            Message message=new Message();
                            message.obj=response.getData().getCinema();
                            message.what=1;
                            mHandler.sendMessage(message);
                        }else if(response.getRet_code().equals("40013")||response.getRet_code().equals("40010")
                                ||response.getRet_code().equals("40011")){
                            token();
                        }else {
                            Utils.showToast(response.getRet_message());
                        }
                        // Runs for every parsed reply, so the retry started by token() begins its
                        // own loading.
                        endLoading();
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // Errors only end loading.
                        endLoading();
                    }
                });
    }

    private void initSource() {
        if(mBaseCinema!=null){
            mTitle.setText(Utils.isNotNull(mBaseCinema.getName())?mBaseCinema.getName():"");
            // Lat and lng are strings parsed with Float.valueOf, and a value that is not a number
            // throws here; the map then centers on the point at zoom 16.
            ptCenter = new LatLng(Float.valueOf(mBaseCinema.getLat()),Float.valueOf(mBaseCinema.getLng()));
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(ptCenter, 16f));
            initOverlay();
        }else {
            if(!TextUtils.isEmpty(mCinemaId)){
                queryCinema(mCinemaId);
            }else {
                // With neither argument given there is nothing to show, so the fragment closes.
                finish(this);
            }

        }
    }

    public void initOverlay() {
        mIcon = BitmapDescriptorFactory.fromResource(R.drawable.address_big_map);
        // The single cinema marker gets zIndex 9 and a drop animation; the returned overlay is
        // kept so the click listener can match it.
        MarkerOptions ooA = new MarkerOptions().position(ptCenter).icon(mIcon)
                .zIndex(9);
        ooA.animateType(MarkerOptions.MarkerAnimateType.drop);
        mMarker = (Marker) (mBaiduMap.addOverlay(ooA));
        // initV must run before the InfoWindow is made, because it fills the popup's texts and
        // creates mPhoneDialog, which the info listener uses.
        view = View.inflate(getContext(), R.layout.map_popular, null);
        initV(view);
        // The popup is drawn from the view as a bitmap at ptCenter with a vertical offset of -70,
        // and info handles taps on it.
        mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(view),
                ptCenter, -70, info);
        mBaiduMap.showInfoWindow(mInfoWindow);
    }

    @Override
    public void setListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishFragment();
            }
        });
        mDaoHang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before a queried cinema arrives there are no coordinates to pass.
                if (mBaseCinema == null) {
                    return;
                }
                DaoHangDialog dialog=new DaoHangDialog(getContext(),mBaseCinema.getLat(),mBaseCinema.getLng());
                dialog.show();
            }
        });
        // Only the cinema marker reopens the popup, rebuilt from the same view and point;
        // returning true consumes every marker tap.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                if (marker == mMarker) {
                    mInfoWindow = new InfoWindow(
                            BitmapDescriptorFactory.fromView(view), ptCenter,
                            -70, info);
                    mBaiduMap.showInfoWindow(mInfoWindow);
                }

                return true;
            }
        });
    }

    private InfoWindow.OnInfoWindowClickListener info = new InfoWindow.OnInfoWindowClickListener() {

        @Override
        public void onInfoWindowClick() {
            // Taps on the popup alternate: while the dialog is showing the popup hides, otherwise
            // the dialog opens.
            if (mPhoneDialog.isShowing()) {
                mBaiduMap.hideInfoWindow();
            } else {
                mPhoneDialog.show();
            }
        }
    };

    public void initV(View view) {
        mName = (TextView) view.findViewById(R.id.name);
        mAddress = (TextView) view.findViewById(R.id.address);
        mPhone = (TextView) view.findViewById(R.id.phone);
        mPic = (ImageView) view.findViewById(R.id.pic);
        // mBaseCinema is non-null here, since initV is reached only from initOverlay, which runs
        // after initSource has checked it.
        mName.setText(mBaseCinema.getName());
        mAddress.setText(mBaseCinema.getAddr());
        mPhone.setText(mBaseCinema.getTel());
        mPhoneDialog = new PhoneDialog(this,mPhone.getText().toString().trim());
    }

    @Override
    public void onResume() {
        // The Baidu MapView is told of resume, pause and destroy so that it follows the fragment's
        // lifecycle.
        mMap.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mMap.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mMap.onDestroy();
        // 图标只在覆盖物创建后才存在
        if (mIcon != null) {
            mIcon.recycle();
        }
        super.onDestroy();
    }
    /****************************************更新Token**************************************************************/
    public void token(){
        // Builds signed init parameters and falls back to AppInterface.MEMBER_PASSPORT when no
        // passport is stored.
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
        if(Utils.isNotNull(member_passport)){
            params.put("member_passport",member_passport);
        }else {
            params.put("member_passport",AppInterface.MEMBER_PASSPORT);
        }

        SethVolleyUtils.post(AppInterface.pubInit(),
                params, new TypeToken<BaseResponse<RToken>>() {}.getType(),
                new Response.Listener<BaseResponse<RToken>>() {
                    public void onResponse(BaseResponse<RToken> response) {
                        if (response.isSuccessed()) {
                            // The new token pair is saved before the retry, so queryCinema reads
                            // it.
                            mConfig.setToken(response.getData().getToken().getToken());
                            mConfig.setToken_id(response.getData().getToken().getToken_id());
                            // mCinemaId is non-empty here, because token() is reached only from
                            // queryCinema, which initSource calls only after checking the id.
                            queryCinema(mCinemaId);
                        }
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        Utils.showToast("更新Token失败");
                    }
                });
    }
    /****************************************UI设置**************************************************************/
    @Override
    public int getContentViewResource() {
        return R.layout.cinema_film_map_fragment;
    }

    @Override
    public String getNavTitle() {
        return "";
    }
    /**
     * A what 1 message carries the fetched cinema; initSource then finds mBaseCinema set and draws
     * the map.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                mBaseCinema = (BaseCinema) msg.obj;
                initSource();
            }
            return false;
        }
    });
}

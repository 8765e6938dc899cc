/*
 * Sends a prepared WeChat payment request through the WeChat SDK. The constructor stores the
 * payment info, records its appid in CommonUtil.APPID, creates and registers the API object, and
 * shows a toast if WeChat is missing or too old. pay then copies the fields of PaymentInfo into a
 * PayReq and sends it.
 */
package com.ralrilia.filmfly.film.alipay;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.film.entity.PaymentInfo;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付类
 */
public class WxPayActivity {
    /**
     * Static, so each new instance replaces the API object that every instance uses in pay.
     */
    private static IWXAPI mApi;
    private BaseFragment mFragment;
    private PaymentInfo mInfo;
    private String mOrderId;
    private int mType;

    public WxPayActivity(BaseFragment fragment, PaymentInfo info, String orderId){
        mFragment = fragment;
        mInfo = info;
        mOrderId = orderId;

        CommonUtil.APPID = mInfo.getAppid();
        mApi = WXAPIFactory.createWXAPI(mFragment.getContext(),mInfo.getAppid());
        mApi.registerApp(CommonUtil.APPID);
        if (!mApi.isWXAppSupportAPI()) {
            Utils.showToast("当前版本不支持支付功能");
            return;
        }
        if (!mApi.isWXAppInstalled()){
            Utils.showToast("微信客户端未安装，请确认");
            return;
        }
    }

    public void pay(){
        PayReq req = new PayReq();
        req.appId = mInfo.getAppid();
        req.partnerId = mInfo.getPartnerid();
        req.prepayId = mInfo.getPrepayid();
        req.nonceStr = mInfo.getNoncestr();
        req.timeStamp = mInfo.getTimestamp();
        req.packageValue = mInfo.getPack();
        // The signature arrives ready-made in PaymentInfo; nothing here computes or checks it.
        req.sign = mInfo.getSign();
        mApi.sendReq(req);
    }

    /**
     * Check whether the wechat app is installed and supports the api.
     *
     * @param api WXApi
     * @return true for install and supported, otherwise false.
     */
    public static boolean isWXAppInstalledAndSupported(IWXAPI api) {
        // && short-circuits, so support is queried only when WeChat is installed.
        return api.isWXAppInstalled() && api.isWXAppSupportAPI();
    }
}

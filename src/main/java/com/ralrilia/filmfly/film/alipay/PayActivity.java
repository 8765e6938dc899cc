/*
 * Runs an Alipay payment and reacts to its result inside a fragment. pay starts a worker thread
 * that builds the order string from PaymentInfo with getOrderInfo, signs it with the private key
 * through sign, URL-encodes the signature, appends it and getSignType, and waits on PayTask.pay.
 * The raw result goes back as an SDK_PAY_FLAG message to mHandler. The handler parses it with
 * PayResult, ends the fragment's loading state and shows a toast. On success it also chooses
 * navigation and event posts by mType.
 */
package com.ralrilia.filmfly.film.alipay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.alipay.sdk.app.PayTask;
import com.ralrilia.filmfly.film.activity.OrderPayFragment;
import com.ralrilia.filmfly.film.activity.ReChargeFragment;
import com.ralrilia.filmfly.film.activity.TakeTickerFragment;
import com.ralrilia.filmfly.film.activity.TuanOrderPayFragment;
import com.ralrilia.filmfly.film.entity.PaymentInfo;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.MyAccountFragment;
import com.ralrilia.filmfly.my.activity.MyMovieCardInfoFragment;
import com.ralrilia.filmfly.my.activity.TuanTickerDetailFragment;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 支付类
 */
public class PayActivity {
    private PaymentInfo mInfo;
    private BaseFragment mFragment;
    private String mOrderNum;
    //订单总金额
    private String mAmount;

    private Boolean fromOrderComfirm = true;
    private String mOrderId;
    /**
     * Selects what happens after a successful payment. 7 opens TakeTickerFragment. 8, 13, 15 and
     * 16 post a recharge event. 14 opens TuanTickerDetailFragment. Any other value shows only the
     * success toast.
     */
    private int mType;
    private static final int SDK_PAY_FLAG = 1;

    public PayActivity(BaseFragment fragment, PaymentInfo info, String orderID, int type) {
        mFragment = fragment;
        this.mInfo = info;
        this.mType = type;
        this.mOrderId = orderID;
    }

    /**
     * Created without a Looper argument, so the Handler binds to the Looper of the thread that
     * constructs this object; that thread must have one, and the callback then runs there instead
     * of on the payment thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the raw result string that PayTask.pay returned on the worker
                    // thread.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息

                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    mFragment.endLoading();
                    // Loading ends before any branch, so it ends for every status;
                    // TextUtils.equals returns false for a null status, which falls through to the
                    // failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Utils.showToast("支付成功");
                        // For 7 the ticket page for mOrderId is started first, and finish is
                        // called afterwards with OrderPayFragment and MainFragment.
                        if(mType == 7){
                            mFragment.startFragment(TakeTickerFragment.newInstance(mOrderId));
                            mFragment.finish(OrderPayFragment.class, MainFragment.class);
                        }else if((mType == 8) || (mType == 13)
                                || (mType == 15) || (mType == 16)){
                            // Shown right after the success toast, so the recharge types display
                            // both messages.
                            Utils.showToast("充值成功");
                            // Each recharge branch posts EventMsg code 3 with recharge_type set to
                            // mType; 13, 15 and 16 also carry fee from getTotal_fee, and the
                            // branches differ only in the second class passed to the first finish
                            // call.
                            if(mType == 8) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("recharge_type", 8);
                                EventMsg msg1 = new EventMsg(3,bundle);
                                EventBus.getDefault().post(msg1);
                                mFragment.finish(ReChargeFragment.class,MyAccountFragment.class);
                                mFragment.finish(ReChargeFragment.class,ReChargeFragment.class);
                            }else if(mType == 13){
                                Bundle bundle = new Bundle();
                                bundle.putInt("recharge_type", 13);
                                bundle.putString("fee", mInfo.getTotal_fee());
                                EventMsg msg1 = new EventMsg(3, bundle);
                                EventBus.getDefault().post(msg1);
                                mFragment.finish(ReChargeFragment.class, OrderPayFragment.class);
                                mFragment.finish(ReChargeFragment.class, ReChargeFragment.class);
                            } else if (mType == 15) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("recharge_type", 15);
                                bundle.putString("fee", mInfo.getTotal_fee());
                                EventMsg msg1 = new EventMsg(3, bundle);
                                EventBus.getDefault().post(msg1);
                                mFragment.finish(ReChargeFragment.class, TuanOrderPayFragment.class);
                                mFragment.finish(ReChargeFragment.class, ReChargeFragment.class);
                            } else if (mType == 16) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("recharge_type", 16);
                                bundle.putString("fee", mInfo.getTotal_fee());
                                EventMsg msg1 = new EventMsg(3, bundle);
                                EventBus.getDefault().post(msg1);
                                mFragment.finish(ReChargeFragment.class, MyMovieCardInfoFragment.class);
                                mFragment.finish(ReChargeFragment.class, ReChargeFragment.class);
                            }
                        } else if(mType == 14) {
                            // Type 14 follows the same order as 7: start the detail page for
                            // mOrderId first, then call finish twice.
                            mFragment.startFragment(TuanTickerDetailFragment.newInstance(mOrderId));
                            mFragment.finish(TuanOrderPayFragment.class, MainFragment.class);
                            mFragment.finish(ReChargeFragment.class, ReChargeFragment.class);
                        }

                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Utils.showToast("支付结果确认中");
                        } else {
                            // 其他值就可以判断为支付失败
                            Utils.showToast("支付失败");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Returns at once; the outcome arrives later through mHandler, so callers cannot read it from
     * this method.
     */
    public void pay() {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                String orderInfo = getOrderInfo();
                // 对订单做RSA 签名
                String sign = sign(orderInfo);
                // UTF-8 is always supported, so the catch is not expected to run; if it did, sign
                // would stay unencoded in payInfo.
                try {
                    // 仅需对sign 做URL编码
                    sign = URLEncoder.encode(sign, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // 完整的符合支付宝参数规范的订单信息
                final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

                // PayTask.pay does not return until the Alipay flow ends, which is why the whole
                // runnable runs off the calling thread.
                PayTask alipay = new PayTask(mFragment.getActivity());
                // 调用pay 方法获取支付结果
                String result = alipay.pay(payInfo, false);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * create the order info. 创建订单信息
     */
    public String getOrderInfo() {
        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + mInfo.getPartner() + "\"";

        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + mInfo.getSeller_id() + "\"";

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + mInfo.getOut_trade_no() + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + mInfo.getSubject() + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + mInfo.getBody() + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + mInfo.getTotal_fee() + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + mInfo.getNotify_url() + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // 设置未付款交易的超时时间，30分钟
        orderInfo += "&it_b_pay=\"30m\"";

        // Each value is wrapped in double quotes without escaping, and a null getter appears as
        // the text null; for example partner P and fee 0.01 give a string starting
        // partner="P"&seller_id= and containing total_fee="0.01".
        return orderInfo;
    }

    /**
     * sign the order info. 对订单信息进行签名
     */
    public String sign(String content) {
        // The exact string from getOrderInfo must be signed, since pay appends this signature to
        // that same string, changed only by URL encoding.
        return SignUtils.sign(content, mInfo.getPrivate_key());
    }

    /**
     * get the sign type we use. 获取签名方式
     *
     */
    public String getSignType() {
        // Appended last, after the sign pair, completing payInfo.
        return "sign_type=\"RSA\"";
    }
}

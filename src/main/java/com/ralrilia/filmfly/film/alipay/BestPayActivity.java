/*
 * Fills a Hashtable of order parameters for the BestPay plugin, signs it, and hands it to
 * Plugin.pay together with the caller's Context. The constructor only stores the fragment, payment
 * info, order id and type. pay reads none of them and builds each entry from literals, the clock
 * and the computed signature.
 */
package com.ralrilia.filmfly.film.alipay;

import android.content.Context;

import cn.com.dordaren.base.activity.BaseFragment;

import com.bestpay.plugin.Plugin;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.film.entity.PaymentInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class BestPayActivity {
    private PaymentInfo mInfo;
    private BaseFragment mFragment;
    private String mOrderId;
    private int mType;
    private final int ORDER_FAIL = -1;
    private final int ORDER_SUCCESS = 0;

    private boolean mNeedOrder = true;
    public BestPayActivity(BaseFragment fragment, PaymentInfo info, String mOrderId, int type) {
        mFragment = fragment;
        this.mInfo = info;
        this.mType = type;
        this.mOrderId = mOrderId;
    }


    public void pay(final Context mContext) {
        Hashtable<String, String> contentHt = new Hashtable<String, String>();
        contentHt.put("MERCHANTID", "000000");
        contentHt.put("SUBMERCHANTID", "");
        contentHt.put("MERCHANTPWD", "<MERCHANT_PASSWORD>");
        // The sequence number is the current time in milliseconds, so calls made in different
        // milliseconds get different values.
        contentHt.put("ORDERSEQ", String.valueOf(System.currentTimeMillis()));//流水号不重复
        contentHt.put("ORDERAMOUNT", "0.01");
        contentHt.put("PRODUCTAMOUNT", "0.01");
        contentHt.put("ACCOUNTID", "0.00");
        SimpleDateFormat simplefomart = new SimpleDateFormat("yyyyMMddhhmmss");
        // 60 * 60 * 24 * 1000 = 86,400,000 ms, one day after now; the product fits in an int, so
        // it does not overflow before being added to the long.
        Date date = new Date(System.currentTimeMillis() + 60 * 60 * 24 * 1000);// 订单有效期，24小时
        contentHt.put("ORDERVALIDITYTIME", simplefomart.format(date));
        contentHt.put("PRODUCTDESC", "TEST");
        contentHt.put("CUSTOMERID", "01");
        contentHt.put("CURTYPE", "RMB");
        contentHt.put("BACKMERCHANTURL", "www.sina.com");
        contentHt.put("BUSITYPE", "1");
        // The signature is computed from the table as filled up to this point, so any entry put
        // after this line is not part of its input.
        contentHt.put("MAC", CommonUtil.getBestPaySignValue(contentHt));
        if (mNeedOrder) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                }
            }).start();
        }
        Plugin.pay(mContext, contentHt);

    }
}

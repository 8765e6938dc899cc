package com.ralrilia.filmfly.wxapi;

/**
 * 微信支付回调类: WeChat answers a payment through this activity of the app's wxapi package; the
 * answer goes on to the pay screens as WXEntryActivity's does.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}

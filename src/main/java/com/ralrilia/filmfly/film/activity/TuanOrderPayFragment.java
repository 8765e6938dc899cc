/*
 * Runs the payment screen for a group-buy order. On start it fetches the order's payment options
 * and fills in the total, the wallet balance, the voucher count and the third-party pay methods.
 * The user can then combine a voucher with either the balance or one pay method and submit.
 * Network callbacks do not touch views; they post Message objects to mHandler, which updates the
 * UI, moves to other fragments or starts a payment flow. Requests rejected with one of three
 * return codes go through token(), which stores a fresh token and repeats the request. Cancelling
 * the order, whether confirmed by the user or fired by the countdown, closes the screen when the
 * server accepts it.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.dialog.TuanOfOrderPayDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.film.alipay.PayActivity;
import com.ralrilia.filmfly.film.alipay.WxPayActivity;
import com.ralrilia.filmfly.film.entity.Card;
import com.ralrilia.filmfly.film.entity.OrderOptionToken;
import com.ralrilia.filmfly.film.entity.OrderToken;
import com.ralrilia.filmfly.film.entity.ThirdPay;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.ReChargeSureFragment;
import com.ralrilia.filmfly.my.activity.TuanTickerDetailFragment;
import com.ralrilia.filmfly.my.adapter.ThirdPayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:团购的订单支付
 */
public class TuanOrderPayFragment extends BaseQFragmentEventBus {
  /**
   * Message codes read by the one switch in mHandler, together with GET_SMS and TIME, so all ten
   * values must stay distinct.
   */
  private final int TUAN_SUCCESS = 0;
  private final int TUAN_FAIL = 1;
  private final int TUAN_ERROR = 2;
  private final int ORDER_SUCCESS = 3;
  private final int ORDER_FAIL = 4;
  private final int ORDER_ERROR = 5;
  private final int ORDER_CANCEL_SUCCESS = 6;
  private final int ORDER_CANCEL_FAIL = 7;
  /**
   * GET_SMS starts the countdown thread; TIME is posted by that thread once per second.
   */
  private static final int GET_SMS = 1002;
  private static final int TIME = 1000;
  private OrderOptionToken mToken;
  /**
   * Read from the fragment arguments in initData, then replaced by the order id in the option
   * response inside initSS.
   */
  private String mOrderId;
  private MyListView mLvOption;
  private List<ThirdPay> mPayList;
  private ThirdPayAdapter mThirdAdapter;
  private BitmapDisplayConfig config;
  private FinalBitmap fb;
  private List<Card> mCardList = new ArrayList<>();
  private LinearLayout mBtnBack;
  // 取消订单类型   1 点击退出按钮   0 付款超时
  private int mORDER_CANCEL_TYPE = 0;
  private TextView mTvAllmoney, mTvMoney, mTvRe;
  /**
   * Amount left to pay after the voucher; set to the total in initSS and recomputed by rectPrice
   * when a voucher result arrives.
   */
  double mPrice = 0;
  private double mAllPrice;
  private TextView mTvDyk, mTvDykMoney, mTvDykSale;
  private AppConfig mConfig;
  private LinearLayout mLlYe, mLlDykUse;
  private ImageView mIvYe;
  private CheckBox mCbYe;
  /**
   * mType is sent as payType: it is 0 when the balance is chosen or a row is deselected, and in
   * TUAN_SUCCESS 2 and 3 pick the two app payment flows while other values open the bank page.
   * Count_Num is the number of seconds left, decremented by the countdown thread.
   */
  private int mType, Count_Num;
  /**
   * Volatile because it is set on the main thread and read in the worker loop of timeRunable.
   */
  private volatile boolean mTimerStopped;// 倒计时是否已停止
  private TextView mTvTime;
  private Button mBtPay;
  /**
   * Voucher value from the picker result; null until a voucher is chosen, and each reader treats
   * null as "0".
   */
  private String mChoicePrice;
  /**
   * "0" means an SMS code must be entered before paying; replaced by getVerified() from each
   * option or pay response.
   */
  private String mStatus = "0";
  private String mCardId;
  private String mMessage = "";
  private TuanOfOrderPayDialog mDialog;
  /**
   * Set to true whenever a row or the balance becomes selected, and set to false when the
   * selection is toggled off.
   */
  private boolean mFlag;
  /**
   * Title of the chosen pay row, passed to BankPayFragment when neither app flow applies.
   */
  private String mBankName="";//银行支付的银行名称
  private int mCardType=0;

  /**
   * Stores the id under "order_id", the key initData reads back.
   */
  public static BaseFragment newInstance(String id) {
    BaseFragment frag = new TuanOrderPayFragment();
    Bundle args = new Bundle();
    args.putString("order_id", id);
    frag.setArguments(args);
    return frag;
  }

  /**
   * initData and setListener use these fields, so they depend on this binding having run first.
   */
  @Override
  public void initComponent() {
    mTvDyk = (TextView) getView().findViewById(R.id.tv_dyk);
    mTvDykMoney = (TextView) getView().findViewById(R.id.tv_dyk_money);
    mTvDykSale = (TextView) getView().findViewById(R.id.tv_dyk_sale);
    mTvAllmoney = (TextView) getView().findViewById(R.id.tv_allmoney);
    mTvMoney = (TextView) getView().findViewById(R.id.tv_money);
    mTvRe = (TextView) getView().findViewById(R.id.tv_re);
    mLlDykUse = (LinearLayout) getView().findViewById(R.id.ll_dyk_use);
    mLlYe = (LinearLayout) getView().findViewById(R.id.ll_ye);
    mIvYe = (ImageView) getView().findViewById(R.id.iv_ye);
    mCbYe = (CheckBox) getView().findViewById(R.id.cb_ye);
    mLvOption = (MyListView) getView().findViewById(R.id.lv_option);
    mBtPay = (Button) getView().findViewById(R.id.bt_pay);
    mBtnBack = (LinearLayout) getView().findViewById(R.id.btn_back);
    mTvTime = (TextView) getView().findViewById(R.id.tv_time);
  }

  /**
   * Sets up the loader for the balance icon, with a square size of half the screen width in whole
   * pixels, for example 540 for a width of 1080 or 1081.
   */
  private void initImage() {
    fb = FinalBitmap.create(getContext());
    fb.configLoadfailImage(R.drawable.loading_z);
    fb.configLoadingImage(R.drawable.loading_z);
    config = new BitmapDisplayConfig();
    // 自定义显示动画
    config.setAnimation(new Animation() {
    });
    config.setAnimationType(0);
    // 设置图片的宽高
    int size = (int) Math.floor(getResources().getDisplayMetrics().widthPixels / 2);
    config.setBitmapHeight(size);
    config.setBitmapWidth(size);
  }

  /**
   * Prepares the loader and config, reads the order id, attaches the adapter to an empty list,
   * then starts the option request.
   */
  @Override
  public void initData() {
    initImage();
    mConfig = AppConfig.getAppConfig(getContext());
    mOrderId = getArguments().getString("order_id");
    //支付方式数组
    mPayList = new ArrayList<>();
    // The adapter keeps this same list object, so initSS clears and refills mPayList instead of
    // replacing it.
    mThirdAdapter = new ThirdPayAdapter(this, mPayList);
    mLvOption.setAdapter(mThirdAdapter);
    //请求数据
    queryOrderOption();
  }

  /**
   * Posts token, token_id and order_id to the option endpoint. Each outcome reaches mHandler as
   * ORDER_SUCCESS, ORDER_FAIL or ORDER_ERROR, and those cases end the loading state started here.
   */
  private void queryOrderOption() {
    startLoading();
    String token = mConfig.getToken();
    String token_id = mConfig.getToken_id();
    Map<String, String> params = AppInterface.getParams();
    params.put("token_id", token_id);
    params.put("token", token);
    params.put("order_id", mOrderId);

    mQueryRequest = SethVolleyUtils.post(AppInterface.tuanOption(), params,
        new TypeToken<BaseResponse<OrderOptionToken>>() {
        }.getType(),
        new Response.Listener<BaseResponse<OrderOptionToken>>() {
          @Override
          public void onResponse(
              BaseResponse<OrderOptionToken> optionTokenBaseResponse) {
            if (optionTokenBaseResponse.isSuccessed()) {
              Message msg = new Message();
              msg.obj = optionTokenBaseResponse.getData();
              msg.what = ORDER_SUCCESS;
              mHandler.sendMessage(msg);
            } else {
              // These three return codes go to token(1), which saves a new token and calls this
              // method again; any other failure shows the server's message.
              if (optionTokenBaseResponse.getRet_code().equals("40013")
                  || optionTokenBaseResponse.getRet_code().equals("40010")
                  || optionTokenBaseResponse.getRet_code().equals("40011")) {
                token(1);
              } else {
                Message msg = new Message();
                msg.obj = optionTokenBaseResponse.getRet_message();
                msg.what = ORDER_FAIL;
                mHandler.sendMessage(msg);
              }
            }
          }
        },
        new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {
            mHandler.sendEmptyMessage(ORDER_ERROR);
          }
        });
  }

  @Override public void setListener() {
    //点击抵用卡
    mTvDyk.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The picker only opens when the order has cards; its choice comes back to
        // onFragmentResult as resultCode 3002 with "price", "id" and "type" extras.
        if (mCardList.size() != 0) {
          startFragmentForResult(TuanCardFragment.newstance(mAllPrice,""), 20015);
        }
      }
    });
    //点击抵用券
    mLlDykUse.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (mCardList.size() != 0) {
          // Same picker as above, but it passes mCardId of the applied voucher, where the other
          // listener passes an empty string.
          startFragmentForResult(TuanCardFragment.newstance(mAllPrice,mCardId), 20015);
        }
      }
    });
    //listview点击效果 第三方支付
    mLvOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // With a voucher applied, the click is ignored when CommonUtil.MethodDoub holds for the
        // voucher value against the total. initSS uses the same comparison between balance and
        // total to show the balance checkbox.
        if (mLlDykUse.getVisibility() == View.VISIBLE) {
          if (CommonUtil.MethodDoub(
              Double.parseDouble(Utils.isNull(mChoicePrice) ? "0" : mChoicePrice),
              mAllPrice)) {
            return;
          }
        }

        //如果余额是被选中的 那么把余额的点击效果去掉
        if (mCbYe.isChecked()) {
          mCbYe.setChecked(false);
          mThirdAdapter.setGone(false);
        }

        // Clears every other row so that at most one row stays selected.
        for (int i = 0; i < mPayList.size(); i++) {
          if (i != position) {
            mThirdAdapter.isSelected.put(i, false);
          }
        }

        // A second click on the selected row deselects it and resets mType to 0. Selecting a row
        // parses its type string with Integer.valueOf, which throws on non-numeric text.
        if (mThirdAdapter.isSelected.get(position)) {
          mThirdAdapter.isSelected.put(position, false);
          mFlag = false;
          mType = 0;
        }
        else {
          mThirdAdapter.isSelected.put(position, true);
          mType = Integer.valueOf(mPayList.get(position).getType());
          mBankName=mPayList.get(position).getTitle();
          mFlag = true;
        }
        mThirdAdapter.notifyDataSetChanged();
      }
    });

    //用余额支付的点击效果
    mLlYe.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The checkbox is hidden when the last balance check decided the balance does not cover
        // the price, so the row does nothing then.
        if (mCbYe.getVisibility() == View.GONE) {
          return;
        }
        if (CommonUtil.MethodDoub(
            Double.parseDouble(Utils.isNull(mChoicePrice) ? "0" : mChoicePrice),
            mAllPrice)) {
          return;
        }
        // Unchecking leaves mType at 0 with no row selected.
        if (mCbYe.isChecked()) {
          mCbYe.setChecked(false);
          mFlag = false;
        }
        else {
          mCbYe.setChecked(true);
          mFlag = true;
          mType = 0;
          for (int i = 0; i < mPayList.size(); i++) {
            mThirdAdapter.isSelected.put(i, false);
          }
          mThirdAdapter.notifyDataSetChanged();

          // For example, a total of 50 and a voucher of "20" show "确认支付 ￥30.0元", since a double
          // prints with one decimal.
          double price = mAllPrice - Double.parseDouble(
              Utils.isNull(mChoicePrice) ? "0" : mChoicePrice);
          mBtPay.setText("确认支付 ￥" + price + "元");
        }
      }
    });

    mTvRe.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The value 15 matches the recharge_type that onEventMainThread checks when adding the
        // recharged fee to the balance.
        startFragment ( ReChargeSureFragment.newInstance(15,"") );
      }
    });

    mBtnBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        new AlertDialog(getContext()).builder().setMsg("确认取消支付吗?")
            .setPositiveButton("确认", new View.OnClickListener() {
              @Override public void onClick(View v) {
                // Type 1 makes a successful cancel return to MainFragment rather than to
                // TuanDetailFragment.
                mORDER_CANCEL_TYPE = 1;
                orderCancel();
              }
            }).setNegativeButton("取消", new View.OnClickListener() {
          @Override public void onClick(View v) {
          }
        }).show();
      }
    });

    //点击去支付的花样
    mBtPay.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // In SMS mode the dialog collects the code first; its OnText callback stores it in
        // mMessage, and orderPay sends it as veriCode.
        if (Utils.isNotNull(mStatus) && mStatus.equals("0")) {
          if (mDialog != null) {
            mDialog = null;
          }
          mDialog = new TuanOfOrderPayDialog(TuanOrderPayFragment.this);
          mDialog.show();
          mDialog.setOnClickListener(new TuanOfOrderPayDialog.OnClickListener() {
            @Override public void  OnText(String dialog) {
              mMessage = dialog;
              orderPay();
            }
          });
        }
        else{
          orderPay();
        }
      }
    });
  }

  /**
   * Cancels the order through FinalHttp with a signed parameter set. A parsed reply goes to
   * ORDER_CANCEL_SUCCESS and a transport failure goes to ORDER_CANCEL_FAIL.
   */
  public void orderCancel() {
    startLoading();
    FinalHttp fh = new FinalHttp();
    AjaxParams params = new AjaxParams();
    String token = mConfig.getToken();
    String token_id = mConfig.getToken_id();
    params.put("app_key", AppInterface.APP_KEY);
    params.put("token", token);
    params.put("token_id", token_id);
    params.put("order_id", mOrderId);
    params.put("noncestr", CommonUtil.getRandomString());
    // The signature covers the parameters added so far, so sign1 must be added after it is
    // computed and no parameter may be added after it.
    String sign1 = CommonUtil.getSignValue(params.getUrlParams());
    params.put("sign1", sign1);
    fh.post(AppInterface.orderCancel(), params, new AjaxCallBack<Object>() {
      @Override
      public void onSuccess(Object t, Object... objects) {
        super.onSuccess(t, objects);
        // A non-empty body is parsed into a JSONObject for the handler; a body that is not JSON
        // only ends the loading state.
        if (!"".equals(t.toString()) && t != null) {
          String jsonStr = new String(t.toString());
          JSONObject json = null;
          try {
            json = new JSONObject(jsonStr);
            Message msg = new Message();
            msg.obj = json;
            msg.what = ORDER_CANCEL_SUCCESS;
            mHandler.sendMessage(msg);
          }
          catch (Exception e) {
          }
        }
        endLoading();
      }

      @Override
      public void onFailure(Exception t, Object... objects) {
        super.onFailure(t, objects);
        // ORDER_CANCEL_FAIL has no action in mHandler, so the screen stays open.
        mHandler.sendEmptyMessage(ORDER_CANCEL_FAIL);
        endLoading();
      }
    });

  }

  @Override
  public boolean onBackPressed() {
    // Asks for the same confirmation as the back button; the screen is left only through a
    // successful cancel.
    new AlertDialog(getContext()).builder()
        .setMsg("确认取消支付吗?")
        .setPositiveButton("确认", new View.OnClickListener() {
          @Override public void onClick(View v) {
            mORDER_CANCEL_TYPE = 1;
            orderCancel();
          }
        }).setNegativeButton("取消", new View.OnClickListener() {
      @Override public void onClick(View v) {

      }
    }).show();
    // Returning true marks the press as handled here.
    return true;
  }

  /**
   * 功能:确认订单支付
   *
   */
  public void orderPay() {
    // Sends orderId, payType, cardId, useBalance and, in SMS mode, veriCode to the pay endpoint;
    // the result reaches mHandler as TUAN_SUCCESS, TUAN_FAIL or TUAN_ERROR.
    startLoading();
    String token = mConfig.getToken();
    String token_id = mConfig.getToken_id();
    Map<String, String> params = AppInterface.getParams();
    params.put("token", token);
    params.put("token_id", token_id);
    params.put("orderId", mOrderId);
    params.put("payType", String.valueOf(mType));
    // The voucher id is sent only when the applied-voucher row is visible and MethodDoub holds for
    // its shown amount against 0.0; otherwise cardId is "0".
    if (mLlDykUse.getVisibility() == View.VISIBLE && CommonUtil.MethodDoub(
        Double.valueOf(mTvDykMoney.getText().toString().trim()), 0.0)) {
      params.put("cardId", mCardId);
    }
    else {
      params.put("cardId", "0");
    }
    if (mCbYe.isChecked()) {
      params.put("useBalance", "1");
    }
    else {
      params.put("useBalance", "0");
    }

    //短信验证
    if (Utils.isNotNull(mStatus) && mStatus.equals("0")) {
      // The code typed in the dialog, or "" if it was never shown.
      params.put("veriCode", mMessage);
    }

    mQueryRequest = SethVolleyUtils.post(AppInterface.tuanPay(), params,
        new TypeToken<BaseResponse<OrderToken>>() {
        }.getType(),
        new Response.Listener<BaseResponse<OrderToken>>() {
          @Override
          public void onResponse(BaseResponse<OrderToken> response) {
            if (response.isSuccessed()) {
              Message msg = new Message();
              msg.obj = response.getData();
              msg.what = TUAN_SUCCESS;
              mHandler.sendMessage(msg);
            }
            else {
              if (response.getRet_code().equals("40013")
                  || response.getRet_code().equals("40010")
                  || response.getRet_code().equals("40011")) {
                // token(2) calls orderPay again, which reuses the stored mMessage and current
                // selections.
                token(2);
              }
              else {
                Message msg = new Message();
                msg.obj = response.getRet_message();
                msg.what = TUAN_FAIL;
                mHandler.sendMessage(msg);
              }
            }
            // Runs for every server reply, including the refresh path, and orderPay starts its own
            // loading again on retry.
            endLoading();
          }
        },
        new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {
            mHandler.sendEmptyMessage(TUAN_ERROR);
            endLoading();
          }
        });
  }
  //倒计时线程
  private class timeRunable implements Runnable {
    public void run() {
      // Runs off the main thread. Each second Count_Num drops by one and a TIME message is sent,
      // so the text is only changed by the handler. The loop ends once Count_Num reaches 0, or
      // once mTimerStopped is set.
      while (Count_Num > 0 && !mTimerStopped) {
        try {
          // The sleep comes before the decrement, so the first tick arrives one second after
          // start; an interrupt is only logged and the loop goes on.
          Thread.sleep(1000);
          Count_Num--;
          Message msg = mHandler.obtainMessage();
          msg.what = TIME;
          msg.sendToTarget();
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Built on the thread that creates the fragment, so every case runs there and may touch views.
   * Returning false also lets the Handler's own handleMessage run.
   */
  Handler mHandler = new Handler(new Handler.Callback() {

    @Override
    public boolean handleMessage(Message msg) {
      JSONObject json;
      switch (msg.what) {
        case TIME:
          //剩余支付时间
          if (mTimerStopped || getActivity() == null) {
            break;
          }
          // At zero the order is cancelled with type 0, so a successful cancel returns to
          // TuanDetailFragment.
          if (Count_Num <= 0) {
            mHandler.removeMessages(GET_SMS);
            mORDER_CANCEL_TYPE = 0;
            orderCancel();
          }
          else {
            // For example, Count_Num 125 gives minute 2 and 5 seconds, shown as "剩余付款时间:2分5秒"; 45
            // shows "剩余付款时间:45秒".
            int minute = Count_Num / 60;
            int milsecond = Count_Num - minute * 60;
            mTvTime.setText("剩余付款时间:" + (minute > 0 ? minute + "分" : "") + milsecond + "秒");
          }
          break;
        case GET_SMS:
          //开始倒计时
          new Thread(new timeRunable()).start();
          break;
        case ORDER_SUCCESS:
          //查询订单成功
          OrderOptionToken token = (OrderOptionToken) msg.obj;
          // Refreshes the SMS requirement that the pay button checks.
          mStatus = token.getVerified();
          //给界面赋值 团购
          initSS(token);
          endLoading();
          break;
        case ORDER_FAIL:
          Utils.showToast((String) msg.obj);
          endLoading();
          break;
        case ORDER_ERROR:
          Utils.showToast("数据有误");
          endLoading();
          break;
        case ORDER_CANCEL_SUCCESS:
          json = (JSONObject) msg.obj;
          try {
            //关闭订单确认界面
            finish(CheckTuanOrderFragment.class, CheckTuanOrderFragment.class);
            if (json.getString("ret_code").equals("0")) {
              //如果是主动点击退出按钮“返回”
              if (mORDER_CANCEL_TYPE == 1) {
                finish(TuanOrderPayFragment.class, MainFragment.class);
                finish(TuanOrderPayFragment.class, TuanOrderPayFragment.class);
              }
              else if (mORDER_CANCEL_TYPE == 0) {
                finish(TuanOrderPayFragment.class, TuanDetailFragment.class);
                finish(TuanOrderPayFragment.class, TuanOrderPayFragment.class);
              }
            }
            else {
              if (json.getString("ret_code").equals("40013") || json.getString("ret_code")
                  .equals("40010") || json.getString("ret_code").equals("40011")) {
                // token(3) repeats orderCancel after refreshing the token.
                token(3);
              }
              else {
                Utils.showToast(json.getString("ret_message"));
              }
            }
          }
          catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case ORDER_CANCEL_FAIL:
          break;
        case TUAN_SUCCESS:
          OrderToken order = (OrderToken) msg.obj;
          mStatus = order.getVerified();
          //支付成功并且金额为0；
          if (order.getNeed_payment().equals("0")) {
            mTimerStopped = true;
            startFragment(TuanTickerDetailFragment.newInstance(mOrderId));
            finish(TuanOrderPayFragment.class, MainFragment.class);
          }
          else if(order.getNeed_payment().equals("1")){
            // The 14 passed here, and CommonUtil.TYPE set to 14 in the next branch, are the value
            // onEventMainThread requires before it acts on a payment result.
            if(Integer.valueOf(mType)==2){
              /**支付宝支付*/
              PayActivity pay = new PayActivity(TuanOrderPayFragment.this, order.getPayment_info(), mOrderId,14);
              pay.pay();
            }else if(Integer.valueOf(mType)==3){
              /**微信支付*/
              CommonUtil.TYPE=14;
              WxPayActivity wxPay = new WxPayActivity(TuanOrderPayFragment.this, order.getPayment_info(), mOrderId);
              wxPay.pay();

            }else{
            //银行支付方式
            BankPayFragment fragment=BankPayFragment.newInstance(14,
                    order.getPayment_info().getData().getUrl(), mBankName, mOrderId);
            startFragment(fragment);
            }
          }
          break;
        case TUAN_FAIL:
          Utils.showToast((String) msg.obj);
          break;
        case TUAN_ERROR:
          Utils.showToast("数据出错");
          break;
      }
      return false;
    }
  });

  /**
   * Requests a new session token using the app key, stamp, sign, version, device id, OS and
   * passport, falling back to AppInterface.MEMBER_PASSPORT when none is stored. On success it
   * saves the token pair and repeats the request named by type: 1 query, 2 pay, 3 cancel. An
   * unsuccessful reply repeats nothing, and a transport error only reports ORDER_ERROR for type 1.
   */
  public void token(final int type) {
    String stamp = CommonUtil.getStamp();
    String sign = CommonUtil.getSign();
    String client_ver = DeviceUtils.getVersionName(getContext());
    String device_imei = DeviceUtils.getDeviceID(getContext());
    String member_passport = mConfig.getPassort();

    Map<String, String> map = new HashMap<>();
    map.put("app_key", AppInterface.APP_KEY);
    map.put("stamp", stamp);
    map.put("sign", sign);
    map.put("client_ver", client_ver);
    map.put("device_imei", device_imei);
    map.put("device_os", AppInterface.DEVICE_OS);
    if (Utils.isNotNull(member_passport)) {
      map.put("member_passport", member_passport);
    }
    else {
      map.put("member_passport", AppInterface.MEMBER_PASSPORT);
    }

    SethVolleyUtils.post(AppInterface.pubInit(), map,
        new TypeToken<BaseResponse<RToken>>() {
        }.getType(),
        new Response.Listener<BaseResponse<RToken>>() {
          @Override
          public void onResponse(BaseResponse<RToken> response) {
            if (response.isSuccessed()) {
              mConfig.setToken(response.getData().getToken().getToken());
              mConfig.setToken_id(response.getData().getToken().getToken_id());
              //刷新token后重新发起原请求
              if (type == 1) {
                queryOrderOption();
              }
              else if (type == 2) {
                orderPay();
              }
              else if (type == 3) {
                orderCancel();
              }
            }
          }
        },
        new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {
            if (type == 1) {
              mHandler.sendEmptyMessage(ORDER_ERROR);
            }
          }
        });
  }

  /**
   * Fills the screen from the option response, sets mAllPrice and mPrice to the total, loads the
   * cards and pay methods, and decides whether the balance checkbox or the recharge link shows.
   */
  public void initSS(OrderOptionToken token) {
    if (token != null) {
      mOrderId=token.getOrder().getId();
      //给界面上数据赋值
      //总钱数
      mTvAllmoney.setText(token.getOrder().getTotal_fee() + "元");
      // For example, a total_fee of "38.5" gives 38.5, which the button then shows as "确认支付
      // ￥38.5元".
      mAllPrice = Double.valueOf(token.getOrder().getTotal_fee());
      //余额
      mTvMoney.setText("" + Double.parseDouble(token.getBalance().getRmb()));
      //总钱数显示到下面小的确认支付上
      //确认支付上的文本显示
      mBtPay.setText("确认支付 ￥" + mAllPrice + "元");
      //余额的图标
      if (Utils.isNotNull(token.getBalance().getIcon())) {
        // Only the part before the first '|' is used as the icon address.
        fb.display(mIvYe, token.getBalance().getIcon().split("\\|")[0]);
      }
      //设置需要支付的钱数量
      mPrice = mAllPrice;
      //抵用卡
      mCardList = token.getcArr();
      mTvDyk.setText(mCardList.size() + "张可用");
      // The checkbox shows only when MethodDoub holds for the balance against the total; otherwise
      // the recharge link shows.
      if (CommonUtil.MethodDoub(Double.parseDouble(mTvMoney.getText().toString().trim()),
          Double.parseDouble(token.getOrder().getTotal_fee()))) {
        mTvRe.setVisibility(View.GONE);
        mCbYe.setVisibility(View.VISIBLE);
      }
      else {
        mCbYe.setVisibility(View.GONE);
        mTvRe.setVisibility(View.VISIBLE);
      }

      //支付方式
      mPayList.clear();
      List<ThirdPay> payList = token.getThirdPays();
      mPayList.addAll(payList);
      mThirdAdapter.initBoolean();
      //相当于给第一个默认赋值
      if (mPayList.size() > 0) {
        // mType defaults to the first method's type, although this code marks no row as selected.
        mType = Integer.parseInt(mPayList.get(0).getType());
        mFlag = true;
      }
      mThirdAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Redoes the balance-versus-price visibility check after a voucher changes mPrice. When
   * CommonUtil.MethodEDoub(price, 0.0) fails, every third-party row is also unselected.
   */
  private void YEChoice(Double price) {
    if (CommonUtil.MethodEDoub(price, 0.0)) {
      if (CommonUtil.MethodDoub(Double.parseDouble(mTvMoney.getText().toString().trim()), price)) {
        mTvRe.setVisibility(View.GONE);
        mCbYe.setVisibility(View.VISIBLE);
      }
      else {
        mCbYe.setVisibility(View.GONE);
        mTvRe.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (CommonUtil.MethodDoub(Double.parseDouble(mTvMoney.getText().toString().trim()), price)) {
        mTvRe.setVisibility(View.GONE);
        mCbYe.setVisibility(View.VISIBLE);
      }
      else {
        mCbYe.setVisibility(View.GONE);
        mTvRe.setVisibility(View.VISIBLE);
      }
      for (int i = 0; i < mPayList.size(); i++) {
        if (mThirdAdapter.isSelected.get(i)) {
          mThirdAdapter.isSelected.put(i, false);
        }
        mThirdAdapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onDestroy() {
    // Stops the worker loop at its next check and drops queued ticks, so no timed cancel runs once
    // the screen is gone.
    mTimerStopped = true;
    mHandler.removeMessages(TIME);
    super.onDestroy();
  }

  /**
   * 功能:兑换券及充值回调
   */
  @Override
  public void onFragmentResult(int requestCode, int resultCode, Intent data) {
    super.onFragmentResult(requestCode, resultCode, data);

    // 3002 carries the picker's choice. A non-null price for which MethodEDoub holds against 0.0
    // shows the applied row; anything else hides it and sets the amount to "0".
    if (resultCode == 3002) {
      mLlDykUse.setVisibility(View.VISIBLE);
      mChoicePrice = data.getStringExtra("price");
      mCardId = data.getStringExtra("id");
      mCardType=data.getIntExtra("type",0);
      //抵用卡赋值 ------------------  抵用卡的赋值 ---------------------------
      if (Utils.isNotNull(mChoicePrice) && CommonUtil.MethodEDoub(Double.valueOf(mChoicePrice), 0.0)) {
        mTvDyk.setVisibility(View.GONE);
        mLlDykUse.setVisibility(View.VISIBLE);
        mTvDykMoney.setText(mChoicePrice);

        //算出价格
        mPrice = rectPrice();
        mBtPay.setText("确认支付 ￥" + mPrice + "元");
        YEChoice(mPrice);
      }
      else {
        mLlDykUse.setVisibility(View.GONE);
        mTvDyk.setVisibility(View.VISIBLE);
        mTvDykMoney.setText("0");

        //算出价格
        mPrice = rectPrice();
        mBtPay.setText("确认支付 ￥" + mPrice + "元");
        YEChoice(mPrice);
      }
    }
    // After a recharge the fee is combined with the shown balance by CommonUtil.add, and the
    // checkbox or link is chosen against mPrice instead of the total.
    if (resultCode == 5005 || resultCode == 5006) {
      // 充值 需要加上钱
      String fee = data.getStringExtra("fee");
      String sumMoney = mTvMoney.getText().toString().trim();
      double all = CommonUtil.add(sumMoney, fee);
      mTvMoney.setText("" + all);
      if (CommonUtil.MethodDoub(Double.parseDouble(mTvMoney.getText().toString().trim()), mPrice)) {
        mTvRe.setVisibility(View.GONE);
        mCbYe.setVisibility(View.VISIBLE);
      }
      else {
        mCbYe.setVisibility(View.GONE);
        mTvRe.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * 功能:团购支付价格
   */
  public double rectPrice() {
    // Subtracts the shown voucher amount only while the applied row is visible; for example, 50
    // minus "20" gives 30.0.
    double price = mLlDykUse.getVisibility() == View.VISIBLE ? Double.valueOf(
        mTvDykMoney.getText().toString().trim()) : 0;
    return mAllPrice - price;
  }

  /**
   * Handles payment and recharge results posted as events. Bundle.getInt gives 0 when
   * recharge_type is absent, so only events carrying 15 change the balance.
   */
  @Override public void onEventMainThread(EventMsg event) {
    Bundle data = event.data;
    String code = data.getString("code");
    int recharge_type= data.getInt("recharge_type");
    if (Utils.isNotNull(code)) {
      // Results count only when CommonUtil.TYPE is 14; code "0" stops the timer and opens the
      // ticket detail, and any other code shows a failure toast.
      if (code.equals("0") && CommonUtil.TYPE == 14) {
        mTimerStopped = true;
        startFragment(TuanTickerDetailFragment.newInstance(mOrderId));
        finish(TuanOrderPayFragment.class, MainFragment.class);
      }
      else if (CommonUtil.TYPE == 14) {
        Utils.showToast("支付失败");
      }
    }

    if(recharge_type==15){
      // 充值 需要加上钱
      String fee = data.getString("fee");
      String sumMoney = mTvMoney.getText().toString().trim();
      double all = CommonUtil.add(sumMoney, fee);
      mTvMoney.setText("" + all);
      if (CommonUtil.MethodDoub(Double.parseDouble(mTvMoney.getText().toString().trim()), mPrice)) {
        mTvRe.setVisibility(View.GONE);
        mCbYe.setVisibility(View.VISIBLE);
      }
      else {
        mCbYe.setVisibility(View.GONE);
        mTvRe.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public int getContentViewResource() {
    return R.layout.tuan_order_pay_fragment;
  }

  @Override
  public String getNavTitle() {
    return "支付订单";
  }
}

/*
 * Lets the user pick a card to pay a price, and merge cards in an edit mode. newstance puts the
 * price and any preselected card id in the arguments, and initData reads them. queryCard posts the
 * token and page and sends the decoded result to mHandler, which rebuilds mCardList and calls
 * initView to restore the selection and swap the empty and list layouts. The list click listener
 * keeps one card selected, and calutor sets the amount. An expired-token code calls token, which
 * saves a new token and reruns queryCard or cardMerge. In edit mode, CardPayAdapter's static
 * choice and merge maps track one main card and the cards to merge into it.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.film.adapter.CardPayAdapter;
import com.ralrilia.filmfly.film.entity.Card;
import com.ralrilia.filmfly.film.entity.CardToken;
import com.ralrilia.filmfly.my.activity.AddMovieCardFragment;
import com.ralrilia.filmfly.my.activity.UnavailableFragment;
import com.ralrilia.filmfly.my.activity.UserAgreement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TuanCardFragment extends BaseQFragmentEventBus
{
    private LinearLayout mBtnBack;

    private Button mBtSure;
    /**
     * Set only when edit mode hides mLlUse while it is visible, so leaving edit mode shows it
     * again only in that case.
     */
    private boolean mStatusUse;
    /**
     * Binds every view field from the inflated layout; getView() must be non-null here, so this
     * runs after the content view exists.
     */
    @Override
    public void initComponent()
    {
        mBtnBack = (LinearLayout) getView().findViewById(R.id.btn_back);
        mTitle = (TextView) getView().findViewById(R.id.title);
        mAdd = (TextView) getView().findViewById(R.id.edit_text);

        mLlNo = (LinearLayout) getView().findViewById(R.id.ll_no);

        mDianListView = (PullToRefreshListView) getView().findViewById(R.id.lv_dian_card);
        mLlUse = (LinearLayout) getView().findViewById(R.id.ll_use);
        mTvNum = (TextView) getView().findViewById(R.id.tv_num);
        
        mTvMoney = (TextView) getView().findViewById(R.id.tv_money);
        mBtSure = (Button) getView().findViewById(R.id.bt_sure);

        mType = (TextView) getView().findViewById(R.id.tv_type);

        mAddLayout = (LinearLayout) getView().findViewById(R.id.add_card_layout);
        mBind = (TextView) getView().findViewById(R.id.bind_btn);
        mRule = (TextView) getView().findViewById(R.id.rule);
        mMergeBtn = (SethButton) getView().findViewById(R.id.merge_btn);
        mUnavailable = (TextView) getView().findViewById(R.id.unavailable);
        mUncLayout = (LinearLayout) getView().findViewById(R.id.unc);

        mDianCardLayout = (LinearLayout) getView().findViewById(R.id.dian_card_layout);

    }

    //刷新控件加载更多，下拉刷新
    private void setPullToRefreshLable() {

        // The (true, false) proxy holds the pull-down labels and the (false, true) proxy holds the
        // pull-up labels.
        ILoadingLayout startLabels = mDianListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新中...");// 刷新时
        startLabels.setReleaseLabel("释放即可刷新");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = mDianListView.getLoadingLayoutProxy(false,
                true);
        endLabels.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("拼命加载中...");// 刷新时
        endLabels.setReleaseLabel("释放即可加载更多");// 上拉达到一定距离时，显示的提示
    }
    
    private TextView mTitle;
    private TextView mAdd;
    private TextView mType;
    private AppConfig mConfig;
    /**
     * Values for Message.what, set by the Volley listeners and read by mHandler; token(2) and
     * token(CARD_MERGE_SUCCESS) both pass 2 and both rerun cardMerge.
     */
    private final int CARD_SUCCESS = 0;
    private final int CARD_FAIL = 1;
    private final int CARD_MERGE_SUCCESS = 2;
    private final int CARD_MERGE_FAIL = 3;
    private LinearLayout mLlNo;
    private PullToRefreshListView mDianListView;
    private LinearLayout mLlUse;
    private TextView mTvNum;
    private TextView mTvMoney;
    private List<Card> mCardList;
    private double mPrice;
    private CardPayAdapter mCardPayAdapter;
    /**
     * Comma-separated ids of the selected cards; starts from the "id" argument and is replaced by
     * one id or cleared when a list row is clicked.
     */
    private String mCardId = "";
    /**
     * Number of selected cards shown in mTvNum; the row click sets it to 0 or 1, and initView
     * counts the preselected ids found in the list.
     */
    private int num = 0;
    /**
     * Page sent by queryCard; 1 makes the success handler clear mCardList before adding, and
     * higher pages append.
     */
    private int mPage = 1;
    private LinearLayout mAddLayout;
    private TextView mBind;
    private TextView mRule;
    private SethButton mMergeBtn;
    /**
     * True while merge editing is on; it also decides which agreement page mRule opens.
     */
    private boolean mEditFlag = false;
    private TextView mUnavailable;
    private LinearLayout mUncLayout;

    /**
     * Reads the price and preselected id, builds the adapter and its click handlers, and starts
     * the first load; pull-to-refresh is turned off, so only this and later events call queryCard.
     */
    @Override
    public void initData()
    {
        mConfig = AppConfig.getAppConfig(getContext());
        //关闭下拉刷新
        mDianListView.setMode(PullToRefreshBase.Mode.DISABLED);

        //刷新控件加载更多显示内容，下拉刷新显示内容
        setPullToRefreshLable();
        mTitle.setText("观影通支付");
        mCardList = new ArrayList<>();
        // Both values come from the bundle built in newstance; a missing "price" reads as 0.0.
        mPrice = getArguments().getDouble("price");
        mCardId = getArguments().getString("id");
        // The listener handles two child views in a row, and each carries its row index in its
        // tag.
        mCardPayAdapter = new CardPayAdapter(this, mCardList, 7, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                switch (v.getId())
                {
                    case R.id.check_pay:
                        //点击的位置
                        int position1 = (int) v.getTag();
                        //拿到map集合
                        HashMap<Integer, Boolean> isChoiceSelected = CardPayAdapter.getIsChoiceSelected();
                        //拿到合并的集合
                        HashMap<Integer, Integer> isMergeSelected = CardPayAdapter.getIsMergeSelected();
                        //点击的位置状态取反
                        boolean b = !isChoiceSelected.get(position);
                        //先将选择全都变成false
                        for (Integer integer : isChoiceSelected.keySet()) {
                            isChoiceSelected.put(integer, false);
                        }
                        // Rows with the same card mobile as the clicked card get merge state 0 and
                        // all others get 2; merge state 1 is set only by edit_btn.
                        for (Integer integer : isMergeSelected.keySet()) {
                            if(mCardList.get(position1).getCard_mobile().equals(mCardList.get(integer).getCard_mobile()))
                                isMergeSelected.put(integer, 0);
                            else
                                isMergeSelected.put(integer, 2);
                        }

                        //设置点击位置的状态
                        isChoiceSelected.put(position, b);

                        //通知适配器更新
                        mCardPayAdapter.notifyDataSetChanged();
                        break;
                    case R.id.edit_btn:
                        //先判断全选都是false的情况
                        int falseSize = 0;
                        //拿到map集合
                        HashMap<Integer, Boolean> isChoiceSelected1 = CardPayAdapter.getIsChoiceSelected();
                        //遍历
                        for (Integer integer : isChoiceSelected1.keySet()) {
                            if(isChoiceSelected1.get(integer)==false)
                            {
                                falseSize +=1;
                            }
                        }

                        // Toggles only when a main card is chosen. Example: choice map
                        // {0:false,1:true} gives falseSize 1, not 2, so the toggle runs; an empty
                        // map gives 0 == 0 and changes nothing.
                        if(falseSize!=isChoiceSelected1.size())
                        {
                            // Only 0 turns into 1; any other value, including 2, turns into 0, and
                            // cardMerge sends only the rows marked 1.
                            if(CardPayAdapter.mMergeSelected.get(position)==0)
                            {
                                CardPayAdapter.mMergeSelected.put(position, 1);
                            }
                            else
                            {
                                CardPayAdapter.mMergeSelected.put(position,0);
                            }

                        }


                        //通知适配器更新
                        mCardPayAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        mDianListView.setAdapter(mCardPayAdapter);
        // The confirm bar shows at first only when the caller passed a card id.
        if (Utils.isNotNull(mCardId)) {
            mLlUse.setVisibility(View.VISIBLE);
        } else {
            mLlUse.setVisibility(View.GONE);
        }
        queryCard();
    }
    /**
     * 获取我的点卡列表
     */
    public void queryCard() {
        // Every request shows the loading state; each branch below ends it, directly or through
        // mHandler or token.
        startLoading();
        String api = AppInterface.cardMine2();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> map = AppInterface.getParams();
        map.put("token_id", token_id);
        map.put("token", token);
        // The same call serves page 1 after a reset and later pages after mPage is raised.
        map.put("page", "" + mPage);
        mQueryRequest = SethVolleyUtils.post(api, map, new TypeToken<BaseResponse<CardToken>>() {
        }.getType(), new Response.Listener<BaseResponse<CardToken>>() {
            @Override
            public void onResponse(BaseResponse<CardToken> response) {
                // The decoded CardToken goes through mHandler, so the list is rebuilt in
                // handleMessage.
                if (response.isSuccessed()) {
                    Message msg = new Message();
                    msg.obj = response.getData();
                    msg.what = CARD_SUCCESS;
                    mHandler.sendMessage(msg);
                } else {
                    // These three codes start token(1), which saves a new token and calls
                    // queryCard again; other failure codes show the server message.
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                        token(1);
                    } else {
                        Utils.showToast(response.getRet_message());
                        endLoading();
                        mDianListView.onRefreshComplete();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // CARD_FAIL does nothing in the handler, so loading and the refresh spinner are
                // ended here.
                mHandler.sendEmptyMessage(CARD_FAIL);
                endLoading();
                mDianListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void setListener()
    {
        mRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Edit mode opens agreement page 4, which matches the "合并规则" label set when
                // editing starts; otherwise it opens page 1.
                if (mEditFlag) {
                    startFragment(UserAgreement.newInstance(4));
                } else {
                    startFragment(UserAgreement.newInstance(1));
                }
            }
        });

        mUnavailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(UnavailableFragment.newInstance(2));
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                finishFragment();
            }
        });
        mBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                startFragmentForResult(AddMovieCardFragment.newInstance(1),2000);
            }
        });
        mMergeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardMerge();
            }
        });
        // Toggles edit mode; each branch swaps the labels, the merge button, and the add layout,
        // then the adapter is told the new mode.
        mAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(!mEditFlag)
                {
                    mAdd.setText("取消");
                    mRule.setText("合并规则");
                    mEditFlag = true;
                    mMergeBtn.setVisibility(View.VISIBLE);
                    mAddLayout.setVisibility(View.GONE);
                    mAddLayout.setEnabled(false);
                    mUnavailable.setEnabled(false);
                    // The bar is hidden only if it was visible, and that fact is saved so the else
                    // branch can show it again.
                    if(mLlUse.getVisibility()==View.VISIBLE) {
                        mStatusUse = true;
                        mLlUse.setVisibility(View.GONE);
                    }
                }
                else
                {
                    mAdd.setText("合并");
                    mRule.setText("添加规则");
                    mEditFlag = false;
                    mMergeBtn.setVisibility(View.GONE);
                    mAddLayout.setEnabled(true);
                    mUnavailable.setEnabled(true);
                    mAddLayout.setVisibility(View.VISIBLE);
                    if (mStatusUse) {
                        mLlUse.setVisibility(View.VISIBLE);
                        mStatusUse = false;
                    }
                }
                    mCardPayAdapter.setEditVisity(mEditFlag);
            }
        });

        mAddLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragmentForResult(AddMovieCardFragment.newInstance(1),2000);
            }
        });
        mBtSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list blocks the return, so the caller never gets an empty selection
                // from here.
                if (mCardList.size()==0) {
                    Utils.showToast("目前没有可支付的观影通");
                } else {
                    startIntent();
                }
            }
        });

        mDianListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            /**
             * 下拉刷新
             * @param refreshView
             */
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = StringUtils.getDateTime();
                refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
                // A pull-down resets to page 1 so the handler replaces the list; a pull-up raises
                // the page and appends.
                mPage = 1;
                queryCard();
            }

            /**
             * 上拉加载更多
             * @param refreshView
             */
            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
                mPage++;
                queryCard();
            }
        });

        mDianListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row click shows the confirm bar, even when hidden at first because no id was
                // passed.
                if(mLlUse.getVisibility()==View.GONE)
                    mLlUse.setVisibility(View.VISIBLE);
                for (int i = 0; i < mCardList.size(); i++) {
                    // The list view's position is one more than the mCardList index, hence
                    // position - 1. This loop clears every other row so at most one card stays
                    // selected.
                    if(i!=(position-1))
                        mCardPayAdapter.isSelected.put(i,false);
                }
                // Clicking the selected row clears mCardId and the count; clicking another row
                // selects it and saves its id. Either way calutor recomputes the amount.
                if(mCardPayAdapter.isSelected.get(position-1))
                {
                    mCardId = "";
                    mCardPayAdapter.isSelected.put(position-1,false);
                    num = 0;
                    mTvNum.setText(""+num);
                    calutor(num, position - 1);
                }
                else
                {
                    mCardPayAdapter.isSelected.put(position-1,true);
                    num = 1;
                    mTvNum.setText(""+num);
                    calutor(num, position - 1);

                    mCardId =  mCardList.get(position-1).getCard_id();
                }
                mCardPayAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Hands back the shown amount, the list size as a string, and the selected id(s) with result
     * code 3002, then closes the fragment.
     */
    private void startIntent() {
        Intent intent = new Intent();
        intent.putExtra("price", mTvMoney.getText().toString().trim());
        intent.putExtra("size", mCardList.size() + "");
        intent.putExtra("id", mCardId);
        finishFragment(3002, intent);
    }

    public void cardMerge() {
        // Stays empty unless a main card is chosen; the first true entry in the choice map gives
        // its card id.
        String cardId = "";
        List<String> cardIds = new ArrayList<>();
        //先判断是否选择了一张主卡
        HashMap<Integer, Boolean> isChoiceSelected = CardPayAdapter.getIsChoiceSelected();
        //拿到合并的集合
        HashMap<Integer, Integer> isMergeSelected = CardPayAdapter.getIsMergeSelected();
        //先判断主卡是否选择
        for (Integer integer : isChoiceSelected.keySet()) {
            if(isChoiceSelected.get(integer))
            {
                cardId = mCardList.get(integer).getCard_id();
                break;
            }
        }
        for (Integer integer : isMergeSelected.keySet()) {
            if(isMergeSelected.get(integer)==1)
            {
                cardIds.add(mCardList.get(integer).getCard_id());
            }
        }
        // Returns without a request or a message when no main card or no merge cards are picked.
        if(Utils.isNull(cardId))
        {
            return;
        }
        if(cardIds.size()==0)
        {
            return;
        }
        startLoading();
        String api = AppInterface.cardMerge();
        String noncestr2 = CommonUtil.getRandomString();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        // The body is built by hand because card_ids[] repeats once per card, which a
        // Map<String,String> cannot hold. Example: card_id=5 with merge cards 7 and 8 gives
        // "...&noncestr=N&card_ids[]=7&card_ids[]=8".
        StringBuffer sb = new StringBuffer();
        sb.append("app_key=" + AppInterface.APP_KEY);
        sb.append("&");
        sb.append("token_id=" + token_id);
        sb.append("&");
        sb.append("token=" + token);
        sb.append("&");
        sb.append("card_id=" + cardId);
        sb.append("&");
        sb.append("noncestr=" +noncestr2);
        sb.append("&");
        for (String s : cardIds) {
            sb.append("card_ids[]="+s).append("&");
        }
        // Drops the "&" left after the last card_ids[] entry before sign1 is added.
        sb.deleteCharAt(sb.length()-1);

        Map<String, String> map = new HashMap<>();
        map.put("app_key", AppInterface.APP_KEY);
        map.put("token_id", token_id);
        map.put("token", token);
        map.put("card_id", cardId);
        map.put("noncestr", noncestr2);
        // The signature is taken from these five fields only; the card_ids[] entries are not part
        // of it.
        String sign = CommonUtil.getSignValue(map);
        sb.append("&").append("sign1=" + sign);
                mQueryRequest = SethVolleyUtils.postString(api, sb.toString(), new TypeToken<BaseResponse<Object>>() {
        }.getType(), new Response.Listener<BaseResponse<Object>>() {
            @Override
            public void onResponse(BaseResponse<Object> response) {
                // The success message carries no obj, so mHandler takes its null-json branch: it
                // ends loading and reloads the list.
                if (response.isSuccessed()) {
                    Message msg = new Message();
                    msg.what = CARD_MERGE_SUCCESS;
                    mHandler.sendMessage(msg);
                } else {
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                        token(2);
                    } else {
                        Utils.showToast(response.getRet_message());
                        endLoading();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The handler's CARD_MERGE_FAIL case only ends loading; no message is shown.
                mHandler.sendEmptyMessage(CARD_MERGE_FAIL);
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
    }

    /**
     * 计算总额
     */
    public void calutor(int size, int position) {

        // Sums the balance of every selected row; size and position do not change the result. A
        // balance that is not numeric makes Double.valueOf throw.
        double mymoney = 0;
        for (int i = 0; i <mCardList.size(); i++) {
            if (mCardPayAdapter.isSelected.get(i)){
                mymoney += Double.valueOf(mCardList.get(i).getBalance());
            }
        }

        double needmoney = mPrice;
        // When CommonUtil.MethodDoub returns true for (selected balance, price), the price is
        // shown; otherwise the summed balance is shown.
        boolean isRed = CommonUtil.MethodDoub(mymoney, needmoney);
        if (isRed) {
            mTvMoney.setText("" + needmoney);
        } else {
            mTvMoney.setText("" + mymoney);
        }
    }
    /**
     * Linear search by card id; returns -1 for a null list or no match. id must be non-null
     * because equals is called on it.
     */
    public int indexOfCard(String id, List<Card> cardList) {
        if (cardList != null) {
            for (int i = 0; i < cardList.size(); i++) {
                if (id.equals(cardList.get(i).getCard_id())) {
                    return i;
                }
            }
        }
        return -1;
    }
    /**
     * Runs after each load. Selection state is reset through initBoolean, then each id in mCardId
     * that is still in the list is marked again.
     */
    public void initView() {
        if (mCardList.size() != 0) {
            mCardPayAdapter.initBoolean();
            if (Utils.isNotNull(mCardId)) {
                // Example: "a,b" with only "b" in the list marks one row and leaves num at 1; ids
                // missing from the list are skipped.
                String[] cardIds = mCardId.split(",");
                num = 0;
                for (int i = 0; i < cardIds.length; i++) {
                    String id = cardIds[i];
                    int index = indexOfCard(id, mCardList);
                    if (index > -1) {
                        //将选中的置位true
                        mCardPayAdapter.isSelected.put(index,true);
                        num++;
                        mTvNum.setText("" + num);
                        calutor(num, index);
                    }
                }

            } else {
                num = 0;
                mTvNum.setText(num + "");
            }
        }
        // An empty list shows the no-card layout and hides both the list and the add layout.
        if (mCardList.size() == 0) {
            mLlNo.setVisibility(View.VISIBLE);
            mDianCardLayout.setVisibility(View.GONE);
            mAddLayout.setVisibility(View.GONE);
        } else {
            mLlNo.setVisibility(View.GONE);
            mDianCardLayout.setVisibility(View.VISIBLE);
            mAddLayout.setVisibility(View.VISIBLE);
        }
        mCardPayAdapter.notifyDataSetChanged();
    }

    /**
     * 获取token
     */
    public void token(final int type) {
        // Requests a new token with app key, stamp, sign, client version, device id and OS, and on
        // success stores the token pair in AppConfig.
        String api = AppInterface.pubInit();
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String version = DeviceUtils.getVersionName(getContext());
        String imei = DeviceUtils.getDeviceID(getContext());
        String member = mConfig.getPassort();
        Map<String, String> map = new HashMap<>();
        map.put("app_key", AppInterface.APP_KEY);
        map.put("stamp", stamp);
        map.put("sign", sign);
        map.put("client_ver", version);
        map.put("device_imei", imei);
        map.put("device_os", AppInterface.DEVICE_OS);
        // The stored passport is used when present; otherwise the AppInterface default is sent.
        if (Utils.isNotNull(member)) {
            map.put("member_passport", member);
        } else {
            map.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(api, map, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    //缓存返回数据
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    // 1 reruns queryCard and 2 reruns cardMerge; any other type only saves the
                    // token, and loading keeps showing.
                    if (type == 1) {
                        queryCard();
                    } else if (type == 2) {
                        cardMerge();
                    }
                } else {
                    endLoading();
                    mDianListView.onRefreshComplete();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                endLoading();
                mDianListView.onRefreshComplete();
            }
        });
    }
    
    /**
     * Receives the results posted by the Volley listeners; returning false lets Handler's own
     * handleMessage run too.
     */
    Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case CARD_MERGE_SUCCESS:
                    JSONObject json = (JSONObject) msg.obj;
                    // Taken every time cardMerge posts CARD_MERGE_SUCCESS, since that message has
                    // no obj; the try block below runs only for a message that carries a
                    // JSONObject.
                    if (json == null) {
                        // 合并接口已返回成功，无结果可解析
                        endLoading();
                        queryCard();
                        break;
                    }
                    try {
                        String result = json.getString("ret_code");
                        if (result.equals("0")) {
                            endLoading();
                            queryCard();
                        } else if (result.equals("40013") || result.equals("40010") || result.equals("40011")) {
                            // CARD_MERGE_SUCCESS equals 2, so after the token refresh cardMerge
                            // runs again.
                            token(CARD_MERGE_SUCCESS);
                        } else {
                            Utils.showToast(json.getString("ret_message"));
                            endLoading();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case CARD_MERGE_FAIL:
                    endLoading();
                    break;
                case CARD_SUCCESS:
                    // Page 1 replaces the list; later pages add to what is already loaded.
                    if (mPage == 1) {
                        mCardList.clear();
                    }
                    CardToken card = (CardToken) msg.obj;
                    for (Card card1 : card.getList()) {
                        // Cards of type "1" are not added to mCardList. The loop body over
                        // coupon_num is empty, but parseInt still runs on that value.
                        if (Utils.isNotNull(card1.getCard_type()) && card1.getCard_type().equals("1")) {
                            for (int i = 0; i < Integer.parseInt(card1.getCoupon_num()); i++) {
                            }
                        } else {
                            mCardList.add(card1);
                        }
                    }
                    // initView runs after the list is rebuilt, so selection and counts use the new
                    // indices.
                    initView();
                    endLoading();
                    break;
                case CARD_FAIL:

                    // Nothing happens here; the error listener in queryCard has already ended
                    // loading.
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Get the LAYOUT RES id for the content.
     *
     * @return LAYOUT RES id
     */
    @Override
    public int getContentViewResource() {
        return R.layout.tuan_card_fragment;
    }

    /**
     * Puts the price and the preselected card id in the arguments that initData reads.
     */
    public static BaseFragment newstance(double price, String cardId)
    {
        BaseFragment fragment = new TuanCardFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("price",price);
        bundle.putString("id", cardId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 监听EventBus事件
     *
     * @param event
     */
    @Override
    public void onEventMainThread(EventMsg event) {
        // Reloads on either event; when recharge_type is 16 and add_card_success is also true,
        // queryCard runs twice.
        Bundle bundle = event.data;
        boolean isAdd=bundle.getBoolean("add_card_success");
        int type = bundle.getInt("recharge_type");
        if(type==16){
            queryCard();
        }
        if(isAdd){
            queryCard();
        }
    }

    @Override
    public String getNavTitle() {
        return "";
    }

    private LinearLayout mDianCardLayout;
}

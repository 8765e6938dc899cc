/*
 * Shows the user's prepaid movie cards as two lists, point cards and count cards (card_type "1"),
 * lets the user pick which ones pay for a ticket, and can merge point cards into a main card.
 * initData reads the arguments, builds both adapters and calls queryCard. A successful load
 * reaches mHandler, which fills mCardList and mCiList and calls initView to restore the selection
 * held in mCardId. Taps on the lists update mCardId, mTvNum and mTvMoney. mBtSure then returns
 * them to the caller through startIntent with result code 3002. When the server answers 40013,
 * 40010 or 40011, token refreshes the stored token and reruns the load or the merge.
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.film.adapter.CardPayAdapter;
import com.ralrilia.filmfly.film.adapter.CiCardPayAdapter;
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

public class MovieCardFragment extends BaseQFragmentEventBus {

    private LinearLayout mBtnBack;

    private TextView mTitle;

    private TextView mAdd;

    private LinearLayout mLlNo;

    /**
     * List of point cards, backed by mCardList through mCardPayAdapter.
     */
    private PullToRefreshListView mDianListView;


    /**
     * Bar with the selected count and amount; initData shows it only when a card id was passed in,
     * and list taps show it.
     */
    private LinearLayout mLlUse;
    private TextView mTvNum;

    private TextView mTvMoney;

    private Button mBtSure;

    private TextView mType;

    private CardPayAdapter mCardPayAdapter;

    private LinearLayout mAddLayout;

    private TextView mBind;

    private TextView mRule;

    private SethButton mMergeBtn;

    private TextView mUnavailable;

    /**
     * Point cards: every loaded card whose card_type is not "1", one entry per card.
     */
    private List<Card> mCardList;

    private LinearLayout mUncLayout;

    private RadioGroup mCardRadioGroup;  // 卡类型的group

    private LinearLayout mDianCardLayout, mCiCardLayout, mRadioLayout; // 点卡的 布局、次卡的布局、 radiogroup 的布局

    private PullToRefreshListView mCiListView;

    private RadioButton mDianCardBtn, mCiCardBtn;

    /**
     * Count cards: each card with card_type "1" appears coupon_num times, so entries can share a
     * card_id.
     */
    private List<Card> mCiList;

    private CiCardPayAdapter mCiCardPayAdapter;

    /**
     * Values of Message.what that the request callbacks send to mHandler.
     */
    private final int CARD_SUCCESS = 0;
    private final int CARD_FAIL = 1;
    private final int CARD_MERGE_SUCCESS = 2;
    private final int CARD_MERGE_FAIL = 3;

    /**
     * Current selection as card ids joined by commas. It starts from the "id" argument, and
     * initView uses it after each load to re-select cards.
     */
    private String mCardId = "";
    /**
     * Number of point cards chosen, 0 or 1, shown in mTvNum.
     */
    private int num = 0;
    /**
     * Page sent by queryCard; page 1 clears both lists before they are filled, and higher pages
     * append to them.
     */
    private int mPage = 1;  // 页数
    private AppConfig mConfig;

    private double mPrice; // 电影票总价
    /**
     * True while merge mode is on; it changes the merge button, the rule screen and the adapter's
     * edit state.
     */
    private boolean mEditFlag = false;
    /**
     * Records that mLlUse was visible when merge mode began, so leaving merge mode can show it
     * again.
     */
    private boolean mStatusUse;

    private int mCardType = 0; // 区分买的是点卡还是次卡

    /**
     * Receives the results of queryCard and cardMerge. Because the callback returns false, the
     * Handler's own handleMessage also runs after it.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CARD_SUCCESS:
                    // The point/count switch stays hidden until the first successful load.
                    mRadioLayout.setVisibility(View.VISIBLE);
                    // On later pages the new cards are appended to what is already listed.
                    if (mPage == 1) {
                        // 两张表都会重新填充，所以都要清空
                        mCardList.clear();
                        mCiList.clear();
                    }
                    CardToken cardToken = (CardToken) msg.obj;
                    // Cards are split by card_type. For example, a card with type "1" and
                    // coupon_num "3" adds three identical entries to mCiList, and a card of any
                    // other type adds one entry to mCardList.
                    for (Card mCard : cardToken.getList()) {
                        if (Utils.isNotNull(mCard.getCard_type()) && mCard.getCard_type().equals("1")) {
                            for (int i = 0; i < Integer.parseInt(mCard.getCoupon_num()); i++) {
                                mCiList.add(mCard);
                            }
                        } else {
                            mCardList.add(mCard);
                        }
                    }
                    // initView re-applies the selection in mCardId to the refilled lists and sets
                    // which layouts are visible.
                    initView();
                    endLoading();

                    break;
                // The error listener in queryCard already ends loading, so there is nothing more
                // to do here.
                case CARD_FAIL:
                    break;

                case CARD_MERGE_SUCCESS:

                    // cardMerge sends this message without an obj, so jsonObject is null and the
                    // first branch runs: loading ends and the card list is fetched again with the
                    // current mPage.
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    try {
                        if (jsonObject == null || jsonObject.getString("ret_code").equals("0")) { // 请求成功啦
                            endLoading();
                            queryCard();
                        } else {
                            // These three codes mean the token must be refreshed; token(2) does
                            // that and then repeats the merge.
                            if (jsonObject.getString("ret_code").equals("40013")
                                    || jsonObject.getString("ret_code").equals("40010")
                                    || jsonObject.getString("ret_code").equals("40011")) {// 请求init 接口
                                token(2);
                            } else {
                                Utils.showToast(jsonObject.getString("ret_message"));
                                endLoading();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case CARD_MERGE_FAIL:
                    endLoading();
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Bundles the ticket price, the preselected card ids and the card kind (1 for count cards)
     * under the keys that initData reads back.
     */
    public static BaseFragment newstance(double price, String cardId, int type) {
        BaseFragment fragment = new MovieCardFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("price", price);
        bundle.putString("id", cardId);
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public int getContentViewResource() {
        return R.layout.movie_card_fragment;
    }

    @Override
    public void initComponent() {
        // Needs the fragment's view to exist already, because every lookup goes through getView().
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
        mCardRadioGroup = (RadioGroup) getView().findViewById(R.id.card_radio_group);
        mDianCardBtn = (RadioButton) getView().findViewById(R.id.dian_card_radiobtn);
        mCiCardBtn = (RadioButton) getView().findViewById(R.id.ci_card_radiobtn);
        mCiListView = (PullToRefreshListView) getView().findViewById(R.id.lv_ci_card);
        mDianCardLayout = (LinearLayout) getView().findViewById(R.id.dian_card_layout);
        mCiCardLayout = (LinearLayout) getView().findViewById(R.id.ci_card_layout);
        mRadioLayout = (LinearLayout) getView().findViewById(R.id.radio_layout);

    }

    /**
     * Sets the header labels (getLoadingLayoutProxy(true, false)) and the footer labels (false,
     * true) of the point-card list; setPullToRefreshLable1 does the same for the count-card list.
     */
    private void setPullToRefreshLable() {
        //设置上下拉刷新的显示提示
        ILoadingLayout startLabelsPull = mDianListView.getLoadingLayoutProxy(true, false);
        startLabelsPull.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        startLabelsPull.setRefreshingLabel("正在刷新中...");// 刷新时
        startLabelsPull.setReleaseLabel("释放即可刷新");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabelsPull = mDianListView.getLoadingLayoutProxy(false, true);
        endLabelsPull.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
        endLabelsPull.setRefreshingLabel("拼命加载中...");// 加载时
        endLabelsPull.setReleaseLabel("释放即可加载更多");// 上拉达到一定距离时，显示的提示
    }

    private void setPullToRefreshLable1() {
        //设置上下拉刷新的显示提示
        ILoadingLayout startLabelsPull = mCiListView.getLoadingLayoutProxy(true, false);
        startLabelsPull.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        startLabelsPull.setRefreshingLabel("正在刷新中...");// 刷新时
        startLabelsPull.setReleaseLabel("释放即可刷新");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabelsPull = mCiListView.getLoadingLayoutProxy(false, true);
        endLabelsPull.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
        endLabelsPull.setRefreshingLabel("拼命加载中...");// 加载时
        endLabelsPull.setReleaseLabel("释放即可加载更多");// 上拉达到一定距离时，显示的提示
    }

    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(MovieCardFragment.this.getContext());
        // Both lists start with pull-to-refresh turned off.
        mDianListView.setMode(PullToRefreshBase.Mode.DISABLED);
        setPullToRefreshLable();
        mCiListView.setMode(PullToRefreshBase.Mode.DISABLED);
        setPullToRefreshLable1();
        mTitle.setText("观影通支付");
        mCardList = new ArrayList<Card>();
        mCiList = new ArrayList<Card>();
        // The same keys that newstance writes.
        mPrice = getArguments().getDouble("price");
        mCardId = getArguments().getString("id");
        mCardType = getArguments().getInt("type");

        // Chooses which tab is checked at the start, from the "type" argument.
        if (mCardType == 1) { // 次卡
            mCiCardBtn.setChecked(true);
        } else {
            mDianCardBtn.setChecked(true);
        }

        // The click listener below handles the merge-mode widgets inside each row; the view tag
        // holds the row position in mCardList.
        mCardPayAdapter = new CardPayAdapter(this, mCardList, 7, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (Integer) view.getTag();
                int index1;
                switch (view.getId()) {
                    case R.id.check_pay:
                        index1 = (Integer) view.getTag();
                        HashMap<Integer, Boolean> isSelected = mCardPayAdapter.getIsChoiceSelected();
                        HashMap<Integer, Integer> isMerge = mCardPayAdapter.getIsMergeSelected();
                        // Work out the clicked card's new state before resetting, because the
                        // reset below clears it.
                        boolean isNowChecked = !isSelected.get(index);//点击之后的状态
                        // Only one main card can be chosen: all choices are cleared, and the
                        // clicked one is set again below.
                        for (Integer i : isSelected.keySet()) {
                            isSelected.put(i, false);
                        }
                        // Sets merge marks for the chosen main card: each card with the same
                        // card_mobile as the clicked card gets 0 and each other card gets 2.
                        // cardMerge only collects entries marked 1.
                        for (Integer j : isMerge.keySet()) {
                            if (mCardList.get(index1).getCard_mobile().equals(mCardList.get(j).getCard_mobile())) {
                                isMerge.put(j, 0);
                            } else {
                                isMerge.put(j, 2);
                            }
                        }
                        isSelected.put(index, isNowChecked);
                        mCardPayAdapter.notifyDataSetChanged();
                        break;
                    case R.id.edit_btn:
                        HashMap<Integer, Boolean> isSelect = mCardPayAdapter.getIsChoiceSelected();
                        // uncheckedCount counts the unchecked main-card flags, so
                        // uncheckedCount != size means a main card is chosen. Merge marks toggle
                        // only in that case. An empty map gives uncheckedCount equal to size, so
                        // nothing changes.
                        int uncheckedCount = 0;
                        for (Integer i : isSelect.keySet()) {
                            if (isSelect.get(i) == false) {
                                uncheckedCount++;
                            }
                        }
                        if (uncheckedCount != isSelect.size()) {
                            // Switches the row's mark, 1 when it was 0 and 0 otherwise; cardMerge
                            // collects the entries marked 1.
                            if (mCardPayAdapter.mMergeSelected.get(index) == 0) {

                                mCardPayAdapter.mMergeSelected.put(index, 1);
                            } else {

                                mCardPayAdapter.mMergeSelected.put(index, 0);
                            }
                        }
                        mCardPayAdapter.notifyDataSetChanged();
                        break;

                    default:
                        break;
                }

            }
        });
        mDianListView.setAdapter(mCardPayAdapter);

        mCiCardPayAdapter = new CiCardPayAdapter(getContext(), mCiList);
        mCiListView.setAdapter(mCiCardPayAdapter);

        // The selection bar is shown at the start only when a preselected id came in.
        if (Utils.isNotNull(mCardId)) {
            mLlUse.setVisibility(View.VISIBLE);
        } else {
            mLlUse.setVisibility(View.GONE);
        }
        queryCard();
    }

    /**
     * Posts the page request. A success goes to mHandler as CARD_SUCCESS, and the token codes
     * start token(1), which calls this method again. Other failures show the server message and
     * end loading.
     */
    public void queryCard() {
        startLoading();
        // The local names are crossed: tokenId holds getToken() and token holds getToken_id().
        // Each value still goes under its own key below.
        String tokenId = mConfig.getToken();
        String token = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token);
        params.put("token", tokenId);
        params.put("page", "" + mPage);

        // The request is stored in mQueryRequest.
        mQueryRequest = SethVolleyUtils.post(AppInterface.cardMine2(), params, new TypeToken<BaseResponse<CardToken>>() {
        }.getType(), new Response.Listener<BaseResponse<CardToken>>() {
            @Override
            public void onResponse(BaseResponse<CardToken> response) {
                // Loading is ended later in mHandler, after the lists are filled.
                if (response.isSuccessed()) {
                    Message message = new Message();
                    message.obj = response.getData();
                    message.what = CARD_SUCCESS;
                    mHandler.sendMessage(message);
                } else {
                    // On these codes loading is not ended here; token(1) ends it if the refresh
                    // fails, and otherwise the next queryCard goes on with it.
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) { // 请求init 接口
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
            public void onErrorResponse(VolleyError error) {
                // Only the point-card list gets onRefreshComplete in this method.
                mHandler.sendEmptyMessage(CARD_FAIL);
                endLoading();
                mDianListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void setListener() {
        mRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a different agreement page in merge mode (4) than in normal mode (1).
                if (mEditFlag) {
                    startFragment(UserAgreement.newInstance(4));
                } else {
                    startFragment(UserAgreement.newInstance(1));
                }
            }
        });

        mUnavailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFragment(UnavailableFragment.newInstance(2));
            }
        });
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finishFragment();
            }
        });
        mBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add-card screen with request code 2000. The lists reload through
                // onEventMainThread when it posts add_card_success.
                startFragmentForResult(AddMovieCardFragment.newInstance(1), 2000);
            }
        });
        mMergeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardMerge();
            }
        });
        mAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering merge mode hides the add-card entry and the selection bar and shows the
                // merge button; the else branch reverses each step.
                if (!mEditFlag) {
                    mAdd.setText("取消");
                    mRule.setText("合并规则");
                    mEditFlag = true;
                    mMergeBtn.setVisibility(View.VISIBLE);
                    mAddLayout.setVisibility(View.GONE);
                    mAddLayout.setEnabled(false);
                    mUnavailable.setEnabled(false);
                    // mStatusUse is only set when the bar was visible, so leaving merge mode never
                    // shows a bar that was hidden before.
                    if (mLlUse.getVisibility() == View.VISIBLE){
                        mStatusUse = true;
                        mLlUse.setVisibility(View.GONE);
                    }
                } else {
                    mAdd.setText("合并");
                    mRule.setText("添加规则");
                    mEditFlag = false;
                    mMergeBtn.setVisibility(View.GONE);
                    mAddLayout.setEnabled(true);
                    mUnavailable.setEnabled(true);
                    mAddLayout.setVisibility(View.VISIBLE);
                    if (mStatusUse){
                        mLlUse.setVisibility(View.VISIBLE);
                        mStatusUse = false;
                    }


                }
                // The adapter gets the new mode so its rows show or hide the merge controls.
                mCardPayAdapter.setEditVisity(mEditFlag);
            }
        });
        mAddLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragmentForResult(AddMovieCardFragment.newInstance(1), 2000);
            }
        });
        mBtSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result type depends on the checked tab; for point cards the call goes ahead
                // as long as the list is not empty.
                if (mDianCardBtn.isChecked()) { // 选择的是 点卡
                    if (mCardList.size() == 0) {
                        Utils.showToast("目前没有可支付的观影通");
                    } else {
                        startIntent(0);
                    }
                } else if (mCiCardBtn.isChecked()) { // 选择的是 次卡
                    if (mCiList.size() == 0) {
                        Utils.showToast("目前没有可支付的观影通");
                    } else {
                        // Adds coupon_val over the selected count entries, the same total calutor1
                        // uses.
                        double selectedCouponSum = 0.0;
                        for (int i = 0; i < mCiList.size(); i++) {
                            if (mCiCardPayAdapter.isSelected.get(i)) {
                                selectedCouponSum += Double.valueOf(mCiList.get(i).getCoupon_val());
                            }
                        }
                        // When MethodEDoub returns true for this total and the ticket price, a
                        // dialog asks for confirmation first; Confirm returns the selection and
                        // Cancel keeps the user on this screen.
                        if (CommonUtil.MethodEDoub(selectedCouponSum, mPrice)) {
                            new AlertDialog(getContext()).builder().setMsg("超出票价部分不予返现")
                                    .setPositiveButton("确认", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startIntent(1);
                                        }
                                    })
                                    .setNegativeButton("取消", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    }).show();
                        } else {
                            startIntent(1);
                        }
                    }
                }
            }
        });

        mCardRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Only swaps which layout is visible; the empty view and add-card entry follow the
                // size of the list for the tab now shown.
                switch (i) {
                    case R.id.ci_card_radiobtn:
                        mCiCardLayout.setVisibility(View.VISIBLE);
                        mDianCardLayout.setVisibility(View.GONE);
                        if (mCiList.size() == 0) {
                            mLlNo.setVisibility(View.VISIBLE);
                            mAddLayout.setVisibility(View.GONE);
                        } else {
                            mLlNo.setVisibility(View.GONE);
                            mAddLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.dian_card_radiobtn:
                        if (mCardList.size() == 0) {
                            mLlNo.setVisibility(View.VISIBLE);
                            mAddLayout.setVisibility(View.GONE);
                        } else {
                            mLlNo.setVisibility(View.GONE);
                            mAddLayout.setVisibility(View.VISIBLE);
                        }
                        mDianCardLayout.setVisibility(View.VISIBLE);
                        mCiCardLayout.setVisibility(View.GONE);

                        break;
                }
            }
        });


        mDianListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = StringUtils.getDateTime();

                refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:"
                        + label);
                // A pull down starts again from page 1, so the handler clears both lists before
                // refilling them.
                mPage = 1;
                queryCard();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
                // A pull up asks for the next page, which the handler appends.
                mPage += 1;
                queryCard();
            }
        });
        mCiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index1, long l) {
                if (mLlUse.getVisibility() == View.GONE) {
                    mLlUse.setVisibility(View.VISIBLE);
                }
                // Item positions are one higher than list indexes, so index1 - 1 addresses
                // mCiList; tapping position 1 toggles entry 0.
                if (mCiCardPayAdapter.isSelected.get(index1 - 1)) {
                    mCiCardPayAdapter.isSelected.put(index1 - 1, false);
                } else {

                    // mTvMoney must hold a number here; it is the amount currently shown.
                    double mMoney = Double.parseDouble(mTvMoney.getText().toString().trim());

                    // When MethodDoub returns true for the shown amount and the ticket price, the
                    // tap is dropped: nothing is selected and nothing is redrawn.
                    if (CommonUtil.MethodDoub(mMoney, mPrice)) {


                        return;
                    }
                    // Choosing a count card clears any point-card choice, so the two kinds are
                    // never paid together.
                    mCardPayAdapter.initBoolean();
                    mCiCardPayAdapter.isSelected.put(index1 - 1, true);
                }
                calutor1();
                mCardPayAdapter.initBoolean();
                mCardPayAdapter.notifyDataSetChanged();
                mCiCardPayAdapter.notifyDataSetChanged();
            }
        });

        mDianListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index1, long l) {
                if (mLlUse.getVisibility() == View.GONE) {
                    mLlUse.setVisibility(View.VISIBLE);
                }

                // Point cards are chosen one at a time: every other row is cleared before the
                // tapped row is toggled.
                for (int i = 0; i < mCardList.size(); i++) {
                    if (i == index1 - 1) {
                        continue;
                    } else {
                        mCardPayAdapter.isSelected.put(i, false);
                    }
                }


                // Tapping the selected card deselects it and clears mCardId; tapping another card
                // selects it and puts its card_id in mCardId.
                if (mCardPayAdapter.isSelected.get(index1 - 1)) {
                    mCardId = "";

                    mCardPayAdapter.isSelected.put(index1 - 1, false);

                    num = 0;
                    mTvNum.setText(num + "");
                    calutor(num,index1-1);
                } else {

                    mCardPayAdapter.isSelected.put(index1 - 1, true);
                    num = 1;
                    mTvNum.setText(num + "");
                    calutor(num,index1-1);
                    mCardId = mCardList.get(index1 - 1).getCard_id();
                }
                // Clears any count-card choice so only point cards stay selected.
                mCiCardPayAdapter.initBoolean();
                mCiCardPayAdapter.notifyDataSetChanged();
                mCardPayAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Returns the selection with result code 3002: "price" is the amount shown, "size" the number
     * of point cards, "id" the selected ids and "type" the flag.
     */
    private void startIntent(int flag) { // flag = 0 ,点卡,flag = 1, 次卡
        Intent intent = new Intent();
        intent.putExtra("price", mTvMoney.getText().toString().trim());
        // Holds the number of point cards loaded, not the number selected.
        intent.putExtra("size", mCardList.size() + "");
        if (flag == 1) { // 次卡
            // For count cards the comma-joined ids go through StringUtils.comtainPP before being
            // returned.
            mCardId = StringUtils.comtainPP(mCardId);
        }
        intent.putExtra("id", mCardId);
        intent.putExtra("type", flag); // 0 点卡, 1 次卡
        finishFragment(3002, intent);
    }

    /**
     * Recomputes the count-card selection. For example, if two entries of card X with coupon_val
     * 20 and one entry of card Y with coupon_val 15 are selected, mCardId becomes "X,X,Y", the
     * count shows 3, and the amount is 55 unless MethodDoub(55, mPrice) returns true, in which
     * case the ticket price is shown.
     */
    public void calutor1() {
        double mMoney = 0.0;
        int num = 0;
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < mCiList.size(); i++) {
            if (mCiCardPayAdapter.isSelected.get(i)) {
                mMoney += Double.valueOf(mCiList.get(i).getCoupon_val());
                // Entries expanded from the same card share a card_id, so an id appears once for
                // each selected entry.
                stringBuffer.append(mCiList.get(i).getCard_id()).append(",");
                num++;
            }
        }
        String string = stringBuffer.toString();
        if (Utils.isNotNull(string)) {
            // Drops the trailing comma; with nothing selected the buffer is empty and mCardId
            // becomes "".
            mCardId = string.substring(0, string.length() - 1);
        } else {
            mCardId = "";
        }

        double totalPrice = mPrice;

        mTvNum.setText(num + "");
        if (CommonUtil.MethodDoub(mMoney, totalPrice)) {
            mTvMoney.setText(totalPrice + "");
        } else {
            mTvMoney.setText(mMoney + "");
        }
    }

    /**
     * Merges the point cards marked 1 into the single main card chosen in merge mode. It returns
     * without a request when there is no main card or no card marked.
     */
    public void cardMerge() {

        List<String> cardIds = new ArrayList<String>();
        String mainCardId = "";
        HashMap<Integer, Boolean> mMergeSelected = mCardPayAdapter.getIsChoiceSelected();
        HashMap<Integer, Integer> mMergeMerge = mCardPayAdapter.getIsMergeSelected();
        // check_pay keeps at most one main card true, so the first true entry found is that card.
        for (Integer i : mMergeSelected.keySet()) { // 获取主卡
            if (mMergeSelected.get(i)) {
                mainCardId = mCardList.get(i).getCard_id();
                break;
            }
        }

        for (Integer i : mMergeMerge.keySet()) {
            if (mMergeMerge.get(i) == 1) {
                cardIds.add(mCardList.get(i).getCard_id());
            }
        }

        // Both checks come after the loops, so an empty selection ends here before loading starts.
        if (Utils.isNull(mainCardId)) {
            return;
        }
        if (cardIds.size() == 0) {
            return;
        }

        startLoading();
        String randomString = CommonUtil.getRandomString();
        String tokenId = mConfig.getToken();
        String tokenID = mConfig.getToken_id();


        // Builds the form body by hand so card_ids[] can repeat. For example, main card M with A
        // and B marked gives
        // "app_key=…&token_id=…&token=…&card_id=M&noncestr=R&card_ids[]=A&card_ids[]=B", then
        // "&sign1=S".
        StringBuffer mapSignBuffer = new StringBuffer();
        mapSignBuffer.append("app_key=" + AppInterface.APP_KEY);
        mapSignBuffer.append("&");
        mapSignBuffer.append("token_id=" + tokenID);
        mapSignBuffer.append("&");
        mapSignBuffer.append("token=" + tokenId);
        mapSignBuffer.append("&");
        mapSignBuffer.append("card_id=" + mainCardId);
        mapSignBuffer.append("&");
        mapSignBuffer.append("noncestr=" + randomString);
        mapSignBuffer.append("&");
        for (String s : cardIds) {
            mapSignBuffer.append("card_ids[]=" + s);
            mapSignBuffer.append("&");
        }
        // Removes the trailing "&" left by the last loop step.
        mapSignBuffer.deleteCharAt(mapSignBuffer.length() - 1);
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token_id", tokenID);
        params.put("token", tokenId);
        params.put("card_id", mainCardId);
        params.put("noncestr", randomString);

        // The signature covers only these five fields; the card_ids[] entries are not in params.
        String signValue = CommonUtil.getSignValue(params);
        mapSignBuffer.append("&").append("sign1=" + signValue);

        mQueryRequest = SethVolleyUtils.postString(AppInterface.cardMerge(), mapSignBuffer.toString(), new TypeToken<BaseResponse<Object>>() {
        }.getType(), new Response.Listener<BaseResponse<Object>>() {
            @Override
            public void onResponse(BaseResponse<Object> response) {
                // Success hands over to mHandler, which ends loading and reloads the cards.
                if (response.isSuccessed()) {
                    Message msg = new Message();
                    msg.what = CARD_MERGE_SUCCESS;
                    mHandler.sendMessage(msg);
                } else if (!response.getRet_code().equals("40013") && !response.getRet_code().equals("40010") && !response.getRet_code().equals("40011")) {
                    Utils.showToast(response.getRet_message());
                    endLoading();
                } else {
                    // token(2) refreshes the token and calls cardMerge again, which reads the
                    // merge marks from the adapter once more.
                    token(2);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // mHandler ends loading for this message.
                mHandler.sendEmptyMessage(CARD_MERGE_FAIL);
            }
        });


    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
    }


    /**
     * Adds the balance of each selected point card and shows that sum, or the ticket price when
     * MethodDoub(sum, mPrice) returns true. For example, a 30.0 balance with mPrice 45.0 shows
     * 30.0 when MethodDoub returns false.
     */
    public void calutor(int num,int index) {
        double mMoney = 0;
        for (int i = 0; i < mCardList.size(); i++) {
            if (mCardPayAdapter.isSelected.get(i)) {
                mMoney += Double.valueOf(mCardList.get(i).getBalance());
            }
        }

        double totalPrice = mPrice;

        if (CommonUtil.MethodDoub(mMoney, totalPrice)) {
            mTvMoney.setText(totalPrice + "");
        } else {
            mTvMoney.setText(mMoney + "");
        }
    }

    /**
     * Linear search that returns the index of the first card whose card_id equals id, or -1 when
     * there is no match or the list is null; id must not be null.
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
     * Each entry is split on "_". Entries without "_" give a single part, and selectCountCard ignores them.
     */
    public void selectCountCards(String[] ids, List<Card> cardList) {
        for (String id : ids) {
            selectCountCard(id.split("_"), cardList);
        }
    }

    // ids 形如 {卡id, 张数}，按张数选中对应的次卡
    public void selectCountCard(String[] ids, List<Card> cardList) {
        // ids holds a card id and a count. Matching entries are marked from the start of the list
        // until count of them are selected. For example, {"X", "2"} over [X, X, X, Y] marks
        // indexes 0 and 1 and then stops.
        if (ids.length == 2) {
            int index = 0;
            for (int i = 0; i < cardList.size(); i++) {
                if (ids[0].equals(cardList.get(i).getCard_id())) {
                    index++;
                    mCiCardPayAdapter.isSelected.put(i, true);
                }
                // The check runs after every entry, matching or not, and stops the loop once the
                // number marked equals the count.
                if (Integer.valueOf(ids[1]).intValue() == index) {
                    break;
                }
            }
        }
    }

    /**
     * Runs after each successful load to re-apply mCardId to the refreshed lists, recompute the
     * totals and choose which layouts to show.
     */
    public void initView() {
        //循环使用过的卡，修改选状态为true
        if (mCardList.size() != 0) {
            mCardPayAdapter.initBoolean();
            if (Utils.isNotNull(mCardId)) {
                // Each id found in mCardList is selected; ids that are missing are skipped.
                String[] useCard = mCardId.split(",");
                for (String s : useCard) {
                    int i = indexOfCard(s, mCardList);
                    if (i > -1) {
                        mCardPayAdapter.isSelected.put(i, true);
                        num = 1;
                        mTvNum.setText(num + "");
                        calutor(num,i);
                    }
                }
            } else {
                num = 0;
                mTvNum.setText(num + "");
            }
        }
        if (mCiList.size() != 0) {
            mCiCardPayAdapter.initBoolean();
            // The same mCardId is given to selectCountCards, which acts only on entries written as
            // id_count.
            if (Utils.isNotNull(mCardId)) {
                String[] cardSplit = mCardId.split(",");
                //根据使用状态id选择次卡
                selectCountCards(cardSplit, mCiList);
                // calutor1 rewrites mCardId and the amount, so it runs only when no point card was
                // restored above.
                boolean pointChosen = false;
                for (int i = 0; i < mCardList.size(); i++) {
                    if (mCardPayAdapter.isSelected.get(i)) {
                        pointChosen = true;
                    }
                }
                if (!pointChosen) {
                    calutor1();
                }
            } else {
                mTvNum.setText("0");
            }
        }
        // For the checked tab, an empty list shows the empty view and hides both the list and the
        // add-card entry.
        if (mDianCardBtn.isChecked()) {

            if (mCardList.size() == 0) {
                mLlNo.setVisibility(View.VISIBLE);
                mDianCardLayout.setVisibility(View.GONE);
                mAddLayout.setVisibility(View.GONE);
            } else {
                mLlNo.setVisibility(View.GONE);
                mDianCardLayout.setVisibility(View.VISIBLE);
                mAddLayout.setVisibility(View.VISIBLE);
            }
            mCiCardLayout.setVisibility(View.GONE);
        } else {
            if (mCiList.size() == 0) {
                mLlNo.setVisibility(View.VISIBLE);
                mCiCardLayout.setVisibility(View.GONE);
                mAddLayout.setVisibility(View.GONE);

            } else {

                mLlNo.setVisibility(View.GONE);
                mCiCardLayout.setVisibility(View.VISIBLE);
                mAddLayout.setVisibility(View.VISIBLE);
            }
            mDianCardLayout.setVisibility(View.GONE);
        }
        mCardPayAdapter.notifyDataSetChanged();
        mCiCardPayAdapter.notifyDataSetChanged();
    }

    /**
     * Requests a new token from pubInit, saves token and token_id, then retries: flag 1 reruns
     * queryCard and flag 2 reruns cardMerge. A failed refresh ends loading.
     */
    public void token(final int flag) {
        // Builds the init request from the device and app details, plus the stored passport.
        String timeStamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String version = DeviceUtils.getVersionName(MovieCardFragment.this.getContext());
        String device_imei = DeviceUtils.getDeviceID(MovieCardFragment.this.getContext());
        String passport = mConfig.getPassort();
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", timeStamp);
        params.put("sign", sign);
        params.put("client_ver", version);
        params.put("device_imei", device_imei);
        params.put("device_os", AppInterface.DEVICE_OS);
        // When no passport is stored, AppInterface.MEMBER_PASSPORT is sent instead.
        if (Utils.isNotNull(passport)) {
            params.put("member_passport", passport);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }

        // On success loading is not ended here: the retried queryCard or cardMerge calls
        // startLoading again and ends it itself.
        SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    // Any other flag only stores the new token.
                    if (flag == 1) {
                        queryCard();
                    } else if (flag == 2) {
                        cardMerge();
                    }
                } else {
                    endLoading();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                endLoading();
            }
        });
    }

    @Override
    public void onEventMainThread(EventMsg msgEvent) {
        Bundle bundle = msgEvent.data;
        boolean success = bundle.getBoolean("add_card_success");
        int recharge_type = bundle.getInt("recharge_type");
        if (recharge_type == 16) {
            queryCard();
        }
        if (success) {
            queryCard();
        }
    }


    @Override
    public String getNavTitle() {
        return "";
    }
}

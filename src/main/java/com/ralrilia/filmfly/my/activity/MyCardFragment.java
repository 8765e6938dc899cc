/*
 * Shows the signed-in member's cards in a paged pull-to-refresh list and lets the user merge
 * secondary cards into a primary card. initData builds the adapter and calls queryCard, whose data
 * is passed as a Message to mHandler, which fills mCardList and calls initView to choose which
 * controls show. The mAdd toggle switches between browsing and merge mode; in merge mode the
 * adapter's click listener keeps the choice map (at most one primary) and the merge map (0, 1 or 2
 * per row) in step, and cardMerge reads both maps to build its request. When queryCard or
 * cardMerge gets ret_code 40013, 40010 or 40011, token renews the stored token and reruns the same
 * call. mPage is shared by paging and reloads and is set back to 1 before each full reload.
 */
package com.ralrilia.filmfly.my.activity;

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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * initData and setListener use the views found in initComponent, so those lookups must have run
 * first.
 */
public class MyCardFragment extends BaseQFragmentEventBus {
    private LinearLayout mBtnBack;
    private TextView mTitle;
    private TextView mAdd;
    private LinearLayout mLlNo;
    private PullToRefreshListView mListView;
    private CardPayAdapter mCardPayAdapter;
    private List<Card> mCardList;
    private AppConfig mConfig;
    /**
     * Message codes for mHandler. CARD_FAIL also serves as the type argument to token, where its
     * value 1 makes token rerun queryCard.
     */
    private final int CARD_SUCCESS = 0;
    private final int CARD_FAIL = 1;
    private final int CARD_MERGE_SUCCESS = 2;
    private final int CARD_MERGE_FAIL = 3;

    /**
     * One-based page number sent with each query. Pull-up increments it, and every full reload
     * sets it to 1 so that CARD_SUCCESS clears the list before adding.
     */
    private int mPage = 1;
    private LinearLayout mLlUse;
    private TextView mTvNum;
    private TextView mTvMoney;
    private Button mBtSure;
    private LinearLayout mAddLayout;
    private TextView mBindCard;
    /**
     * True while merge mode is on. It picks which rule page mRule opens and stops item clicks from
     * opening card details.
     */
    private boolean mEditFlag = false;
    private TextView mRule;
    private SethButton mMergeBtn;
    private TextView mUnavailable;
    private LinearLayout mUncLayout;

    /**
     * The arguments bundle is empty, so no parameters reach the fragment through it.
     */
    public static BaseFragment newInstance() {
        MyCardFragment fragment = new MyCardFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initComponent() {
        mBtnBack = getView().findViewById(R.id.btn_back);
        mTitle = getView().findViewById(R.id.title);
        mAdd = getView().findViewById(R.id.edit_text);
        mLlNo = getView().findViewById(R.id.ll_no);
        mListView = getView().findViewById(R.id.lv_card);
        mLlUse = getView().findViewById(R.id.ll_use);
        mTvNum = getView().findViewById(R.id.tv_num);
        mTvMoney = getView().findViewById(R.id.tv_money);
        mBtSure = getView().findViewById(R.id.bt_sure);
        mAddLayout = getView().findViewById(R.id.add_card_layout);
        mBindCard = getView().findViewById(R.id.bind_btn);
        mRule = getView().findViewById(R.id.rule);
        mMergeBtn = getView().findViewById(R.id.merge_btn);
        mUnavailable = getView().findViewById(R.id.unavailable);
        mUncLayout = getView().findViewById(R.id.unc);
    }

    /**
     * 设置刷新动作lable
     */
    private void setPullToRefreshLable() {
        // getLoadingLayoutProxy(true, false) reaches the header shown on pull-down and (false,
        // true) the footer shown on pull-up, so each gets its own labels.
        ILoadingLayout loadingLable = mListView.getLoadingLayoutProxy(true, false);
        loadingLable.setPullLabel("下拉刷新");
        loadingLable.setRefreshingLabel("正在刷新中...");
        loadingLable.setReleaseLabel("释放即可刷新");
        ILoadingLayout loadingLable2 = mListView.getLoadingLayoutProxy(false, true);
        loadingLable2.setPullLabel("上拉加载更多");
        loadingLable2.setRefreshingLabel("拼命加载中...");
        loadingLable2.setReleaseLabel("释放即可加载更多");
    }

    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());
        mLlUse.setVisibility(View.GONE);
        mTitle.setText("观影通");
        // Pulling starts disabled and is only turned on, for pull-up alone, when the user leaves
        // merge mode through mAdd.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        setPullToRefreshLable();
        mCardList = new ArrayList<>();
        // The listener below receives clicks from the row buttons, and each button carries its row
        // position as its tag.
        mCardPayAdapter = new CardPayAdapter(this, mCardList, 8, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                switch (v.getId()) {
                    // Marking a row as a secondary is allowed only once a primary exists. count
                    // tallies the rows that are not chosen, so it is smaller than the map size
                    // only when some row is chosen. For example, {0:false, 1:true, 2:false} gives
                    // count 2 against size 3, so the toggle runs. The toggle flips 0 and 1, and a
                    // row at 2 stays as it is.
                    case R.id.edit_btn: //合并
                        HashMap<Integer, Boolean> isChoiceSelected = mCardPayAdapter.getIsChoiceSelected();
                        int count = 0;
                        for (Integer i : isChoiceSelected.keySet()) {
                            if (!isChoiceSelected.get(i)) {
                                count++;
                            }
                        }

                        if (count != isChoiceSelected.size()) {
                            if (mCardPayAdapter.mMergeSelected.get(position) == 0) {
                                mCardPayAdapter.mMergeSelected.put(position, 1);
                            } else if (mCardPayAdapter.mMergeSelected.get(position) == 1) {
                                mCardPayAdapter.mMergeSelected.put(position, 0);
                            }
                        }

                        mCardPayAdapter.notifyDataSetChanged();
                        break;
                    // flag is the opposite of this row's current choice. All rows are cleared and
                    // only this row gets flag, so at most one primary exists at any time.
                    case R.id.check_pay: //主卡
                        position = (int) v.getTag();
                        HashMap<Integer, Boolean> isChoiceSelected1 = mCardPayAdapter.getIsChoiceSelected();
                        HashMap<Integer, Integer> isMergeSelected = mCardPayAdapter.getIsMergeSelected();
                        //当前check
                        boolean flag = isChoiceSelected1.get(position) == true ? false : true;
                        //所有默认false
                        for (Integer i : isChoiceSelected1.keySet()) {
                            isChoiceSelected1.put(i, false);
                        }
                        //当前check 设置状态
                        isChoiceSelected1.put(position, flag);

                        // With a primary set, rows that share its card_mobile, the primary itself
                        // included, become selectable at 0, and all other rows are blocked at 2.
                        // Clearing the primary sets every row back to 0.
                        if (isChoiceSelected1.get(position)) {
                            for (Integer i : isMergeSelected.keySet()) {
                                if (mCardList.get(position).getCard_mobile().equals(mCardList.get(i).getCard_mobile())) {
                                    isMergeSelected.put(i, 0);
                                } else {
                                    isMergeSelected.put(i, 2);
                                }
                            }
                        } else {
                            for (Integer i : isMergeSelected.keySet()) {
                                isMergeSelected.put(i, 0);
                            }
                        }
                        mCardPayAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        mListView.setAdapter(mCardPayAdapter);
        queryCard();
    }

    /**
     * 查询
     */
    public void queryCard() {
        // This loading state is ended by CARD_SUCCESS in mHandler, by the error branches, or,
        // after a token renewal, by the rerun query.
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        // mPage is sent as it stands, so callers must set it before calling.
        params.put("page", mPage + "");
        Type type = new TypeToken<BaseResponse<CardToken>>() {
        }.getType();
        mQueryRequest = SethVolleyUtils.post(AppInterface.cardMine2(), params, type, new Response.Listener<BaseResponse<CardToken>>() {
            @Override
            public void onResponse(BaseResponse<CardToken> response) {
                // Data goes through mHandler instead of being applied here. The list, visibility
                // and adapter updates all happen in handleMessage.
                if (response.isSuccessed()) {
                    Message msg = new Message();
                    msg.obj = response.getData();
                    msg.what = CARD_SUCCESS;
                    mHandler.sendMessage(msg);
                } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                    token(CARD_FAIL);
                } else {
                    Utils.showToast(response.getRet_message());
                    endLoading();
                    mListView.onRefreshComplete();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // mHandler has no branch for CARD_FAIL, so this message changes nothing. Loading
                // and the pull spinner are ended directly instead.
                mHandler.sendEmptyMessage(CARD_FAIL);
                endLoading();
                mListView.onRefreshComplete();
            }
        });

    }

    /**
     * Every list change caused by a network result passes through this handler. Both full reloads
     * and page appends arrive as CARD_SUCCESS.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CARD_SUCCESS:
                    endLoading();
                    mListView.onRefreshComplete();
                    // Page 1 replaces the list and later pages append to it. For example, after a
                    // pull-up to page 2 the page-1 cards stay and the page-2 cards follow them.
                    if (mPage == 1) {
                        mCardList.clear();
                    }
                    CardToken obj = (CardToken) msg.obj;
                    List<Card> list = obj.getList();
                    // A page without a list adds nothing.
                    if (list != null) {
                        mCardList.addAll(list);
                    }

                    // A unc of "0" hides the link to unavailable cards, and any other value shows
                    // it.
                    if (obj.getUnc().equals("0")) {
                        mUncLayout.setVisibility(View.GONE);
                    } else {
                        mUncLayout.setVisibility(View.VISIBLE);
                    }

                    // initView runs before notifyDataSetChanged, so visibility is settled and
                    // initBoolean is called on the adapter before it redraws with the new list.
                    initView();
                    mCardPayAdapter.notifyDataSetChanged();
                    break;
                // After a merge, the list is reloaded from page 1 instead of being patched
                // locally, and queryCard starts its own loading state.
                case CARD_MERGE_SUCCESS:
                    endLoading();
                    mPage = 1;
                    queryCard();
                    break;
                case CARD_MERGE_FAIL:
                    endLoading();
                    break;
            }
            return false;
        }
    });

    @Override
    public void setListener() {
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // The header shows the time of this pull as its last-updated label.
                String label = StringUtils.getDateTime();
                // 显示最后更新的时间
                refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
                mPage = 1;
                queryCard();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
                // Moves to the next page, and CARD_SUCCESS then appends that page's cards.
                mPage++;
                queryCard();
            }
        });

        mUnavailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFragment(UnavailableFragment.newInstance(1));
            }
        });

        mMergeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardMerge();
            }
        });

        mRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In merge mode the link opens UserAgreement.newInstance(4), otherwise
                // newInstance(1). mAdd's toggle changes the link text to match.
                if (mEditFlag) {
                    startFragment(UserAgreement.newInstance(4));
                } else {
                    startFragment(UserAgreement.newInstance(1));
                }
            }
        });

        mBindCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onFragmentResult is empty, so a successful bind is picked up through the
                // add_card_success event in onEventMainThread instead.
                startFragmentForResult(AddMovieCardFragment.newInstance(0), 2000);
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishFragment();
            }
        });

        mAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Entering merge mode hides the add-card row, disables the unavailable link and
                // turns pulling off, so mPage and the list stay fixed while rows are being
                // selected.
                if (!mEditFlag) {
                    mAdd.setText("取消");
                    mRule.setText("合并规则");
                    mEditFlag = true;
                    mAddLayout.setEnabled(false);
                    mUnavailable.setEnabled(false);

                    mMergeBtn.setVisibility(View.VISIBLE);
                    mAddLayout.setVisibility(View.GONE);
                    mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    mAdd.setText("合并");
                    mRule.setText("添加规则");
                    mEditFlag = false;
                    mMergeBtn.setVisibility(View.GONE);
                    mAddLayout.setVisibility(View.VISIBLE);
                    mAddLayout.setEnabled(true);
                    mUnavailable.setEnabled(true);
                    mListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
                }
                // The adapter learns the new mode only after all view changes have been made.
                mCardPayAdapter.setEditVisity(mEditFlag);
            }
        });

        mAddLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFragmentForResult(AddMovieCardFragment.newInstance(0), 2000);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row taps open details only outside merge mode. In merge mode the row buttons
                // handle selection instead.
                if (!mEditFlag) {
                    startFragment(MyMovieCardInfoFragment.newInstance(1, 0, mCardList.get(i - 1)));//位置是从1开始，因为添加了一个头部
                }
            }
        });

    }

    @Override
    public void onEventMainThread(EventMsg msg) {
        Bundle data = msg.data;
        // Bundle returns false and 0 for missing keys, so an event that lacks both keys triggers
        // no reload.
        boolean booleanResult = data.getBoolean("add_card_success");
        int rechargeType = data.getInt("recharge_type");
        // A recharge_type of 16 and a successful bind each trigger a reload from page 1. When
        // both are present, the list is queried twice.
        if (rechargeType == 16) {
            mPage = 1;
            queryCard();
        }

        if (booleanResult) { //绑定card卡成功
            mPage = 1;
            queryCard();
        }
    }

    public void initView() {
        // For a null or empty list only the empty-state layout shows, and both the merge toggle
        // and the merge button are hidden.
        if (mCardList == null || mCardList.size() == 0) {
            mLlNo.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mAdd.setVisibility(View.INVISIBLE);
            mAddLayout.setVisibility(View.GONE);

            if (mMergeBtn.getVisibility() == View.VISIBLE) {
                mMergeBtn.setVisibility(View.GONE);
            }

        } else {
            mLlNo.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAdd.setVisibility(View.VISIBLE);
            mAddLayout.setVisibility(View.VISIBLE);

            //检查合并按钮是否显示
            if (mCardList.size() == 1) { //检查是否只有一张卡，一张卡则无需合并
                mAdd.setVisibility(View.INVISIBLE);
            } else {
                int cardType1 = 0;
                for (Card card : mCardList) {
                    if (Utils.isNotNull(card.getCard_type()) && card.getCard_type().equals("1")) {
                        cardType1++;
                    }
                }

                if ((mCardList.size() - cardType1) > 1) {
                    mAdd.setVisibility(View.VISIBLE);
                } else {
                    mAdd.setVisibility(View.INVISIBLE);
                }
            }

            // Every successful load hides the merge button, even when merge mode was on.
            if (mMergeBtn.getVisibility() == View.VISIBLE) {
                mMergeBtn.setVisibility(View.GONE);
            }

            // initBoolean is called only when the list is non-empty.
            mCardPayAdapter.initBoolean();
        }
    }

    /**
     * type 1 reruns queryCard and type 2 reruns cardMerge after renewal. Any other value renews
     * the token and stops there.
     */
    public void token(final int type) {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String clientVersion = DeviceUtils.getVersionName(getContext());
        String deviceImelString = DeviceUtils.getDeviceID(getContext());
        String passPort = mConfig.getPassort();
        Map<String, String> params = new HashMap<>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("stamp", stamp);
        params.put("sign", sign);
        params.put("client_ver", clientVersion);
        params.put("device_imei", deviceImelString);
        params.put("device_os", AppInterface.DEVICE_OS);
        // When no passport is stored, the request falls back to AppInterface.MEMBER_PASSPORT.
        if (Utils.isNotNull(passPort)) {
            params.put("member_passport", passPort);
        } else {
            params.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }

        Type rtokenType = new TypeToken<BaseResponse<RToken>>() {
        }.getType();
        SethVolleyUtils.post(AppInterface.pubInit(), params, rtokenType, new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    // The renewed token and token_id are saved in mConfig before the rerun,
                    // because queryCard and cardMerge both read them from there.
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    if (type == 1) {
                        queryCard();
                    } else if (type == 2) {
                        cardMerge();
                    }
                } else {
                    // A refused renewal, and a network error, end the query or the merge as
                    // failed, with no retry.
                    if (type == 1) {
                        endLoading();
                        mListView.onRefreshComplete();
                    } else if (type == 2) {
                        mHandler.sendEmptyMessage(CARD_MERGE_FAIL);
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (type == 1) {
                    endLoading();
                    mListView.onRefreshComplete();
                } else if (type == 2) {
                    mHandler.sendEmptyMessage(CARD_MERGE_FAIL);
                }
            }
        });
    }

    //合并卡
    public void cardMerge() {
        String cardId = "";
        List<String> cardIds = new ArrayList<>();
        HashMap<Integer, Boolean> IsChoiceSelected = mCardPayAdapter.getIsChoiceSelected();
        HashMap<Integer, Integer> IsMergeSelected = mCardPayAdapter.getIsMergeSelected();
        // Takes the first chosen row. check_pay keeps at most one entry true, so this row is the
        // primary.
        for (Integer i : IsChoiceSelected.keySet()) {
            if (IsChoiceSelected.get(i)) {
                cardId = mCardList.get(i).getCard_id();
                break;
            }
        }
        // Rows at state 1 are the secondaries, and rows at 0 or 2 are skipped.
        for (Integer i : IsMergeSelected.keySet()) {
            if (IsMergeSelected.get(i) == 1) {
                cardIds.add(mCardList.get(i).getCard_id());
            }
        }

        // The primary is checked before the secondaries, so with nothing chosen only the primary
        // toast shows. In both cases nothing is sent and loading never starts.
        if (Utils.isNull(cardId)) {
            Utils.showToast("请选择一张主卡");
            return;
        }

        if (cardIds.size() == 0) {
            Utils.showToast("至少选择一张副卡");
            return;
        }
        startLoading();

        String randomString = CommonUtil.getRandomString();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        // The body is built by hand because card_ids[] repeats once per secondary card, and a Map
        // cannot hold duplicate keys. For example, with primary A and secondaries B and C it
        // becomes "...&card_id=A&noncestr=R&card_ids[]=B&card_ids[]=C&sign1=S".
        StringBuffer sb = new StringBuffer();
        sb.append("app_key=" + AppInterface.APP_KEY);
        sb.append("&");
        sb.append("token_id=" + token_id);
        sb.append("&");
        sb.append("token=" + token);
        sb.append("&");
        sb.append("card_id=" + cardId);
        sb.append("&");
        sb.append("noncestr=" + randomString);
        sb.append("&");

        for (String s : cardIds) {
            sb.append("card_ids[]=" + s);
            sb.append("&");
        }
        // Removes the '&' left after the last card_ids[] entry. cardIds is non-empty at this
        // point, so the last character is always that '&'.
        sb.deleteCharAt(sb.length() - 1);

        Map<String, String> params = new HashMap<>();
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("card_id", cardId);
        params.put("noncestr", randomString);
        // sign1 covers only these five fields. The card_ids[] entries are sent in the body but are
        // not part of the signature.
        String sign1 = CommonUtil.getSignValue(params);
        sb.append("&").append("sign1=" + sign1);
        Type type = new TypeToken<BaseResponse<Object>>() {
        }.getType();
        // The hand-built body is posted with postString, and the request is stored in
        // mQueryRequest just as the query is.
        mQueryRequest = SethVolleyUtils.postString(AppInterface.cardMerge(), sb.toString(), type, new Response.Listener<BaseResponse<Object>>() {
            @Override
            public void onResponse(BaseResponse<Object> response) {
                if (response.isSuccessed()) {
                    mHandler.sendEmptyMessage(CARD_MERGE_SUCCESS);
                } else if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                    token(2);
                } else {
                    Utils.showToast(response.getRet_message());
                    // When the server refuses, loading ends here and the list is not reloaded.
                    endLoading();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network failure goes through mHandler, where CARD_MERGE_FAIL only ends
                // loading.
                mHandler.sendEmptyMessage(CARD_MERGE_FAIL);

            }
        });
    }

    @Override
    public int getContentViewResource() {
        return R.layout.my_card_fragment;
    }

    @Override
    public String getNavTitle() {
        // The title text shown comes from mTitle, which initData sets, and not from this value.
        return "";
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {

    }

}

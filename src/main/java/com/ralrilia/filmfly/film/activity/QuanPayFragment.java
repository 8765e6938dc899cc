/*
 * Lets the user pick coupons to pay for a film order. The order total, an optional comma-separated
 * list of preselected ids, the order and movie ids, a per-ticket price and a ticket count arrive
 * as arguments. initData reads these and calls queryQuan, whose reply goes through mHandler to
 * initView, which resets the adapter's static isSelected and isType maps and restores the
 * preselected ids. Row taps toggle selection, lock the other coupon type through each Quan's check
 * flag, and let calutor recompute the count and amount shown in mTvNum and mTvMoney. The confirm
 * button returns the chosen ids and amount through finishFragment, a code and password can be
 * redeemed through postQuan, and replies with codes 40013, 40010 or 40011 make token refresh the
 * stored token and repeat the request.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.Md5Utils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.film.adapter.QuanPayAdapter;
import com.ralrilia.filmfly.film.entity.Quan;
import com.ralrilia.filmfly.film.entity.QuanToken;
import com.ralrilia.filmfly.main.entity.NewComparator;
import com.ralrilia.filmfly.my.activity.AddQuanFragment;
import com.ralrilia.filmfly.my.activity.MipcaActivityCapture;
import com.ralrilia.filmfly.my.activity.UserAgreement;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抵价券支付
 */
public class QuanPayFragment extends BaseQFragment {
    @Override
	public int getContentViewResource() {
		return R.layout.quan_pay_fragment;
	}

	@Override
	public String getNavTitle() {
		return "";
	}

    private TextView mZxing;//扫码获取优惠券
    /**
     * Message codes for mHandler: queryQuan sends the first two and postQuan the last two.
     */
    private final int QUAN_SUCCESS = 0;
    private final int QUAN_FAIL = 1;
    private final int ADD_QUAN_SUCCESS = 2;
    private final int ADD_QUAN_FAIL = 3;
    private EditText mEtAdd;//兑换券编号
    private EditText mEtPwd;//兑换券密码
    private SethButton mBtAdd;
    private LinearLayout mLlNo;//无兑换券

    private PullToRefreshListView mListView;
    private LinearLayout mLlUse;//选择的兑换券信息
    private TextView mTvNum;//已选择的个数
    private TextView mTvMoney;//已选择的金额
	private Button mBtSure;
	private LinearLayout mBack;//返回
	private TextView mTitle;
	private TextView mHelp;//使用规则
	private LinearLayout mAddLayout;//添加优惠券
	private TextView mBind;//关联权益
	
    /**
     * Its indexes are the keys of QuanPayAdapter.isSelected and isType, so after any change of
     * order or size initView must run again to reset those maps.
     */
    private List<Quan> mQuanList;
    
    private AppConfig mConfig;//配置文件
    /**
     * Total ticket price of the order. The selected amount is compared against it before a coupon
     * is added and again on confirming.
     */
    private double mPrice;//票总价
    /**
     * Comma-separated ids of the selected coupons, such as "5,9". It comes from the arguments,
     * initView uses it to restore the selection, and caluter rebuilds it before returning.
     */
    private String mQuanId = "";//券id
    /**
     * Page 1 makes the next successful query replace the list instead of appending to it.
     */
    private int mPage = 1;
    
    /**
     * Code and hashed password of the last redemption, kept so that token can resend them after
     * refreshing the token.
     */
    private String mCode;//兑换券编号
    private String mPwd;//兑换券密码
    private List<Integer> typeList = new ArrayList<Integer>();//类型
    private QuanPayAdapter mQuanPayAdapter;
    private List<Integer> typeList1 = new ArrayList<Integer>();//特殊类型
    private String mOrderId;
    private String mMovieId;
    /**
     * Per-ticket price as text. It is parsed with Double.parseDouble in several places, so it must
     * be numeric, and it caps what one type "1" coupon is worth.
     */
    private String mSinglePrice;//优惠券限制单个价格

    /**
     * Number of preselected ids that initView found in the list.
     */
    private int num;
	private int mticketAmount;
    /**
     * Set by panSpecial. A value of 1 stops QUAN_SUCCESS from sorting the list and makes it call
     * setAdd(1) on the adapter instead.
     */
    private int mPan = 0;

    /**
	 * 可支付的兑换券
	 */
	public static BaseFragment newstance(double price,String id,String orderid,String movieId,String singlePrice,int ticketAmount){
		BaseFragment frag = new QuanPayFragment();
		Bundle args = new Bundle();
		args.putDouble("price", price);
		args.putString("id", id);
		args.putString("order_id", orderid);
		args.putString("movie_id", movieId);
		args.putString("single_price", singlePrice);
		args.putInt("ticket_amount",ticketAmount);
		frag.setArguments(args);
		return frag;
		
	}
	
	@Override
	public void initComponent() {
        // initData and setListener use these fields, so the lookups here must already have run.
        mEtAdd = (EditText) getView().findViewById(R.id.et_add);
        mEtPwd = (EditText) getView().findViewById(R.id.et_pwd);
        mBtAdd = (SethButton) getView().findViewById(R.id.bt_add);
        mLlNo = (LinearLayout) getView().findViewById(R.id.ll_no);
        mListView = (PullToRefreshListView) getView().findViewById(R.id.lv_card);
        mLlUse = (LinearLayout) getView().findViewById(R.id.ll_use);
        mTvNum = (TextView) getView().findViewById(R.id.tv_num);
        mTvMoney = (TextView) getView().findViewById(R.id.tv_money);
        mBtSure = (Button) getView().findViewById(R.id.bt_sure);
        mBack = (LinearLayout) getView().findViewById(R.id.btn_back);
        mTitle = (TextView) getView().findViewById(R.id.title);
        mHelp = (TextView) getView().findViewById(R.id.rule);
        mZxing = (TextView) getView().findViewById(R.id.add_zxing);
        mAddLayout = (LinearLayout) getView().findViewById(R.id.add_quan_layout);
        mBind = (TextView) getView().findViewById(R.id.bind_btn);
	}

	/**
	 * Sets the texts of the top header (pull down) and the bottom footer (pull up) of the
	 * pull-to-refresh list.
	 */
	private void setPullToRefreshLable() {
		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新中...");// 刷新时
        startLabels.setReleaseLabel("释放即可刷新");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("拼命加载中...");// 刷新时
        endLabels.setReleaseLabel("释放即可加载更多");// 上来达到一定距离时，显示的提示
	}
	
	@Override
	public void initData() {
        mTitle.setText("兑换券支付");
        mConfig = AppConfig.getAppConfig(getContext());

        mBtAdd.addEditText(mEtAdd);
        // While this mode stays, pulling is disabled, so gestures do not fire the refresh listener
        // set in setListener.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);

		setPullToRefreshLable();
		mPrice = getArguments().getDouble("price");
		mQuanId = getArguments().getString("id");
		mOrderId = getArguments().getString("order_id");
		mMovieId = getArguments().getString("movie_id");
		mSinglePrice = getArguments().getString("single_price");
		mticketAmount = getArguments().getInt("ticket_amount");
        mQuanList = new ArrayList<Quan>();
        // A non-numeric single_price throws here, before any query runs.
        mQuanPayAdapter = new QuanPayAdapter(this, mQuanList, 7, Double.parseDouble(mSinglePrice));
        mListView.setAdapter(mQuanPayAdapter);
        // A non-empty preselected id list shows the summary bar at once.
        if(Utils.isNotNull(mQuanId)){
            mLlUse.setVisibility(View.VISIBLE);
		}else{
            mLlUse.setVisibility(View.GONE);
		}
		queryQuan();
	}

    /**
     * Loads the coupons usable for mOrderId with the stored token. On success the list goes to
     * mHandler, an expired-token code hands over to token(1), which repeats this call, and any
     * other failure ends the loading state here.
     */
    public void queryQuan() {
        startLoading();

        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();

        Map<String, String> params = AppInterface.getParams();
        params.put("token_id", token_id);
        params.put("token", token);
        params.put("order_id", mOrderId);
        Type type = new TypeToken<BaseResponse<QuanToken>>(){}.getType();
        mQueryRequest = SethVolleyUtils.post(AppInterface.quanList(), params, type, new Response.Listener<BaseResponse<QuanToken>>() {
            @Override
            public void onResponse(BaseResponse<QuanToken> response) {
                if (response.isSuccessed()) {
                    Message message = new Message();
                    message.obj = response.getData().getList();
                    message.what = QUAN_SUCCESS;
                    mHandler.sendMessage(message);
                } else {
                    if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                        // Returning without endLoading keeps the loading state on while token(1)
                        // runs. Its retry ends the state through mHandler, and its error path ends
                        // it directly.
                        token(1);
                        return;
                    }
                    Utils.showToast(response.getRet_message());
					endLoading();
					mListView.onRefreshComplete();
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // QUAN_FAIL does nothing in mHandler, so the loading state and the refresh are
                // ended here.
                mHandler.sendEmptyMessage(QUAN_FAIL);
				endLoading();
				mListView.onRefreshComplete();
            }
        });
    }
	
	/**
	 * Created with the fragment, so it runs messages on the thread that created it. Both network
	 * paths post here, and it returns false for every message.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case QUAN_SUCCESS:
					if(mPage == 1){
						mQuanList.clear();
					}
                    List<Quan> list = (List<Quan>) msg.obj;
					mQuanList.addAll(list);
					// With mPan at 1 the server order is kept; otherwise NewComparator sorts the
					// list before initView indexes it.
					if(mPan == 1){
						mQuanPayAdapter.setAdd(1);
					}else{
						Collections.sort(mQuanList, new NewComparator());
					}
					// Must follow the list change, because initView resets the adapter's selection
					// maps and reapplies mQuanId against the new indexes.
					initView();
					mQuanPayAdapter.setMovieId(mMovieId);
					mQuanPayAdapter.setPrice(mSinglePrice);
					mQuanPayAdapter.notifyDataSetChanged();
					endLoading();
					mListView.onRefreshComplete();
					break;
				case QUAN_FAIL:

					break;

				case ADD_QUAN_SUCCESS:
					JSONObject object = (JSONObject)msg.obj;
					try {
						// Code "0" means the coupon was added: the inputs are cleared and the list
						// is reloaded so the new coupon shows.
						if(object.getString("ret_code").equals("0")){
					    	Utils.showToast("添加券成功");
							mEtAdd.setText("");
							mEtPwd.setText("");
							queryQuan();
						}else{
							if(object.getString("ret_code").equals("40013") || object.getString("ret_code").equals("40010") || object.getString("ret_code").equals("40011")){
								// token(2) refreshes the token and then resends mCode and mPwd.
								token(2);
							}else{
								Utils.showToast(object.getString("ret_message"));
							}
						}
					} catch (JSONException e) {
						// A reply without ret_code or ret_message ends here and shows nothing to
						// the user.
						e.printStackTrace();
					}
					break;
				case ADD_QUAN_FAIL:
			    	Utils.showToast("添加券失败");
					break;

				default:
					break;
			}
			
			return false;
		}
	});

	@Override
	public void setListener() {
        // The same AddQuanFragment, with request code 2000, opens from here, from mBind and from
        // the later listener on mAddLayout. onFragmentResult reloads the list when it returns
        // 8000.
        mAddLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragmentForResult(AddQuanFragment.newInstance(),2000);
            }
        });
		mHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(UserAgreement.newInstance(2));
            }
        });
        //返回
		mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishFragment();
            }
        });
		//扫码获取优惠券
        mZxing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 30 is matched in onActivityResult.
                Intent intent = new Intent(getContext(),MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent,30);
            }
        });
		mAddLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragmentForResult(AddQuanFragment.newInstance(),2000);
			}
		});
		mBind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                startFragmentForResult(AddQuanFragment.newInstance(),2000);
			}
		});
        mBtAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code is refused, but an empty password is still hashed and sent.
                if (Utils.isNull(mEtAdd.getText().toString().trim())) {
                    Utils.showToast("请输入兑换码!");
                    return;
                }
                CommonUtil.hide(getContext(), mBtAdd);
                mCode = mEtAdd.getText().toString().trim();
                // The password is sent only as its MD5 hash. Both values are kept in fields so
                // that token(2) can resend them.
                mPwd = Md5Utils.md5(mEtPwd.getText().toString().trim());
                postQuan(mCode, mPwd);
            }
        });

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = StringUtils.getDateTime();
				refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
				// A pull down reloads from page 1, which replaces the list.
				mPage = 1;
				queryQuan();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
				// A pull up keeps mPage unchanged.
				queryQuan();
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mLlUse.getVisibility() == View.GONE){
					mLlUse.setVisibility(View.VISIBLE);
				}
				// The index is position - 1 because the pull-to-refresh list puts a header row
				// first. Type "0" and type "1" coupons follow separate branches.
				if(mQuanList.get(position - 1).getUseType().equals("0")){
					if(QuanPayAdapter.isSelected.get(position-1)){
						QuanPayAdapter.isSelected.put(position-1, false);
						// The selected count exists only as mTvNum's text, so it is read back as
						// an integer and written back changed by one.
						int money = Integer.valueOf(mTvNum.getText().toString().trim());
						mTvNum.setText(""+(money - 1));
						// calutor recomputes the shown amount from all selected entries, not just
						// this one.
						calutor(position-1, false,1);
						
						int judge = checkItem();
						boolean bool = false;
						// When nothing is left selected, only the type "1" locks are lifted.
						// Otherwise the type "1" items stay locked and the rest are unlocked.
						if(judge == 0){
							bool = true;
						}
						for(int i=0; i<mQuanList.size(); i++){
							if(bool){
								if(mQuanList.get(i).getUseType().equals("1")){
									mQuanList.get(i).setCheck(false);
								}
							}else{
								mQuanList.get(i).setCheck(mQuanList.get(i).getUseType().equals("1"));
							}
						}
						
					}else{
						// A tap on an item whose isOnClick is true is ignored.
						if(mQuanList.get(position-1).isOnClick()){
							return;
						}
						
						// Another type "0" coupon is added only while MethodDoub of the shown
						// amount against mPrice is false; otherwise the tap changes nothing.
						if(!CommonUtil.MethodDoub(Double.parseDouble(mTvMoney.getText().toString().trim()), mPrice)){//小于票价
							QuanPayAdapter.isSelected.put(position-1, true);
							int money = Integer.valueOf(mTvNum.getText().toString().trim());
							mTvNum.setText(""+(money + 1));
							calutor(position-1, true,1);
							for(int i=0; i<mQuanList.size(); i++){//代金券选择后，其他类都不可点
								if(mQuanList.get(i).getUseType().equals("1")){
									mQuanList.get(i).setCheck(true);
								}else{
									mQuanList.get(i).setCheck(false); 
								}
							}
							
						}else{
							return;
						}
					}
					
					
					mQuanPayAdapter.notifyDataSetChanged();
				}else if(mQuanList.get(position-1).getUseType().equals("1")){
					// Deselecting a type "1" coupon mirrors the type "0" case with the two types
					// swapped.
					if(QuanPayAdapter.isSelected.get(position-1)){
						QuanPayAdapter.isSelected.put(position-1, false);
						int money = Integer.valueOf(mTvNum.getText().toString().trim());
						mTvNum.setText(""+(money - 1));
						calutor(position-1, false,1);
						
						int judge1 = checkItem();
						boolean bool = false;
						if(judge1 == 0){
							bool = true;
						}
						
						for(int i=0; i<mQuanList.size(); i++){
							if(bool){
								if(mQuanList.get(i).getUseType().equals("0")){
									mQuanList.get(i).setCheck(false);
								}
							}else{
								mQuanList.get(i).setCheck(mQuanList.get(i).getUseType().equals("0"));
							}
						}
					}else{
						if(mQuanList.get(position-1).isOnClick()){
							return;
						}
						// The entry is marked before checkItem so that it is counted, and each
						// rejection below undoes the mark.
						QuanPayAdapter.isSelected.put(position-1, true);
						
						int judge=checkItem();
						// The limit is mPrice divided by the per-ticket price. With mPrice 70 and
						// mSinglePrice "35" the limit is 2, so a third pick (judge 3) shows the
						// dialog and is undone.
						if(judge > (mPrice / Double.valueOf(mSinglePrice))){
							new AlertDialog(getContext()).builder().setMsg("该订单最多使用"+mticketAmount + "张券").show();
							QuanPayAdapter.isSelected.put(position-1, false);
							return;
						}else if(CommonUtil.MethodDoub(Double.parseDouble(mTvMoney.getText().toString().trim()), mPrice)){
							QuanPayAdapter.isSelected.put(position-1, false);
							return;
						}else{						
							int money = Integer.valueOf(mTvNum.getText().toString().trim());
							mTvNum.setText(""+(money + 1));
							calutor(position-1, false,1);
							for(int i=0; i<mQuanList.size(); i++){//抵价券使用后，代金券不可点
								if(mQuanList.get(i).getUseType().equals("0")){
									mQuanList.get(i).setCheck(true); 
								}
							}
						}
					}
					
					mQuanPayAdapter.notifyDataSetChanged();
				}
			}
		});
		
		mBtSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty list, confirming only shows a toast.
                if (mQuanList.size() == 0) {
                    Utils.showToast("目前没有可支付的兑换券");
                    return;
                }
                double pricec = 0;
                double doubleMon = 0;
                for (int i = 0; i < mQuanList.size(); i++) {
                    if (QuanPayAdapter.isSelected.get(i)) {
                        // A selected type "1" coupon counts as the full per-ticket price, and any
                        // other coupon counts its own val. For example, mSinglePrice "35" plus one
                        // type "0" coupon of val "20" gives 55.
                        doubleMon = Double.valueOf(mQuanList.get(i).getUseType().equals("1") ? mSinglePrice : mQuanList.get(i).getVal());
                        pricec += doubleMon;
                    }
                }
                // When MethodEDoub holds for this sum against mPrice, the user must accept a
                // dialog before caluter runs. Cancelling leaves the screen unchanged.
                if (CommonUtil.MethodEDoub(pricec, mPrice)) {
                    String msgs = "超出票价部分不予返现";
                    new AlertDialog(getContext()).builder().setMsg(msgs).setPositiveButton("确认", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            caluter();
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
                } else {
                    caluter();
                }
            }
        });
	}
	
	/**
	 * 确认
	 */
	private void caluter() {
        // Collects the ids of selected entries in index order. Ids "5" and "9" give "5,9" once the
        // trailing comma is cut, and mQuanId becomes "" when nothing is selected.
        boolean bool = false;
        StringBuffer buffer = new StringBuffer();
        // The loop runs over isSelected's size but reads mQuanList, so both must cover the same
        // indexes.
        for(int i=0; i<QuanPayAdapter.isSelected.size(); i++){
        	if(QuanPayAdapter.isSelected.get(i)){
        		bool = true;
        		buffer.append(mQuanList.get(i).getId());
				buffer.append(",");
        	}
        }
        
		if(bool){
			String lastStr = buffer.toString();
			if(Utils.isNotNull(lastStr)){
        		mQuanId = lastStr.substring(0, lastStr.length() - 1);
			}
		}else{
			mQuanId = "";
		}
		// Under result code 3001 the caller receives the shown amount as text, the id list and the
		// number of listed coupons.
		Intent intent = new Intent();
		intent.putExtra("price", mTvMoney.getText().toString().trim());
		intent.putExtra("id", mQuanId);
		intent.putExtra("size", mQuanList.size()+"");
		finishFragment(3001, intent);
	}
	
	/**
	 * 未选择的个数
	 * @return
	 */
	private int Count(){
		int l=0;
		for(Map.Entry<Integer, Boolean> entry:QuanPayAdapter.isSelected.entrySet()){
			if(!entry.getValue()){
				l++;
			}
		}
		
		return l;
		
	}
	
	/**
	 * 已选择的个数
	 * @return
	 */
	private int checkItem(){
		// Each index of mQuanList needs an entry in isSelected, because get(i) is unboxed to a
		// boolean and a missing entry would unbox null.
		int u = 0;
		for(int i = 0; i<mQuanList.size(); i++){
			if(QuanPayAdapter.isSelected.get(i)){
				u++;
			}
		}
		return u;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the scanner opened with request code 30 that ends with result 100 is handled, and
		// its "result" text is just shown.
		if (requestCode == 30 && resultCode == 100) {
            Bundle bundle = data.getExtras();
            String request = bundle.getString("result");
            Utils.showToast(request);
        }
	}
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Any fragment result with code 8000, whatever the request code, reloads the list from
        // page 1.
        if (resultCode == 8000) {
            mPage = 1;
            queryQuan();
        }
    }

    /**
     * Redeems a coupon code. All parameters, including a random noncestr, are signed before sign1
     * is added, so any new parameter must be put before the signature is computed.
     */
    public void postQuan(String code,String pwd){
		startLoading();

		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		
        params.put("app_key", AppInterface.APP_KEY);
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("code", code);
        params.put("pwd", pwd);
        params.put("noncestr", CommonUtil.getRandomString());
        String sign = CommonUtil.getSignValue(params.getUrlParams());
        params.put("sign1", sign);//签名字符串
        fh.post(AppInterface.quanApply(), params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t, Object... values) {
				super.onSuccess(t, values);
				// A blank reply is ignored. A reply that is not JSON is reported as a failure.
				if(!"".equals(t.toString()) && t != null){
        			// Parsed JSON goes to ADD_QUAN_SUCCESS, which checks ret_code, and a parse
        			// error sends ADD_QUAN_FAIL.
        			String json = new String(t.toString());
        			try {
						JSONObject object = new JSONObject(json);
						Message message = new Message();
						message.obj = object;
						message.what = ADD_QUAN_SUCCESS;
						mHandler.sendMessage(message);
					} catch (Exception e) {
						mHandler.sendEmptyMessage(ADD_QUAN_FAIL);
					}
				}
				
				// Loading ends on every success reply, blank or not.
				endLoading();
			}

			@Override
			public void onFailure(Exception e, Object... values) {
				super.onFailure(e, values);
				mHandler.sendEmptyMessage(ADD_QUAN_FAIL);
				endLoading();
			}
		});
		
	}
	
	/**
	 * Sets mPan to 1 when movieId is in a coupon's movie-only list. Each later coupon with a
	 * non-empty list sets it again, so the last such coupon decides, and coupons with empty lists
	 * leave it unchanged.
	 */
	public void panSpecial(String movieId, List<Quan> list){
		for(Quan quan : list){
			for(String onlyId : quan.getMovieOnly()){
				if(movieId.equals(onlyId)){
					mPan = 1;
					break;
				}else{
					mPan = 0;
				}
			}
		}
	}
	
	public void initView(){
		// When coupons exist, the adapter's maps are reset through initBoolean before any
		// preselected ids are applied.
		if(mQuanList != null && mQuanList.size() != 0){
			mLlNo.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAddLayout.setVisibility(View.VISIBLE);
			
			mQuanPayAdapter.initBoolean();
			if(Utils.isNotNull(mQuanId)){
				//选中的
				String[] id = mQuanId.split(",");
				String typeid = id[0];
				num = 0;
				
				for(String s : id){
					int index = contrastIndex(s, mQuanList);
					if(index > -1){
						// typeid starts as the first id. If that id is missing, it becomes the
						// first id that is found, which then stays because its index is no longer
						// negative.
						if(contrastIndex(typeid, mQuanList) < 0){
							typeid = s;
						}
						QuanPayAdapter.isSelected.put(index, true);
						num++;
						mTvNum.setText(num+"");
						calutor(index, true,0);
					}
				}

				int i = contrastIndex(typeid,mQuanList);
				// When no id was found, the type locks are left as they are.
				if(i < 0){
					return;
				}
				// isType marks every coupon whose useType matches the reference coupon, and typeid
				// becomes that useType.
				for(int k=0; k<mQuanList.size(); k++){
					if(mQuanList.get(i).getUseType().equals(mQuanList.get(k).getUseType())){
						QuanPayAdapter.isType.put(k, true);
						typeid = mQuanList.get(i).getUseType();
					}else{
						QuanPayAdapter.isType.put(k, false);
					}
				}
				
				// Coupons of the other type get check true and the same type gets false, matching
				// the locks that the tap handler sets.
				for(int m=0; m<mQuanList.size(); m++){
					if(typeid.equals(mQuanList.get(m).getUseType())){
						mQuanList.get(m).setCheck(false);
					}else{
						mQuanList.get(m).setCheck(true);
					}
				}
			}
		}else{
			// The empty case shows the same views, so mLlNo stays hidden.
			mLlNo.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAddLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Recomputes the amount from every selected entry. A type "0" coupon counts its val; a type
	 * "1" coupon counts mSinglePrice when its val is larger or its useType1 is "0", and its val
	 * otherwise. With mSinglePrice "35", type "1" vals 50 and 30 (useType1 not "0") plus type "0"
	 * val 20 give 35 + 30 + 20 = 85.
	 */
	public void calutor(int index, boolean onClick, int num){
		double money = 0;
		double price = 0;
		
		for(int i=0; i<mQuanList.size(); i++){
			if(QuanPayAdapter.isSelected.get(i)){
				if(mQuanList.get(i).getUseType().equals("0")){
					money = Double.valueOf(mQuanList.get(i).getVal());
				}else if(mQuanList.get(i).getUseType().equals("1")){//抵价券
					if(Double.valueOf(mSinglePrice)<Double.valueOf(mQuanList.get(i).getVal())){
						money = Double.valueOf(mSinglePrice);
					}else{
						if(mQuanList.get(i).getUseType1().equals("0")){
							money = Double.valueOf(mSinglePrice);
						}else{
							money = Double.valueOf(mQuanList.get(i).getVal());
						}
					}
				}
				price += money;
			}
		}
		
		// When MethodDoub(price, mPrice) holds, mTvMoney shows mPrice, and otherwise it shows the
		// sum. Either value is rounded up to two decimals, so 12.341 shows as 12.35.
		if(CommonUtil.MethodDoub(price, mPrice)){
			BigDecimal bigDecimal  = BigDecimal.valueOf(mPrice);     
			double  f5  =  bigDecimal.setScale(2, RoundingMode.UP).doubleValue();
			mTvMoney.setText(""+f5);
		}else{
			BigDecimal bigDecimal  = BigDecimal.valueOf(price);     
			double  f5  =  bigDecimal.setScale(2, RoundingMode.UP).doubleValue();
			mTvMoney.setText(""+f5);
		}
	}
	
	/**
	 * Returns the first index whose id equals id, or -1 when none matches or list is null. id must
	 * not be null.
	 */
	public int contrastIndex(String id, List<Quan> list){
		
		if(list != null){
			for(int i = 0; i<list.size(); i++){
				if(id.equals(list.get(i).getId())){
					return i;
				}
			}
		}
		return -1;
	}
	/**
	 * Requests a new token from pubInit with device data and the stored passport, or with
	 * AppInterface.MEMBER_PASSPORT when none is stored. On success it saves token and token_id,
	 * then repeats the query (type 1) or the redemption (type 2).
	 */
	public void token(final int type){
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String version = DeviceUtils.getVersionName(getContext());
		String deviceId = DeviceUtils.getDeviceID(getContext());
		String passort = mConfig.getPassort();
		Map<String, String> map = new HashMap<String, String>();
		map.put("app_key", AppInterface.APP_KEY);
		map.put("stamp", stamp);
		map.put("sign", sign);
		map.put("client_ver", version);
		map.put("device_imei", deviceId);
		map.put("device_os", AppInterface.DEVICE_OS);
		if(Utils.isNotNull(passort)){
			map.put("member_passport", passort);
		}else{
			map.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		
		Type type1 = new TypeToken<BaseResponse<RToken>>(){}.getType();
		SethVolleyUtils.post(AppInterface.pubInit(), map, type1, new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> response) {
				// An unsuccessful reply does nothing, so the loading state of the failed call
				// stays on.
				if(response.isSuccessed()){
					mConfig.setToken(response.getData().getToken().getToken());
					mConfig.setToken_id(response.getData().getToken().getToken_id());

                    if (type == 1) {
                        queryQuan();
                    } else if (type == 2) {
                        postQuan(mCode, mPwd);
                    }
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Only a query retry ends the loading state and the refresh here.
				if (type == 1) {
					endLoading();
					mListView.onRefreshComplete();
				}
				
			}
		});
	}
	
}

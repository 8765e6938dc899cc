/*
 * Lists the signed-in user's own reviews in a pull-to-refresh list that reloads page 1 on
 * pull-down and appends the next page on pull-up, and lets the user like or unlike a review. query
 * and votes send network requests, and their results come back through handler, which updates
 * mReViewList and the adapter that shares that list. When a response carries ret_code 40013, 40010
 * or 40011, token fetches a fresh token and token_id, stores them in mConfig and repeats the query
 * or the vote. An event whose "comment" value is non-empty reloads the list from page 1.
 */
package com.ralrilia.filmfly.my.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.film.activity.CommentFragment;
import com.ralrilia.filmfly.my.adapter.MyCommitAdpter;
import com.ralrilia.filmfly.my.entity.Commit;
import com.ralrilia.filmfly.my.entity.ReViewMine;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCommentFragment extends BaseQFragmentEventBus {

	private PullToRefreshListView mListView;
	private LinearLayout mLayout;//无评论

	private AppConfig mConfig;
	private List<ReViewMine> mReViewList;//本地存放数据
	private MyCommitAdpter mAdapter;//Adapter
	private String passport;
	private int pos;//所点的item position
	/**
	 * These values also choose the retry in token: 1 (REVIEW_FAIL) runs query again and 2
	 * (VOTE_SUCCESS) runs votes again for the stored pos.
	 */
	private final int REVIEW_SUCCESS = 0;//评论列表接收
	private final int REVIEW_FAIL = 1;
	private final int VOTE_SUCCESS = 2;//点赞
	private final int VOTE_FAIL = 3;
	/**
	 * Pull-down sets this to 1 and pull-up adds one before querying. A failed query takes it back
	 * down, but never below 1.
	 */
	private int mPage = 1;//页码

	public static BaseQFragment newInstance()
	{
		BaseQFragment fragment = new MyCommentFragment();
		Bundle data = new Bundle();
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void initComponent() {
		mLayout = (LinearLayout) getView().findViewById(R.id.ll_no);
		mListView = (PullToRefreshListView) getView().findViewById(R.id.listview);
	}
	
	private void setPullToRefreshLable()
	{
		// The proxy for (true, false) covers only the header shown on pull-down, and (false, true)
		// covers only the footer shown on pull-up.
		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示  
		startLabels.setRefreshingLabel("正在刷新中...");// 刷新时  
		startLabels.setReleaseLabel("释放即可刷新");// 下来达到一定距离时，显示的提示  
		
		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);  
		endLabels.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示  
		endLabels.setRefreshingLabel("拼命加载中...");// 刷新时  
		endLabels.setReleaseLabel("释放即可加载更多");// 上拉达到一定距离时，显示的提示  
	}

	@Override
	public void initData() {
		showNavBar();
		// BOTH turns on both pull directions, and each direction goes to a different callback in
		// setListener.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		setPullToRefreshLable();
		mConfig = AppConfig.getAppConfig(getContext());
		// The adapter is given this same list object, so initS only has to change the list and
		// call notifyDataSetChanged.
		mReViewList = new ArrayList<ReViewMine>();
		//Adapter
		mAdapter = new MyCommitAdpter(MyCommentFragment.this,mReViewList,new View.OnClickListener(){

			@Override
			public void onClick(final View v) {
				// The adapter tags each clickable view with its item index. The field keeps it
				// because a token retry reads pos later, so it acts on the last tapped item.
				pos = (Integer)v.getTag();
				switch(v.getId()){
				case R.id.ll_commments:
					break;
					
				case R.id.ll_good://点赞
					postVote(pos);
					break;
					
				default:
					break;
				}
				
			}
			
		});
		mListView.setAdapter(mAdapter);
		query();
	}

	@Override
	public int getContentViewResource() {
		return R.layout.my_comment_fragment;
	}

	@Override
	public void setListener() {
		//上下拉刷新
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = StringUtils.getDateTime();
                // 更新显示的label  
                refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
                // Going back to page 1 makes initS clear the old items instead of appending to
                // them.
                mPage = 1;
                query();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
                //加载下一页
				mPage = mPage + 1;
                query();
			}
		});

		//item点击
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// position minus one is the index into mReViewList, so row 1 opens the first
				// review, using its movie title and review id.
				startFragment(CommentFragment.newInstance(mReViewList.get(position-1).getMovie_title(),mReViewList.get(position-1).getReview_id()));
			}
			
		});
	}
	
	//query数据
	private void query(){
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		
		Map<String, String> p = AppInterface.getParams();
		p.put("token", token);
		p.put("token_id", token_id);
		p.put("page", mPage + "");
		
		Type t = new TypeToken<BaseResponse<com.ralrilia.filmfly.my.entity.Commit>>(){}.getType();
		mQueryRequest = SethVolleyUtils.post(AppInterface.reviewMine(), p, t, new Response.Listener<BaseResponse<Commit>>() {

			@Override
			public void onResponse(BaseResponse<Commit> response) {
				if (response.isSuccessed()) {
					Message msg = new Message();
					msg.obj = response.getData().getList();
					msg.what = REVIEW_SUCCESS;
					handler.sendMessage(msg);
				}
				else if (response.getRet_code().equals("40013")
						|| response.getRet_code().equals("40010")
						|| response.getRet_code().equals("40011")) 
				{
					token(REVIEW_FAIL);
				}
				else {
					Utils.showToast(response.getRet_message());
					// Rolls back the page that failed. For example, a failed pull-up to page 3
					// leaves mPage at 2, so the next pull-up asks for page 3 again.
					if (mPage > 1) {
						mPage = mPage - 1;
					}
				}
				
				// Every branch ends the refresh animation and the loading state, including the
				// branch that has only just started a token refresh.
				mListView.onRefreshComplete();
				endLoading();
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Same page rollback as a server-side failure, plus the generic failure toast sent
				// through REVIEW_FAIL.
				if (mPage > 1) {
					mPage = mPage - 1;
				}
				handler.sendEmptyMessage(REVIEW_FAIL);
				mListView.onRefreshComplete();
				endLoading();
			}
		});
		
	}

	//初始化数据
	public void initS(List<ReViewMine> list){
		mListView.setVisibility(View.VISIBLE);
		if(mPage == 1){
			mReViewList.clear();
		}
		final List<ReViewMine> mList = new ArrayList<ReViewMine>(list);
		mReViewList.addAll(mList);
		// This checks the whole accumulated list, not just the new page. An empty page 2 after a
		// full page 1 still leaves the list visible.
		if(null != mReViewList && mReViewList.size() != 0){
			mLayout.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
		}else{
			mLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With an empty passport the user is sent to login and no vote is sent.
	 */
	public void postVote(int pos){
		passport = mConfig.getPassort();
		if(Utils.isNull(passport)){
			//login
			startFragment(LoginFragment.newInstance());
		}else{
			votes(pos);
		}
	}
	
	//点赞
	public void votes(int pos){
		startLoading();
		final String movie_id = mReViewList.get(pos).getReview_id();           
		
		FinalHttp fh = new FinalHttp();
		AjaxParams p = new AjaxParams();
		final String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		p.put("app_key", AppInterface.APP_KEY);
		p.put("token", token);
		p.put("token_id", token_id);
		p.put("review_id", movie_id);
		p.put("noncestr", CommonUtil.getRandomString());
		// The signature is computed over the parameters already added, including the random
		// noncestr, so it has to be the last parameter put.
		p.put("sign1", CommonUtil.getSignValue(p.getUrlParams()));

		fh.post(AppInterface.reviewVote(),p,
				new AjaxCallBack<Object>() {
					@Override 
					public void onSuccess(Object t, Object... values) {
						super.onSuccess(t, values);
						if(!"".equals(t.toString()) && t != null){
							String result = new String(t.toString());
							JSONObject vote_jb;
							try {
								vote_jb = new JSONObject(result);
								// The message carries pos in arg1, so handler updates the item
								// this request was for.
								Message vote_msg = new Message();
								vote_msg.obj = vote_jb;
								vote_msg.what = VOTE_SUCCESS;
								vote_msg.arg1 = pos;
								handler.sendMessage(vote_msg);
							} catch (Exception e) {
							}
						}
						endLoading();
					}
					@Override
					public void onFailure(Exception t, Object... values) {
						super.onFailure(t, values);
						handler.sendEmptyMessage(VOTE_FAIL);
						endLoading();
					}
	            });
	}

	//接收消息
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case REVIEW_SUCCESS:
				initS((List<ReViewMine>)msg.obj);
				break;
				
			case REVIEW_FAIL://获取影评失败
				Utils.showToast("获取数据失败");
				break;
				
			case VOTE_SUCCESS://点赞成功
				JSONObject o = (JSONObject) msg.obj;
				int pos = msg.arg1;
				try{
					String res_code = o.getString("ret_code");
					// Toggles the like on the local copy without reloading. For example, votes "5"
					// with has_voted "0" becomes votes "6" with has_voted "1", and liking it again
					// brings it back to "5" and "0".
					if(res_code.equals("0")){
						if(mReViewList.get(pos).getHas_voted().equals("1")){
							mReViewList.get(pos).setVotes((Integer.valueOf(mReViewList.get(pos).getVotes())-1)+"");
							mReViewList.get(pos).setHas_voted("0");
						}else{
							mReViewList.get(pos).setVotes((Integer.valueOf(mReViewList.get(pos).getVotes())+1)+"");//votes
							mReViewList.get(pos).setHas_voted("1");
						}
						
						mAdapter.notifyDataSetChanged();
					}else if(res_code.equals("40013")
							|| res_code.equals("40010")
							|| res_code.equals("40011")){
						// The token is refreshed first, and then votes runs again with the pos
						// field, which holds the last tapped item.
						token(VOTE_SUCCESS);
					}else{
						Utils.showToast(o.getString("ret_message"));
					}
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				break;
				
			case VOTE_FAIL:
				Utils.showToast("点赞失败");
				break;
			
			}
			// Returning false lets the Handler go on to its own handleMessage, which does nothing
			// here.
			return false;
		}
	});

	@Override
	public String getNavTitle()
	{
		return "我的评论";
	}

	@Override
	public void onEventMainThread(EventMsg msg)
	{
		// Only an event whose "comment" value is non-empty reloads from page 1. Any other event is
		// ignored.
		String comment = msg.data.getString("comment");
		if (Utils.isNotNull(comment))
		{
			mPage = 1;
			query();
		}
	}
	
	//公共参数接口
	public void token(int i){ 
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String cv = DeviceUtils.getVersionName(getContext());
		String dei = DeviceUtils.getDeviceID(getContext());
		String mp = mConfig.getPassort();
		
		Map<String , String> p = new HashMap<String, String>();
		p.put("app_key", AppInterface.APP_KEY);
		p.put("stamp", stamp);
		p.put("sign", sign);
		p.put("client_ver", cv);
		p.put("device_imei", dei);
		p.put("device_os", AppInterface.DEVICE_OS);
		// Uses the stored member passport when there is one; otherwise it sends
		// AppInterface.MEMBER_PASSPORT.
		if(Utils.isNotNull(mp))
			p.put("member_passport", mp);
		else
			p.put("member_passport", AppInterface.MEMBER_PASSPORT);

		Type t = new TypeToken<BaseResponse<RToken>>(){}.getType();
		SethVolleyUtils.post(AppInterface.pubInit(), p, t, new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> r) {
				if(r.isSuccessed()){
					mConfig.setToken(r.getData().getToken().getToken());
					mConfig.setToken_id(r.getData().getToken().getToken_id());
					if(i == 1){
						query();
					}else if(i == 2){
						votes(pos);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				
			}
		});

	}
}

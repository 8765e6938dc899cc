/*
 * Shows one film review with its paged list of comments, and lets the user add a comment or toggle
 * a vote on the review. After initComponent binds the views, initData builds the adapter over
 * mReViewList and starts query(). Each network callback sends a Message to the handler, which
 * updates the header, the list or the vote state. mPage, mReViewList and mView are shared by the
 * refresh listeners, the requests and the handler. When a reply carries one of three expired-token
 * codes, token(type) fetches a new token into mConfig and then repeats the call that failed.
 */
package com.ralrilia.filmfly.film.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.ILoadingLayout;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshScrollView;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.utils.StringUtils;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.base.widget.RoundAngleImageView;
import com.ralrilia.filmfly.film.adapter.CommentDetailAdapter;
import com.ralrilia.filmfly.film.entity.ReView;
import com.ralrilia.filmfly.main.entity.NewComparator;
import com.ralrilia.filmfly.my.activity.LoginFragment;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentFragment extends BaseQFragment {
    private RoundAngleImageView mRound;
    private TextView mCommentName,mCommentComents,mCommentDate,mDianzan,mLiuyan,mSend;
    private RatingBar mRatBar;
    private EditText mEditText;
    private LinearLayout mLLGood,mLLComment;
    private ImageView mIVGood;
    private BitmapDisplayConfig config;
    private FinalBitmap fb;
    private MyListView mList;
    private PullToRefreshScrollView mScrollView;
    private List<ReView> mReViewList;
    private int mPage;
    private AppConfig mConfig;
    private CommentDetailAdapter mAdapter;
    private String mReview_id;//影评id
    /**
     * Message codes for the handler switch; each request callback sends one of these, and the
     * handler branches on msg.what.
     */
    private final int COMMENT_SUCCESS=4,COMMENT_FAIL=5,COMMIT_SUCCESS=0,COMMIT_FAIL=1,VOTE_SUCCESS=2,VOTE_FAIL=3;
    /**
     * The review shown in the header, replaced on every successful query; the vote branch of the
     * handler reads and changes it in place.
     */
    private ReView mView;
    /**
     * The second argument is stored under "review_id", and initData reads it back from that key as
     * mReview_id for every request.
     */
    public static BaseFragment newInstance(String movieName, String movieId){
        BaseFragment fragment=new CommentFragment();
        Bundle args=new Bundle();
        args.putString("movieName", movieName);
        args.putString("review_id", movieId);//影评id
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Pages start at 1; query() sends mPage as the "page" parameter, and the handler clears the
     * list only when mPage is 1.
     */
    public CommentFragment(){
        mPage=1;
    }
    @Override
    public String getNavTitle() {
        // The title is the "movieName" argument followed by a fixed suffix, so the fragment must
        // be built with arguments, as newInstance does.
        return getArguments().getString("movieName")+"-影评";
    }

    @Override
    public void initComponent() {
        // Every lookup goes through getView(), so this needs the view to exist, and it must run
        // before initData, which uses mScrollView, mList and mEditText.
        mRound = (RoundAngleImageView)getView().findViewById(R.id.comments_picture);
        mCommentName = (TextView)getView().findViewById(R.id.comment_name);
        mRatBar = (RatingBar)getView().findViewById(R.id.comment_bar);
        mCommentComents = (TextView)getView().findViewById(R.id.coment_coments);
        mDianzan = (TextView)getView().findViewById(R.id.dianzan);
        mLiuyan = (TextView)getView().findViewById(R.id.liuyan);
        mCommentDate= (TextView)getView().findViewById(R.id.comment_data);
        mScrollView = (PullToRefreshScrollView)getView().findViewById(R.id.pull_refresh_scrollview);
        mEditText= (EditText)getView().findViewById(R.id.edit_text);
        mSend= (TextView)getView().findViewById(R.id.send);
        mLLGood= (LinearLayout)getView().findViewById(R.id.ll_good);
        mLLComment= (LinearLayout)getView().findViewById(R.id.ll_commments);
        mIVGood= (ImageView)getView().findViewById(R.id.iv_good);
        mList= (MyListView)getView().findViewById(R.id.lv_comment);
    }

    /**
     * The start and end loading layouts are set apart through the (true, false) and (false, true)
     * flags of getLoadingLayoutProxy.
     */
    private void setPullToRefreshLable(){
        ILoadingLayout startLabes = mScrollView.getLoadingLayoutProxy(true, false);
        startLabes.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        startLabes.setRefreshingLabel("正在刷新中...");// 刷新时
        startLabes.setReleaseLabel("释放即可刷新");// 下来达到一定距离时，显示的提示
        ILoadingLayout endLabels = mScrollView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载更多");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("拼命加载中...");// 刷新时
        endLabels.setReleaseLabel("释放即可加载更多");// 上拉达到一定距离时，显示的提示
    }
    @Override
    public void initData() {
        showNavBar();
        mConfig= AppConfig.getAppConfig(getContext());
        initImage();
        // Only pulling from the end is enabled, so the pull-up gesture loads the next page.
        mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        setPullToRefreshLable();
        mReview_id=getArguments().getString("review_id");
        mReViewList=new ArrayList<ReView>();
        // The adapter holds this same list object; the handler changes it in place and then calls
        // notifyDataSetChanged, so the field must never be given a new list.
        mAdapter=new CommentDetailAdapter(this,mReViewList);
        mList.setAdapter(mAdapter);
        mEditText.addTextChangedListener(textWatcher);
        // Puts the cursor at the end of the trimmed text; the field starts empty, so this is
        // position 0.
        mEditText.setSelection(mEditText.getText().toString().trim().length());
        query();
    }

    public void initImage(){
        fb=FinalBitmap.create(getContext());
        fb.configLoadfailImage(R.drawable.loading_z);
        fb.configLoadingImage(R.drawable.loading_z);
        config=new BitmapDisplayConfig();
        Animation a=new Animation() {

        };
        config.setAnimation(a);
        config.setAnimationType(0);
        // Half the screen width in pixels, for example 1080 gives 540; the integer division
        // already drops the fraction before Math.floor. The same value is used for width and
        // height, giving a square bitmap.
        int w= (int) Math.floor(getContext().getResources().getDisplayMetrics().widthPixels/2);
        config.setBitmapHeight(w);
        config.setBitmapWidth(w);
    }

    public void getSourceData(ReView view){
        // The avatar field may hold several URLs joined by '|'; the pipe is escaped because split
        // takes a regex, and only the first part is loaded. A value with no pipe is used whole.
        fb.display(mRound,view.getMember_avatar().split("\\|")[0]);
        mCommentName.setText(view.getMember_nick());
        // The rate string is halved for the bar, so "8" shows 4.0.
        mRatBar.setRating(Float.parseFloat(view.getRates())/2);
        mCommentComents.setText(view.getContent());
        // A vote count of zero or less shows a placeholder word instead of the number; the comment
        // count below works the same way.
        mDianzan.setText(Integer.parseInt(view.getVotes()) <=0 ?"顶":view.getVotes());
        mLiuyan.setText(Integer.parseInt(view.getComments()) <=0 ?"评论":view.getComments());
        // A has_voted of "1" shows the blue icon and any other non-null value the plain one; a
        // null value leaves the icon as it is.
        if (Utils.isNotNull(view.getHas_voted())) {
            if (view.getHas_voted().equals("1")) {
                mIVGood.setImageResource(R.drawable.movie_good_blue);
            } else {
                mIVGood.setImageResource(R.drawable.movie_good);
            }
        }
        mCommentDate.setText(view.getPub_time());
    }
    @Override
    public void setListener() {
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = StringUtils.getDateTime();
                // 显示最后更新的时间
                refreshView.getLoadingLayoutProxy(true, false)
                        .setLastUpdatedLabel("最后更新:" + label);
                // Going back to page 1 makes the handler clear the list before it adds the new
                // rows.
                mPage=1;
                query();
                // query() only starts an asynchronous request, so the refresh indicator is closed
                // before the data comes back.
                refreshView.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                // The page is moved forward before the request; the error listener in query()
                // moves it back.
                mPage++;
                query();
                refreshView.onRefreshComplete();
            }
        });
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//评论
                // Text that is empty or only whitespace is refused with a toast, and no request is
                // sent.
                if(Utils.isNotNull(mEditText.getText().toString().trim())) {
                    Utils.hideKeyboard(v);
                    // With no stored passport the login screen opens instead, and the typed text
                    // stays in the field.
                    if (Utils.isNull(mConfig.getPassort())) {
                        startFragment(LoginFragment.newInstance());
                    } else {
                        reviewComment();
                    }
                }else{
                    Utils.showToast("评论不能为空!!!");
                }
            }
        });
        mLLGood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.isNull(mConfig.getPassort())){
                    startFragment(LoginFragment.newInstance());
                }else {
                    postVote();
                }
            }
        });
        mLLComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the input focusable and gives it focus first, because the keyboard is
                // shown for the focused view.
                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);
                mEditText.requestFocus();
                InputMethodManager inputManager=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // showSoftInput shows the keyboard for the input after focus has moved to it.
                inputManager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
    /**
     * The text is read from the field each time this runs, so a retry from token(2) sends whatever
     * the field holds at that moment.
     */
    public void reviewComment(){
        String content=mEditText.getText().toString().trim();
        startLoading();
        String token=mConfig.getToken();
        String token_id=mConfig.getToken_id();
        Map<String,String> params= AppInterface.getParams();
        params.put("token", token);
        params.put("token_id",token_id);
        params.put("review_id",mReview_id);
        params.put("content",content);
        // A TypeToken subclass keeps the generic type BaseResponse<RToken>, which a plain class
        // literal would lose to erasure.
        Type type=new TypeToken<BaseResponse<RToken>>(){}.getType();
        // The request is kept in mQueryRequest, the same field query() writes, so it holds only
        // the most recent of the two.
        mQueryRequest=SethVolleyUtils.post(AppInterface.reviewComment(),params,type,new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
             if(response.isSuccessed()){
                    Message msg = new Message();
                    // The posted comment is passed along, but the COMMIT_SUCCESS branch ignores
                    // msg.obj and reloads page 1.
                    msg.obj = response.getData().getComment();
                    msg.what = COMMIT_SUCCESS;
                    handler.sendMessage(msg);
                }else{
                 // Codes 40013, 40010 and 40011 start a token refresh that repeats this post (type
                 // 2); any other failure shows the server's message.
                 if(response.getRet_code().equals("40013") || response.getRet_code().equals("40010")||response.getRet_code().equals("40011")){
                     token(2);
                 }else{
                       Utils.showToast(response.getRet_message());
                 }
                }
                // The loading state ends on both the success and failure branches, after the
                // handler message is queued.
                endLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The handler's COMMIT_FAIL case does nothing, so a network failure ends only the
                // loading state.
                handler.sendEmptyMessage(COMMIT_FAIL);
                endLoading();
            }
        });

    }
    public void query(){
        startLoading();
        String token=mConfig.getToken();
        String token_id=mConfig.getToken_id();
        Map<String,String> params= AppInterface.getParams();
        params.put("token_id",token_id);
        params.put("token", token);
        params.put("review_id",mReview_id);
        // The page number is sent as a decimal string, for example "2" after one pull-up.
        params.put("page", "" + mPage);
        Type type=new TypeToken<BaseResponse<RToken>>(){}.getType();
        mQueryRequest=SethVolleyUtils.post(AppInterface.reviewGet(),params,type,new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if(response.isSuccessed()){
                    Message msg = new Message();
                    // The whole RToken is passed on, because the handler reads both the review and
                    // its review_comment list from it.
                    msg.obj = response.getData();
                    msg.what = COMMENT_SUCCESS;
                    handler.sendMessage(msg);
                }else{
                    if(response.getRet_code().equals("40013") || response.getRet_code().equals("40010")||response.getRet_code().equals("40011")){
                        // Type 1 makes token() run query() again with the same mPage once the new
                        // token is stored.
                        token(1);
                    }else{
                        Utils.showToast(response.getRet_message());
                    }
                }
                endLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Steps the page back so the next pull-up asks for the same page again; it never
                // drops below 1. Going 1→2 and failing returns mPage to 1.
                if(mPage>1){
                    mPage--;
                }
                endLoading();
            }
        });
    }

  /**
   * Unlike the other requests this uses FinalHttp with a signed parameter set. sign1 is computed
   * from getUrlParams() at the moment it is added, so it covers only app_key, token, token_id,
   * review_id and noncestr; any parameter put after it would not be signed.
   */
  public void postVote(){
      startLoading();
      FinalHttp finalHttp = new FinalHttp(); //创建请求对象
      AjaxParams params = new AjaxParams();
      String token=mConfig.getToken();
      String token_id=mConfig.getToken_id();
      params.put("app_key", AppInterface.APP_KEY);
      params.put("token", token);
      params.put("token_id", token_id);
      params.put("review_id",mReview_id);
      // A new random string each call, so two votes in a row are signed with different values.
      params.put("noncestr", CommonUtil.getRandomString());
      params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
      finalHttp.post(AppInterface.reviewVote(),params, new AjaxCallBack<Object>() {

          @Override
          public void onSuccess(Object o, Object... objects) {
              super.onSuccess(o, objects);
              // A null or empty body sends no message, and a body that is not valid JSON is
              // dropped by the empty catch; either way only endLoading runs.
              if (o != null && !"".equals(o.toString())) {
                  String data = new String(o.toString());
                  try {
                      JSONObject jsonObject = new JSONObject(data);
                      Message msg = new Message();
                      msg.obj = jsonObject;
                      msg.what = VOTE_SUCCESS;
                      handler.sendMessage(msg);

                  } catch (Exception e) {
                  }
              }
              endLoading();
          }

          @Override
          public void onFailure(Exception e, Object... objects) {
              super.onFailure(e, objects);
              // The handler turns VOTE_FAIL into a toast, so network failures are shown to the
              // user here but not for comments or queries.
              handler.sendEmptyMessage(VOTE_FAIL);
              endLoading();
          }
      });

  }
    /**
     * Asks the init endpoint for a new token and then repeats one call chosen by type: 1 query(),
     * 2 reviewComment(), 3 postVote(); any other value only stores the token. A failed reply or
     * network error does nothing, so the first call is not repeated.
     */
    public void token(final int type){
        final String stamp= CommonUtil.getStamp();
        final String sign= CommonUtil.getSign();
        final String client_ver= DeviceUtils.getVersionName(getContext());
        final String device_imei=DeviceUtils.getDeviceID(getContext());
        String passort=mConfig.getPassort();
        Map<String,String> params=CommonUtil.getParams();
        params.put("app_key",AppInterface.APP_KEY);
        params.put("stamp",stamp);
        params.put("sign",sign);
        params.put("client_ver",client_ver);
        params.put("device_imei",device_imei);
        params.put("device_os",AppInterface.DEVICE_OS);
        // A stored passport is sent when there is one; otherwise the fixed
        // AppInterface.MEMBER_PASSPORT is sent.
        if(Utils.isNotNull(passort)){
            params.put("member_passport", passort);
        }else{
            params.put("member_passport",AppInterface.MEMBER_PASSPORT);
        }
        Type responseType=new TypeToken<BaseResponse<RToken>>(){}.getType();
        SethVolleyUtils.post(AppInterface.pubInit(),params,responseType,new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if(response.isSuccessed()){
                    // The new token and id are saved before the retry, because each retried call
                    // reads them from mConfig.
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    if(type==1){
                        query();
                    }else if(type==2){
                        reviewComment();
                    }else if(type==3){
                        postVote();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
    /**
     * tmp is the text from before the current edit and is used to undo an emoji; resetText marks
     * the setText made by the watcher so its own nested callbacks are not checked again.
     */
    private String tmp;
    private boolean resetText;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only the character at start, the first one inserted, is checked. Typing "a" after
            // "hi" gives start 2 and length 3, so 'a' is checked. A deletion at the end makes
            // start equal the length, which goes to the else branch.
            if (!resetText && start < s.length()) {
                char c = s.charAt(start);
                if (CommonUtil.isEmojiCharacter(c)) {
                    resetText = true;
                    // setText runs this watcher again; in that nested onTextChanged resetText is
                    // true, so the else branch clears it.
                    mEditText.setText(tmp);
                    mEditText.setSelection(tmp.length());
                    Utils.showToast("不支持表情输入");
                }
            } else {
                resetText = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // During an undo the saved text is kept, so tmp still holds the text from before the
            // emoji when setText puts it back.
            if (!resetText || s.toString().length() <= start) {
                tmp = s.toString();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The current cursor position is set again while the watcher is detached, and then the
            // watcher is attached again.
            mEditText.removeTextChangedListener(textWatcher);
            int index = mEditText.getSelectionStart();
            mEditText.setSelection(index);
            mEditText.addTextChangedListener(textWatcher);
        }
    };
    /**
     * Every request callback reaches the UI through this handler. Returning false means the
     * Handler's own handleMessage also gets the message.
     */
    Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case  COMMENT_SUCCESS:
                    RToken token= (RToken) msg.obj;
                    mView=token.getReview();
                    getSourceData(mView);
                    // Page 1 replaces the list and later pages are appended, so a reload after
                    // posting or a pull-down does not show duplicate rows.
                    if(mPage==1){
                        mReViewList.clear();
                    }
                    ArrayList<ReView> arr=new ArrayList<ReView>(token.getReview_comment());
                    mReViewList.addAll(arr);
                    // The whole list, old and new rows, is sorted again with NewComparator after
                    // each page is merged.
                    Collections.sort(mReViewList,new NewComparator());
                    Bundle bundle = new Bundle();
                    bundle.putString("comment", "true");
                    // EventMsg code 1 with "comment" = "true" goes to the default EventBus after
                    // each load and each successful vote, so subscribers elsewhere can react.
                    EventMsg msgs = new EventMsg(1, bundle);
                    EventBus eventBus = EventBus.getDefault();
                    eventBus.post(msgs);
                    mAdapter.notifyDataSetChanged();
                    break;
                case COMMIT_SUCCESS:
                    // After a comment is posted the input is cleared and query() reloads from
                    // page 1, which clears the list.
                    mEditText.setText("");
                    mPage=1;
                    query();
                    break;
                case VOTE_SUCCESS:
                    JSONObject jsonObject= (JSONObject) msg.obj;
                    try {
                        if (jsonObject.getString("ret_code").equals("0")) {
                            // The vote is a toggle. If has_voted is "1", the count goes down but
                            // not below 0, so "1" becomes "0" and "0" stays "0". Otherwise the
                            // count goes up by one, so "4" becomes "5", and has_voted is flipped.
                            if("1".equals(mView.getHas_voted())){
                                mView.setVotes((Integer.valueOf(mView.getVotes())-1)>0?""+(Integer.valueOf(mView.getVotes())-1):"0");
                                mView.setHas_voted("0");
                            }else{
                                mView.setVotes("" + (Integer.valueOf(mView.getVotes()) + 1));
                                mView.setHas_voted("1");
                            }
                            // The header count uses the same placeholder rule as getSourceData: a
                            // count of 0 shows the word instead.
                            mDianzan.setText(Integer.valueOf(mView.getVotes())>0?mView.getVotes():"顶");
                            if (Utils.isNotNull(mView.getHas_voted())) {
                                if (mView.getHas_voted().equals("1")) {
                                    mIVGood.setImageResource(R.drawable.movie_good_blue);
                                } else {
                                    mIVGood.setImageResource(R.drawable.movie_good);
                                }
                            }
                            Bundle votebundle = new Bundle();
                            votebundle.putString("comment", "true");
                            EventMsg voteMsgs = new EventMsg(1, votebundle);
                            EventBus voteEventBus = EventBus.getDefault();
                            voteEventBus.post(voteMsgs);
                        }else{
                            // The same three expired-token codes lead to token(3), which sends the
                            // vote again after the refresh.
                            if(jsonObject.getString("ret_code").equals("40013") || jsonObject.getString("ret_code").equals("40010")||jsonObject.getString("ret_code").equals("40011")){
                                token(3);
                            }else{
                                Utils.showToast(jsonObject.getString("ret_message"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case COMMENT_FAIL:

                    break;
                case COMMIT_FAIL:

                    break;

                case VOTE_FAIL:
                    Utils.showToast("点赞失败");
                    break;
            }
            return false;
        }
    });
    @Override
    public int getContentViewResource() {
        // The layout that initComponent reads its views from by id.
        return R.layout.comment_fragment;
    }
}

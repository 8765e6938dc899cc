/*
 * Shows the detail page for one movie. The page loads the movie's data by id and city through a
 * signed POST, then fills the header, rating, media strip, cast row and review list, and lets the
 * user favourite the movie or like a review. Every network reply and delayed reload goes through
 * the Handler built in the constructor, and message codes pick the action. When a reply carries
 * ret_code 40013, 40010 or 40011, token() fetches a new token, stores it in AppConfig and replays
 * the call chosen by its type argument. mTypeQuery picks which loading pair a query uses:
 * startLoadingSpecia/speciaEndLoading for the first load, startLoading/endLoading for reloads.
 * Static box-blur helpers are included at the end.
 */
package com.ralrilia.filmfly.film.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragmentEventBus;
import com.ralrilia.filmfly.base.adapter.HorizontalScrollViewAdapter;
import com.ralrilia.filmfly.base.dialog.ShareDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.ExpandableTextView;
import com.ralrilia.filmfly.base.widget.ExpandableTextView.OnExpandStateChangeListener;
import com.ralrilia.filmfly.base.widget.HorizontalListView;
import com.ralrilia.filmfly.base.widget.MyHorizontalScrollView;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.base.widget.MyPhotoScrollView;
import com.ralrilia.filmfly.base.widget.MyPhotoScrollView.OnHeaderRefreshListener;
import com.ralrilia.filmfly.base.widget.MyPhotoScrollView.OnScrollListener;
import com.ralrilia.filmfly.base.widget.PictureZoom;
import com.ralrilia.filmfly.base.widget.SethButton;
import com.ralrilia.filmfly.base.widget.autoviewpager.AutoScrollViewPager;
import com.ralrilia.filmfly.base.widget.autoviewpager.CirclePageIndicator;
import com.ralrilia.filmfly.film.adapter.CommentAdapter;
import com.ralrilia.filmfly.film.adapter.HozotalAdapter;
import com.ralrilia.filmfly.film.entity.Casts;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.Photos;
import com.ralrilia.filmfly.film.entity.ReView;
import com.ralrilia.filmfly.film.entity.Video;
import com.ralrilia.filmfly.main.entity.NewComparator;
import com.ralrilia.filmfly.my.activity.LoginFragment;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalBitmap.BitmapCallBack;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides initComponent, initData and setListener to bind views, read state and attach
 * listeners, and onEventMainThread to reload the page when an event carries a comment.
 */
public class HotMovieDetailFragment extends BaseQFragmentEventBus {

	private ImageView iv_like;
	private RelativeLayout mReBack;
	private LinearLayout mFinish;
	private ImageView mShare;
	private ImageView mBackGImage;
	private ImageView mConverImage;
	private TextView mMovieName;
	private TextView mGao;
	private TextView mDateShow;
	private TextView mRatBarPoints;
	private TextView mTvTitle;
	private ImageView mVersion;
	
	private RatingBar mRatBar;
	private TextView mShortIntro;
	private TextView mType;
	private TextView mCounties;
	private TextView mTime;
	private ExpandableTextView mExpandText;
	private MyHorizontalScrollView mMediaListView;
	private TextView mMediaNum;
	private TextView mVideoNum;
	private CheckBox mCheckBox;
	private SethButton mLayout;
	private LinearLayout mLlCb;
	private FrameLayout mPreImageLayout;
	private ImageView mPreImageView;
	private HorizontalScrollViewAdapter mMediaAdapter;

	private RelativeLayout parentTop;

	private LinearLayout mPhotoLayout;
	private HorizontalListView mHorizontal;
	private TextView mComments;

	private MyListView mCommentsListView;

	private HozotalAdapter mAdapter; // 演职员
	private LinearLayout mActorLayout;
	private TextView mWriteComments;

	/**
	 * Network callbacks and delayed reloads all reach the views through this handler, so UI
	 * changes run on the looper it was created on.
	 */
	Handler mHandler;

    PictureZoom pz;

	WindowManager wm;

	private CheckBox mIvRate;
	private TextView mTvRate;
	private LinearLayout mMyRates;

	private LinearLayout mVideoLayout;
	private LinearLayout mBottonLayout;

	private MyPhotoScrollView mPhotoScrollView;
	private AutoScrollViewPager mAutoViewPager;
	private CirclePageIndicator mCIndicator;

	/**
	 * The same list instance is shared with mCommentAdapter. initDataSource clears and refills it
	 * in place rather than replacing it, so the adapter keeps seeing current data.
	 */
	private List<ReView> mReView;
	private CommentAdapter mCommentAdapter;
	
	private FinalBitmap fb;
	private BitmapDisplayConfig config;


	/**
	 * Set by initDataSource and passed as-is to ImageTotalFragment and, through the media adapter,
	 * to the horizontal strip.
	 */
	private ArrayList<Photos> photos;
	/**
	 * Sent to VideoActivity inside a Bundle, which is why it is cast to Serializable there.
	 */
	private List<Video> videos;
	private Movie mMovie;
	private AppConfig mConfig;
	private String mCityId;
	/**
	 * Whole-pixel radii of 10 give the box passes a 21-pixel window. They also leave a fractional
	 * part of 0, so the blurFractional passes only transpose the pixels.
	 */
	private static float hRadius = 10;
	private static float vRadius = 10;
	private static int iterations = 7;
	/**
	 * 0 means the first load, using the special loading pair. 1 means a reload after a child
	 * screen returns or a comment event arrives. query and tokenFailed both read it to end the
	 * matching indicator.
	 */
	private int mTypeQuery;
	
	/**
	 * Read from the "id" argument in initData. It is sent as movie_id by query and postFav, and
	 * written into mMovie after each load.
	 */
	String movie_id;
	
	/**
	 * The user's own review from the last load. It is handed to CommitFragment so that screen can
	 * start from the existing review.
	 */
	ReView myReview;

	
	
	
	/**
	 * Stores the id under "id", the key initData reads back with getArguments().
	 */
	public static BaseFragment newInstance(String str) {
		BaseFragment fragment = new HotMovieDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", str);
		fragment.setArguments(args);
		return fragment;
	}
	
	public HotMovieDetailFragment() {
		// Handler(Callback) binds to the looper of the thread constructing the fragment. Creating
		// it here means it exists before initData posts its first delayed message.
		mHandler = new Handler(new Handler.Callback() {
			
			@SuppressWarnings("deprecation")
			@Override
			public boolean handleMessage(Message msg) {
				
				switch (msg.what) {
				// Sent by onFragmentResult after it sets mTypeQuery to 1, so the reload uses the
				// plain loading pair.
				case 250:
					query(movie_id,mTypeQuery);
					break;
				// Posted once from initData. Forcing mTypeQuery to 0 makes the first load use
				// startLoadingSpecia and speciaEndLoading.
				case 20:
					mTypeQuery = 0;
					query(movie_id,mTypeQuery);
					break;
				// The reply is a toggle: the action taken depends on has_fav before the request.
				// For example, "0" becomes "1" with the box checked, and "1" becomes "0" with it
				// unchecked.
				case FAV_SUCCESS:
					JSONObject jsonObject = (JSONObject)msg.obj;
					try {
						
						if(jsonObject.getString("ret_code").equals("0")){
							
							if(mMovie.getHas_fav().equals("0")){
								CommonUtil.showToast(getContext(),"已添加想看电影");
								mMovie.setHas_fav("1");
								mCheckBox.setChecked(true);
								
								Bundle bd = new Bundle();
								bd.putString("movie_checked", "1");
								bd.putString("movie_id", movie_id);
								// Broadcasts the new favourite state with the movie id under event
								// type 1, so other screens showing this movie can update their own
								// state.
								EventMsg eventMsg = new EventMsg(1, bd);
								EventBus.getDefault().post(eventMsg);
								
							}else{
								mMovie.setHas_fav("0");
								mCheckBox.setChecked(false);
								CommonUtil.showToast(getContext(), "想看电影已取消");
								Bundle bd = new Bundle();
								bd.putString("movie_checked", "0");
								bd.putString("movie_id", movie_id);
								EventMsg eventMsg = new EventMsg(1, bd);
								EventBus.getDefault().post(eventMsg);
							}
							endLoading();
							
						}else{
							// No endLoading here, because token(2) either replays postFav or ends
							// loading itself through tokenFailed.
							if(jsonObject.getString("ret_code").equals("40013") || jsonObject.getString("ret_code").equals("40010") || jsonObject.getString("ret_code").equals("40011")){
								token(2);
							}else {
								Utils.showToast(jsonObject.getString("ret_message"));
								endLoading();
							}
							
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Inverts whatever the checkbox currently shows and does not touch mMovie's
				// has_fav.
				case FAV_FAIL:
					if(mCheckBox.isChecked()){
						mCheckBox.setChecked(false);
					}else {
						mCheckBox.setChecked(true);
					}
					Utils.showToast("电影收藏失败");
					break;
				// Views are filled first, then the loading indicator that query started is ended,
				// chosen by the same mTypeQuery test.
				case QUERY_SUCCESS:
					RToken data = (RToken)msg.obj;
					initDataSource(data);
					if(mTypeQuery == 0){
						speciaEndLoading();
					}else {
						endLoading();
					}
					break;
				
				case 1000:
					mPhotoScrollView.scrollTo(10, 10);
					break;
				// Acts on the review field, which holds the review from the most recent tap, not
				// on a value carried in the message.
				case VOTE_SUCCESS:
					JSONObject object = (JSONObject)msg.obj;
					try {
						if(object.getString("ret_code").equals("0")){
						 // Votes are kept as strings. With has_voted "0" and votes "12", the
						 // review becomes has_voted "1" and votes "13". Liking again reverses this
						 // to "0" and "12".
						 if(review.getHas_voted().equals("0")){
							review.setHas_voted("1");
							review.setVotes((Integer.parseInt(review.getVotes()) + 1)+ ""); 
						}else {
							review.setHas_voted("0");
							review.setVotes((Integer.parseInt(review.getVotes()) - 1)+ ""); 
						}
						mCommentAdapter.notifyDataSetChanged();
							
						}else{
							// Any of these three codes replays postVote(review) after a new token
							// is stored.
							if(object.getString("ret_code").equals("40013") || object.getString("ret_code").equals("40010") || object.getString("ret_code").equals("40011")){
								
								token(3);
							}else {
								Utils.showToast(object.getString("ret_message"));
								
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case VOTE_FAIL:
					Utils.showToast("点赞失败");
					break;
				default:
					break;
				}
				// Returning false lets Handler call its own handleMessage as well, which does
				// nothing by default.
				return false;
			}
		});
	}
	/**
	 * Every lookup goes through getView(), so this must run after the fragment's view hierarchy
	 * exists.
	 */
	@Override
	public void initComponent() {
		mReBack = (RelativeLayout) getView().findViewById(R.id.rl_back);
		mFinish = (LinearLayout) getView().findViewById(R.id.finish);
		mTvTitle = (TextView) getView().findViewById(R.id.tvtitle);
		
		mShare = (ImageView) getView().findViewById(R.id.share);
		mPhotoScrollView = (MyPhotoScrollView) getView().findViewById(R.id.zoomscroll);
		mBackGImage = (ImageView) getView().findViewById(R.id.movie_picture);
		mConverImage = (ImageView) getView().findViewById(R.id.conver);
		mMovieName = (TextView) getView().findViewById(R.id.movie_name);
		mLlCb = (LinearLayout) getView().findViewById(R.id.ll_cb);
		parentTop = (RelativeLayout) getView().findViewById(R.id.parent_top);
		mRatBar = (RatingBar) getView().findViewById(R.id.flexible);
		mGao = (TextView) getView().findViewById(R.id.gao);	
		mDateShow = (TextView) getView().findViewById(R.id.date_show);
		mPreImageLayout = (FrameLayout) getView().findViewById(R.id.frame_layout);
		mPreImageView = (ImageView) getView().findViewById(R.id.play_prevue_img);
		mRatBarPoints = (TextView) getView().findViewById(R.id.movie_rate);
		mMyRates = (LinearLayout) getView().findViewById(R.id.my_rate);
		mCheckBox = (CheckBox) getView().findViewById(R.id.hot_cinema_checkbox);
		mShortIntro = (TextView) getView().findViewById(R.id.tv_short_intro);
		mVersion = (ImageView) getView().findViewById(R.id.imageView1);
		mIvRate = (CheckBox) getView().findViewById(R.id.cb_rate);
		mTvRate = (TextView) getView().findViewById(R.id.tv_rate);
		
		mLayout = (SethButton) getView().findViewById(R.id.btn_txt1);
		mBottonLayout = (LinearLayout) getView().findViewById(R.id.botton_layout);

		mType = (TextView) getView().findViewById(R.id.movie_detail_type);
		mCounties = (TextView) getView().findViewById(R.id.movie_detail_counties);
		mTime = (TextView) getView().findViewById(R.id.movie_detail_time);

		mExpandText = (ExpandableTextView) getView().findViewById(R.id.expand_text_view);

		mMediaListView = (MyHorizontalScrollView) getView().findViewById(R.id.horizontal_listview_media);
		
		mVideoLayout = (LinearLayout) getView().findViewById(R.id.video_layout);
		mMediaNum = (TextView) getView().findViewById(R.id.video_num);
		mVideoNum = (TextView) getView().findViewById(R.id.photo_num);
		mPhotoLayout= (LinearLayout) getView().findViewById(R.id.photo_layout);

		mHorizontal = (HorizontalListView) getView().findViewById(R.id.horizontal_listview);

		mComments = (TextView) getView().findViewById(R.id.comments);
		mWriteComments = (TextView) getView().findViewById(R.id.write_comments);
		mCommentsListView = (MyListView) getView().findViewById(R.id.list_view);

		mActorLayout = (LinearLayout) getView().findViewById(R.id.actor_layout);
		
		iv_like = (ImageView) getView().findViewById(R.id.iv_like);

	}

	/**
	 * initImg runs first so fb and config exist before any load finishes. movie_id and mConfig are
	 * read before message 20 can trigger query.
	 */
	@Override
	public void initData() {
		initImg();
		movie_id = getArguments().getString("id");
		mConfig = AppConfig.getAppConfig(getContext());
		wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Gives the scroll view the background image it works with while the user scrolls.
		mPhotoScrollView.setImageView(mBackGImage);
		mPhotoScrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		pz = new PictureZoom(getContext());


		// Reads the "city" preferences. id defaults to "0" and cityName to "". The "letter" value
		// is read but not kept.
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("city",Context.MODE_PRIVATE); //私有数据
		String id=sharedPreferences.getString("id","0");
		String cityName=sharedPreferences.getString("cityName","");
		sharedPreferences.getString("letter", "");

		mReView = new ArrayList<ReView>();

		// The tapped view's tag is the ReView, stored in the review field so VOTE_SUCCESS and
		// token(3) can find it later.
		mCommentAdapter = new CommentAdapter(this, mReView, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				review = (ReView) v.getTag();
				switch (v.getId()) {
				case R.id.ll_good:
					// With no stored passport the tap opens login, so a vote is only posted once a
					// passport exists.
					if(Utils.isNull(mConfig.getPassort())){
						startFragment(LoginFragment.newInstance());
					}else {
						postVote(review);
					}
					break;

				default:
					break;
				}
			}
		});
		mCommentsListView.setAdapter(mCommentAdapter);

		// Only a city name that Utils.isNull does not reject sets mCityId and schedules the first
		// load 200 ms later. Without one, initData sends no query.
		if (!Utils.isNull(cityName)) {
			mCityId = id;
			mHandler.sendEmptyMessageDelayed(20, 200);
		}
	}

	private ReView review;
	/**
	 * Message codes for mHandler. They share one what-space with 20, 250 and 1000, so new codes
	 * must avoid these values.
	 */
	private final int FAV_SUCCESS = 0;
	private final int FAV_FAIL = 1;
	private final int QUERY_SUCCESS = 2;
	private final int QUERY_FAIL = 3;
	private final int VOTE_SUCCESS = 4;
	private final int VOTE_FAIL = 5;
	
	/**
	 * The decode size is half the screen width, used for both sides. On a 1080-pixel-wide screen,
	 * covers decode at 540 by 540.
	 */
	private void initImg() {
		fb = FinalBitmap.create(getContext());
		config = new BitmapDisplayConfig();
		config.setAnimation(new android.view.animation.Animation() {
		});
		config.setAnimationType(0);
		int size = (int) Math.floor(getActivity().getResources().getDisplayMetrics().widthPixels / 2);
		config.setBitmapHeight(size);
		config.setBitmapWidth(size);
	}
	
	/**
	 * Each listener reads mMovie and the lists at click time, so they see whatever the latest
	 * initDataSource stored.
	 */
	@Override
	public void setListener() {
		mPhotoScrollView.setOnHeaderRefreshListener(new OnHeaderRefreshListener() {
			
			@Override
			public void onHeaderRefresh(MyPhotoScrollView view) {
				
			}
		});
		mFinish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finishFragment();
			}
		});
		// Hands the loaded Movie to the purchase screen.
		mLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startFragment(BuyCinemaFilmFragment.newInstance(mMovie));
			}
		});
		
		mShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareDialog dialog = new ShareDialog(getContext(), mMovie.getShare_title(),mMovie.getShare_intro(),
						mMovie.getShare_pic(),mMovie.getShare_url());
				dialog.show();
			}
		});

		// Resets the text to the full long intro on every state change, whether the view expands
		// or collapses.
		mExpandText.setOnExpandStateChangeListener(new OnExpandStateChangeListener() {

			@Override
			public void onExpandStateChanged(TextView textView, boolean isExpanded) {
				textView.setText(mMovie.getLong_intro());
			}
		});

		mPhotoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startFragment(ImageTotalFragment.newInstance(mMovie.getTitle(),
						photos, mMovie.getShort_intro()));

			}
		});
		// Opens the same VideoActivity with request code 2001 and type 0 as the video layout
		// below. Changes to one should be kept in step with the other.
		mPreImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),VideoActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("movie", mMovie);
				bd.putSerializable("videos", (Serializable)videos);
				bd.putInt("type", 0);
				intent.putExtra("bundle", bd);
				startActivityForResult(intent, 2001);
			}
		});
		
		mVideoLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),VideoActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("movie", mMovie);
				bd.putSerializable("videos", (Serializable)videos);
				bd.putInt("type", 0);
				intent.putExtra("bundle", bd);
				startActivityForResult(intent, 2001);
			}
		});
		// Needs a passport like voting does. Login is opened with request code 2001, and only a
		// result code of 5002 or 2005 in onFragmentResult reloads the page.
		mLlCb.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Utils.isNull(mConfig.getPassort())){
					startFragmentForResult(LoginFragment.newInstance(), 2001);
				}else {
					postFav();
				}
			}
		});

		mCommentsListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startFragment(CommentFragment.newInstance(mMovie.getTitle(),
						mReView.get(position).getReview_id()));
			}
		});
		// Both this and mWriteComments open CommitFragment with request code 2000. A 5002 or 2005
		// result reloads the page through onFragmentResult.
		mMyRates.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					startFragmentForResult(CommitFragment
							.newInstance(movie_id,myReview),
							2000);
				
			}
		});
		mWriteComments.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startFragmentForResult(CommitFragment
						.newInstance(movie_id,myReview),
						2000);
			}
		});

		// The top bar is either fully shown or hidden, with no fade. With parentTop at top 0 and
		// height 600, it becomes opaque once scrollY reaches 600.
		mPhotoScrollView.setOnScrollListener(new OnScrollListener() {

			@SuppressLint("NewApi")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onScroll(int scrollY) {
				if(scrollY >= parentTop.getHeight() + parentTop.getTop()){
					mReBack.setAlpha(1.0f);
				}else {
					mReBack.setAlpha(0.0f);
				}
			}
		});
	}
	
	/**
	 * Sends the favourite toggle for movie_id. The server decides whether to add or remove it, and
	 * the Handler reads the reply to flip local state.
	 */
	public void postFav() {
		startLoading();
		FinalHttp http = new FinalHttp();
		AjaxParams params = new AjaxParams();
		String token = mConfig.getToken();
		String tokenId = mConfig.getToken_id();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("token", token);
		params.put("token_id", tokenId);
		params.put("movie_id", movie_id);
		params.put("noncestr", CommonUtil.getRandomString());
		// sign1 is computed from the parameters already added, so it must stay last. Any parameter
		// added after it would not be covered by the signature.
		params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
		http.post(AppInterface.movieFav(),
				params, new AjaxCallBack<Object>() {

					// A non-empty body goes to FAV_SUCCESS, which ends loading unless a token code
					// starts a refresh. An unparsable body goes to FAV_FAIL and ends loading.
					@Override
					public void onSuccess(Object t, Object... objects) {
						super.onSuccess(t, objects);
						if (t != null && !"".equals(t.toString())) {
							String result = new String(t.toString());
							try {
								JSONObject jsonObject = new JSONObject(result);

								Message message = new Message();
								message.obj = jsonObject;
								message.what = FAV_SUCCESS;
								mHandler.sendMessage(message);
							} catch (Exception e) {
								mHandler.sendEmptyMessage(FAV_FAIL);
								endLoading();
							}
						}
					}

					@Override
					public void onFailure(Exception t, Object... objects) {
						super.onFailure(t, objects);
						mHandler.sendEmptyMessage(FAV_FAIL);
						endLoading();
					}
		});
	}
	/**
	 * Requests the movie detail, cast, media and reviews. The loading pair it starts is the one
	 * chosen by the type argument.
	 */
	private void query(String movieId,int type) {
		if(type == 0){
			startLoadingSpecia();
		}else {
			startLoading();
		}

		String token = mConfig.getToken();
		String tokenId = mConfig.getToken_id();

		// Starts from the shared base parameter map and adds the token pair, movie id and city.
		// city_id is null when initData found no city name.
		Map<String,String> map = AppInterface.getParams();
		map.put("token_id", tokenId);
		map.put("token", token);
		map.put("movie_id", movieId);
		map.put("city_id", mCityId);
		mQueryRequest = SethVolleyUtils.post(AppInterface.movieGet(), map, new TypeToken<BaseResponse<RToken>>(){}.getType(),
				new Listener<BaseResponse<RToken>>() {

					@Override
					public void onResponse(BaseResponse<RToken> response) {
						// Success hands the RToken to the Handler so initDataSource runs through
						// the looper, not inside the Volley callback.
						if(response.isSuccessed()){
							Message msg = new Message();
							msg.obj = response.getData();
							msg.what = QUERY_SUCCESS;
							mHandler.sendMessage(msg);
						}else {
							if(response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")){
								token(1);
							}else {
								Utils.showToast(response.getRet_message());
								if(mTypeQuery == 0){
									speciaEndLoading();
								}else {
									endLoading();
								}
							}
						}
					}

				}, new ErrorListener() {

					// A transport error only ends loading. No toast and no retry.
					@Override
					public void onErrorResponse(VolleyError error) {
						if(mTypeQuery == 0){
							speciaEndLoading();
						}else {
							endLoading();
						}
					}
				});
	}

	/**
	 * Does nothing for null data. Otherwise every section is rewritten from this response, so
	 * reloads replace earlier values.
	 */
	private void initDataSource(RToken data) {
		if(data != null){
			mMovie = data.getMovie();
			videos = data.getVideos();
			mMovie.setMovie_id(movie_id);
			photos = data.getPhotos();
			List<Casts> casts = data.getCasts();
			List<ReView> reViews = data.getReviews();
			myReview = data.getMy_review();
			// A null list hides its section, while an empty list stays visible with count 0.
			// mMediaNum receives the video count and mVideoNum the photo count.
			if(videos == null){
				mVideoLayout.setVisibility(View.GONE);
			}else {
				mMediaNum.setText(videos.size()+ "");
				mVideoLayout.setVisibility(View.VISIBLE);
			}
			if(photos == null){
				mPhotoLayout.setVisibility(View.GONE);
			}else {
				mVideoNum.setText(photos.size() + "");
				mPhotoLayout.setVisibility(View.VISIBLE);
			}
			mMediaAdapter = new HorizontalScrollViewAdapter(this,mMovie,videos,photos,mMovie.getTitle(),mMovie.getShort_intro());
			// initDatas is skipped when the adapter has no items. In that case the strip keeps
			// whatever an earlier load gave it.
			boolean hasVideos = videos != null;
			if (mMediaAdapter.getCount() != 0)
				mMediaListView.initDatas(mMediaAdapter,hasVideos);
			
			mMovieName.setText(mMovie.getTitle());
			mTvTitle.setText(mMovie.getTitle());
			mDateShow.setText(mMovie.getBtn_txt3());
			if(Utils.isNull(mMovie.getVideo_file_url())){
				mPreImageView.setVisibility(View.GONE);
			}else {
				mPreImageView.setVisibility(View.VISIBLE);
			}
				
			// "2D/3D" and "3D" must match exactly, while the IMAX forms only need to be contained.
			// The 3D/IMAX test runs first, so "2D/IMAX,3D/IMAX" shows threedissfive.
			String versions = mMovie.getVersions();
			if (Utils.isNotNull(versions)) {
				if (versions.equals("2D/3D".toUpperCase())
						|| versions.equals("3D".toUpperCase())) {
					mVersion.setVisibility(View.VISIBLE);
					mVersion.setImageResource(R.drawable.threed);
				} else if (versions.contains("3D/IMAX".toUpperCase())) {
					mVersion.setVisibility(View.VISIBLE);
					mVersion.setImageResource(R.drawable.threedissfive);
				} else if (versions.contains("2D/IMAX".toUpperCase())) {
					mVersion.setVisibility(View.VISIBLE);
					mVersion.setImageResource(R.drawable.twodimaxfive);
				} else {
					mVersion.setVisibility(View.GONE);
				}
			} else {
				mVersion.setVisibility(View.GONE);
			}
			
			// Sale status "1" shows the star bar and numeric score. Any other status shows the
			// wish count instead, e.g. "320人想看".
			String sortcent = "";
			if("1".equalsIgnoreCase(mMovie.getSale_status())){ //在售电影
				mRatBar.setVisibility(View.VISIBLE);
				iv_like.setVisibility(View.GONE);
				if(Utils.isNotNull(mMovie.getRates())){
					sortcent = mMovie.getRates(); 
					
					// Scores are halved to fit the star bar, so rates "8.6" gives 4.3 stars. A
					// missing score leaves the text empty and the bar unchanged.
					mRatBar.setRating(Float.parseFloat(sortcent)/2);
				}
				mRatBarPoints.setText(sortcent);
			}else{ //非在售电影
				mRatBar.setVisibility(View.GONE);
				iv_like.setVisibility(View.VISIBLE);
				mRatBarPoints.setText(mMovie.getWish_count()+"人想看");
			}
			// my_rate "8" checks the box and shows "8.0分," followed by CommonUtil.rates(8). "0" or
			// an empty value shows the plain "评分" label.
			if(Utils.isNotNull(mMovie.getMy_rate()) && Integer.parseInt(mMovie.getMy_rate()) > 0){
				mIvRate.setChecked(true);
			mTvRate.setText(Double.valueOf(mMovie.getMy_rate()) + "分" + "," +  CommonUtil.rates(Integer.parseInt(mMovie.getMy_rate())));
				
			}else {
				mIvRate.setChecked(false);
				mTvRate.setText("评分");
			}

			mCheckBox.setChecked(mMovie.getHas_fav().equals("0") ? false:true);
			mType.setText(mMovie.getGenres().trim());
			mCounties.setText(mMovie.getCountries().trim());
			mTime.setText(mMovie.getRuntime());
			
			mShortIntro.setText(mMovie.getShort_intro());
			mLayout.setText(mMovie.getBtn_txt1());
			// The bottom action bar appears for sale status "1" or "2" and is hidden for any other
			// value.
			if(mMovie.getSale_status().equals("1") || mMovie.getSale_status().equals("2")){
			 mBottonLayout.setVisibility(View.VISIBLE);
			}else {
			 mBottonLayout.setVisibility(View.GONE);
			}
			// One cover URL feeds two targets. The decoded bitmap becomes the background and is
			// scaled to the display size before being blurred into mGao, while fb.display loads it
			// separately into the cover thumbnail.
			if (Utils.isNotNull(mMovie.getCover())) {
				
				fb.decodeBitmap(mMovie.getCover(), config, new BitmapCallBack() {
					
					@Override
					public void onLoadSuccess(Bitmap bitmap) {
						mBackGImage.setImageBitmap(bitmap);
						CommonUtil
						.blur(pz.Zoom(bitmap,
								wm.getDefaultDisplay()
										.getWidth(), wm.getDefaultDisplay()
										.getHeight()),mGao);
					}
				});
			}
			if (Utils.isNotNull(mMovie.getCover())) {
				fb.display(mConverImage, mMovie.getCover(),config);
			}
			mExpandText.setText(mMovie.getLong_intro());
			
			
			
			// The cast adapter is set even when the row is hidden, so the list never keeps a
			// previous movie's cast.
			if (casts == null || casts.size() == 0) {
				mActorLayout.setVisibility(View.GONE);
			} else {
				mActorLayout.setVisibility(View.VISIBLE);

			}
			
			
			mAdapter = new HozotalAdapter(this, casts);
			mHorizontal.setAdapter(mAdapter);
			mComments.setText("(" + mMovie.getComments() + ")条");

			
			// The list is cleared first and notified in both branches. Reviews are then ordered
			// with NewComparator, and when the comment count is "0" an empty list is shown even if
			// reviews arrived.
			mReView.clear();
			if (reViews == null || mMovie.getComments().equals("0")) {
				mCommentAdapter.notifyDataSetChanged();
			} else {
				mReView.addAll(reViews);

				Collections.sort(mReView, new NewComparator());
				mCommentAdapter.notifyDataSetChanged();
				
			}
		}
	}
	
	/**
	 * Both request codes 2000 and 2001 arrive here. Only result codes 5002 and 2005 reload,
	 * through message 250 after 300 ms with mTypeQuery set to 1.
	 */
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 5002 || resultCode == 2005) {
			mTypeQuery = 1;
			mHandler.sendEmptyMessageDelayed(250, 300);
			
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2001 && resultCode == 200) {
			data.getStringExtra("movie_id");
		}
	}
	
	/**
	 * Any EventMsg whose bundle carries a non-empty "comment" reloads right away with the plain
	 * loading pair, whatever its event type.
	 */
	@Override
	public void onEventMainThread(EventMsg msg) {
		String string = msg.data.getString("comment");
		if(Utils.isNotNull(string)){
			mTypeQuery = 1;
			query(movie_id,mTypeQuery);
		}
	}
	
	@Override
	public int getContentViewResource() {
		return R.layout.hot_movie_detail;
	}

	@Override
	public String getNavTitle() {
		return "";
	}
	
	/**
	 * Builds the signed request like postFav, with review_id in place of movie_id. The Handler
	 * later toggles the review kept in the review field.
	 */
	public void postVote(ReView reView) {
		startLoading();
		FinalHttp http = new FinalHttp();
		AjaxParams params = new AjaxParams();
		String token = mConfig.getToken();
		String tokenId = mConfig.getToken_id();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("token", token);
		params.put("token_id", tokenId);
		params.put("review_id", reView.getReview_id());
		params.put("noncestr", CommonUtil.getRandomString());
		params.put("sign1", CommonUtil.getSignValue(params.getUrlParams()));
		http.post(AppInterface.reviewVote(),
				params, new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t, Object... objects) {
						super.onSuccess(t, objects);
						if (t != null && !"".equals(t.toString())) {
							String result = new String(t.toString());
							try {
								JSONObject jsonObject = new JSONObject(result);

								Message message = new Message();
								message.obj = jsonObject;
								message.what = VOTE_SUCCESS;
								mHandler.sendMessage(message);
							} catch (Exception e) {

							}
						}
						// Runs after every success callback, including empty or unparsable bodies.
						// This is why tokenFailed leaves loading alone for type 3.
						endLoading();
					}

					@Override
					public void onFailure(Exception t, Object... objects) {
						super.onFailure(t, objects);
						mHandler.sendEmptyMessage(VOTE_FAIL);
						endLoading();
					}
		});
	}
	/**
	 * type picks the call to replay after a new token: 1 reruns query with the current mTypeQuery,
	 * 2 reruns postFav, 3 reruns postVote on the last tapped review.
	 */
	public void token(final int type){
		
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String version = DeviceUtils.getVersionName(getContext());
		String deviceID = DeviceUtils.getDeviceID(getContext());
		String passOrt = mConfig.getPassort();
		
		Map<String,String> params = new HashMap<String, String>();
		params.put("app_key", AppInterface.APP_KEY);
		params.put("stamp",stamp);
		params.put("sign",sign);
		params.put("client_ver", version);
		params.put("device_imei",deviceID);
		params.put("device_os",AppInterface.DEVICE_OS);
		// Without a stored passport, the shared AppInterface.MEMBER_PASSPORT is sent so the
		// request still has a passport value.
		if(Utils.isNotNull(passOrt)){
			params.put("member_passport",passOrt);
		}else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);
		}
		
		
		SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>(){}.getType(),
				new Listener<BaseResponse<RToken>>() {


					@Override
					public void onResponse(BaseResponse<RToken> response) {
						// The token and token id are saved to mConfig before the replay, because
						// query, postFav and postVote read them from mConfig when building their
						// parameters.
						if(response.isSuccessed()){
							mConfig.setToken(response.getData().getToken().getToken());
							mConfig.setToken_id(response.getData().getToken().getToken_id());
							if(type == 1){
								
								query(movie_id,mTypeQuery);
							}else if(type == 2){
								postFav();
							}else if(type == 3){
								postVote(review);
							}
						}else {
							tokenFailed(type);
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						tokenFailed(type);
					}
				});
	}

	/**
	 * Ends the indicator left running by the failed call. A first load ends the special pair,
	 * other queries and favourites end the plain one, and votes need nothing because postVote
	 * already ended loading.
	 */
	private void tokenFailed(int type) {
		if (type == 1 && mTypeQuery == 0) {
			speciaEndLoading();
		} else if (type != 3) {
			endLoading();
		}
	}
	
	/**
	 * Builds a blurred copy of bmp in a new ARGB_8888 bitmap and wraps it in a BitmapDrawable. The
	 * source bitmap is only read.
	 */
	public static Drawable BoxBlurFilter(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] inPixels = new int[width * height];
		int[] outPixels = new int[width * height];
		Bitmap bit2 = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bmp.getPixels(inPixels, 0, width, 0, 0, width, height);
		// Each blur call writes its output transposed, so the second call of a pair blurs the
		// columns and turns the image back. Seven pairs at radius 10 give seven horizontal and
		// seven vertical box passes.
		for (int i = 0; i < iterations; i++) {
			blur(inPixels, outPixels, width, height, hRadius);
			blur(outPixels, inPixels, height, width, vRadius);
		}
		// The fractional passes blend in the part of the radius after the decimal point. The two
		// calls again transpose out and back, leaving the final pixels in inPixels.
		blurFractional(inPixels, outPixels, width, height, hRadius);
		blurFractional(outPixels, inPixels, height, width, vRadius);
		bit2.setPixels(inPixels, 0, width, 0, 0, width, height);
		Drawable drawable = new BitmapDrawable(bit2);

		return drawable;
	}

	/**
	 * One sliding-window box blur along each row of in. Each output is the average of 2r+1
	 * neighbours, and results are written column-major so the next call works on the other axis.
	 */
	public static void blur(int[] in, int[] out, int width, int height, float radius) {
		int widthMinus1 = width - 1;
		int r = (int) radius;
		int tableSize = 2 * r + 1;
		// Precomputed averages: a channel sum s maps to s / tableSize. With r = 10 the window is
		// 21 pixels, and the largest sum, 255 × 21 = 5355, fits inside the 5376-entry table.
		int divide[] = new int[256 * tableSize];

		for (int i = 0; i < 256 * tableSize; i++)
			divide[i] = i / tableSize;

		int inIndex = 0;

		for (int y = 0; y < height; y++) {
			// Starting at y and stepping by height writes the row as a column of the transposed
			// output.
			int outIndex = y;
			int ta = 0, tr = 0, tg = 0, tb = 0;

			// Fills the first window, clamping indexes to the row so edge pixels repeat. With r =
			// 10, x = 0 counts pixel 0 eleven times plus pixels 1 to 10.
			for (int i = -r; i <= r; i++) {
				int rgb = in[inIndex + clamp(i, 0, width - 1)];
				ta += (rgb >> 24) & 0xff;
				tr += (rgb >> 16) & 0xff;
				tg += (rgb >> 8) & 0xff;
				tb += rgb & 0xff;
			}

			for (int x = 0; x < width; x++) {

				out[outIndex] = (divide[ta] << 24) | (divide[tr] << 16)
						| (divide[tg] << 8) | divide[tb];

				// Slides the window one pixel right: it adds the pixel at x+r+1 and drops the one
				// at x-r. Both indexes are clamped to the row, so sums stay within the divide
				// table.
				int i1 = x + r + 1;
				if (i1 > widthMinus1)
					i1 = widthMinus1;
				int i2 = x - r;
				if (i2 < 0)
					i2 = 0;
				int rgb1 = in[inIndex + i1];
				int rgb2 = in[inIndex + i2];

				ta += ((rgb1 >> 24) & 0xff) - ((rgb2 >> 24) & 0xff);
				tr += ((rgb1 & 0xff0000) - (rgb2 & 0xff0000)) >> 16;
				tg += ((rgb1 & 0xff00) - (rgb2 & 0xff00)) >> 8;
				tb += (rgb1 & 0xff) - (rgb2 & 0xff);
				outIndex += height;
			}
			inIndex += width;
		}
	}

	/**
	 * Averages each pixel with its two neighbours, weighted by the fractional part of radius. The
	 * first and last pixel of each row are copied unchanged, and output is transposed like blur.
	 */
	public static void blurFractional(int[] in, int[] out, int width,
			int height, float radius) {
		// Only the fraction is kept, so radius 10 becomes 0 and f becomes 1, and each pixel passes
		// through unchanged apart from the transpose.
		radius -= (int) radius;
		float f = (1.0f / (1 + 2 * radius));
		int inIndex = 0;

		for (int y = 0; y < height; y++) {
			int outIndex = y;

			out[outIndex] = in[inIndex];
			outIndex += height;
			for (int x = 1; x < width - 1; x++) {
				int i = inIndex + x;
				int rgb1 = in[i - 1];
				int rgb2 = in[i];
				int rgb3 = in[i + 1];

				int a1 = (rgb1 >> 24) & 0xff;
				int r1 = (rgb1 >> 16) & 0xff;
				int g1 = (rgb1 >> 8) & 0xff;
				int b1 = rgb1 & 0xff;
				int a2 = (rgb2 >> 24) & 0xff;
				int r2 = (rgb2 >> 16) & 0xff;
				int g2 = (rgb2 >> 8) & 0xff;
				int b2 = rgb2 & 0xff;
				int a3 = (rgb3 >> 24) & 0xff;
				int r3 = (rgb3 >> 16) & 0xff;
				int g3 = (rgb3 >> 8) & 0xff;
				int b3 = rgb3 & 0xff;
				// Each channel is weighted as centre + fraction × (left + right), then scaled by
				// f. With fraction 0.5 and values 100, 200, 100: 200 + 100 = 300, times 0.5 gives
				// 150.
				a1 = a2 + (int) ((a1 + a3) * radius);
				r1 = r2 + (int) ((r1 + r3) * radius);
				g1 = g2 + (int) ((g1 + g3) * radius);
				b1 = b2 + (int) ((b1 + b3) * radius);
				a1 *= f;
				r1 *= f;
				g1 *= f;
				b1 *= f;
				out[outIndex] = (a1 << 24) | (r1 << 16) | (g1 << 8) | b1;
				outIndex += height;
			}
			out[outIndex] = in[inIndex + width - 1];
			inIndex += width;
		}
	}

	/**
	 * Limits x to the range a through b. For example, clamp(-3, 0, 99) is 0 and clamp(120, 0, 99)
	 * is 99.
	 */
	public static int clamp(int x, int a, int b) {
		return (x < a) ? a : (x > b) ? b : x;
	}

	
}

/*
 * Screen for writing or editing a film review: the user picks a star rating, types 5 to 50
 * characters and posts both to the review endpoint. newInstance stores the movie id and an
 * optional existing review in the arguments, and initData reads them back and prefills the form. A
 * TextWatcher rejects emoji by restoring the previous text and enables the send button only for a
 * valid length. postCommit sends the review; some error codes call token(), which stores a fresh
 * token and calls postCommit again. Both outcomes reach the UI through the shared handler, which
 * closes the screen on success or shows a failure toast.
 */
package com.ralrilia.filmfly.film.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.dialog.AlertDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.film.entity.ReView;
import com.ralrilia.filmfly.my.activity.LoginFragment;

import java.util.Map;

public class CommitFragment extends BaseQFragment {

	private TextView mPoints;
	private EditText mEdit;
	private TextView mText;
	private Button mBtn;
	private LinearLayout ll;
	private TextView mPointsText;
	private ImageView mBack;
	private RatingBar mRating;
	private String movie_id;
	private AppConfig mConfig;
	private ReView mReview;
	private Animation loadAnimation;
	/**
	 * Message codes that postCommit and token() send to the handler.
	 */
	private final int COMMIT_SUCCESS = 0;
	private final int COMMIT_FAIL = 1;
	private final int MAX_INT = 50;
	/**
	 * Set while the watcher restores text itself, so the nested callbacks from that setText
	 * neither re-check it nor overwrite the saved snapshot.
	 */
	private boolean resetText;
	/**
	 * Text as it was just before the latest edit, used to undo a rejected emoji insertion.
	 */
	private String tmp;
	
	/**
	 * A null review opens an empty form; a non-null one prefills rating and text for editing.
	 */
	public static BaseFragment newInstance(String movie_id, ReView mReview) {
		BaseFragment fragment = new CommitFragment();
		Bundle bundle = new Bundle();
		bundle.putString("movie_id", movie_id);
		bundle.putSerializable("review", mReview);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public int getContentViewResource() {
		return R.layout.commit_comment;
	}

	@Override
	public void initComponent() {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mBack = (ImageView)getView().findViewById(R.id.x);
		mRating = (RatingBar)getView().findViewById(R.id.flexibleRatingBar);
		mPoints = (TextView)getView().findViewById(R.id.pingfen);
		mPointsText = (TextView)getView().findViewById(R.id.rates_text);
		mEdit = (EditText)getView().findViewById(R.id.comment_edit);
		mText = (TextView)getView().findViewById(R.id.comment_text);
		mBtn = (Button)getView().findViewById(R.id.comment_btn);
		ll = (LinearLayout)getView().findViewById(R.id.ll);
	}

	@Override
	public void initData() {
		mConfig = AppConfig.getAppConfig(getContext());
		movie_id = getArguments().getString("movie_id");
		mReview = (ReView)getArguments().getSerializable("review");
		
		// The watcher is attached before the prefill below, so setting an existing review's
		// content also runs the length check and updates the counter.
		mEdit.addTextChangedListener(textWatcher);//监听输入内容变化
		mEdit.setSelection(mEdit.getText().toString().trim().length());//设置输入框里字符串的位置
		
		if(mReview != null) {
			ll.setVisibility(View.VISIBLE);
			mPointsText.setVisibility(View.VISIBLE);
			// rates is a 10-point score string shown as half as many stars, e.g. "8" gives 4
			// stars. Integer.parseInt throws if the string is not a whole number.
			int points = Integer.parseInt(mReview.getRates());
			mRating.setRating(Float.parseFloat(mReview.getRates()) / 2);
			mPoints.setText(mReview.getRates());
			mPointsText.setText(CommonUtil.rates(points));
			mEdit.setText(mReview.getContent());
		} else {
			ll.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setListener() {
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View mView) {
				Utils.hideKeyboard(mView);
				// Asks for confirmation only when there is typed text to lose.
				if(Utils.isNotNull(mEdit.getText().toString())) {
					new AlertDialog(getContext()).builder().setMsg("要退出当前编辑吗？").setPositiveButton("确认", new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							finishFragment();
						}
					}).setNegativeButton("取消", new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//do nothing
						}
					}).show();
				} else {
					finishFragment();
				}
			}
		});
		
		mBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommonUtil.hide(getContext(), mBtn);
				// Without a stored passport the user is sent to login with request code 2000, and
				// nothing is posted.
				if(Utils.isNull(mConfig.getPassort())) {
					startFragmentForResult(LoginFragment.newInstance(), 2000);
				} else {
					// An untouched bar still reads 0, because the rating listener never lets a
					// user choice stay at 0.
					if(mRating.getRating() <= 0) {
						Utils.showToast("请给星星评分");
					} else {
						postCommit();
					}
				}
			}
		});

		/*ratingBar的各种操作*/
		mRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,boolean fromUser) {
				ll.setVisibility(View.VISIBLE);
				mPointsText.setVisibility(View.VISIBLE);
				ratingBar.setRating(rating);
				// Each one-star band gets its own label, and the shown score doubles the stars,
				// e.g. 3.5 stars falls in (3,4] and shows "7.0" with 值得推荐.
				if(rating > 0 && rating <= 1) {
					mPointsText.setText("糟糕透顶");
					mPoints.setText(String.valueOf(rating*2));
				} else if(rating > 1 && rating <= 2) {
					mPointsText.setText("勉强看看");
					mPoints.setText(String.valueOf(rating*2));
				} else if(rating > 2 && rating <= 3) {
					mPointsText.setText("可以考虑");
					mPoints.setText(String.valueOf(rating*2));
				} else if(rating > 3 && rating <= 4) {
					mPointsText.setText("值得推荐");
					mPoints.setText(String.valueOf(rating*2));
				} else if(rating > 4 && rating <= 5) {
					mPointsText.setText("叹为观止");
					mPoints.setText(String.valueOf(rating*2));
				} else if(rating == 0) {
					ratingBar.setRating(0.5f);
					mPointsText.setText("糟糕透顶");
					mPoints.setText(String.valueOf(1.0));
				}
			}
		});
	}
	
	/**
	 * 输入框状态的改变
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// start is where the new characters begin, and only the first of them is tested for
			// emoji. When resetText is already set, this is the callback from the restoring
			// setText, so the flag is cleared instead.
			if(!resetText && start < s.length()) {
				if(CommonUtil.isEmojiCharacter(s.charAt(start))) {
					resetText = true;
					mEdit.setText(tmp);
					mEdit.setSelection(tmp.length());
					Utils.showToast("不支持表情输入");
				}
			} else {
				resetText = false;
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// While a restore is running, the snapshot is kept so the text before the emoji stays
			// in tmp.
			if(resetText && s.toString().length() > start) {
				// do nothing
			} else {
				tmp = s.toString();
			}
		}
		public void afterTextChanged(Editable s) {
			// The listener is detached while this callback works on the box, so the watcher does
			// not run again on its own changes before it is re-attached at the end.
			mEdit.removeTextChangedListener(textWatcher);
			int editStart = mEdit.getSelectionStart();
			mEdit.setSelection(editStart);
			// Length rules: empty hides the hint; 1–4 asks for more, e.g. 3 gives "至少还要输入2个字";
			// 5–50 enables sending, e.g. 20 gives "还能输入30个字"; above 50 disables it.
			if(mEdit.length() == 0) {
				mBtn.setEnabled(false);
				mText.setVisibility(View.GONE);
			} else if(mEdit.length() < 5) {
				mText.setVisibility(View.VISIBLE);
				mBtn.setEnabled(false);
				mText.setText("至少还要输入" + (5 - mEdit.length()) + "个字");
			} else if(mEdit.length() <= 50) {
				mText.setVisibility(View.VISIBLE);
				mBtn.setEnabled(true);
				mText.setText("还能输入" + (50 - mEdit.length()) + "个字");
			} else {
				mText.setVisibility(View.VISIBLE);
				mBtn.setEnabled(false);
				mText.setText("输入过长");
			}
			mEdit.addTextChangedListener(textWatcher);
		}
	};
	
	/**
	 * Sends the current token, the trimmed text and the score as stars times two, e.g. 4.5 stars
	 * gives "9.0". Every response and error path ends the loading indicator.
	 */
	public void postCommit() {
		startLoading();
		String token = mConfig.getToken();
		String token_id = mConfig.getToken_id();
		Map<String, String> params = AppInterface.getParams();
		params.put("token", token);
		params.put("token_id", token_id);
		params.put("movie_id", movie_id);
		params.put("content", mEdit.getText().toString().trim());
		params.put("rates", String.valueOf(mRating.getRating() * 2));
		// The request is kept in mQueryRequest, a field this class gets from BaseQFragment.
		mQueryRequest = SethVolleyUtils.post(AppInterface.reviewPost(), params, new TypeToken<BaseResponse<RToken>>(){}.getType(), new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> mResponse) {
				if(mResponse.isSuccessed()) {
					Message message = new Message();
					message.obj = mResponse.getData().getReview();
					message.what = COMMIT_SUCCESS;
					handler.sendMessage(message);
				} else {
					// These codes trigger a token refresh. postCommit runs again only if that
					// refresh succeeds; a network error during the refresh shows the failure toast.
					if(mResponse.getRet_code().equals("40013") || mResponse.getRet_code().equals("40010") || mResponse.getRet_code().equals("40011")) {
						token();
					} else {
						Utils.showToast(mResponse.getRet_message());
					}
				}
				endLoading();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(COMMIT_FAIL);
				endLoading();
			}
		});
	}
	
	/**
	 * Asks the init endpoint for a new token, signed with a timestamp, client version and device
	 * id. Without a stored passport it sends AppInterface.MEMBER_PASSPORT instead. postCommit has
	 * already ended loading before this runs, and the retry starts it again.
	 */
	public void token() {
		String stamp = CommonUtil.getStamp();
		String sign = CommonUtil.getSign();
		String version_name = DeviceUtils.getVersionName(getContext());
		String deviceID = DeviceUtils.getDeviceID(getContext());
		String member_passport = mConfig.getPassort();
		Map<String, String> params = CommonUtil.getParams();
		params.put("stamp", stamp);//时间戳
		params.put("sign", sign);//签名
		params.put("client_ver", version_name);//客户端版本（关键字：versionName）
		params.put("device_imei", deviceID);//设备唯一标识
		params.put("device_os", AppInterface.DEVICE_OS);//终端设备类型
		if(Utils.isNotNull(member_passport)) {
			params.put("member_passport", member_passport);
		} else {
			params.put("member_passport", AppInterface.MEMBER_PASSPORT);//用户会员名
		}
		SethVolleyUtils.post(AppInterface.pubInit(), params, new TypeToken<BaseResponse<RToken>>(){}.getType(), new Response.Listener<BaseResponse<RToken>>() {

			@Override
			public void onResponse(BaseResponse<RToken> mResponse) {
				if(mResponse.isSuccessed()) {
					// The new token and token_id are saved before the retry, because postCommit
					// reads them from mConfig.
					mConfig.setToken(mResponse.getData().getToken().getToken());
					mConfig.setToken_id(mResponse.getData().getToken().getToken_id());
					postCommit();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(COMMIT_FAIL);
			}
		});
	}
	
	/**
	 * Gathers both network paths in one place, so success closes the screen and failures show a
	 * toast.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case COMMIT_SUCCESS:
				ReView mComment = (ReView)msg.obj;
				// Closes this screen with result code 2005.
				finishFragment(2005);
				break;
			case COMMIT_FAIL:
				Utils.showToast("发影评失败");
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well, which does nothing
			// by default.
			return false;
		}
	});
	
	@Override
	public String getNavTitle() {
		return "";
	}
}

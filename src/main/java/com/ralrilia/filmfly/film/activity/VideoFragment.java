/*
 * Plays a movie's video clips in an embedded WebView page and lets the user switch clips from a
 * list below the player. The factory stores the movie and clip list as arguments. initData reads
 * them, shows the first clip's details, configures the WebView and loads an asset HTML template
 * with that clip's URL and cover filled in. A tapped list row repeats that load for its clip and
 * moves the adapter's current position. The chrome client moves the page's full-screen video view
 * into a frame layout and back, and keeps the view and its callback in shared fields.
 */
package com.ralrilia.filmfly.film.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.activity.BaseQFragment;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.film.adapter.VideoAdapter;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.Video;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.List;

public class VideoFragment extends BaseQFragment{

	private LinearLayout mIvBack;
	private ImageView mIvFx;
	private TextView mTvName, mTvTime, mTvMovieName;
	private TextView mTvMovieInfo, mTvNum;
	private MyListView mVideoListview;
	private WebView mWebView;
	private List<Video> mVideosList;
	private Movie mMovie;
	private Video mVideo;
	private VideoAdapter mAdapter;
	private FrameLayout mFramelayout;
	private View mView;
	private WebChromeClient.CustomViewCallback mCallBack = null;
	private LinearLayout mCinemaLayout;
	private WebChromeClient chromeClient = null;

	/**
	 * The list is cast to Serializable, so the caller's List implementation must be serializable
	 * or the cast throws ClassCastException.
	 */
	public static BaseFragment newInstance(Movie movie, List<Video> videos) {
		VideoFragment fragment = new VideoFragment();

		Bundle args = new Bundle();
		args.putSerializable("movie", movie);
		args.putSerializable("videos", (Serializable) videos);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public int getContentViewResource() {
		return R.layout.video_fragment;
	}

	@Override
	public String getNavTitle() {
		return "";
	}

	@Override
	public void initComponent() {
		mIvBack = (LinearLayout) getView().findViewById(R.id.btn_back);
		mIvFx = (ImageView) getView().findViewById(R.id.iv_fx);
		mTvName = (TextView) getView().findViewById(R.id.tv_name);
		mTvTime = (TextView) getView().findViewById(R.id.tv_time);
		mTvMovieName = (TextView) getView().findViewById(R.id.tv_movie_name);
		mTvMovieInfo = (TextView) getView().findViewById(R.id.tv_movie_info);
		mTvNum = (TextView) getView().findViewById(R.id.tv_num);
		mWebView = (WebView) getView().findViewById(R.id.webview);
		mVideoListview = (MyListView) getView().findViewById(R.id.video_listview);
		mFramelayout = (FrameLayout) getView().findViewById(R.id.framelayout);
		mCinemaLayout = (LinearLayout) getView().findViewById(R.id.cinema_layout);
	}

	@Override
	public void initData() {
		mMovie = (Movie) getArguments().getSerializable("movie");
		mVideosList = (List<Video>) getArguments().getSerializable("videos");

		// A null or empty list shows a toast and closes the fragment, so nothing else here runs.
		if (mVideosList != null && mVideosList.size() != 0) {
			mVideo = mVideosList.get(0);
			mTvName.setText(mVideo.getTitle());
			mTvMovieName.setText(mMovie.getTitle());
			// A duration of 90 and 1200 hits give "时长：90   播放量：1200".
			mTvTime.setText("时长：" + mVideo.getDuration() + "   播放量：" + mVideo.getHits());
			// Three clips give "共3部".
			mTvNum.setText("共" + mVideosList.size() + "部");
			mTvMovieInfo.setText(mMovie.getLong_intro());
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			mWebView.setWebViewClient(new MyWebviewCient());
			// The client is kept in a field as well as set on the WebView; it handles entering and
			// leaving full-screen video.
			chromeClient = new MChromeClient();
			mWebView.setWebChromeClient(chromeClient);
			// With LOAD_NO_CACHE each load fetches from the network instead of the cache.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			mWebView.setHorizontalScrollBarEnabled(false);//水平不显示  
			mWebView.setVerticalScrollBarEnabled(false); //垂直不显示  
			// Servers see the WebView's default user agent with " Rong/2.0" appended.
			String ua = mWebView.getSettings().getUserAgentString()+" Rong/2.0";
			mWebView.getSettings().setUserAgentString(ua); 

			mWebView.getSettings().setSupportZoom(false);
			mWebView.getSettings().setUseWideViewPort(true);

			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setAllowFileAccess(true);
			mWebView.getSettings().setBuiltInZoomControls(false);


			// The placeholders are replaced in the asset text. URL and cover are HTML-escaped, so
			// "a&b" becomes "a&amp;b" and cannot break the markup. If the asset cannot be read,
			// the template is "" and the page loads empty.
			String str = getFromAssets("video.html")
					.replace("{$videoUrl}", TextUtils.htmlEncode(mVideo.getUrl()))
					.replace("{$videoImg}", TextUtils.htmlEncode(mVideo.getCover()))
					.replace("{$height}", "100%")
					.replace("{$width}", "100%");
			mWebView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);

			// The adapter gets the same list object that row clicks index into.
			mAdapter = new VideoAdapter(getContext(), mVideosList);
			mVideoListview.setAdapter(mAdapter);

		}else {
			Utils.showToast("无视频列表");
			finishFragment();
		}
	}

	@Override
	public void setListener() {
		mIvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishFragment();
			}
		});

		mCinemaLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		mIvFx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		mVideoListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mVideosList directly, so the adapter must list the clips in
				// that order.
				mVideo = mVideosList.get(position);
				String str = getFromAssets("video.html")
						.replace("{$videoUrl}", TextUtils.htmlEncode(mVideosList.get(position).getUrl()))
						.replace("{$videoImg}", TextUtils.htmlEncode(mVideosList.get(position).getCover()))
						.replace("{$height}", "100%")
						.replace("{$width}", "100%");
				mWebView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
				// The adapter is told the new current position before the refresh, so the rows
				// redraw with it.
				mAdapter.setCurrentPos(position);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The null check covers pause and resume callbacks that arrive before initComponent has
		// found the WebView.
		if (mWebView != null) {
			mWebView.onPause();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.onResume();
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Adds the WebView's state to outState and relies on mWebView already being set.
		mWebView.saveState(outState);
	}


	/**
	 * 获取assets文件的str数据
	 * */
	public String getFromAssets(String fileName) {
		// Lines are joined without separators, so "a\nb" becomes "ab". Any error returns "" and
		// discards partial text.
		String result = "";
		BufferedReader bufReader = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
			bufReader = new BufferedReader(inputReader);
			String line = "";

			while((line = bufReader.readLine()) != null){
				result += line;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// Closing in finally releases the asset stream on success and on failure.
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Passes each request to the default handling. Setting a WebViewClient at all keeps navigation
	 * inside this WebView.
	 */
	public class MyWebviewCient extends WebViewClient{
		@Override
		@SuppressLint("NewApi") public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	public class MChromeClient extends WebChromeClient{

		@Override  
		public boolean onConsoleMessage(ConsoleMessage message) {
			return super.onConsoleMessage(message);
		}  

		//video.html 点击全屏调用此方法  
		@Override  
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one custom view is shown at a time. A second one is refused at once through its
			// own callback.
			if(mView!=null){
				callback.onCustomViewHidden();
				return ;
			}
			mFramelayout.setVisibility(View.VISIBLE);

			mFramelayout.addView(view);
			mView = view;
			// The view and callback are stored so onHideCustomView can remove the view and notify
			// the page.
			mCallBack = callback;

		}  
		@Override  
		public void onHideCustomView() {
			// Without a shown custom view there is nothing to hide.
			if(mView==null){
				return ;
			}

			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mFramelayout.removeView(mView);
			mFramelayout.setVisibility(View.GONE);
			mView = null;
			// The callback runs after the view is removed and the frame hidden, so the page
			// resumes inline.
			mCallBack.onCustomViewHidden();
		}
	}

	/**
	 * Only logs and calls super. The orientation branches are empty.
	 */
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {

		Log.i("testwebview", "=====<<< onConfigurationChanged >>>=====");  
		super.onConfigurationChanged(newConfig);  
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {  
			//横屏  

		} else if(newConfig.orientation == 1){  
			//竖屏  
		}

	}
}

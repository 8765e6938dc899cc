/*
 * Plays one video of a movie in an embedded WebView and lists the movie's other videos below it.
 * onCreate binds the views, then initData sets up the WebView and reads the movie, video list and
 * type from the intent's "bundle" extra. When no list was passed, queryMovie fetches it, renewing
 * the token through token() on the listed error codes, and the result reaches initDataSource
 * through mHandler. Each time a video is shown, the asset video.html has its placeholders filled
 * and is loaded, and an injected script then starts playback. Fullscreen video from the page is
 * hosted in mFramelayout by MChromeClient, and a non-null mView marks that state for both back
 * handlers.
 */
package com.ralrilia.filmfly.film.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.dialog.ShareDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.MyListView;
import com.ralrilia.filmfly.film.adapter.VideoAdapter;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.film.entity.Video;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视屏页面
 */
public class VideoActivity extends Activity {
    private LinearLayout mIvBack;
    private ImageView mIvFx;
    private TextView mTvName;
    private TextView mTvTime;
    private TextView mTvNum;
    private TextView mTvMovieName;
    private TextView mTvMovieInfo;
    private WebView mWebView;
    private MyListView mVideoListview;
    private VideoAdapter mAdapter;
    private List<Video> mVideosList;
    private Video mVideo;
    private Movie mMovie;
    /**
     * Fullscreen view handed over by onShowCustomView. Non-null means fullscreen is active, so
     * back leaves fullscreen instead of closing the screen.
     */
    private View mView;
    private FrameLayout mFramelayout;
    /**
     * Stored together with mView and called in onHideCustomView to tell the WebView its custom
     * view was removed.
     */
    private WebChromeClient.CustomViewCallback mCallBack = null;
    private WebChromeClient chromeClient = null;
    private LinearLayout mCinemaLayout;
    private ScrollView mScrollView;
    private static final int GET_VIEDO_ERROR = 1002;
    /**
     * Message code that queryMovie sends to mHandler, with the video list as msg.obj.
     */
    private static final int GET_VIEDO_SUCCESS = 1001;
    private AppConfig mConfig;
    /**
     * Sent as movie_id by queryMovie. It stays the empty string when the bundle carries no movie.
     */
    private String mId = "";
    /**
     * Read from the bundle. The cinema click posts an event only for 1 or 2.
     */
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_fragment);
        // Order matters: initData and setListener both use views bound here. setListener still
        // runs even when initData has already called finish.
        initView();
        initData();
        setListener();
    }

    public void initView() {
        this.mIvBack = (LinearLayout) findViewById(R.id.btn_back);
        this.mIvFx = (ImageView) findViewById(R.id.iv_fx);
        this.mTvName = (TextView) findViewById(R.id.tv_name);
        this.mTvTime = (TextView) findViewById(R.id.tv_time);
        this.mTvMovieName = (TextView) findViewById(R.id.tv_movie_name);
        this.mTvMovieInfo = (TextView) findViewById(R.id.tv_movie_info);
        this.mTvNum = (TextView) findViewById(R.id.tv_num);
        this.mWebView = (WebView) findViewById(R.id.webview);
        this.mVideoListview = (MyListView) findViewById(R.id.video_listview);
        this.mFramelayout = (FrameLayout) findViewById(R.id.framelayout);
        this.mCinemaLayout = (LinearLayout) findViewById(R.id.cinema_layout);
        this.mScrollView = (ScrollView)findViewById(R.id.scrollview);
    }

    public void initWeb() {
        // JavaScript must be on, because onPageFinished injects a script that calls play() on the
        // page's video element.
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        this.mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.mWebView.setWebViewClient(new MyWebviewCient());

        chromeClient = new MChromeClient();
        this.mWebView.setWebChromeClient(chromeClient);


        this.mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        this.mWebView.setHorizontalScrollBarEnabled(false);
        this.mWebView.setVerticalScrollBarEnabled(false);
        // Keeps the default agent and appends a suffix, so "Mozilla/5.0 ..." becomes "Mozilla/5.0
        // ... Rong/2.0".
        String userAgent = this.mWebView.getSettings().getUserAgentString() + " Rong/" + "2.0";
        this.mWebView.getSettings().setUserAgentString(userAgent);

        this.mWebView.getSettings().setSupportZoom(true);
        this.mWebView.getSettings().setUseWideViewPort(true);
        this.mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.mWebView.getSettings().setLoadWithOverviewMode(true);
        this.mWebView.getSettings().setAllowFileAccess(true);
        this.mWebView.getSettings().setBuiltInZoomControls(true);
    }

    public void initData() {
        this.mConfig = AppConfig.getAppConfig(this);
        // Stops every child, such as the WebView or the list, from taking focus inside the scroll
        // view.
        this.mScrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Runs before any page is loaded, so the first page already uses these settings and both
        // clients.
        initWeb();

        // Precondition: the intent must carry a "bundle" extra, because it is dereferenced at
        // once.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        mMovie = (Movie) bundle.getSerializable("movie");
        mVideosList = (List<Video>) bundle.getSerializable("videos");
        mType = bundle.getInt("type");
        if (mMovie != null) {
            mId = mMovie.getMovie_id();
            mTvMovieName.setText(mMovie.getTitle());
        }
        // There are three cases. A null list is fetched from the server, an empty list closes the
        // screen with a toast, and otherwise the first video is shown.
        if(mVideosList == null){
            queryMovie();
        }else if(mVideosList.size() == 0){
            this.finish();
            Utils.showToast("无视频列表");
        }else{
            mVideo = mVideosList.get(0);
            mTvName.setText(mVideo.getTitle());

            mTvTime.setText("时长：" + mVideo.getDuration() + "   播放量：" + mVideo.getHits());
            mTvNum.setText("共" + mVideosList.size() + "部");

            // The template's placeholders are filled with HTML-encoded values, so a URL such as
            // "a?x=1&y=2" is inserted as "a?x=1&amp;y=2" and cannot break out of its attribute.
            String html = getFromAssets("video.html");
            html = html.replace("{$videoUrl}", TextUtils.htmlEncode(mVideo.getUrl()));
            html = html.replace("{$videoImg}", TextUtils.htmlEncode(mVideo.getCover()));
            html = html.replace("{$height}", "100%");
            html = html.replace("{$width}", "100%");
            // With a null base URL the page has the about:blank origin and is taken as UTF-8 HTML.
            this.mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

            mAdapter = new VideoAdapter(this, mVideosList);
            mVideoListview.setAdapter(mAdapter);
        }
    }

    public void queryMovie(){
        final String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        // AppInterface.getParams supplies the shared request parameters. The token pair stored in
        // AppConfig is added on top.
        Map<String, String> map = AppInterface.getParams();
        map.put("token_id", token_id);
        map.put("token", token);
        map.put("movie_id", mId);
        // The anonymous TypeToken subclass keeps the generic type, so the response data is parsed
        // as RToken.
        SethVolleyUtils.post(AppInterface.movieGet(), map, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    Message msg = new Message();
                    msg.what = GET_VIEDO_SUCCESS;
                    // The list is not applied here. It goes through mHandler, which runs its
                    // callback on the thread that created it.
                    msg.obj = response.getData().getVideos();
                    mHandler.sendMessage(msg);
                } else {
                    // these codes mean the token is invalid: refresh it and retry
                    if (response.getRet_code().equals("40013")
                            || response.getRet_code().equals("40010")
                            || response.getRet_code().equals("40011")
                            ) {
                        token();
                    } else {
                        Utils.showToast(response.getRet_message());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only shows a toast. There is no retry, and the screen stays
                // without videos.
                Utils.showToast("网络请求失败");
            }
        });
    }

    /**
     * Only GET_VIEDO_SUCCESS is acted on. Returning false lets the Handler's own handleMessage run
     * as well.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == GET_VIEDO_SUCCESS){
                @SuppressWarnings("unchecked")
                List<Video> list = (List<Video>) msg.obj;
                // A null or empty result only shows a toast. The screen stays open with nothing
                // loaded.
                if (list != null && list.size() > 0){
                    initDataSource(list);
                }else{
                    Utils.showToast("获取数据为空");
                }
            }
            return false;
        }
    });

    public void initDataSource(List<Video> videos) {
        // An existing list is cleared and refilled in place instead of being replaced by a new
        // object.
        if (mVideosList != null) {
            mVideosList.clear();
        } else {
            mVideosList = new ArrayList<Video>();
        }

        List<Video> temp = new ArrayList<>(videos);
        if (temp.size() > 0)
            mVideosList.addAll(temp);

        if(mVideosList.size() == 0) {
            this.finish();
            Utils.showToast("无视频列表");
            return;
        }

        mVideo = mVideosList.get(0);
        mTvName.setText(mVideo.getTitle());
        // Requires mMovie to be set, because it is dereferenced here.
        mTvMovieName.setText(mMovie.getTitle());

        mTvTime.setText("时长：" + mVideo.getDuration() + "   播放量：" + mVideo.getHits());
        mTvNum.setText("共" + mVideosList.size() + "部");

        String html = getFromAssets("video.html");
        html = html.replace("{$videoUrl}", TextUtils.htmlEncode(mVideo.getUrl()));
        html = html.replace("{$videoImg}", TextUtils.htmlEncode(mVideo.getCover()));
        html = html.replace("{$height}", "100%");
        html = html.replace("{$width}", "100%");
        this.mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        // A new adapter is created over the refilled list, so the current row starts at the
        // adapter's default.
        mAdapter = new VideoAdapter(this, mVideosList);
        mVideoListview.setAdapter(mAdapter);
    }

    public void token() {
        // Builds the init request from the stamp, sign, app version and device id.
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String versionName = DeviceUtils.getVersionName(getApplicationContext());
        String deviceID = DeviceUtils.getDeviceID(getApplicationContext());
        String username = mConfig.getPassort();
        Map<String, String> map = new HashMap<>();
        map.put("app_key", AppInterface.APP_KEY);
        map.put("stamp", stamp);
        map.put("sign", sign);
        map.put("client_ver", versionName);
        map.put("device_imei", deviceID);
        map.put("device_os", AppInterface.DEVICE_OS);
        // Uses the stored passport when one exists and otherwise falls back to
        // AppInterface.MEMBER_PASSPORT.
        if (Utils.isNotNull(username)) {
            map.put("member_passport", username);
        } else {
            map.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), map, new TypeToken<BaseResponse<RToken>>() {
        }.getType(), new Response.Listener<BaseResponse<RToken>>() {
            @Override
            public void onResponse(BaseResponse<RToken> response) {
                if (response.isSuccessed()) {
                    // The new token pair is stored before the retry, because queryMovie reads both
                    // values back from mConfig.
                    mConfig.setToken(response.getData().getToken().getToken());
                    mConfig.setToken_id(response.getData().getToken().getToken_id());
                    queryMovie();
                }
            }
        }, new Response.ErrorListener() {
            // A failed request, or a response that is not successful, is dropped without any
            // message.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    public void setListener() {
        this.mIvBack.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // In fullscreen this leaves fullscreen only. Otherwise the WebView is paused,
                // stopped and replaced by about:blank so playback ends before the screen closes.
                if (mView == null) {
                    // When mWebView is null, pressing the button does nothing.
                    if (mWebView != null) {
                        mWebView.onPause();
                        mWebView.stopLoading();
                        mWebView.loadUrl("about:blank");
                        VideoActivity.this.finish();
                    }
                } else {
                    chromeClient.onHideCustomView();
                }
            }
        });

        mCinemaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 and any other value just close the screen. Types 1 and 2 first post
                // EventMsg(1, bundle) on the default EventBus, with the type as a string and the
                // movie id.
                if(mType == 0){

                }else if(mType == 1){
                    Bundle bundle = new Bundle();
                    bundle.putString("video_paly_type", "" + mType);
                    bundle.putString("movie_id", mMovie.getMovie_id());
                    EventMsg msg = new EventMsg(1, bundle);
                    EventBus.getDefault().post(msg);
                }else if(mType == 2){
                    Bundle bundle = new Bundle();
                    bundle.putString("video_paly_type", "" + mType);
                    bundle.putString("movie_id", mMovie.getMovie_id());
                    EventMsg msg = new EventMsg(1, bundle);
                    EventBus.getDefault().post(msg);

                }

                VideoActivity.this.finish();
            }
        });

        mIvFx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is shared until a current video exists, which with a null list is only
                // after the query succeeds.
                if (mVideo == null) {
                    return;
                }
                new ShareDialog(VideoActivity.this, mVideo.getShare_title(), mVideo.getShare_intro(), mVideo.getShare_pic(), mVideo.getShare_url()).show();
            }
        });

        this.mVideoListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mVideosList directly, so the rows must match the list one to
                // one.
                mVideo = mVideosList.get(position);

                mTvName.setText(mVideo.getTitle());
                mTvMovieName.setText(mMovie.getTitle());
                // The count label is left unchanged because the list itself did not change.
                mTvTime.setText("时长：" + mVideo.getDuration() + "   播放量：" + mVideo.getHits());

                String html = getFromAssets("video.html");
                html = html.replace("{$videoUrl}", TextUtils.htmlEncode(mVideosList.get(position).getUrl()));
                html = html.replace("{$videoImg}", TextUtils.htmlEncode(mVideosList.get(position).getCover()));
                html = html.replace("{$height}", "100%");
                html = html.replace("{$width}", "100%");
                mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                // Marks the tapped row as current and redraws the list.
                mAdapter.setCurrentPos(position);
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    public class MyWebviewCient extends WebViewClient {
        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes through, so no request is changed.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page, including about:blank. It takes the first video
            // element and calls play(). On a page with no video the script fails inside the page
            // only.
            mWebView.loadUrl("javascript: var v=document.getElementsByTagName('video')[0]; v.play(); ");
        }
    }

    public class MChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            return super.onConsoleMessage(cm);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // While a view is already fullscreen, a second one is refused at once through its own
            // callback.
            if (mView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mFramelayout.setVisibility(View.VISIBLE);
            mFramelayout.addView(view);
            mView = view;
            mCallBack = callback;
            // Switches to landscape and sets FLAG_FULLSCREEN, which hides the status bar while the
            // video fills mFramelayout.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            final android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }

        @Override
        public void onHideCustomView() {
            // Returns early when not fullscreen, so the back handlers can call this without a
            // check.
            if (mView == null)
                return;

            // Undoes onShowCustomView: portrait orientation, fullscreen flag cleared, view removed
            // and the frame hidden.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);

            mFramelayout.removeView(mView);
            mFramelayout.setVisibility(View.GONE);
            mView = null;
            // The WebView is told last, after mView is cleared, so a new onShowCustomView is
            // accepted again.
            mCallBack.onCustomViewHidden();
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return super.getDefaultVideoPoster();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            // Pauses the WebView with the activity. onResume resumes it again.
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        if (mView == null) {
            // super.onBackPressed already starts finishing. The WebView is then paused, stopped
            // and blanked, as the back button does.
            super.onBackPressed();
            if (mWebView != null) {
                mWebView.onPause();
                mWebView.stopLoading();
                mWebView.loadUrl("about:blank");
                this.finish();
            }
        } else {
            chromeClient.onHideCustomView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's state in the saved bundle next to the activity's own state.
        mWebView.saveState(outState);
    }

    public String getFromAssets(String fileName) {
        BufferedReader bufReader = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
            bufReader = new BufferedReader(inputReader);
            String line = "";
            String Result = "";
            // readLine strips line breaks, and the lines are joined without them, so an asset
            // holding "a" and "b" on two lines is returned as "ab".
            while ((line = bufReader.readLine()) != null)
                Result += line;
            return Result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reader is closed whether reading succeeded or not. A failed close is only
            // printed.
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

}

package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dordaren.base.activity.BaseFragment;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.ralrilia.filmfly.base.Setting;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.film.activity.BuyCinemaFilmFragment;
import com.ralrilia.filmfly.film.activity.CinemaFilmMapFragment;
import com.ralrilia.filmfly.film.activity.CommentFragment;
import com.ralrilia.filmfly.film.activity.CommitFragment;
import com.ralrilia.filmfly.film.activity.HotMovieDetailFragment;
import com.ralrilia.filmfly.film.activity.ImageTotalFragment;
import com.ralrilia.filmfly.film.activity.VideoActivity;
import com.ralrilia.filmfly.film.activity.ViewPageImage;
import com.ralrilia.filmfly.film.entity.PubBanner;
import com.ralrilia.filmfly.main.CityFragment;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.LoginFragment;
import com.ralrilia.filmfly.my.activity.MyOrderFragment;
import com.ralrilia.filmfly.my.activity.MyProfileFragment;
import com.ralrilia.filmfly.my.activity.MyRedFragment;
import com.ralrilia.filmfly.search.activity.SearchDetailFragment;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/**
 * Movies: the film tab, banners and pop-up, location offer, now playing, upcoming, the
 * movie page, want-to-see, trailers, stills, review threads, reviews, likes and share.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoviesTest extends AppTest {

	// City label, both pages of the pager and the city's pop-up, whose tap opens its movie.
	@Test
	public void filmTabShowsCityPagesAndPopUp() throws Exception {
		film("北京");
		assertEquals("北京", ((TextView) view(R.id.city)).getText().toString());
		text("今天2家影院放映5场");
		text("海上灯塔");
		upcoming();
		assertEquals(1, ((ViewPager) view(R.id.film_fragment_content)).getCurrentItem());
		PopupWindow popUp = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popUp.isShowing());
		step(600);
		assertTrue(popUp.getContentView().findViewById(R.id.riv_pop).performClick());
		shows(HotMovieDetailFragment.class);
		text("守塔人与一封迟到三十年的信");
		assertFalse(popUp.isShowing());
	}

	// A banner's tap opens its page; the pager starts on the last banner, a swipe goes back.
	@Test
	public void bannerTapOpensItsPage() throws Exception {
		film("北京");
		ViewPager banners = (ViewPager) ((PullToRefreshBase<?>) view(R.id.hot_cinema_listview)).getRefreshableView()
				.findViewById(R.id.viewpager);
		assertEquals(1, banners.getCurrentItem());
		touch(banners);
		shows(SearchDetailFragment.class);
		back();
		shows(MainFragment.class);
		banners.setCurrentItem(0);
		touch(banners);
		shows(HotMovieDetailFragment.class);
		text("宇航员在深空失联后独自寻找回家的路");
	}

	// Every page kind the router handles opens its tab, page or screen.
	@Test
	public void routerOpensEveryPageKind() throws Exception {
		film("北京");
		route("movie_upcoming", null);
		assertTrue(((RadioButton) view(R.id.waiting_cinema)).isChecked());
		route("movie_playing", null);
		assertTrue(((RadioButton) view(R.id.hot_cinema)).isChecked());
		route("cinema_list", null);
		assertTrue(((RadioButton) view(R.id.main_fragment_activities)).isChecked());
		route("discover_index", null);
		assertTrue(((RadioButton) view(R.id.main_fragment_search)).isChecked());
		route("index", null);
		assertTrue(((RadioButton) view(R.id.main_fragment_film)).isChecked());
		for (String page : new String[] { "point", "event_index", "event_detail" }) {
			ShadowToast.reset();
			route(page, null);
			assertEquals("开发中......", toast());
		}
		route("review_detail", "{review_id:'501'}");
		assertTrue(top() instanceof MainFragment);
		opens("movie_detail", "{movie_id:'2'}", HotMovieDetailFragment.class);
		opens("cinema_detail", "{cinema_id:'3'}", CinemaFilmMapFragment.class);
		opens("coupon", "{}", MyRedFragment.class);
		opens("profile", "{}", MyProfileFragment.class);
		opens("discover_detail", "{discover_id:'40'}", SearchDetailFragment.class);
		opens("order", "{}", MyOrderFragment.class);
		opens("web", "{url:'" + server.baseUrl + "static/article/42.html'}", SearchDetailFragment.class);
	}

	// A fix in another city offers it; confirming switches the label and the lists.
	@Test
	public void locationOffersToSwitchCity() throws Exception {
		film("北京");
		activity.finish();
		CommonUtil.mFlag = false; // as a new process has it: the offer is skipped only right after the first pick
		launch(null, null);
		shows(MainFragment.class);
		text("今天2家影院放映5场");
		LocationClient.deliver(new BDLocation(31.24, 121.50, new Address("上海市", "浦东新区", "陆家嘴环路", "1000号")));
		step(100);
		assertEquals("定位到您当前所在城市在上海,是否切换?", dialogText("定位到您当前所在城市在上海,是否切换?"));
		dialogClick("确认");
		text("上海");
		until("the list of 上海", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !texts().contains("今天2家影院放映5场") && texts().contains("今天1家影院放映2场");
			}
		});
		assertEquals("310100", activity.getSharedPreferences("city", 0).getString("id", ""));
		activity.finish();
		CommonUtil.mFlag = false;
		launch(null, null);
		shows(MainFragment.class);
		LocationClient.deliver(new BDLocation(31.30, 120.58, new Address("苏州市", "姑苏区", "人民路", "1号")));
		step(100);
		dialogClick("确认");
		assertEquals("该城市未有支持的影院", toast());
		assertEquals("310100", activity.getSharedPreferences("city", 0).getString("id", ""));
	}

	// A pull-up whose session the server will not renew ends its spinner.
	@Test
	public void nowPlayingPullUpEndsWhenTheRenewalIsRefused() throws Exception {
		film("北京");
		text("长安夜行");
		server.store().sessions.clear();
		refuseRenewals();
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) view(R.id.hot_cinema_listview);
		pullUp(list);
		refreshEnds(list);
	}

	// Now playing per city, the next page by pulling up, a row's ticket button, and a reload when the city changes.
	@Test
	public void nowPlayingPagesAndFollowsTheCity() throws Exception {
		film("北京");
		text("长安夜行");
		assertFalse(texts().contains("熊猫大冒险"));
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) view(R.id.hot_cinema_listview);
		pullUp(list);
		text("熊猫大冒险");
		text("今天2家影院放映4场");
		step(600);
		inRow("熊猫大冒险", R.id.sale).performClick();
		shows(BuyCinemaFilmFragment.class);
		back();
		shows(MainFragment.class);
		click("北京");
		shows(CityFragment.class);
		text("南京"); // the whole list is in: a city is taken only then
		item("上海");
		shows(MainFragment.class);
		text("上海");
		until("the list of 上海", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !texts().contains("熊猫大冒险") && texts().contains("今天1家影院放映2场");
			}
		});
	}

	// Upcoming movies in groups by release month, with their wish counts.
	@Test
	public void upcomingInMonthGroups() throws Exception {
		film("北京");
		upcoming();
		JsonObject lighthouse = server.store().find("movies", "movie_id", "4");
		String month = Store.text(lighthouse, "release_time").substring(5, 7).replaceFirst("^0", "");
		text(Store.text(lighthouse, "release_time").substring(0, 4) + "年" + month + "月");
		text("海上灯塔");
		text("960");
		text("极速追踪");
		click("海上灯塔");
		shows(HotMovieDetailFragment.class);
		text("960人想看");
	}

	// The movie page with poster texts, rating, intro, cast, media counts, reviews and its buy bar (two movies).
	@Test
	public void movieDetailShowsItsParts() throws Exception {
		film("北京");
		detail("星际归途");
		text("8.5");
		text("科幻/冒险");
		text("周远航");
		text("饰 林远");
		assertEquals("1", ((TextView) view(R.id.video_num)).getText().toString());
		assertEquals("3", ((TextView) view(R.id.photo_num)).getText().toString());
		text("(2)条");
		text("画面震撼，IMAX值回票价，配乐也很出色。");
		text("12");
		click("选座购票");
		shows(BuyCinemaFilmFragment.class);
		back();
		back();
		detail("长安夜行");
		text("(1)条");
		text("悬疑感十足，服化道很精致。");
		assertEquals(View.GONE, view(R.id.video_layout).getVisibility());
	}

	// Want-to-see needs a log-in, then toggles on the page and in the upcoming list.
	@Test
	public void wantToSeeTogglesAndCounts() throws Exception {
		film("北京");
		upcoming();
		detail("海上灯塔");
		step(600);
		view(R.id.ll_cb).performClick();
		shows(LoginFragment.class);
		back();
		back();
		shows(MainFragment.class);
		login("13800000000", "123456"); // the lists reload for the member
		detail("海上灯塔");
		step(600);
		view(R.id.ll_cb).performClick();
		until("the wish", checked(R.id.hot_cinema_checkbox, true));
		assertEquals("已添加想看电影", toast());
		assertNotNull(server.store().find("wishes", "movie_id", "4"));
		back();
		shows(MainFragment.class);
		text("961");
		step(600);
		inRow("961", R.id.ll_cb).performClick();
		text("960");
		assertEquals("想看电影已取消", toast());
		assertNull(server.store().find("wishes", "movie_id", "4"));
	}

	// Trailers from the movie page (videos handed over) and from a list cover (fetched by id).
	@Test
	public void trailersPlayInTheTemplatePage() throws Exception {
		film("北京");
		detail("星际归途");
		step(600);
		view(R.id.video_layout).performClick();
		VideoActivity video = video(0);
		text(video, "《星际归途》终极预告");
		text(video, "时长：02:15   播放量：12580");
		text(video, "共1部");
		String page = shadowOf((android.webkit.WebView) video.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("src=\"" + server.baseUrl + "static/video/movie1.mp4\""));
		assertTrue(page, page.contains("poster=\"" + server.baseUrl + "static/img/movie1_v1.jpg\""));
		assertTrue(page, page.contains("style=\"width: 100%; height: 100%;\""));
		video.finish();
		back();
		shows(MainFragment.class);
		pullUp((PullToRefreshBase<?>) view(R.id.hot_cinema_listview));
		step(600);
		assertTrue(inRow("熊猫大冒险", R.id.frame_layout).performClick());
		video = video(1);
		text(video, "《熊猫大冒险》先导预告");
		assertTrue(video.findViewById(R.id.cinema_layout).performClick());
		assertTrue(video.isFinishing());
		shows(HotMovieDetailFragment.class);
		text("小熊猫团团离开竹林去看大海");
	}

	// Stills grid, the pager with its counter, and saving the shown still.
	@Test
	public void stillsGridPagerAndSave() throws Exception {
		film("北京");
		detail("星际归途");
		step(600);
		view(R.id.photo_layout).performClick();
		ImageTotalFragment grid = shows(ImageTotalFragment.class);
		AdapterView<?> cells = (AdapterView<?>) grid.getView().findViewById(R.id.gridview);
		until("the stills", count(cells, 3));
		step(600);
		cells.getChildAt(1).findViewById(R.id.round).performClick();
		shows(ViewPageImage.class);
		text("2/3");
		((ViewPager) view(R.id.albumview)).setCurrentItem(2);
		text("3/3");
		view(R.id.xiazai).performClick();
		until("the saved still", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dialogText("已保存到您的相册") != null;
			}
		});
		assertTrue(new File(Setting.DIR_IMAGE, "星际归途_2.jpg").length() > 0);
	}

	// A review thread with its reply; a reply needs a log-in; an emoji is refused, empty text too.
	@Test
	public void reviewThreadAndReply() throws Exception {
		film("北京");
		detail("星际归途");
		item("画面震撼，IMAX值回票价，配乐也很出色。");
		shows(CommentFragment.class);
		text("星际归途-影评");
		text("同感，太空段落很震撼");
		login("13800000000", "123456");
		shows(CommentFragment.class);
		EditText reply = (EditText) view(R.id.edit_text);
		reply.setText("很好看");
		reply.append("\uD83D\uDE00");
		assertEquals("不支持表情输入", toast());
		assertEquals("很好看", reply.getText().toString());
		click("发送");
		text("影迷小王");
		text("很好看");
		assertEquals("", reply.getText().toString());
		click("发送");
		assertEquals("评论不能为空!!!", toast());
		assertEquals(2, server.store().find("reviews", "review_id", "501").getAsJsonArray("replies").size());
	}

	// Rate and write a review; the page reloads with the member's rate and the new average.
	@Test
	public void rateAndWriteAReview() throws Exception {
		film("北京");
		detail("长安夜行");
		login("13800000000", "123456");
		click("写影评");
		shows(CommitFragment.class);
		EditText content = (EditText) view(R.id.comment_edit);
		assertFalse(view(R.id.comment_btn).isEnabled());
		content.setText("好看");
		text("至少还要输入3个字");
		assertFalse(view(R.id.comment_btn).isEnabled());
		content.setText("节奏很好，推荐一看");
		((RatingBar) view(R.id.flexibleRatingBar)).setRating(5f);
		text("叹为观止");
		click("发表");
		shows(HotMovieDetailFragment.class);
		text("10.0分,叹为观止");
		text("9.0");
		text("节奏很好，推荐一看");
		text("(2)条");
		click("写影评"); // a second review replaces the first, starting from it
		shows(CommitFragment.class);
		assertEquals("节奏很好，推荐一看", ((EditText) view(R.id.comment_edit)).getText().toString());
		assertEquals("10", ((TextView) view(R.id.pingfen)).getText().toString());
		((RatingBar) view(R.id.flexibleRatingBar)).setRating(4f);
		click("发表");
		shows(HotMovieDetailFragment.class);
		text("8.0分,值得推荐");
		text("(2)条");
	}

	// Like and unlike a review, on the movie page (with a token that has expired) and in its thread.
	@Test
	public void likeAReview() throws Exception {
		film("北京");
		detail("星际归途");
		login("13800000000", "123456");
		final TextView votes = (TextView) inRow("剧情紧凑，结尾稍显仓促。", R.id.dianzan);
		assertEquals("3", votes.getText().toString());
		server.store().sessions.clear(); // the app renews its token and repeats the like
		step(600);
		inRow("剧情紧凑，结尾稍显仓促。", R.id.ll_good).performClick();
		until("the like", shown(votes, "4"));
		assertEquals("4", Store.text(server.store().find("reviews", "review_id", "502"), "votes"));
		item("剧情紧凑，结尾稍显仓促。");
		shows(CommentFragment.class);
		final TextView threadVotes = (TextView) view(R.id.dianzan);
		until("the thread", shown(threadVotes, "4"));
		step(600);
		view(R.id.ll_good).performClick();
		until("the unlike", shown(threadVotes, "3"));
		assertEquals("3", Store.text(server.store().find("reviews", "review_id", "502"), "votes"));
	}

	// Share goes to the share service (a stand-in that shares nothing) and closes the sheet.
	@Test
	public void shareAMovie() throws Exception {
		film("北京");
		detail("星际归途");
		step(600);
		view(R.id.share).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		assertTrue(sheet.findViewById(R.id.iv_wx).performClick());
		assertFalse(sheet.isShowing());
	}

	/** The first start, as a new user makes it, up to the now-playing list. */
	private void film(String city) throws Exception {
		firstRun(city);
		text("星际归途");
	}

	/** Opens a movie's page from the list on screen and waits for its data. */
	private void detail(String title) throws Exception {
		click(title);
		shows(HotMovieDetailFragment.class);
		until("the page of " + title, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) view(R.id.movie_name)).getText().length() > 0;
			}
		});
		text(title);
	}

	/** Switches the film tab to its upcoming page with the radio above it. */
	private void upcoming() {
		step(600);
		view(R.id.waiting_cinema).performClick();
		step(300);
	}

	/** A view of the fragment on top. */
	private View view(int id) {
		return top().getView().findViewById(id);
	}

	/** Back, as the key does, once the guard against quick repeats has passed. */
	private void back() {
		step(600);
		activity.onBackPressed();
		step(300);
	}

	/** Taps the row of an AdapterView (list, grid) that shows this text. */
	private void item(String text) throws Exception {
		step(600);
		View v = text(text);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int position = list.getPositionForView(v);
		assertTrue(list.performItemClick(v, position, list.getItemIdAtPosition(position)));
		step(100);
	}

	/** Hands a banner of this page kind to the app's router from the now-playing page. */
	private void route(String page, String param) {
		step(600);
		PubBanner banner = new Gson().fromJson("{page:'" + page + "',param:" + (param == null ? "{}" : param) + "}",
				PubBanner.class);
		Fragment playing = top().getChildFragmentManager().getFragments().get(0).getChildFragmentManager()
				.getFragments().get(0);
		CommonUtil.HtmlTo((BaseFragment) playing, banner);
		step(300);
	}

	/** Routes a banner that opens a screen, checks it comes on top, and goes back. */
	private void opens(String page, String param, Class<? extends Fragment> screen) throws Exception {
		route(page, param);
		shows(screen);
		back();
		shows(MainFragment.class);
	}

	/** The view with this id in the nearest enclosing row of the view showing text. */
	private View inRow(String text, int id) throws Exception {
		View row = text(text);
		while (row.findViewById(id) == null) {
			row = (View) row.getParent();
		}
		return row.findViewById(id);
	}

	/** Touches a view at its middle without moving: a tap as the banner pager sees it. */
	private void touch(View v) {
		step(600);
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		step(300);
	}


	/** The text of the last toast, plain or with the app's own view. */
	private static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		String text = ShadowToast.getTextOfLatestToast();
		return text != null ? text : ((TextView) toast.getView().findViewById(R.id.tv_info)).getText().toString();
	}

	/** The latest dialog's view that shows this text, or null. */
	private static TextView dialogView(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
	}

	private static String dialogText(String text) {
		TextView v = dialogView(text);
		return v == null ? null : v.getText().toString();
	}

	private void dialogClick(String text) {
		step(600);
		assertTrue(dialogView(text).performClick());
		step(300);
	}

	private static TextView find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView hit = find(((ViewGroup) v).getChildAt(i), text);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	private Callable<Boolean> checked(final int id, final boolean state) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((CheckBox) view(id)).isChecked() == state;
			}
		};
	}

	private static Callable<Boolean> shown(final TextView v, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.contentEquals(v.getText());
			}
		};
	}

	private static Callable<Boolean> count(final AdapterView<?> list, final int n) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() == n;
			}
		};
	}

	/** Starts the trailer screen the app asked for, checks its type, and waits for its first video. */
	private VideoActivity video(int type) throws Exception {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(type, intent.getBundleExtra("bundle").getInt("type"));
		final VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		until("the trailer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) video.findViewById(R.id.tv_name)).getText().length() > 0;
			}
		});
		return video;
	}

	private static void text(VideoActivity video, String text) {
		assertNotNull(text, find(video.getWindow().getDecorView(), text));
	}
}

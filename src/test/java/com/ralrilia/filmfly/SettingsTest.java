/*
 * Drives the app under Robolectric to check the settings screen, the about and feedback screens,
 * agreement pages, the update download, push registration and notification routing, the
 * lost-network warning, exception codes, the update service and the bank banner. Tests build on
 * AppTest helpers such as firstRun, login, click, text, shows, step, until, launch and top, and on
 * a fake server whose store records what the app uploads. Screen changes are spaced by steps so
 * the app's double-tap guard lets the next screen open. Shadows of the application and activity
 * record broadcasts, started activities and toasts, and tests clear them before the action they
 * inspect.
 */
package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.AppException;
import cn.com.dordaren.base.util.Utils;

import com.ccb.companybank.MainWebActivity;
import com.ccb.companybank.constant.HostAddress;
import com.google.gson.JsonObject;
import com.ralrilia.filmfly.base.MApp;
import com.ralrilia.filmfly.base.dialog.AboutShareDialog;
import com.ralrilia.filmfly.base.receive.MessageReceiver;
import com.ralrilia.filmfly.base.receive.UpdataService;
import com.ralrilia.filmfly.base.update.UpdateManager;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.SharedUtil;
import com.ralrilia.filmfly.base.widget.autoviewpager.AutoScrollViewPager;
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailFragment;
import com.ralrilia.filmfly.film.activity.CinemaFilmFragment;
import com.ralrilia.filmfly.film.activity.HotMovieDetailFragment;
import com.ralrilia.filmfly.film.activity.HotMovieFragment;
import com.ralrilia.filmfly.film.activity.WaitingCinemaFragment;
import com.ralrilia.filmfly.main.AdActivity;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.AboutFragment;
import com.ralrilia.filmfly.my.activity.LoginFragment;
import com.ralrilia.filmfly.my.activity.MyOrderFragment;
import com.ralrilia.filmfly.my.activity.MyProfileFragment;
import com.ralrilia.filmfly.my.activity.MyRedFragment;
import com.ralrilia.filmfly.my.activity.MySetFragment;
import com.ralrilia.filmfly.my.activity.Register1Fragment;
import com.ralrilia.filmfly.my.activity.SuggestionFragment;
import com.ralrilia.filmfly.my.activity.UserAgreement;
import com.ralrilia.filmfly.search.activity.SearchDetailFragment;
import com.ralrilia.filmfly.search.activity.SearchFragment;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;


import java.io.EOFException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings, about, feedback, agreements, update download; push, deep links, network warning; CCB banner. */
public class SettingsTest extends AppTest {

	/**
	 * The application that the SharedPreferences, broadcast and system-service checks read from;
	 * shadowOf(app) keeps its broadcasts and started activities for the whole test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Waits for the screen and past the double-tap guard, so that the next screen may open. */
	private <T extends Fragment> T go(Class<T> screen) throws Exception {
		T shown = shows(screen);
		// Without this step, a click right after go() could fall inside the guard and its screen
		// change would be dropped.
		step(600);
		return shown;
	}

	/** Chooses a tab of the main screen. */
	private void tab(String name) throws Exception {
		text(name).performClick();
		// Gives the tab switch's posted work time to run before the next lookup by text.
		step(100);
	}

	/** The main tabs, then my tab's 设置 row. */
	private MySetFragment settings() throws Exception {
		firstRun("北京");
		tab("我的");
		click("设置");
		return go(MySetFragment.class);
	}

	/** Clicks the view with this text inside the latest dialog. */
	private static void clickInDialog(String text) {
		// Only the most recent dialog's views are searched, so text in an earlier dialog or on the
		// screen behind it never matches.
		View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertNotNull(text, v);
		// The matched text may sit in a non-clickable label inside a clickable row, so this climbs
		// the parents until one takes clicks.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/**
	 * Depth-first in child order: the first TextView whose text equals the given text exactly
	 * wins, and null comes back when none does.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View hit = find(((ViewGroup) v).getChildAt(i), text);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	/** The first fragment of this class among these and their children. */
	private static <T> T find(List<Fragment> fragments, Class<T> type) {
		for (Fragment f : fragments) {
			// Only added fragments are searched for children; a fragment that is not added and
			// does not match gives null, and the loop moves on.
			T hit = type.isInstance(f) ? type.cast(f) : f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	private void toast(final String text) throws Exception {
		// Polls until the shadow has recorded a toast with exactly this text. A toast shown
		// earlier in the same test also satisfies it, which is why pointAndEventsAreNotReady
		// resets the toasts for each page.
		until("toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	private JsonObject pushToken() {
		// The server's push_tokens row keyed by the token id the app keeps in AppConfig, or null
		// until the app has uploaded it.
		return server.store().find("push_tokens", "token_id", AppConfig.getAppConfig(app).getToken_id());
	}

	@Test
	public void settingsOpenFromMyTab() throws Exception {
		settings();
		List<String> texts = texts();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("接收推送消息", "清除缓存", "意见反馈", "关于我们")));
		// settings() never logs in, so the logout row must be absent.
		assertFalse("logout only when logged in", texts.contains("退出登录"));
	}

	@Test
	public void pushSwitchUnregistersAndRegistersAgain() throws Exception {
		CheckBox push = (CheckBox) settings().getView().findViewById(R.id.push_checkbox);
		assertTrue("MApp turns push on", push.isChecked());
		push.performClick();
		step(500);
		// The read defaults to true, so false here means the switch actually wrote the key and did
		// not just leave it unset.
		assertFalse(SharedUtil.getBoolean(app, "isOpenPush", true));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast of the app carries the unregister request.
		assertEquals("unregister", sent.get(sent.size() - 1).getStringExtra("type"));
		push.performClick();
		// The default is false this time, so true proves the second click wrote the key back.
		assertTrue(SharedUtil.getBoolean(app, "isOpenPush", false));
		// The token upload after registering again is asynchronous, so the test polls the server
		// store instead of checking once.
		until("the push token on the server", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pushToken() != null;
			}
		});
	}

	@Test
	public void clearCacheDropsTheLogin() throws Exception {
		firstRun("北京");
		// Logs in first so there are stored credentials for the cache clear to remove.
		login("13800000000", "123456");
		tab("我的");
		click("设置");
		go(MySetFragment.class);
		click("清除缓存");
		toast("清除缓存成功");
		SharedPreferences stored = app.getSharedPreferences("config", 0);
		// Each of the four login keys must be gone from the config preferences, not just emptied.
		for (String key : new String[] { AppConfig.PASSPORT, AppConfig.TOKEN, AppConfig.TOKEN_ID, AppConfig.FILMFLYID }) {
			assertFalse("the next start is logged out: " + key, stored.contains(key));
		}
		assertEquals("the my tab shows the login entry", View.VISIBLE, activity.findViewById(R.id.my_login).getVisibility());
	}

	@Test
	public void aboutShowsVersionAndShares() throws Exception {
		settings();
		click("关于我们");
		go(AboutFragment.class);
		// text() acts as the check that the version row is shown.
		text("当前版本 V 1.0");
		click("分享给好友");
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof AboutShareDialog);
		assertTrue(share.isShowing());
		// Tapping the share target must close the dialog.
		share.findViewById(R.id.iv_wx).performClick();
		assertFalse(share.isShowing());
	}

	@Test
	public void feedbackIsSent() throws Exception {
		settings();
		click("意见反馈");
		SuggestionFragment feedback = go(SuggestionFragment.class);
		((EditText) feedback.getView().findViewById(R.id.et_info)).setText("  希望增加更多IMAX场次  ");
		click("提交");
		toast("成功反馈意见");
		// After a successful submit the app returns to the settings screen.
		shows(MySetFragment.class);
		assertEquals("希望增加更多IMAX场次", server.store().list("feedback").get(0).getAsJsonObject().get("content").getAsString());
	}

	@Test
	public void feedbackShorterThanFiveIsRefused() throws Exception {
		settings();
		click("意见反馈");
		SuggestionFragment feedback = go(SuggestionFragment.class);
		((EditText) feedback.getView().findViewById(R.id.et_info)).setText("很好看");
		// Three characters are typed, and the counter asks for 2 more, so the minimum is 3 + 2 =
		// 5.
		text("至少还要输入2个字");
		click("提交");
		toast("意见框字数不在规定的范围内");
		// Gives any screen change time to happen before checking that the feedback screen is still
		// on top.
		step(1000);
		assertTrue(top() instanceof SuggestionFragment);
		assertEquals(0, server.store().list("feedback").size());
	}

	@Test
	public void updateIsDownloadedButOnlyASignedPackageInstalls() throws Exception {
		firstRun("北京");
		String url = server.baseUrl + "static/FilmFly_2.0.apk";
		// What CheckVersionTool does for a newer version (StartTest tests that rule).
		new UpdateManager(activity).showNoticeDialog("发现新版本", "修复已知问题", url, "FilmFly_2.0.apk");
		// Tapping the dialog's update button queues the file with DownloadManager, and the query
		// reads that request back.
		clickInDialog("更新");
		Cursor download = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
		assertTrue(download.moveToFirst());
		assertEquals(url, download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
		// The download id goes into the completion broadcast so the app can match it with its own
		// request.
		long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
		// Cleared so that only an activity started in reply to the completion broadcast would
		// count.
		shadowOf(app).clearNextStartedActivities();
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		step(500);
		assertNull("the host's file is no package signed like this app", shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void agreementPagesComeFromTheServer() throws Exception {
		firstRun("北京");
		((BaseFragment) top()).startFragment(LoginFragment.newInstance());
		go(LoginFragment.class);
		click("快速注册");
		go(Register1Fragment.class);
		// A one-slot array lets the Callable read the screen that was on top before each page, so
		// the wait ends only on a new UserAgreement instance and not on the previous page.
		final Fragment[] before = { top() };
		click("《用户协议》");
		// Each row holds a page's title and its file name on the server; the row index is the type
		// passed to UserAgreement.newInstance.
		String[][] pages = { { "FilmFly用户协议", "contract" }, { "影城卡使用规则", "rules_card" }, { "代金券使用规则", "quan_card" },
				{ "红包使用说明", "coupon_notice" }, { "影城卡合并规则", "card_merge" } };
		// Type 0 is reached through the register screen's link; the others are started directly on
		// top of the previous page.
		for (int type = 0; type < pages.length; type++) {
			if (type > 0) {
				before[0] = top();
				((BaseFragment) top()).startFragment(UserAgreement.newInstance(type));
			}
			until("agreement page " + type, new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return top() instanceof UserAgreement && top() != before[0];
				}
			});
			Fragment page = top();
			step(600);
			text(pages[type][0]);
			WebView web = (WebView) page.getView().findViewById(R.id.search_webview);
			// For example, type 1 must have loaded baseUrl + "static/page/rules_card.html".
			assertEquals(server.baseUrl + "static/page/" + pages[type][1] + ".html", shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void pushTokenIsUploadedForTheMember() throws Exception {
		firstRun("北京");
		login("13800000000", "123456");
		// As MApp.onCreate does at each start; at a first start the token is not there yet (40010, ignored).
		XGPushManager.registerPush(app);
		until("the push token on the server", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pushToken() != null;
			}
		});
		// The token must be stored for the member who logged in.
		assertEquals("10001", pushToken().get("member_id").getAsString());
		// The uploaded token must equal the one the push client saved in its local preferences.
		assertEquals(app.getSharedPreferences("xg_push_stand_in", 0).getString("token", null), pushToken().get("xg_token").getAsString());
	}

	/** A tap on a push notification of this custom content; returns the MainActivity it starts, launched. */
	private Fragment open(String content) throws Exception {
		// The last screen's splash ends first: its timer, left running in a closed activity, could fall within
		// 500 ms of the next screen's start, and its own start of MainFragment would be dropped.
		until("the splash to end", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
					// The splash has ended once no added AdActivity fragment is left in the
					// activity's manager.
					if (f instanceof AdActivity && f.isAdded()) {
						return false;
					}
				}
				return true;
			}
		});
		// Cleared so the peek below sees only the activity started by the notification.
		shadowOf(app).clearNextStartedActivities();
		new MessageReceiver().onNotifactionClickedResult(app, new XGPushClickedResult(0, content));
		until("the notification's activity", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		// The started intent carries the page and its parameters as arg0 and arg1, which launch()
		// passes to a new MainActivity.
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The old activity is finished before the new one launches, so top() reads the new screen.
		activity.finish();
		step(600);
		// The app opened long ago: the last screen change of the closed activity's splash is not this one's.
		ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", -1L);
		launch(intent.getStringExtra("arg0"), intent.getStringExtra("arg1"));
		step(100);
		// The fragment on top after launch is the screen the notification opened.
		return top();
	}

	@Test
	public void pushNotificationsOpenTheirScreens() throws Exception {
		firstRun("北京");
		login("13800000000", "123456");
		// Each row holds a page name, the key of its one parameter or null, and the fragment class
		// expected on top.
		Object[][] pages = { { "index", null, MainFragment.class }, { "movie_upcoming", null, WaitingCinemaFragment.class },
				{ "movie_playing", null, HotMovieFragment.class }, { "movie_detail", "movie_id", HotMovieDetailFragment.class },
				{ "cinema_list", null, CinemaFilmFragment.class }, { "cinema_detail", "cinema_id", CinemaFilmDetailFragment.class },
				{ "review_detail", "review_id", AdActivity.class }, { "coupon", null, MyRedFragment.class },
				{ "profile", null, MyProfileFragment.class }, { "discover_index", null, SearchFragment.class },
				{ "discover_detail", "discover_id", SearchDetailFragment.class }, { "order", null, MyOrderFragment.class } };
		for (Object[] page : pages) {
			// For movie_detail the content is {"page":"movie_detail","params":{"movie_id":"1"}};
			// for index it is just {"page":"index"}.
			String params = page[1] == null ? "" : ",\"params\":{\"" + page[1] + "\":\"1\"}";
			Fragment top = open("{\"page\":\"" + page[0] + "\"" + params + "}");
			assertTrue(page[0] + " opened " + top, ((Class<?>) page[2]).isInstance(top));
		}
	}

	@Test
	public void pointAndEventsAreNotReady() throws Exception {
		// These pages are launched directly, without a first run, and each must answer with the
		// in-development toast.
		for (String page : new String[] { "point", "event_index", "event_detail" }) {
			// Reset so the previous page's toast cannot satisfy this page's wait.
			ShadowToast.reset();
			launch(page, null);
			toast("开发中......");
			activity.finish();
		}
	}

	@Test
	public void lostNetworkIsWarned() throws Exception {
		firstRun("北京");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and Wi-Fi are set to disconnected, so the connectivity manager reports no
		// connected network.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
					false, NetworkInfo.State.DISCONNECTED));
		}
		// The connectivity broadcast then makes the app check the network and warn.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		toast("网络不可用");
	}

	// A dropped connection and a cut stream get their own messages, not a file error's.
	@Test
	public void droppedConnectionsAreNamed() {
		// AppException's shared instance turns each exception into its error type code.
		assertEquals(AppException.ERR_TYPE_SOCKET_ECONNRESET, AppException.getInstance().dealException(new SocketException("Connection reset")));
		assertEquals(AppException.ERR_TYPE_IO_EOF, AppException.getInstance().dealException(new EOFException()));
	}

	@Test
	public void updateServiceIsDeclaredAndStarts() throws Exception {
		Intent intent = new Intent(app, UpdataService.class);
		// resolveService finds the service only if the manifest declares it.
		assertNotNull("declared in the manifest", app.getPackageManager().resolveService(intent, 0));
		// Creates the service and sends it one start command, with flags 0 and start id 1.
		UpdataService service = Robolectric.buildService(UpdataService.class, intent).create().startCommand(0, 1).get();
		assertNull("started, not bound", service.onBind(intent));
	}

	@Test
	public void ccbBannerOpensTheBankPage() throws Exception {
		firstRun("杭州");
		login("13800000000", "123456");
		final AutoScrollViewPager[] pager = new AutoScrollViewPager[1];
		// HotMovieFragment sits among nested fragments, so the search walks child managers, and
		// the array hands the found pager out of the Callable.
		until("the bank banner", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				HotMovieFragment movies = find(activity.getSupportFragmentManager().getFragments(), HotMovieFragment.class);
				pager[0] = movies == null ? null : (AutoScrollViewPager) movies.getView().findViewById(R.id.viewpager);
				// The wait ends on a pager whose adapter holds exactly one page.
				return pager[0] != null && pager[0].getAdapter() != null && pager[0].getAdapter().getCount() == 1;
			}
		});
		shadowOf(activity).clearNextStartedActivities();
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap rather than a swipe.
		pager[0].dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pager[0].dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		until("the bank page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		Intent bank = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainWebActivity.class.getName(), bank.getComponent().getClassName());
		// The bank page's address and the member's id and mobile number are passed through
		// HostAddress's static fields.
		assertEquals(server.baseUrl + "static/ccb.html", HostAddress.postUrl);
		assertEquals("filmflyId=10001&mobile=13800000000", HostAddress.params);
	}
}

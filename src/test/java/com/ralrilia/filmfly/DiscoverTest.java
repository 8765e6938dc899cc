/*
 * Robolectric tests for the search tab, which pages between activities and discover articles, and
 * for the article page, activity details and the member's joined activities. Each test reaches a
 * screen through inherited helpers such as firstRun, launch, click and shows, and then checks the
 * texts, labels and pager state against the stub server's seeded data. Some tests change the
 * server partway through, by rerouting a request to a failure, clearing sessions or stopping
 * renewals, and then check that lists empty or spinners stop. searchTab and label are the shared
 * lookups the tests build on.
 */
package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.dordaren.base.util.Utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.ralrilia.filmfly.activities.activity.ActivitiesDetailFragment;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.LazyViewPager;
import com.ralrilia.filmfly.film.activity.SearchMainFragment;
import com.ralrilia.filmfly.main.CityFragment;
import com.ralrilia.filmfly.main.LaucherFragment;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.LoginFragment;
import com.ralrilia.filmfly.my.activity.MyActivitiesFragment;
import com.ralrilia.filmfly.search.activity.SearchDetailFragment;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Req;
import stubserver.StubServer;

/** The search tab (activities | discover), articles, activities and my joined activities. */
public class DiscoverTest extends AppTest {

	/** The search tab of the main tabs (a child of MainFragment), chosen through its radio button. */
	private SearchMainFragment searchTab() throws Exception {
		// Lets 600 pass before clicking, as the other clicks in this class do after a screen
		// change.
		step(600);
		text("发现").performClick();
		step(100);
		// The tab fragments are children of the top fragment, and hidden tabs can be among them,
		// so only the visible SearchMainFragment counts.
		for (Fragment f : top().getChildFragmentManager().getFragments()) {
			if (f instanceof SearchMainFragment && !f.isHidden()) {
				return (SearchMainFragment) f;
			}
		}
		// The failure message carries the screen's texts, so a wrong screen shows what was on it
		// instead.
		throw new AssertionError("no search tab: " + texts());
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and fails if the fragment has no view
	 * yet.
	 */
	private static String label(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}


	@Test
	public void searchTabSwitchesPagesAndCity() throws Exception {
		firstRun("北京");
		SearchMainFragment search = searchTab();
		LazyViewPager pager = (LazyViewPager) search.getView().findViewById(R.id.search_fragment_content);
		assertEquals("北京", label(search, R.id.city));
		// Page 0 is activities, so the tab opens on the Beijing activity list.
		assertEquals(0, pager.getCurrentItem());
		text("亲子动画观影日");
		// The discover radio button moves the pager to page 1, and swiping the pager back to 0
		// must check the activities radio button, so they stay in step both ways.
		search.getView().findViewById(R.id.search_radio).performClick();
		assertEquals(1, pager.getCurrentItem());
		text("幕后故事");
		pager.setCurrentItem(0);
		assertTrue(((RadioButton) search.getView().findViewById(R.id.activities_radio)).isChecked());

		step(600);
		search.getView().findViewById(R.id.area_layout).performClick();
		// Changing the city reloads both pages, so Shanghai's activity and article show and
		// neither Beijing row remains.
		pickCity("上海");
		shows(MainFragment.class);
		assertEquals("上海", label(search, R.id.city));
		text("周末午夜场");
		text("上海影讯");
		assertFalse(texts().contains("亲子动画观影日"));
		assertFalse(texts().contains("幕后故事"));
	}

	@Test
	public void discoverListsTheCitysArticleGroups() throws Exception {
		firstRun("北京");
		searchTab().getView().findViewById(R.id.search_radio).performClick();
		text("IMAX厅怎么选座");
		String screen = texts().toString();
		assertTrue(screen, screen.contains("幕后故事, 走进电影背后的世界, 今天, 《星际归途》幕后：一场跨越十年的拍摄, 本周观影指南, "
				+ "观影技巧, 选座、选厅有讲究, 昨天, IMAX厅怎么选座"));
		assertFalse(screen.contains("上海影讯"));
	}

	// A city change empties the article list at once, so no old row stays when the new city's list is refused.
	@Test
	public void cityChangeEmptiesTheArticlesAtOnce() throws Exception {
		firstRun("北京");
		SearchMainFragment search = searchTab();
		search.getView().findViewById(R.id.search_radio).performClick();
		text("IMAX厅怎么选座");
		// From here on, every article/groups request is answered with error 50000, so the new
		// city's list is refused.
		server.route("article/groups", StubServer.ANY, new StubServer.Handler() {
			@Override
			public Map<String, Object> handle(Req req) {
				return Req.fail("50000", "服务器错误");
			}
		});
		step(600);
		search.getView().findViewById(R.id.area_layout).performClick();
		pickCity("上海");
		shows(MainFragment.class);
		// Passes only if the Beijing row leaves even though no new list arrives.
		until("the old city's articles to go", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !texts().contains("IMAX厅怎么选座");
			}
		});
	}

	// A pull-up whose session the server will not renew ends its spinner.
	@Test
	public void articlesPullUpEndsWhenTheRenewalIsRefused() throws Exception {
		firstRun("北京");
		SearchMainFragment search = searchTab();
		search.getView().findViewById(R.id.search_radio).performClick();
		text("IMAX厅怎么选座");
		// With no sessions, the next request has to renew, and refuseRenewals makes that renewal
		// fail.
		server.store().sessions.clear();
		refuseRenewals();
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) search.getView().findViewById(R.id.search_listview);
		pullUp(list);
		// The pull-up must still end its refreshing state after that failure.
		refreshEnds(list);
	}

	@Test
	public void articleOpensItsPageAndShares() throws Exception {
		firstRun("北京");
		searchTab().getView().findViewById(R.id.search_radio).performClick();
		click("本周观影指南");
		final SearchDetailFragment article = shows(SearchDetailFragment.class);
		final WebView web = (WebView) article.getView().findViewById(R.id.search_webview);
		// The page loads asynchronously, so this polls until the web view's last URL ends with the
		// article id 41.
		until("the article's page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("static/article/41.html");
			}
		});
		// The \A delimiter makes the whole stream one token, so next() reads the entire page
		// served at that URL.
		String page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(page, page.contains("本周观影指南"));
		article.getView().findViewById(R.id.fx).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		// Tapping the WeChat entry must close the share dialog.
		share.findViewById(R.id.iv_wx).performClick();
		step(100);
		assertFalse(share.isShowing());

		step(600);
		article.getView().findViewById(R.id.finish).performClick();
		click("IMAX厅怎么选座");
		// A second article must load its own page, 42, not the one opened before.
		final WebView web2 = (WebView) shows(SearchDetailFragment.class).getView().findViewById(R.id.search_webview);
		until("the second article's page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return String.valueOf(shadowOf(web2).getLastLoadedUrl()).endsWith("static/article/42.html");
			}
		});
	}

	@Test
	public void anUnknownArticleSaysSoAndSharesNothing() throws Exception {
		// Article 99 is not in the store, so the page toasts 文章不存在.
		launch("discover_detail", "99");
		SearchDetailFragment article = shows(SearchDetailFragment.class);
		until("the answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "文章不存在".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		article.getView().findViewById(R.id.fx).performClick();
		// getLatestDialog stays null only if no dialog was shown in this test, so the share button
		// opens nothing.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void activitiesOpenTheirDetail() throws Exception {
		firstRun("北京");
		searchTab();
		click("观影活动");
		ActivitiesDetailFragment detail = shows(ActivitiesDetailFragment.class);
		assertEquals("《星际归途》主创见面会", label(detail, R.id.name));
		assertEquals("报名时间:本周六 14:00", label(detail, R.id.time));
		// The address label puts the place and the quota on two lines, joined by a newline.
		assertEquals("地点:万达影城(CBD店)\n名额:30人", label(detail, R.id.address));

		step(600);
		activity.onBackPressed();
		click("会员福利");
		detail = shows(ActivitiesDetailFragment.class);
		assertEquals("亲子动画观影日", label(detail, R.id.name));
		// This activity has no time, so its time row is hidden rather than left empty.
		assertEquals(View.GONE, detail.getView().findViewById(R.id.time).getVisibility());
		assertEquals("地点:星美影城(中关村店)\n说明:儿童半价", label(detail, R.id.address));
	}

	@Test
	public void aCityWithoutActivitiesShowsNone() throws Exception {
		// The city Guangzhou has no activities in the store, so the activities page shows its
		// empty text.
		firstRun("广州");
		searchTab();
		text("暂无活动");
	}

	@Test
	public void myJoinedActivitiesFromTheMyTab() throws Exception {
		firstRun("北京");
		step(600);
		text("我的").performClick();
		click("我的活动");
		// A guest tapping 我的活动 is sent to login first, and after logging in lands back on
		// MainFragment, so the entry has to be tapped again.
		LoginFragment login = shows(LoginFragment.class);
		((EditText) login.getView().findViewById(R.id.login_fragment_phone)).setText("13800000000");
		((EditText) login.getView().findViewById(R.id.login_fragment_password)).setText("123456");
		step(600);
		login.getView().findViewById(R.id.login_fragment_login).performClick();
		shows(MainFragment.class);
		click("我的活动");
		shows(MyActivitiesFragment.class);
		text("《星际归途》主创见面会");
		text("周末午夜场");
		// Only the activities the member joined are listed, so the unjoined family day is absent.
		assertFalse(texts().contains("亲子动画观影日"));
		click("周末午夜场");
		ActivitiesDetailFragment detail = shows(ActivitiesDetailFragment.class);
		// Opening a joined activity shows the same detail screen with that activity's own time.
		assertEquals("报名时间:本周五 23:30", label(detail, R.id.time));
	}
}

/*
 * Tests the app's start on Robolectric. Each test launches the main activity with the inherited
 * launch, waits with until for the stub server's answers to land, and moves the clock with step
 * before taps so the app's delays and timers run. Most tests take the first-run path through
 * toCity, which ends on the loaded city list, then pick a city to reach the main tabs. Assertions
 * read what the app kept: the city and laucher shared preferences, the AppConfig token, and the
 * stub server's store. Some tests change the store's sessions or version entry first to steer the
 * app.
 */
package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralrilia.filmfly.base.database.CinemaFilmCity;
import com.ralrilia.filmfly.base.database.CityTable;
import com.ralrilia.filmfly.base.entity.CinemaCity;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.film.activity.CinemaFilmFragment;
import com.ralrilia.filmfly.film.activity.FilmFragment;
import com.ralrilia.filmfly.film.activity.SearchMainFragment;
import com.ralrilia.filmfly.main.AdActivity;
import com.ralrilia.filmfly.main.CityFragment;
import com.ralrilia.filmfly.main.LaucherFragment;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.main.entity.City;
import com.ralrilia.filmfly.my.activity.My_Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: splash, first-run guide, city choice, the main tabs, exit, and the
 * token refresh and version check they rest on.
 */
public class StartTest extends AppTest {

	@Test
	public void splashGetsTokenAndAdThenMovesOn() throws Exception {
		launch(null, null);
		final AdActivity splash = shows(AdActivity.class);
		final ImageView welcome = (ImageView) splash.getView().findViewById(R.id.welcome);
		until("the ad image", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait ends only once a BitmapDrawable is set, so a drawable of any other
				// type, or none, keeps it waiting.
				return welcome.getDrawable() instanceof BitmapDrawable;
			}
		});
		shows(LaucherFragment.class);
		AppConfig config = AppConfig.getAppConfig(activity);
		// The token pair the app stored must match a session the stub server holds, which shows
		// the splash fetched it from that server.
		assertNotNull(server.store().session(config.getToken_id(), config.getToken()));
	}

	@Test
	public void guideShowsItsButtonOnTheLastPageAndLeadsToCity() throws Exception {
		launch(null, null);
		LaucherFragment guide = shows(LaucherFragment.class);
		ViewPager pager = (ViewPager) guide.getView().findViewById(R.id.viewpager);
		View enter = guide.getView().findViewById(R.id.click);
		// The guide's button shows only on page 3, its last page, and hides again when paging back
		// to page 2.
		assertEquals(View.GONE, enter.getVisibility());
		pager.setCurrentItem(3);
		assertEquals(View.VISIBLE, enter.getVisibility());
		pager.setCurrentItem(2);
		assertEquals(View.GONE, enter.getVisibility());
		pager.setCurrentItem(3);
		step(1000);
		enter.performClick();
		shows(CityFragment.class);
		assertFalse(guide.isAdded());
	}

	@Test
	public void cityFromHotGridThenRecentThenList() throws Exception {
		toCity();
		pick("上海");
		shows(MainFragment.class);
		// Picking 上海 stores its id 310100 under the key id in the city preferences, and marks the
		// first run as done in the laucher preferences.
		assertEquals("310100", city().getString("id", ""));
		assertTrue(activity.getSharedPreferences("laucher", Context.MODE_PRIVATE).getBoolean("first_laucher", false));

		step(1000);
		// Tapping the city name on the main screen reopens the city list, where the city just
		// picked is now the first recent city.
		click("上海");
		TextView recent = (TextView) cityLoaded().getView().findViewById(R.id.lastest_city1);
		assertEquals("上海", recent.getText().toString());
		step(1000);
		recent.performClick();
		shows(MainFragment.class);
		// Choosing a recent city must not raise the toast for a city without supported cinemas.
		assertNotEquals("该城市未有支持的影院", ShadowToast.getTextOfLatestToast());
		assertEquals("310100", city().getString("id", ""));

		step(1000);
		click("上海");
		cityLoaded();
		pick("杭州");
		shows(MainFragment.class);
		assertEquals("330100", city().getString("id", ""));
		text("杭州");
	}

	// A cinema's city is kept in a table of its own: it does not show among the recent cities.
	@Test
	public void cinemaCityIsKeptApartFromTheRecentCities() {
		Context app = RuntimeEnvironment.getApplication();
		// Gson's default lenient reading accepts the single-quoted JSON; the city id arrives as a
		// string but getCityId reads it back as the int 110100.
		assertTrue(CinemaFilmCity.insert(app, new Gson().fromJson("{'cinema_id': 5, 'city_id': '110100'}", CinemaCity.class)));
		assertEquals(110100, CinemaFilmCity.getCityId(app, 5));
		// With only the cinema table written, the recent-city table has no row to find.
		assertNull(CityTable.find(app));
	}

	@Test
	public void searchCityByNameAndPinyin() throws Exception {
		CityFragment city = toCity();
		city.getView().findViewById(R.id.city_et).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText input = (EditText) dialog.findViewById(R.id.edit_city_et);
		ListView results = (ListView) dialog.findViewById(R.id.search_city);
		input.setText("南京");
		// The search matches a Chinese name and also pinyin initials: with this server's cities,
		// sh yields only 上海, and the first wh result stores 420100.
		assertEquals("[南京]", names(results).toString());
		input.setText("sh");
		assertEquals("[上海]", names(results).toString());
		input.setText("wh");
		step(1000);
		results.performItemClick(null, 0, 0);
		shows(MainFragment.class);
		assertEquals("420100", city().getString("id", ""));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tabBarSwitchesTheFourTabs() throws Exception {
		toCity();
		pick("北京");
		MainFragment main = shows(MainFragment.class);
		// After each tab button, tab reads whichever child fragment is added and not hidden; the
		// film button brings FilmFragment back last.
		assertTrue(tab(main) instanceof FilmFragment);
		assertTrue(tab(main, R.id.main_fragment_activities) instanceof CinemaFilmFragment);
		assertTrue(tab(main, R.id.main_fragment_search) instanceof SearchMainFragment);
		assertTrue(tab(main, R.id.main_fragment_my) instanceof My_Fragment);
		assertTrue(tab(main, R.id.main_fragment_film) instanceof FilmFragment);
		// the server's version is the installed one: no update dialog
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backTwiceWithinOneAndAHalfSecondsExits() throws Exception {
		toCity();
		pick("北京");
		shows(MainFragment.class);
		// Two seconds pass before each of the first two presses, so the second falls outside the
		// 1.5 s window and only shows the toast again; the third press, one second later, is
		// inside the window and finishes the activity.
		step(2000);
		activity.onBackPressed();
		assertEquals("再按一次退出系统!", ShadowToast.getTextOfLatestToast());
		step(2000);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		step(1000);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unknownTokenIsRefreshedAndTheListRetried() throws Exception {
		toCity();
		pick("北京");
		shows(MainFragment.class);
		AppConfig config = AppConfig.getAppConfig(activity);
		String old = config.getToken();
		// Emptying the sessions makes the stored token unknown to the server, so the next city
		// request must get a new token and retry. The loaded list with 杭州 and the changed, known
		// token show that it did.
		server.store().sessions.clear();
		step(1000);
		click("北京");
		cityLoaded();
		text("杭州");
		assertNotEquals(old, config.getToken());
		assertNotNull(server.store().session(config.getToken_id(), config.getToken()));
	}

	@Test
	public void newerServerVersionShowsTheUpdateDialog() throws Exception {
		// version_code 2 puts the server's version above the installed one, and the title set here
		// is the text the dialog must show.
		server.store().obj("version").addProperty("version_code", "2");
		server.store().obj("version").addProperty("title", "发现新版本 1.1");
		launch("index", null);
		shows(MainFragment.class);
		until("the update dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// The dialog's texts are collected from its whole content view, since the title may sit in
		// any nested TextView.
		assertTrue(texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).contains("发现新版本 1.1"));
	}

	/** A first start: the splash, then the guide's last page and its button, to the city list loaded from the server. */
	private CityFragment toCity() throws Exception {
		launch(null, null);
		LaucherFragment guide = shows(LaucherFragment.class);
		((ViewPager) guide.getView().findViewById(R.id.viewpager)).setCurrentItem(3);
		step(1000);
		guide.getView().findViewById(R.id.click).performClick();
		return cityLoaded();
	}

	private CityFragment cityLoaded() throws Exception {
		final CityFragment city = shows(CityFragment.class);
		until("the city list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The list counts as loaded once the city_ll_page view is gone.
				return city.getView().findViewById(R.id.city_ll_page).getVisibility() == View.GONE;
			}
		});
		return city;
	}

	/** Taps the row of a list or grid that shows this text, a moment after the last screen opened. */
	private void pick(String text) throws Exception {
		View row = text(text);
		// Climbs from the text view to the direct child of the AdapterView, because
		// getPositionForView and performItemClick need the row itself. The text must sit inside a
		// list or grid, or the climb runs past the root and the cast fails.
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		step(1000);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		step(100);
	}

	private SharedPreferences city() {
		return activity.getSharedPreferences("city", Context.MODE_PRIVATE);
	}

	private static List<String> names(ListView results) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			// Each adapter item is a City, so the names come out in the adapter's order.
			names.add(((City) results.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Taps a tab button; the tab fragment MainFragment then shows. */
	private Fragment tab(MainFragment main, int button) {
		main.getView().findViewById(button).performClick();
		return tab(main);
	}

	/** The tab fragment MainFragment shows. */
	private Fragment tab(MainFragment main) {
		// The short step lets the tab switch take effect before the child fragments are read. The
		// first one added and not hidden is the shown tab; null means none is shown.
		step(100);
		for (Fragment f : main.getChildFragmentManager().getFragments()) {
			if (f.isAdded() && !f.isHidden()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Depth-first: a view's own text comes before its children's, in child order.
	 */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}

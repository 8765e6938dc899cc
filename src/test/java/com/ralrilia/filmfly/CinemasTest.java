package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralrilia.filmfly.film.activity.BuyCinemaFilmFragment;
import com.ralrilia.filmfly.film.activity.BuyTicketsFragment;
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailDetailFragment;
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailFragment;
import com.ralrilia.filmfly.film.activity.CinemaFilmFragment;
import com.ralrilia.filmfly.film.activity.CinemaFilmMapFragment;
import com.ralrilia.filmfly.film.activity.TuanDetailFragment;
import com.ralrilia.filmfly.film.entity.BaseCinema;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.main.CityFragment;
import com.ralrilia.filmfly.main.LaucherFragment;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.LoginFragment;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.CinemaApi;

/** The cinema list, its filters, the cinema page, favourites, info, map and calls. */
public class CinemasTest extends AppTest {

	/** A fix in Zhongguancun, Beijing, a few hundred metres from cinema 2. */
	private static final BDLocation NEAR_ZHONGGUANCUN = new BDLocation(39.9800, 116.3100,
			new Address("北京市", "海淀区", "中关村大街", "27号"));

	/** The city's cinemas, nearest first from the stored fix, a page at a time; search by name or initials. */
	@Test
	public void cinemaListByDistancePagesAndSearches() throws Exception {
		CinemaFilmFragment cinemas = openCinemas(NEAR_ZHONGGUANCUN);
		text("650m");
		cinemas.getView().findViewById(R.id.ll_addr).performClick();
		LocationClient.deliver(NEAR_ZHONGGUANCUN);
		text("北京市海淀区中关村大街27号");
		assertOrder(activity.getWindow().getDecorView(), "星美影城(中关村店)", "万达影城(王府井店)");
		assertFalse(texts().contains("万达影城(CBD店)"));
		View list = cinemas.getView().findViewById(R.id.cinema_film_listview);
		drag(list, list.getWidth() / 2, list.getHeight() - 10, 600);
		text("万达影城(CBD店)");
		assertOrder(activity.getWindow().getDecorView(), "万达影城(王府井店)", "万达影城(CBD店)");

		cinemas.getView().findViewById(R.id.search).performClick();
		View search = dialog();
		((EditText) search.findViewById(R.id.edit_city_et)).setText("wdyc");
		text(search, "万达影城(王府井店)");
		text(search, "万达影城(CBD店)");
		assertTrue(find(search, "星美影城(中关村店)") == null);
		((EditText) search.findViewById(R.id.edit_city_et)).setText("中关村");
		tap(search, "星美影城(中关村店)");
		BaseCinema hit = (BaseCinema) shows(CinemaFilmDetailFragment.class).getArguments().getSerializable("cinema");
		assertEquals("2", hit.getCinema_id());
	}

	/** The district and brand filters of the cinema tab, and back to all cinemas. */
	@Test
	public void cinemaFiltersByBrandAndDistrict() throws Exception {
		CinemaFilmFragment cinemas = openCinemas(null);
		text("万达影城(CBD店)");
		cinemas.getView().findViewById(R.id.iv_choice).performClick();
		View filters = dialog();
		text(filters, "东城区");
		assertOrder(filters, "朝阳区", "东城区", "海淀区");
		tap(filters, "品牌");
		tap(filters, "星美影城");
		text("已筛选 \"星美影城\" 的影院 ");
		text("星美影城(中关村店)");
		assertFalse(texts().contains("万达影城(CBD店)"));

		cinemas.getView().findViewById(R.id.iv_choice).performClick();
		tap(dialog(), "东城区");
		text("万达影城(王府井店)");
		assertFalse(texts().contains("星美影城(中关村店)"));
		click("取消筛选");
		text("万达影城(CBD店)");
		text("星美影城(中关村店)");
	}

	/** A movie's cinemas and showtimes for a date, its filter, then a cinema's showtime to the seats. */
	@Test
	public void pickCinemaAndShowtimeForMovie() throws Exception {
		openCinemas(NEAR_ZHONGGUANCUN);
		Movie movie = new Gson().fromJson("{\"movie_id\":\"3\",\"title\":\"熊猫大冒险\"}", Movie.class);
		step(1000);
		((BaseFragment) top()).startFragment(BuyCinemaFilmFragment.newInstance(movie));
		BuyCinemaFilmFragment buy = shows(BuyCinemaFilmFragment.class);
		text("熊猫大冒险");
		text("星美影城(中关村店)");
		// The last day with showings: none of them has started yet, whatever the time of day.
		RadioGroup days = (RadioGroup) buy.getView().findViewById(R.id.radio_group);
		step(600);
		days.getChildAt(days.getChildCount() - 1).performClick();
		text("万达影城(CBD店)");
		assertOrder(activity.getWindow().getDecorView(), "星美影城(中关村店)", "万达影城(CBD店)");
		assertFalse(texts().contains("万达影城(王府井店)"));

		buy.getView().findViewById(R.id.choice).performClick();
		View filters = dialog();
		text(filters, "朝阳区");
		assertTrue(find(filters, "东城区") == null);
		tap(filters, "朝阳区");
		text("已筛选 \"朝阳区\" 的影院 ");
		until("the filtered list", notShown("星美影城(中关村店)"));

		step(1000);
		tap(activity.getWindow().getDecorView(), "万达影城(CBD店)");
		CinemaFilmDetailFragment page = shows(CinemaFilmDetailFragment.class);
		text(page.getView(), "熊猫大冒险");
		step(1000);
		tap(page.getView(), "购票");
		List<JsonObject> plans = CinemaApi.plans(server.store(), "1", "3", null);
		String lastDay = plans.get(plans.size() - 1).get("date").getAsString();
		JsonObject first = CinemaApi.plans(server.store(), "1", "3", lastDay).get(0);
		assertEquals(first.get("plan_id").getAsString(), shows(BuyTicketsFragment.class).getArguments().getString("id"));
	}

	/** The cinema page: its movies, dates, showtimes grouped by part of day, and its deals. */
	@Test
	public void cinemaPageShowsMoviesShowtimesAndDeals() throws Exception {
		openCinemas(null);
		step(1000);
		tap(activity.getWindow().getDecorView(), "万达影城(CBD店)");
		CinemaFilmDetailFragment page = shows(CinemaFilmDetailFragment.class);
		text("北京市朝阳区建国路93号万达广场3层");
		text("星际归途");
		text("本影院支持开场前退票");
		text("1号IMAX厅");
		text("双人观影套餐");
		text("单人观影+爆米花");
		assertEquals("星际归途", ((TextView) page.getView().findViewById(R.id.cinema_detail_name)).getText().toString());
		text(CinemaApi.plans(server.store(), "1", "1", null).get(0).get("time").getAsString());

		ViewGroup gallery = (ViewGroup) page.getView().findViewById(R.id.gallery);
		View second = gallery.getChildAt(1);
		drag(gallery, second.getLeft() + second.getWidth() / 2, second.getHeight() / 2, 0);
		text("长安夜行");
		text("2号厅");
		text(CinemaApi.plans(server.store(), "1", "2", null).get(0).get("time").getAsString());

		step(1000);
		tap(page.getView(), "双人观影套餐");
		TuanDetailFragment deal = shows(TuanDetailFragment.class);
		assertEquals("5", deal.getArguments().getString("id"));
		assertEquals("1", deal.getArguments().getString("cinema_id"));
	}

	/** Favouriting needs a member; each tap flips it on the server and in the list's heart. */
	@Test
	public void favouriteCinemaNeedsLogin() throws Exception {
		final CinemaFilmFragment cinemas = openCinemas(null);
		cinemas.getView().findViewById(R.id.iv_choice).performClick();
		View filters = dialog();
		tap(filters, "品牌");
		tap(filters, "星美影城");
		text("已筛选 \"星美影城\" 的影院 ");
		step(1000);
		tap(activity.getWindow().getDecorView(), "星美影城(中关村店)");
		final CinemaFilmDetailFragment page = shows(CinemaFilmDetailFragment.class);
		text("北京市海淀区中关村大街19号B1层");
		step(1000);
		page.getView().findViewById(R.id.ll_cb).performClick();
		LoginFragment login = shows(LoginFragment.class);
		JsonObject member = server.store().member("10001");
		assertFalse(CinemaApi.isFav(member, "2"));
		step(1000);
		((EditText) login.getView().findViewById(R.id.login_fragment_phone)).setText("13800000000");
		((EditText) login.getView().findViewById(R.id.login_fragment_password)).setText("123456");
		login.getView().findViewById(R.id.login_fragment_login).performClick();
		shows(CinemaFilmDetailFragment.class);

		page.getView().findViewById(R.id.ll_cb).performClick();
		until("the favourite", checked(page, true));
		assertEquals("收藏成功", toast());
		assertTrue(CinemaApi.isFav(member, "2"));
		page.getView().findViewById(R.id.ll_cb).performClick();
		until("the unfavourite", checked(page, false));
		assertEquals("已取消收藏", toast());
		assertFalse(CinemaApi.isFav(member, "2"));
		page.getView().findViewById(R.id.ll_cb).performClick();
		until("the favourite again", checked(page, true));

		step(1000);
		activity.onBackPressed();
		until("the heart in the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View name = find(cinemas.getView(), "星美影城(中关村店)");
				return name != null && ((View) name.getParent()).findViewById(R.id.iv_like).getVisibility() == View.VISIBLE;
			}
		});
		assertFalse("the brand filter still holds", texts().contains("万达影城(CBD店)"));
		// A favourite cinema offers its showtimes of a movie as chips straight to the seats.
		step(1000);
		Movie movie = new Gson().fromJson("{\"movie_id\":\"3\",\"title\":\"熊猫大冒险\"}", Movie.class);
		((BaseFragment) top()).startFragment(BuyCinemaFilmFragment.newInstance(movie));
		BuyCinemaFilmFragment buy = shows(BuyCinemaFilmFragment.class);
		step(1000);
		tap(buy.getView(), "32元");
		JsonObject first = CinemaApi.plans(server.store(), "2", "3", null).get(0);
		assertEquals(first.get("plan_id").getAsString(), shows(BuyTicketsFragment.class).getArguments().getString("id"));
	}

	private static Callable<Boolean> checked(final CinemaFilmDetailFragment page, final boolean on) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((CheckBox) page.getView().findViewById(R.id.checkbox)).isChecked() == on;
			}
		};
	}

	/** The cinema's info, its map and the navigation choice, and a call to its number. */
	@Test
	public void cinemaInfoMapAndCall() throws Exception {
		openCinemas(NEAR_ZHONGGUANCUN);
		step(1000);
		tap(activity.getWindow().getDecorView(), "星美影城(中关村店)");
		CinemaFilmDetailFragment page = shows(CinemaFilmDetailFragment.class);
		text("北京市海淀区中关村大街19号B1层");
		step(1000);
		page.getView().findViewById(R.id.cinema_layout).performClick();
		CinemaFilmDetailDetailFragment info = shows(CinemaFilmDetailDetailFragment.class);
		text("卖品:爆米花、咖啡");
		text("地铁4号线中关村站A口");
		text("停车:凭票停车2小时");

		click("010-62651234");
		tap(dialog(), "010-62651234");
		Intent call = lastStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-62651234", call.getDataString());

		step(1000);
		info.getView().findViewById(R.id.map_layout).performClick();
		CinemaFilmMapFragment map = shows(CinemaFilmMapFragment.class);
		text("星美影城(中关村店)");
		map.getView().findViewById(R.id.daohang).performClick();
		tap(dialog(), "百度地图");
		assertEquals("您没有安装百度地图客户端", ShadowToast.getTextOfLatestToast());
		assertNull(lastStarted());
	}

	/**
	 * A cinema with no showings to come shows so, and a cinema with no number: tapping its empty
	 * number is refused by the app without a call.
	 */
	@Test
	public void cinemaWithoutShowingsOrNumber() throws Exception {
		openCinemas(NEAR_ZHONGGUANCUN);
		step(1000);
		tap(activity.getWindow().getDecorView(), "万达影城(王府井店)");
		CinemaFilmDetailFragment page = shows(CinemaFilmDetailFragment.class);
		text("该影院暂无排期");
		assertFalse(texts().contains("加载中…"));
		step(1000);
		page.getView().findViewById(R.id.cinema_layout).performClick();
		CinemaFilmDetailDetailFragment info = shows(CinemaFilmDetailDetailFragment.class);
		text("地铁1号线王府井站C口");
		info.getView().findViewById(R.id.phone_layout).performClick();
		lastStarted();
		dialog().findViewById(R.id.phone).performClick();
		assertEquals("电话号码不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(lastStarted());
	}

	/**
	 * First start as a new user: the guide, then CityFragment picks Beijing (the fix's city when a
	 * fix is given, which CityFragment stores with the city), then the cinema tab.
	 */
	private CinemaFilmFragment openCinemas(BDLocation fix) throws Exception {
		launch(null, null);
		LaucherFragment guide = shows(LaucherFragment.class);
		step(1000);
		guide.getView().findViewById(R.id.click).performClick();
		final CityFragment city = shows(CityFragment.class);
		if (fix != null) {
			LocationClient.deliver(fix);
			text("北京");
		}
		until("the cities", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return city.getView().findViewById(R.id.city_ll_page).getVisibility() == View.GONE;
			}
		});
		step(1000);
		tap(city.getView(), "北京");
		MainFragment main = shows(MainFragment.class);
		main.getView().findViewById(R.id.main_fragment_activities).performClick();
		step(100);
		for (Fragment f : main.getChildFragmentManager().getFragments()) {
			if (f instanceof CinemaFilmFragment) {
				return (CinemaFilmFragment) f;
			}
		}
		throw new AssertionError("no cinema tab");
	}

	/** A finger put down on v at (x, y), moved up by rise pixels in ten steps, and lifted: a tap when rise is 0. */
	private void drag(View v, float x, float y, float rise) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10 && rise != 0; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * rise / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y - rise, 0));
		step(100);
	}

	/** The window of the dialog shown last, once it is laid out. */
	private View dialog() {
		step(100);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Waits for a shown view with this text under root. */
	private View text(final View root, final String text) throws Exception {
		final View[] found = new View[1];
		until("\"" + text + "\"", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = find(root, text);
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Taps the view showing this text under root: a list row as a list taps it, else its clickable parent. */
	private void tap(View root, String text) throws Exception {
		View v = text(root, text);
		while (v.getParent() instanceof View) {
			View parent = (View) v.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(v);
				assertTrue(list.performItemClick(v, position, list.getItemIdAtPosition(position)));
				step(100);
				return;
			}
			if (v.isClickable()) {
				break;
			}
			v = parent;
		}
		assertTrue(v.performClick());
		step(100);
	}

	/** The activity started last since the previous call (null: none), as the host saw it. */
	private Intent lastStarted() {
		Intent last = shadowOf(activity).getNextStartedActivity();
		while (shadowOf(activity).getNextStartedActivity() != null) {
			continue;
		}
		return last;
	}

	/** The text of the toast shown last (the app's own toasts have a view of their own). */
	private static String toast() {
		View view = ShadowToast.getLatestToast().getView();
		return view == null ? ShadowToast.getTextOfLatestToast()
				: ((TextView) view.findViewById(R.id.tv_info)).getText().toString();
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View hit = find(((ViewGroup) v).getChildAt(i), text);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	/** Asserts that these texts are shown under root, in this order. */
	private static void assertOrder(View root, String... shown) {
		View[] views = new View[shown.length];
		for (int i = 0; i < shown.length; i++) {
			views[i] = find(root, shown[i]);
			assertTrue(shown[i], views[i] != null);
		}
		for (int i = 1; i < shown.length; i++) {
			assertTrue(shown[i - 1] + " before " + shown[i], top(views[i - 1]) < top(views[i]));
		}
	}

	/** A view's top edge on the screen. */
	private static int top(View v) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		return xy[1];
	}

	private Callable<Boolean> notShown(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !texts().contains(text);
			}
		};
	}
}

package com.ralrilia.filmfly;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.ralrilia.filmfly.base.MApp;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.main.CityFragment;
import com.ralrilia.filmfly.main.LaucherFragment;
import com.ralrilia.filmfly.main.MainActivity;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.LoginFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.greenrobot.event.EventBus;

import stubserver.Req;
import stubserver.StubServer;

/**
 * What every test shares: the replacement server on the app's configured address, MainActivity
 * started by its host (Robolectric), and the main looper run, with its clock, until a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

	protected StubServer server;
	protected MainActivity activity;
	private ActivityController<MainActivity> controller;

	/**
	 * Each test is a new process: Robolectric keeps the app's static fields between tests, so the
	 * AppConfig singleton, the double-click guard's clock and EventBus's subscribers start over.
	 */
	@Before
	public void startServer() throws Exception {
		setStatic(AppConfig.class, "appConfig", null);
		setStatic(Utils.class, "lastClickTime", -1L);
		setStatic(EventBus.class, "defaultInstance", null);
		CommonUtil.mFlag = false;
		// MApp, made before this runs, must hold this test's AppConfig.
		Field config = MApp.class.getDeclaredField("mConfig");
		config.setAccessible(true);
		config.set(RuntimeEnvironment.getApplication(), AppConfig.getAppConfig(RuntimeEnvironment.getApplication()));
		server = StubServer.start();
	}

	@After
	public void stopServer() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// The app's one Volley queue is static: calls still under way must not answer into the next test.
		SethVolleyUtils.getQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		server.stop();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Starts MainActivity as its launcher (or a push notification) does, with the deep-link extras. */
	protected MainActivity launch(String arg0, String arg1) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (arg0 != null) {
			intent.putExtra("arg0", arg0);
		}
		if (arg1 != null) {
			intent.putExtra("arg1", arg1);
		}
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	/** Runs the main looper in steps of 100 ms of its clock until the condition holds (20 s of real time at most). */
	protected void until(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; screen: " + texts());
			}
			step(100);
			Thread.sleep(5);
		}
	}

	/** Advances the main looper's clock by ms, running what falls due. */
	protected void step(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The visible fragment on top of MainActivity's stack. */
	protected Fragment top() {
		List<Fragment> shown = new ArrayList<Fragment>();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f != null && f.isAdded() && !f.isHidden()) {
				shown.add(f);
			}
		}
		return shown.isEmpty() ? null : shown.get(shown.size() - 1);
	}

	/** Waits until a fragment of this class is on top, and returns it. */
	protected <T extends Fragment> T shows(final Class<T> type) throws Exception {
		until(type.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return type.isInstance(top());
			}
		});
		return type.cast(top());
	}

	/** Waits until a shown view holds this text, and returns it. */
	protected View text(final String text) throws Exception {
		final View[] found = new View[1];
		until("\"" + text + "\"", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = find(activity.getWindow().getDecorView(), text);
				return found[0] != null;
			}
		});
		return found[0];
	}

	/**
	 * Clicks the view that shows this text (or its nearest clickable parent) after the pause a user
	 * leaves: the app drops a second screen opened within 500 ms.
	 */
	protected void click(String text) throws Exception {
		View v = text(text);
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		step(600);
		v.performClick();
		step(100);
	}

	/** Scrolls a pull-to-refresh list to its end and drags it up, as a finger loading the next page does. */
	protected void pullUp(PullToRefreshBase<?> list) {
		ListView rows = (ListView) list.getRefreshableView();
		for (int i = 0; i < rows.getCount(); i++) { // a finger's scroll, in touch mode or not
			rows.scrollListBy(rows.getHeight() / 2);
		}
		step(300);
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = list.getHeight() - 20;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y - 600, 0));
		step(300);
	}

	/** Drags a pull-to-refresh list down from its top, as a finger reloading it does. */
	protected void pullDown(PullToRefreshBase<?> list) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = 20;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * 60, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 600, 0));
		step(300);
	}

	/** Scrolls the list down, as the next page comes, until a row shows this text. */
	protected void scrollsTo(PullToRefreshBase<?> list, final String text) throws Exception {
		final ListView rows = (ListView) list.getRefreshableView();
		until("\"" + text + "\" in the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				rows.scrollListBy(rows.getHeight() / 2);
				step(100);
				return find(rows, text) != null;
			}
		});
	}

	/** Waits until the list's pull spinner has ended. */
	protected void refreshEnds(final PullToRefreshBase<?> list) throws Exception {
		until("the pull spinner to end", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !list.isRefreshing();
			}
		});
	}

	/** From now on the server refuses every token renewal (pub/init), with a message of its own. */
	protected void refuseRenewals() {
		server.route("pub/init", StubServer.NONE, new StubServer.Handler() {
			@Override
			public Map<String, Object> handle(Req req) {
				return Req.fail("40003", "服务维护中");
			}
		});
	}

	/** A start from the launcher by a user who has been through the first-run guide (it stores first_laucher). */
	protected void returning() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("laucher", Context.MODE_PRIVATE).edit()
				.putBoolean("first_laucher", true).commit();
		launch(null, null);
		shows(MainFragment.class);
		step(600);
	}

	/** A first run as a new user: the splash, the guide, a city picked in CityFragment, the main tabs. */
	protected void firstRun(String city) throws Exception {
		launch(null, null);
		shows(LaucherFragment.class);
		step(600);
		top().getView().findViewById(R.id.click).performClick();
		pickCity(city);
		shows(MainFragment.class);
		step(600);
	}

	/** Picks a hot city in CityFragment once it has loaded every city. */
	protected void pickCity(String city) throws Exception {
		final CityFragment cities = shows(CityFragment.class);
		until("the cities", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return cities.getView().findViewById(R.id.city_ll_page).getVisibility() == View.GONE;
			}
		});
		step(600);
		View v = text(city);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		AdapterView<?> grid = (AdapterView<?>) v.getParent();
		grid.performItemClick(v, grid.getPositionForView(v), 0);
		step(100);
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View hit = find(g.getChildAt(i), text);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	/** Logs in through the app's own LoginFragment (phone and password), opened from the screen on top. */
	protected void login(String mobile, String password) throws Exception {
		step(600);
		((BaseFragment) top()).startFragment(LoginFragment.newInstance());
		LoginFragment login = shows(LoginFragment.class);
		((EditText) login.getView().findViewById(R.id.login_fragment_phone)).setText(mobile);
		((EditText) login.getView().findViewById(R.id.login_fragment_password)).setText(password);
		step(600);
		login.getView().findViewById(R.id.login_fragment_login).performClick();
		until("the log-in", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppConfig.getAppConfig(activity).getPassort().length() > 0 && !(top() instanceof LoginFragment);
			}
		});
	}

	/** The texts on the screen, in view order. */
	protected List<String> texts() {
		List<String> out = new ArrayList<String>();
		if (activity != null) {
			collect(activity.getWindow().getDecorView(), out);
		}
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Draws the window into target/screens/name.png. */
	protected File screenshot(String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return png;
	}
}

package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.LoginFragment;
import com.ralrilia.filmfly.my.activity.My_Fragment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: the "my" tab and the account (jobs J69-J83). */
public class AccountTest extends AppTest {

	/** AppConfig keeps its first context and values in a static; each test starts as a new install. */
	@Before
	public void newInstall() throws Exception {
		Field single = AppConfig.class.getDeclaredField("appConfig");
		single.setAccessible(true);
		single.set(null, null);
	}

	/**
	 * A start from the launcher by a user who has been through the first-start guide (CityFragment
	 * stores first_laucher then): the splash, the main tabs, and the "my" tab chosen.
	 */
	private void openMy() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("laucher", Context.MODE_PRIVATE).edit()
				.putBoolean("first_laucher", true).commit();
		launch(null, null);
		shows(MainFragment.class);
		activity.findViewById(R.id.main_fragment_my).performClick();
		text("设置");
		step(1000);
	}

	/** Waits for a screen, then lets the app's double-tap guard (500 ms) pass, as a user's pace does. */
	private <T extends Fragment> T open(Class<T> type) throws Exception {
		T shown = shows(type);
		step(600);
		return shown;
	}

	private void type(int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	private void tap(int id) {
		assertTrue(activity.findViewById(id).performClick());
		step(100);
	}

	private AppConfig config() {
		return AppConfig.getAppConfig(activity);
	}

	/** Waits for this toast to be the latest one. */
	private void toast(final String text) throws Exception {
		until("toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private void loggedIn(final String memberId) throws Exception {
		until("member " + memberId + " logged in", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return memberId.equals(config().getFilmfly_id()) && config().getPassort().length() > 0
						&& !(top() instanceof LoginFragment);
			}
		});
	}

	@Test
	public void j71_logInWithPassword() throws Exception {
		openMy();
		click("登录/注册");
		open(LoginFragment.class);
		type(R.id.login_fragment_phone, "13800000000");
		type(R.id.login_fragment_password, "123456");
		tap(R.id.login_fragment_login);
		loggedIn("10001");
		text("影迷小王");
	}

	@Test
	public void j72_logInWithSmsCode() throws Exception {
		openMy();
		click("登录/注册");
		open(LoginFragment.class);
		activity.findViewById(R.id.phoneNo_login).performClick();
		type(R.id.login1_fragment_phone, "13900000001");
		tap(R.id.tv_sms_verify_code);
		text("60s");
		String code = server.store().smsCode("13900000001", "login");
		assertNotNull(code);
		type(R.id.login1_fragment_yzm, code);
		tap(R.id.login_fragment_login);
		loggedIn("10003");
	}
}

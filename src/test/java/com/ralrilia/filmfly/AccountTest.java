/*
 * Drives the account screens end to end under Robolectric. Each test starts MainActivity through
 * AppTest and walks from the "my" tab through log-in, registration, password, phone, nickname,
 * linked-account and avatar screens. It then checks both what the screen shows and the member
 * record the stub server keeps in its Store. Every wait runs the main looper through AppTest's
 * until. SMS codes are read back from the server's store, so a test must trigger the code request
 * before calling code, or the wait times out after 20 s.
 */
package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;

import com.google.gson.JsonObject;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.ForgetPasswordFragment;
import com.ralrilia.filmfly.my.activity.GLBindFragment;
import com.ralrilia.filmfly.my.activity.GetYZMFragment;
import com.ralrilia.filmfly.my.activity.LoginFragment;
import com.ralrilia.filmfly.my.activity.ModifyNewBindPhoneFragment;
import com.ralrilia.filmfly.my.activity.ModifyPassword;
import com.ralrilia.filmfly.my.activity.MyCardFragment;
import com.ralrilia.filmfly.my.activity.MyProfileFragment;
import com.ralrilia.filmfly.my.activity.MySetFragment;
import com.ralrilia.filmfly.my.activity.NickFragment;
import com.ralrilia.filmfly.my.activity.PhotoChangeFragment;
import com.ralrilia.filmfly.my.activity.Register1Fragment;
import com.ralrilia.filmfly.my.activity.SetThreePwdFragment;
import com.ralrilia.filmfly.my.activity.ThreeBindFragment;
import com.ralrilia.filmfly.my.activity.YZPwdFragment;


import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** The "my" tab and the account, against the replacement server's two members. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTest {

	/** No avatar is left from an earlier upload. */
	@Before
	public void noAvatar() {
		// Removes member 10001's avatar file so avatarUploaded's length check can only pass on an
		// upload made in this test; a false return when the file is absent is ignored.
		new File("stubs/server/static/avatar/10001.jpg").delete();
	}

	/**
	 * A start from the launcher by a user who has been through the first-start guide (CityFragment
	 * stores first_laucher then): the splash, the main tabs, and the "my" tab chosen.
	 */
	private void openMy() throws Exception {
		// With first_laucher true the guide is skipped, so launch goes from the splash to
		// MainFragment; commit writes synchronously before the activity reads the preference.
		RuntimeEnvironment.getApplication().getSharedPreferences("laucher", Context.MODE_PRIVATE).edit()
				.putBoolean("first_laucher", true).commit();
		launch(null, null);
		open(MainFragment.class);
		activity.findViewById(R.id.main_fragment_my).performClick();
		// Waits until a visible view reads 设置, the sign that the my tab's content is up.
		text("设置");
	}

	/** Waits for a screen, then lets the app's double-tap guard (500 ms) pass, as a user's pace does. */
	private <T extends Fragment> T open(Class<T> type) throws Exception {
		T shown = shows(type);
		// 600 ms is past the app's 500 ms guard, so the first click on the new screen is not
		// dropped.
		step(600);
		return shown;
	}

	private View view(int id) {
		// Looks ids up only inside the top fragment's view, so a view with the same id in a
		// fragment underneath is never hit.
		return top().getView().findViewById(id);
	}

	private void type(int id, String value) {
		((EditText) view(id)).setText(value);
	}

	private void tap(int id) {
		// performClick returns false when no click listener is set, so the assert fails on a view
		// the screen has not wired.
		assertTrue(view(id).performClick());
		step(100);
	}

	/** Waits for this toast, then forgets it. */
	private void toast(final String text) throws Exception {
		until("toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Clearing the latest toast means a later call with the same text waits for a new toast
		// instead of matching this one, as the repeated 验证码错误或已失效 checks need.
		ShadowToast.reset();
	}

	/** Clicks the row of the shown dialog (ActionSheetDialog, AlertDialog) that holds this text. */
	private void dialog(String text) {
		// Unlike AppTest's find, this search also enters views that are not visible; the text
		// often sits on an inner TextView, so the loop climbs to the clickable row that holds the
		// listener.
		View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		assertTrue(v.performClick());
		step(100);
	}

	private static View find(View v, String text) {
		// contentEquals compares characters, so styled text such as a Spanned still matches.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		// Depth-first in child order: the first match is returned even if a later view holds the
		// same text.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View hit = find(((ViewGroup) v).getChildAt(i), text);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	private AppConfig config() {
		return AppConfig.getAppConfig(activity);
	}

	private JsonObject member(String mobile) {
		// The member record as the server holds it now, looked up by mobile; tests read pwd,
		// avatar, memberId, links and passport from it.
		return server.store().find("members", "mobile", mobile);
	}

	/** Waits for the code the server "sends" (prints) for mobile and purpose. */
	private String code(final String mobile, final String purpose) throws Exception {
		until("the code for " + purpose, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.store().smsCode(mobile, purpose) != null;
			}
		});
		// Read again after the wait; codes are keyed by mobile and purpose, e.g. 13800000000 with
		// login, find_pwd or change_mobile_old.
		return server.store().smsCode(mobile, purpose);
	}

	private void loggedIn(final String memberId) throws Exception {
		until("member " + memberId + " logged in", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// All three must hold: the member id, a non-empty passport and MainFragment on
				// top, so a session stored while the log-in screen is still up is waited on
				// further.
				return memberId.equals(config().getFilmfly_id()) && config().getPassort().length() > 0
						&& top() instanceof MainFragment;
			}
		});
		// Lets the 500 ms guard pass before the next click.
		step(600);
	}

	/** From the "my" tab: the login screen, phone and password. */
	private void logIn(String mobile, String password, String memberId) throws Exception {
		click("登录/注册");
		open(LoginFragment.class);
		type(R.id.login_fragment_phone, mobile);
		type(R.id.login_fragment_password, password);
		tap(R.id.login_fragment_login);
		loggedIn(memberId);
	}

	/** Logged in from the "my" tab, whose header opens the profile. */
	private void profile(String mobile, String password, String memberId, String nick) throws Exception {
		openMy();
		logIn(mobile, password, memberId);
		click(nick);
		open(MyProfileFragment.class);
		text(mobile);
	}

	/** A JPEG picture, as the album or the crop hands it over. */
	private File picture(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		// Creates the parent directory, as the crop's output path may not exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// eraseColor filled the whole bitmap with one colour, which is enough for a decodable JPEG
		// of the given size.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Waits until the server holds an uploaded avatar for the member. */
	private void avatarUploaded(final String mobile) throws Exception {
		until("the avatar upload", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait ends once the member's avatar field holds a static/avatar/ path.
				return Store.text(member(mobile), "avatar").contains("static/avatar/");
			}
		});
		// The file is named by memberId, e.g. 10001.jpg, the same file noAvatar deletes, so a
		// non-empty file proves this test's upload.
		assertTrue(new File("stubs/server/static/avatar/" + Store.text(member(mobile), "memberId") + ".jpg").length() > 0);
	}

	@Test
	public void hubOpensTheAccountScreensBehindTheLogin() throws Exception {
		openMy();
		// Tapped while logged out, 我的订单 leads to the log-in screen.
		click("我的订单");
		open(LoginFragment.class);
		type(R.id.login_fragment_phone, "13800000000");
		type(R.id.login_fragment_password, "123456");
		tap(R.id.login_fragment_login);
		loggedIn("10001");
		// After the log-in the hub shows member 10001's nickname.
		text("影迷小王");
		click("影城卡");
		open(MyCardFragment.class);
	}

	@Test
	public void profileShowsTheMember() throws Exception {
		// The second member, with a different password and nickname from the first.
		profile("13900000000", "654321", "10002", "影迷小李");
		assertTrue(texts().contains("影迷小李"));
	}

	/** The hub's avatar: album pick (through MainFragment; a cancelled pick changes nothing), square crop (through MainActivity, ImageMsg 6709), upload. */
	@Test
	public void cropResultBecomesTheAvatar() throws Exception {
		openMy();
		logIn("13800000000", "123456", "10001");
		// The avatar on the hub opens the sheet whose album row starts the pick.
		top().getView().findViewById(R.id.my_avatar).performClick();
		dialog("从手机相册选择");
		ShadowActivity device = shadowOf(activity);
		// The first pick is answered as cancelled with no data; the hub must stay usable so the
		// avatar can be tapped again.
		device.receiveResult(device.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		step(600);
		top().getView().findViewById(R.id.my_avatar).performClick();
		dialog("从手机相册选择");
		// The next activity started for a result is the second pick, which must be an ACTION_PICK.
		Intent pick = device.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 300x200 picture handed back as a file Uri, as an album returns it.
		File photo = picture(new File(activity.getCacheDir(), "photo.jpg"), 300, 200);
		device.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		step(100);
		Intent crop = device.getNextStartedActivityForResult().intent;
		// The crop request names its output file in EXTRA_OUTPUT; no crop app runs, so the test
		// writes the 150x150 JPEG there itself before answering.
		Uri square = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(square.getPath()), 150, 150);
		device.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, square));
		avatarUploaded("13800000000");
	}

	@Test
	public void logInWithPassword() throws Exception {
		openMy();
		logIn("13800000000", "123456", "10001");
		text("影迷小王");
	}

	/** A mobile the server does not know becomes a new member (10003) at its first SMS log-in. */
	@Test
	public void logInWithSmsCode() throws Exception {
		openMy();
		click("登录/注册");
		open(LoginFragment.class);
		// Switches the log-in screen to its SMS-code form.
		view(R.id.phoneNo_login).performClick();
		type(R.id.login1_fragment_phone, "13900000001");
		tap(R.id.tv_sms_verify_code);
		// The 60s countdown shows that the code request went out.
		text("60s");
		type(R.id.login1_fragment_yzm, code("13900000001", "login"));
		tap(R.id.login_fragment_login);
		// The unknown mobile is expected to become member 10003, the next after 10001 and 10002.
		loggedIn("10003");
	}

	/** The sign-in stand-in answers as a user who cancels: nothing changes. */
	@Test
	public void thirdPartyLogInCancelled() throws Exception {
		openMy();
		click("登录/注册");
		open(LoginFragment.class);
		// All three sign-in buttons are tapped in turn, and 1000 ms lets any answer come back.
		tap(R.id.qq);
		tap(R.id.weinxin);
		tap(R.id.sina);
		step(1000);
		assertTrue(top() instanceof LoginFragment);
		// The log-in screen stays on top and no passport is stored, so each sign-in ended as
		// cancelled.
		assertEquals("", config().getPassort());
	}

	/** After a third-party log-in without a mobile (memberLogin3's fill_mobile "1"): bind a new mobile and set a password. */
	@Test
	public void bindAPhoneAfterThirdPartyLogIn() throws Exception {
		openMy();
		click("登录/注册");
		// ThreeBindFragment is started directly with a nickname and an avatar URL on the stub
		// server, as a third-party log-in without a mobile opens it.
		open(LoginFragment.class).startFragment(ThreeBindFragment.newInstance("QQ用户", server.baseUrl + "static/img/avatar.png"));
		open(ThreeBindFragment.class);
		type(R.id.clear_bind, "13700000000");
		tap(R.id.bind_btn);
		open(GetYZMFragment.class);
		tap(R.id.duanxin);
		// This code's purpose is third_bind.
		type(R.id.yanzhengma, code("13700000000", "third_bind"));
		tap(R.id.next_btn);
		open(SetThreePwdFragment.class);
		type(R.id.psd, "abc123");
		tap(R.id.sure);
		until("back on the main tabs, logged in", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return top() instanceof MainFragment && config().getPassort().length() > 0;
			}
		});
		// Passwords are compared as StubServer.md5 of the plain text, the form the server record
		// holds.
		assertEquals(StubServer.md5("abc123"), Store.text(member("13700000000"), "pwd"));
	}

	@Test
	public void register() throws Exception {
		openMy();
		click("登录/注册");
		open(LoginFragment.class);
		click("快速注册");
		open(Register1Fragment.class);
		type(R.id.register_fragment_phone, "13700000001");
		// One button, register_phone, drives three stages: request the code (label becomes 提交验证码),
		// submit it (确认提交), then set the password.
		tap(R.id.register_phone);
		text("提交验证码");
		type(R.id.login1_fragment_yzm, code("13700000001", "register"));
		tap(R.id.register_phone);
		text("确认提交");
		type(R.id.pwd_edit, "abc123");
		tap(R.id.register_phone);
		toast("注册成功");
		open(LoginFragment.class);
		assertEquals(StubServer.md5("abc123"), Store.text(member("13700000001"), "pwd"));
	}

	/** The second member resets the password; the same code a second time is refused (used once). */
	@Test
	public void resetForgottenPasswordWithACodeUsedOnce() throws Exception {
		openMy();
		click("登录/注册");
		open(LoginFragment.class);
		String code = null;
		// Two rounds with different passwords; the code is requested only in the first and reused
		// unchanged in the second.
		for (String pwd : new String[] { "abc123", "xyz789" }) {
			click("忘记密码");
			open(ForgetPasswordFragment.class);
			type(R.id.phone, "13900000000");
			if (code == null) {
				tap(R.id.free_message);
				code = code("13900000000", "find_pwd");
			}
			type(R.id.yanzhengma, code);
			type(R.id.pwd, pwd);
			tap(R.id.find);
			// Only the first round is expected to succeed and return to the log-in screen; the
			// second stays and shows the refusal checked after the loop.
			if (pwd.equals("abc123")) {
				toast("找回密码成功");
				open(LoginFragment.class);
			}
		}
		toast("验证码错误或已失效");
		// The password is still the first round's, so the refused second round changed nothing.
		assertEquals(StubServer.md5("abc123"), Store.text(member("13900000000"), "pwd"));
	}

	@Test
	public void changePassword() throws Exception {
		profile("13800000000", "123456", "10001", "影迷小王");
		click("修改密码");
		open(ModifyPassword.class);
		// The phone shows masked: the first 3 and last 4 digits of 13800000000 around ****.
		text("138****0000");
		tap(R.id.free_message);
		// Changing the password reuses the find_pwd purpose.
		type(R.id.yanzhengma, code("13800000000", "find_pwd"));
		type(R.id.pwd, "abc123");
		tap(R.id.find);
		open(MyProfileFragment.class);
		assertEquals(StubServer.md5("abc123"), Store.text(member("13800000000"), "pwd"));
	}

	@Test
	public void verifyPasswordChecksTheFormat() throws Exception {
		openMy();
		((BaseFragment) top()).startFragment(YZPwdFragment.newInstance());
		open(YZPwdFragment.class);
		type(R.id.psd, "123456");
		tap(R.id.sure);
		// 123456 is refused with this toast by the screen's own format check.
		toast("密码格式出错！！");
	}

	/** The second member's WeChat link shows as bound; linking QQ meets the cancelling sign-in stand-in. */
	@Test
	public void linkedAccounts() throws Exception {
		profile("13900000000", "654321", "10002", "影迷小李");
		click("账号绑定");
		open(GLBindFragment.class);
		// Member 10002 holds a WeChat link, so only WeChat shows 已绑定.
		assertEquals("已绑定", ((TextView) view(R.id.wx_bind)).getText().toString());
		assertEquals("立即绑定", ((TextView) view(R.id.qq_bind)).getText().toString());
		tap(R.id.qq_layout);
		step(1000);
		assertTrue(top() instanceof GLBindFragment);
		// The links object still holds its single entry, so the cancelled QQ attempt added none.
		assertEquals("{\"1\":\"wx-open-10002\"}", member("13900000000").get("links").toString());
	}

	@Test
	public void changeTheBoundPhone() throws Exception {
		profile("13800000000", "123456", "10001", "影迷小王");
		click("手机号");
		open(ModifyNewBindPhoneFragment.class);
		tap(R.id.duanxin);
		// The old phone is verified first with a change_mobile_old code, then the new one with
		// change_mobile_new.
		type(R.id.yzm_et1, code("13800000000", "change_mobile_old"));
		tap(R.id.bind_fragment_phone);
		// The same button first checks the old phone, then the screen switches to 绑定手机 for the new
		// one.
		text("绑定手机");
		type(R.id.new_fragment_phone, "13700000002");
		tap(R.id.duanxin1);
		type(R.id.yzm_et2, code("13700000002", "change_mobile_new"));
		tap(R.id.bind_fragment_phone);
		open(MyProfileFragment.class);
		text("13700000002");
		// The record found by the new mobile keeps memberId 10001, so the phone moved rather than
		// a new member being made.
		assertEquals("10001", Store.text(member("13700000002"), "memberId"));
	}

	@Test
	public void editNickname() throws Exception {
		profile("13800000000", "123456", "10001", "影迷小王");
		click("昵称");
		open(NickFragment.class);
		type(R.id.edit, "新昵称");
		tap(R.id.btcommit);
		toast("修改成功");
		open(MyProfileFragment.class);
		text("新昵称");
	}

	/** The profile's avatar screen: album pick, then the system crop's 150x150 bitmap is uploaded. */
	@Test
	public void changeAvatar() throws Exception {
		profile("13800000000", "123456", "10001", "影迷小王");
		click("头像");
		open(PhotoChangeFragment.class);
		click("更换头像");
		dialog("从手机相册选择");
		ShadowActivity device = shadowOf(activity);
		Intent chooser = device.getNextStartedActivityForResult().intent;
		// Answers the album chooser with a media content Uri.
		device.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/images/media/7")));
		step(100);
		Intent crop = device.getNextStartedActivityForResult().intent;
		// The system crop action, asking for output 150 pixels wide.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(150, crop.getIntExtra("outputX", 0));
		Bitmap square = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.rgb(200, 80, 40));
		// This crop answers with the bitmap in the data extra, not a file as on the hub.
		device.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", square));
		avatarUploaded("13800000000");
	}

	@Test
	public void logOut() throws Exception {
		openMy();
		logIn("13800000000", "123456", "10001");
		click("设置");
		open(MySetFragment.class);
		click("退出登录");
		dialog("确认");
		open(MainFragment.class);
		text("登录/注册");
		// The app's stored passport is empty after log-out.
		assertEquals("", config().getPassort());
		// The server's passport for the member is empty too, so the log-out reached the server.
		assertEquals("", Store.text(member("13800000000"), "passport"));
	}

	/** A log-out that the server took ends on the main tabs even when no new session can be had after it. */
	@Test
	public void logOutEndsWhenTheRenewalIsRefused() throws Exception {
		openMy();
		logIn("13800000000", "123456", "10001");
		click("设置");
		open(MySetFragment.class);
		// Set after the log-in, so only renewals from here on are refused, including any that
		// follow the log-out.
		refuseRenewals();
		click("退出登录");
		dialog("确认");
		open(MainFragment.class);
		text("登录/注册");
	}

	/** The mistakes the log-in screen and the server catch: wrong password, malformed phone, empty, wrong and expired code. */
	@Test
	public void harmlessMistakesAtLogIn() throws Exception {
		openMy();
		click("登录/注册");
		open(LoginFragment.class);
		type(R.id.login_fragment_phone, "13800000000");
		type(R.id.login_fragment_password, "654321");
		// The first member's number with the second member's password.
		tap(R.id.login_fragment_login);
		toast("手机号或密码错误");
		view(R.id.phoneNo_login).performClick();
		// A 7-digit number is refused with a toast.
		type(R.id.login1_fragment_phone, "1380000");
		tap(R.id.tv_sms_verify_code);
		toast("请输入正确的手机号码");
		type(R.id.login1_fragment_phone, "13800000000");
		tap(R.id.tv_sms_verify_code);
		text("60s");
		// Log-in tapped with the code field still empty.
		tap(R.id.login_fragment_login);
		toast("请请输入手机短信中的验证码");
		type(R.id.login1_fragment_yzm, "000000");
		tap(R.id.login_fragment_login);
		toast("验证码错误或已失效");
		// Ten minutes later the right code has expired.
		server.store().find("sms", "key", "13800000000|login").addProperty("expires", "0");
		// code only checks that the code exists, so it still returns the expired one.
		type(R.id.login1_fragment_yzm, code("13800000000", "login"));
		tap(R.id.login_fragment_login);
		toast("验证码错误或已失效");
		assertEquals("", config().getPassort());
	}
}

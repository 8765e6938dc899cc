package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.ralrilia.filmfly.film.activity.BankPayFragment;
import com.ralrilia.filmfly.film.activity.DialogBankPayFragment;
import com.ralrilia.filmfly.film.activity.ReChargeFragment;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.AddMovieCardFragment;
import com.ralrilia.filmfly.my.activity.BindPhoneFragment;
import com.ralrilia.filmfly.my.activity.LogAccountFragment;
import com.ralrilia.filmfly.my.activity.LoginFragment;
import com.ralrilia.filmfly.my.activity.ModifyCardPasswordFragment;
import com.ralrilia.filmfly.my.activity.MyAccountFragment;
import com.ralrilia.filmfly.my.activity.MyCardFragment;
import com.ralrilia.filmfly.my.activity.MyMovieCardInfoFragment;
import com.ralrilia.filmfly.my.activity.ReChargeSureFragment;
import com.ralrilia.filmfly.my.activity.ReCiCardChargeSureFragment;
import com.ralrilia.filmfly.my.activity.UnavailableFragment;
import com.ralrilia.filmfly.my.activity.UserAgreement;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Movie cards, recharges and the balance, from the "my" tab of MainActivity. */
public class CardsTest extends AppTest {

	/**
	 * Statics of the app outlive a test in this runner, unlike in a fresh process: the cached
	 * config (the last test's log-in) and the double-tap guard's last time (the looper's clock
	 * starts over).
	 */
	/**
	 * A start from the launcher by a user who has been through the first-start guide (which stores
	 * first_laucher), logged in as the seeded member, then the "my" tab and one of its entries.
	 */
	private void my(String entry) throws Exception {
		my("13800000000", "123456", entry);
	}

	private void my(String mobile, String password, String entry) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("laucher", Context.MODE_PRIVATE).edit()
				.putBoolean("first_laucher", true).commit();
		launch(null, null);
		shows(MainFragment.class);
		activity.findViewById(R.id.main_fragment_my).performClick();
		click("登录/注册");
		shows(LoginFragment.class);
		type(R.id.login_fragment_phone, mobile);
		type(R.id.login_fragment_password, password);
		press(R.id.login_fragment_login);
		shows(MainFragment.class);
		click(entry);
	}

	/** A tap that opens a screen: the app drops one that comes within 500 ms of the last. */
	@Override
	protected void click(String text) throws Exception {
		step(600);
		super.click(text);
	}

	/** Types into a field of the screen on top; the user sees the field. */
	private void type(int id, String text) {
		EditText field = (EditText) top().getView().findViewById(id);
		assertTrue(field.isShown());
		field.setText(text);
	}

	/** Presses a button of the screen on top; the user sees it enabled. */
	private void press(int id) {
		step(600);
		View button = top().getView().findViewById(id);
		assertTrue(button.isShown() && button.isEnabled());
		assertTrue(button.performClick());
		step(100);
	}

	/** The list row that shows this text. */
	private View rowView(String text) throws Exception {
		View v = text(text);
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Clicks the list row that shows this text, as a tap on the row does. */
	private void row(String text) throws Exception {
		View v = rowView(text);
		ListView list = (ListView) v.getParent();
		step(600);
		int position = list.getPositionForView(v);
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
		step(100);
	}

	private void toast(final String text) throws Exception {
		until("toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** A field of a card as the server keeps it. */
	private String card(String id, String key) {
		return Store.text(server.store().find("cards", "card_id", id), key);
	}

	/** Waits for the app's AlertDialog showing this message. */
	private void dialog(final String message) throws Exception {
		until("dialog " + message, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && holds(d.getWindow().getDecorView(), message);
			}
		});
	}

	private static boolean holds(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (holds(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The bank's notice for the server's web pay page (the page itself has nothing that pays): the
	 * page's signed query goes to pay/confirm, then the result page reaches BankPayFragment's JS
	 * bridge; the status dialog's "已完成支付" asks cardSt/chargeSt.
	 */
	private void payOnBankPage() throws Exception {
		BankPayFragment bank = shows(BankPayFragment.class);
		WebView web = (WebView) bank.getView().findViewById(R.id.bank_webview);
		URL page = new URL(shadowOf(web).getLastLoadedUrl());
		HttpURLConnection confirm = (HttpURLConnection) new URL(page, "../pay/confirm").openConnection();
		confirm.setDoOutput(true);
		OutputStream out = confirm.getOutputStream();
		out.write(page.getQuery().getBytes("UTF-8"));
		out.close();
		assertTrue(read(confirm.getInputStream()).contains("\"ret_code\":\"0\""));
		String html = read(new URL(page, "paid.html").openStream());
		step(600);
		Object bridge = shadowOf(web).getJavascriptInterface("local_obj");
		Method showSource = bridge.getClass().getMethod("showSource", String.class);
		showSource.setAccessible(true);
		showSource.invoke(bridge, "<head>" + html + "</head>");
		shows(DialogBankPayFragment.class);
		click("已完成支付");
		toast("充值成功");
	}

	private static String read(InputStream in) {
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	@Test
	public void myCardsListsUsableCardsAndCountsTheOthers() throws Exception {
		my("影城卡");
		shows(MyCardFragment.class);
		text("卡号:8800100020003004");
		text("卡号:8800100020003005");
		text("卡号:8800100020003006");
		text("查看不可用的卡");
		assertTrue(!texts().contains("卡号:8800100020003007"));
	}

	// Out of merge mode, a pull-up adds the next page of cards; one whose session the server
	// will not renew ends its spinner.
	@Test
	public void pullUpAddsTheNextPageOfCards() throws Exception {
		for (int i = 10; i < 20; i++) {
			JsonObject card = server.store().find("cards", "card_id", "9004").deepCopy();
			card.addProperty("card_id", "99" + i);
			card.addProperty("card_no", "88001000200099" + i);
			server.store().list("cards").add(card);
		}
		my("影城卡");
		text("卡号:8800100020003004");
		press(R.id.edit_text);
		press(R.id.edit_text);
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) top().getView().findViewById(R.id.lv_card);
		pullUp(list);
		scrollsTo(list, "卡号:8800100020009919");
		server.store().sessions.clear();
		refuseRenewals();
		pullUp(list);
		refreshEnds(list);
	}

	// A pull-up on the expired cards that finds no server ends its spinner.
	@Test
	public void expiredCardsPullUpEndsWithoutTheServer() throws Exception {
		my("影城卡");
		click("查看不可用的卡");
		shows(UnavailableFragment.class);
		text("卡号:8800100020003007");
		server.stop();
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) top().getView().findViewById(R.id.unavailable_listview);
		pullUp(list);
		refreshEnds(list);
	}

	@Test
	public void mergesOneValueCardIntoAnother() throws Exception {
		my("影城卡");
		shows(MyCardFragment.class);
		text("卡号:8800100020003005");
		press(R.id.edit_text);
		click("合并规则");
		UserAgreement rules = shows(UserAgreement.class);
		assertEquals(4, rules.getArguments().getInt("type"));
		click("返回");
		shows(MyCardFragment.class);
		rowView("卡号:8800100020003004").findViewById(R.id.check_pay).performClick();
		rowView("卡号:8800100020003005").findViewById(R.id.edit_btn).performClick();
		press(R.id.merge_btn);
		until("the merged list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !texts().contains("卡号:8800100020003005");
			}
		});
		text("80.00");
		assertEquals("80.00", card("9004", "balance"));
		assertEquals("", card("9005", "member_id"));
	}

	@Test
	public void addsAFirstCardAfterAWrongPassword() throws Exception {
		my("13900000000", "654321", "影城卡");
		shows(MyCardFragment.class);
		text("暂无影城卡");
		click("立即绑定");
		shows(AddMovieCardFragment.class);
		type(R.id.et_card, "8800100020003001");
		type(R.id.et_password, "000000");
		press(R.id.add_card_btn);
		toast("卡密码错误");
		assertEquals("", card("9001", "member_id"));
		type(R.id.et_password, "123456");
		server.store().sessions.clear(); // the app renews its token and repeats the binding
		press(R.id.add_card_btn);
		shows(MyCardFragment.class);
		text("卡号:8800100020003001");
		assertEquals("13900000000", card("9001", "card_mobile"));
	}

	@Test
	public void showsACardsDetail() throws Exception {
		my("影城卡");
		row("卡号:8800100020003004");
		shows(MyMovieCardInfoFragment.class);
		text("8800100020003004");
		text("50.00元");
		text("138****0000");
	}

	@Test
	public void changesACardPasswordWithTheSmsCode() throws Exception {
		my("影城卡");
		row("卡号:8800100020003004");
		text("138****0000");
		click("修改卡密码");
		shows(ModifyCardPasswordFragment.class);
		press(R.id.free_message);
		text("180s");
		type(R.id.yanzhengma, server.store().smsCode("13800000000", "card_pwd"));
		type(R.id.pwd, "765432");
		press(R.id.find);
		toast("密码修改成功");
		shows(MyMovieCardInfoFragment.class);
		assertEquals("765432", card("9004", "password"));
	}

	@Test
	public void bindsAPhoneToACardWithItsPassword() throws Exception {
		my("影城卡");
		row("卡号:8800100020003006");
		text("2次");
		click("绑定手机");
		shows(BindPhoneFragment.class);
		type(R.id.etnew, "13912341234");
		// The button waits for a code too, but the card's binding is proved by its password:
		// cardBindMobile gets no code (the code is member/code's).
		type(R.id.etcode, "123456");
		type(R.id.etcard, "333333");
		press(R.id.btcommit);
		toast("手机绑定成功");
		text("139****1234");
		assertEquals("13912341234", card("9006", "card_mobile"));
	}

	@Test
	public void listsExpiredCards() throws Exception {
		my("影城卡");
		click("查看不可用的卡");
		shows(UnavailableFragment.class);
		click("卡号:8800100020003007");
		shows(MyMovieCardInfoFragment.class);
		text("20.00元");
	}

	@Test
	public void refusesARechargeAbove500() throws Exception {
		my("我的账户");
		shows(MyAccountFragment.class);
		click("充值");
		shows(ReChargeSureFragment.class);
		type(R.id.money_et, "600");
		press(R.id.bt_sure);
		dialog("单笔充值金额不超过500元");
		assertTrue(top() instanceof ReChargeSureFragment);
		type(R.id.money_et, "50");
		press(R.id.bt_sure);
		shows(ReChargeFragment.class);
		text("50.0");
		text("网银支付");
		text("支付宝");
	}

	@Test
	public void rechargesACountCardByUses() throws Exception {
		my("影城卡");
		row("卡号:8800100020003006");
		click("充值次数");
		shows(ReCiCardChargeSureFragment.class);
		text("每次最多可购买5次");
		press(R.id.bt_jia);
		text("70元");
		press(R.id.bt_sure);
		shows(ReChargeFragment.class);
		text("70.0");
		text("网银支付");
		press(R.id.bt_pay);
		payOnBankPage();
		shows(MyMovieCardInfoFragment.class);
		text("4次");
	}

	@Test
	public void rechargesTheBalanceOnTheBankPage() throws Exception {
		my("我的账户");
		text("100.0");
		click("充值");
		type(R.id.money_et, "50");
		press(R.id.bt_sure);
		shows(ReChargeFragment.class);
		text("网银支付");
		press(R.id.bt_pay);
		payOnBankPage();
		shows(MyAccountFragment.class);
		text("150.0");
		click("余额明细");
		text("+50.00");
	}

	@Test
	public void thirdPartyPayStaysUnpaid() throws Exception {
		my("我的账户");
		click("充值");
		type(R.id.money_et, "50");
		press(R.id.bt_sure);
		shows(ReChargeFragment.class);
		row("支付宝");
		press(R.id.bt_pay);
		toast("支付失败");
		assertEquals("0", server.store().list("recharges").get(0).getAsJsonObject().get("status").getAsString());
		assertEquals("100.00", Store.text(server.store().member("10001"), "balance"));
	}

	@Test
	public void showsTheBalance() throws Exception {
		server.store().member("10001").addProperty("balance", "88.50");
		my("我的账户");
		shows(MyAccountFragment.class);
		text("88.5");
	}

	@Test
	public void listsBalanceMovements() throws Exception {
		my("我的账户");
		click("余额明细");
		shows(LogAccountFragment.class);
		text("账户充值");
		text("+100.00");
		text("R1714528800000");
	}
}

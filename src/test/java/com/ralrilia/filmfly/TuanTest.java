package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrilia.filmfly.film.activity.BankPayFragment;
import com.ralrilia.filmfly.film.activity.CheckTuanOrderFragment;
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailDetailFragment;
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailFragment;
import com.ralrilia.filmfly.film.activity.TuanAllCinemaFragment;
import com.ralrilia.filmfly.film.activity.TuanCardFragment;
import com.ralrilia.filmfly.film.activity.TuanDetailFragment;
import com.ralrilia.filmfly.film.activity.TuanOrderPayFragment;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.BackOrderFragment;
import com.ralrilia.filmfly.my.activity.TuanTickerDetailFragment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Group-buy deals, from a cinema page's deal row. */
public class TuanTest extends AppTest {

	/**
	 * A first run in 北京 (logged in as the seeded member when asked), then the cinema tab, 万达影城(CBD店)
	 * and the deal of this title on its page.
	 */
	private TuanDetailFragment deal(String title, boolean member) throws Exception {
		firstRun("北京");
		if (member) {
			login("13800000000", "123456");
		}
		activity.findViewById(R.id.main_fragment_activities).performClick();
		row("万达影城(CBD店)");
		shows(CinemaFilmDetailFragment.class);
		row(title);
		final TuanDetailFragment page = shows(TuanDetailFragment.class);
		until("the deal", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) page.getView().findViewById(R.id.cinema_name)).length() > 0;
			}
		});
		return page;
	}

	/** As the member: the deal of this title, amount copies ordered for the member's mobile, up to the pay screen and its options. */
	private void order(String title, String amount) throws Exception {
		deal(title, true);
		click("立即购买");
		shows(CheckTuanOrderFragment.class);
		type(R.id.tuan_num, amount);
		type(R.id.et_phone, "13800000000");
		submit();
		final TuanOrderPayFragment pay = shows(TuanOrderPayFragment.class);
		until("the ways to pay", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) pay.getView().findViewById(R.id.tv_allmoney)).length() > 0;
			}
		});
	}

	/** The order screen's 提交订单 button (its title says the same). */
	private void submit() {
		step(600);
		top().getView().findViewById(R.id.check_tuan_order_tuan).performClick();
		step(100);
	}

	/** The SMS check of a large order: a code is sent to the member's mobile; this one (null: that one) is typed. */
	private void smsCode(String code) throws Exception {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		step(600);
		dialog.findViewById(R.id.duanxin).performClick();
		until("the code", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) dialog.findViewById(R.id.name)).getText().toString().equals("验证码已发送至138****0000");
			}
		});
		((EditText) dialog.findViewById(R.id.etcode)).setText(code != null ? code : server.store().smsCode("13800000000", "tuan_pay"));
		dialog.findViewById(R.id.bt_sure).performClick();
	}

	private void type(int id, String text) {
		((EditText) top().getView().findViewById(id)).setText(text);
	}

	/** Clicks the list row that shows this text, as a tap on the row does. */
	private void row(String text) throws Exception {
		View v = text(text);
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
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

	private JsonObject order() {
		return server.store().find("orders", "gtype", "1");
	}

	private String balance() {
		return Store.text(server.store().member("10001"), "balance");
	}

	@Test
	public void showsADealAndAnotherDealOfTheCinema() throws Exception {
		TuanDetailFragment page = deal("双人观影套餐", false);
		text("双人观影套餐");
		text("影院价:90元");
		text("有效期至2030-12-31");
		text("2D/3D电影票");
		text("￥80");
		text("IMAX厅升级");
		text("无需预约");
		click("查看全部2家影院");
		text("星美影城(中关村店)");
		assertEquals(View.GONE, page.getView().findViewById(R.id.big_ll).getVisibility());
		row("单人观影+爆米花");
		TuanDetailFragment other = shows(TuanDetailFragment.class);
		text("2D电影票1张+小桶爆米花1份");
		text("3D升级");
		text("双人观影套餐");
		assertTrue(other != page);
	}

	@Test
	public void listsEveryCinemaOfADeal() throws Exception {
		deal("全国通兑观影券", false);
		click("查看其它3家影院");
		shows(TuanAllCinemaFragment.class);
		text("万达影城(CBD店)");
		text("星美影城(中关村店)");
		text("万达影城(陆家嘴店)");
		click("飞扬影城(天河店)");
		shows(CinemaFilmDetailDetailFragment.class);
		text("地铁3号线体育西路站");
	}

	@Test
	public void ordersADealAfterAnSmsLogIn() throws Exception {
		deal("双人观影套餐", false);
		click("立即购买");
		shows(CheckTuanOrderFragment.class);
		click("＋");
		text("118.0元");
		type(R.id.et_phone, "13800000000");
		click("获取验证码");
		text("60s");
		type(R.id.et_code, server.store().smsCode("13800000000", "login"));
		submit();
		shows(TuanOrderPayFragment.class);
		text("118.00元");
		assertEquals("2", Store.text(order(), "amount"));
		assertEquals("10001", Store.text(order(), "member_id"));
		assertEquals("0", Store.text(order(), "status"));
		// cancelling the unpaid order leads back to the main tabs
		click("返回");
		step(100);
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认").performClick());
		shows(MainFragment.class);
		assertEquals("7", Store.text(order(), "status"));
	}

	@Test
	public void paysWithTheBalance() throws Exception {
		order("单人观影+爆米花", "1");
		text("39.00元");
		text("2张可用");
		click("账户余额");
		click("确认支付 ￥39.0元");
		shows(TuanTickerDetailFragment.class);
		text("未消费");
		assertEquals("61.00", balance());
		assertEquals("1", Store.text(order(), "status"));
		assertEquals("29", Store.text(server.store().find("tuans", "id", "6"), "stock"));
	}

	/** A large order: a value card for 50 and the balance for the rest, paid once the right SMS code is typed. */
	@Test
	public void paysWithAMovieCardAndTheBalance() throws Exception {
		order("双人观影套餐", "2");
		click("2张可用");
		shows(TuanCardFragment.class);
		row("卡号:8800100020003004");
		click("确定");
		shows(TuanOrderPayFragment.class);
		text("确认支付 ￥68.0元");
		click("账户余额");
		click("确认支付 ￥68.0元");
		smsCode("000000");
		toast("验证码错误");
		assertEquals("100.00", balance());
		click("确认支付 ￥68.0元");
		smsCode(null);
		shows(TuanTickerDetailFragment.class);
		text("团购券2份");
		assertEquals("0.00", Store.text(server.store().find("cards", "card_id", "9004"), "balance"));
		assertEquals("32.00", balance());
	}

	@Test
	public void showsTheCodesAndOpensTheRefund() throws Exception {
		order("全国通兑观影券", "1");
		click("账户余额");
		click("确认支付 ￥45.0元");
		shows(TuanTickerDetailFragment.class);
		JsonObject pin = order().getAsJsonArray("pins").get(0).getAsJsonObject();
		text(Store.text(pin, "pin"));
		text("订单号:" + Store.text(order(), "out_trade_no"));
		text("全国通兑观影券");
		text("010-85591234");
		click("申请退款");
		assertEquals(Store.text(order(), "id"), shows(BackOrderFragment.class).getArguments().getString("order_id"));
	}

	/** Alipay answers cancelled and opens no bank page; the web pay type opens the bank page. Nothing is paid. */
	@Test
	public void thirdPartyPayStaysUnpaid() throws Exception {
		order("双人观影套餐", "2");
		row("支付宝");
		click("确认支付 ￥118.0元");
		smsCode(null);
		toast("支付失败");
		step(600);
		assertTrue(top() instanceof TuanOrderPayFragment);
		row("网银支付");
		click("确认支付 ￥118.0元");
		BankPayFragment bank = shows(BankPayFragment.class);
		String url = shadowOf((WebView) bank.getView().findViewById(R.id.bank_webview)).getLastLoadedUrl();
		assertTrue(url.contains("pay.html?") && url.contains("order_id=" + Store.text(order(), "id")));
		assertEquals("0", Store.text(order(), "status"));
		assertEquals("100.00", balance());
	}

	/** An emptied amount counts as the least one can buy: ＋ goes on from it, － stays at it. */
	@Test
	public void emptiedAmountCountsAsTheMinimum() throws Exception {
		deal("双人观影套餐", true);
		click("立即购买");
		shows(CheckTuanOrderFragment.class);
		type(R.id.tuan_num, "");
		click("＋");
		assertEquals("2", ((EditText) top().getView().findViewById(R.id.tuan_num)).getText().toString());
		text("118.0元");
		type(R.id.tuan_num, "");
		click("－");
		assertEquals("1", ((EditText) top().getView().findViewById(R.id.tuan_num)).getText().toString());
		text("59.0元");
	}

	/** The app stops the count at what is left in stock; a typed amount above it is refused by the server. */
	@Test
	public void refusesAnAmountAboveTheStock() throws Exception {
		deal("全国通兑观影券", true);
		click("立即购买");
		shows(CheckTuanOrderFragment.class);
		click("＋");
		click("＋");
		toast("{全国通兑观影券}最多只能购买2份");
		type(R.id.tuan_num, "3");
		type(R.id.et_phone, "13800000000");
		submit();
		until("the refusal", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && find(d.getWindow().getDecorView(), "库存不足，仅剩2份") != null;
			}
		});
		assertTrue(order() == null);
	}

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
}

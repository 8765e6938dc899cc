/*
 * Drives ticket buying end to end against the test server's JSON store, checking both the screens
 * and the store's records (orders, members, coupons, cards, plans). Most tests go through seatMap,
 * which opens the seat map of one fixed plan and records its id in planId; toCheck and toPay then
 * tap seats, pass SaleFragment and CheckOrderFragment, and stop on the pay screen. Each payment
 * test ends in ticket, which advances the clock in 600 ms steps while holding the store's lock
 * until the ticket page shows. The @After method clears the static pay flags that individual tests
 * switch on.
 */
package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralrilia.filmfly.base.dialog.OrderPayDialog;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.widget.seatview.SeatView;
import com.ralrilia.filmfly.film.activity.BankPayFragment;
import com.ralrilia.filmfly.film.activity.BuyTicketsFragment;
import com.ralrilia.filmfly.film.activity.CheckOrderFragment;
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailFragment;
import com.ralrilia.filmfly.film.activity.DialogBankPayFragment;
import com.ralrilia.filmfly.film.activity.MovieCardFragment;
import com.ralrilia.filmfly.film.activity.OrderPayFragment;
import com.ralrilia.filmfly.film.activity.QuanPayFragment;
import com.ralrilia.filmfly.film.activity.RedPayFragment;
import com.ralrilia.filmfly.film.activity.SaleFragment;
import com.ralrilia.filmfly.film.activity.TakeTickerFragment;
import com.ralrilia.filmfly.film.entity.Movie;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.TicketDetailFragment;
import com.ralrilia.filmfly.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.OrderApi;

/**
 * Buying tickets: the seat map and its rules, snacks, the order that holds its
 * seats, payment by the app's own means and through the third-party stand-ins, cancel, and ticket
 * issue.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderTest extends AppTest {

	/** The plan whose seat map seatMap opens. */
	private String planId;

	/**
	 * PayTask.setPaid and WXAPIFactory.setWXAppInstalled set static flags, so a test that turns
	 * them on would otherwise leave them on for the tests that run after it in the same JVM.
	 */
	@After
	public void unpaid() {
		PayTask.setPaid(false);
		WXAPIFactory.setWXAppInstalled(false);
	}

	/**
	 * A new user reaches the seat map through the cinema tab rather than through seatMap. Grid
	 * indices are 0-based (row, column), so grid (2,3) is 3排4座. Each seat costs 45: four seats
	 * show 180.0, and removing one chip leaves 135.0 = 3 × 45. A fifth seat is refused with a
	 * toast and its state stays "0".
	 */
	@Test
	public void seatMapShowsThePlanAndTakesAtMostFourSeats() throws Exception {
		firstRun("北京");
		shows(MainFragment.class).getView().findViewById(R.id.main_fragment_activities).performClick();
		pick("万达影城(CBD店)");
		shows(CinemaFilmDetailFragment.class);
		text("星际归途");
		click("购票");
		SeatView seats = loaded(shows(BuyTicketsFragment.class));
		text("万达影城(CBD店)");
		text("1号IMAX厅银幕");
		assertEquals("-2", seats.seatlist.get(0).get(0).getSeatState());
		assertEquals("1", seats.seatlist.get(3).get(5).getSeatState());
		tap(seats, 2, 3);
		tap(seats, 2, 4);
		tap(seats, 2, 5);
		tap(seats, 2, 6);
		text("3排4座 X");
		text("180.0");
		tap(seats, 2, 7);
		assertEquals("一次最多购买4张票,超过4张请分批购买", ShadowToast.getTextOfLatestToast());
		assertEquals("0", seats.seatlist.get(2).get(7).getSeatState());
		click("3排4座 X");
		assertEquals("0", seats.seatlist.get(2).get(3).getSeatState());
		text("135.0");
	}

	/**
	 * Picking only grid column 1 of row 2 would leave column 0 as a lone free seat, so the dialog
	 * refuses and the seat map stays on top. Adding column 0 closes the gap, and the map then
	 * moves on to SaleFragment.
	 */
	@Test
	public void seatLeavingASingleFreeSeatIsRefused() throws Exception {
		SeatView seats = seatMap(false);
		tap(seats, 2, 1);
		click("确认选座");
		until("the refusal", dialogSays("旁边不能留下单个位置"));
		assertTrue(top() instanceof BuyTicketsFragment);
		tap(seats, 2, 0);
		click("确认选座");
		shows(SaleFragment.class);
	}

	/**
	 * Two seats at 45 give 90; two taps on ＋ add 50.0元 of snacks, so the order totals 140.0. The
	 * server's order must record "140.00" and a food_amount of 2.
	 */
	@Test
	public void snacksGoIntoTheOrder() throws Exception {
		SeatView seats = seatMap(true);
		tap(seats, 2, 4);
		tap(seats, 2, 5);
		click("确认选座");
		shows(SaleFragment.class);
		click("＋");
		click("＋");
		click("购买");
		shows(CheckOrderFragment.class);
		text("50.0元");
		text("140.0元");
		((EditText) top().getView().findViewById(R.id.et_phone)).setText("13800000000");
		confirm();
		payScreen();
		JsonObject order = lastOrder();
		assertEquals("140.00", order.get("total_fee").getAsString());
		assertEquals("2", order.getAsJsonArray("foods").get(0).getAsJsonObject().get("food_amount").getAsString());
	}

	/**
	 * Every hall-1 plan is priced 35.1, so the order page for two seats must show exactly 70.2元.
	 */
	@Test
	public void aPriceWithOneDecimalAddsUpToTheCent() throws Exception {
		for (JsonObject plan : server.store().all("plans", "hall_id", "1")) {
			plan.addProperty("price", "35.1");
		}
		toCheck(false);
		text("70.2元");
	}

	/**
	 * Confirming creates an unpaid order (status "0") holding seats 3排5座 and 3排6座. The server's
	 * seat map already reports the first of these seats as state "1".
	 */
	@Test
	public void orderHoldsItsSeats() throws Exception {
		toPay(null);
		text("90.0元");
		JsonObject order = lastOrder();
		assertEquals("0", order.get("status").getAsString());
		assertEquals("[\"3排5座\",\"3排6座\"]", order.get("seats").toString());
		assertEquals("1", seatState(order, 0));
	}

	/**
	 * toCheck(false) leaves the user logged out, so the order page logs in by SMS. Tapping duanxin
	 * starts the 60s countdown, and the code comes from the store for the "login" purpose.
	 * Afterwards both the app config and the new order carry member 10001.
	 */
	@Test
	public void smsLogInOnTheOrderPageThenTheOrder() throws Exception {
		toCheck(false);
		View page = top().getView();
		((EditText) page.findViewById(R.id.et_phone)).setText("13800000000");
		step(600);
		page.findViewById(R.id.duanxin).performClick();
		text("60s");
		((EditText) page.findViewById(R.id.et_code)).setText(server.store().smsCode("13800000000", "login"));
		confirm();
		payScreen();
		assertEquals("10001", AppConfig.getAppConfig(activity).getFilmfly_id());
		assertEquals("10001", lastOrder().get("member_id").getAsString());
	}

	/**
	 * Picking 观影红包 twice leaves it unpicked, which the absent 8.0元 line confirms. The packet added
	 * by pin HB8001 takes 10.0 off the 90 order, so the balance pays 80: a balance of 100 ends at
	 * 20.00, and coupon 15 is marked used.
	 */
	@Test
	public void redPacketAddedByItsPinPaysPartOfTheOrder() throws Exception {
		toPay(null);
		click("红包");
		pick("观影红包");
		pick("观影红包");
		((EditText) shows(RedPayFragment.class).getView().findViewById(R.id.et_add)).setText("HB8001");
		click("添加");
		text("新人红包");
		click("确定");
		assertFalse(texts().toString(), texts().contains("红包  抵扣8.0元"));
		click("红包");
		pick("新人红包");
		click("确定");
		text("红包  抵扣10.0元");
		click("账户余额");
		ticket(top().getView().findViewById(R.id.bt_pay));
		assertEquals("20.00", server.store().member("10001").get("balance").getAsString());
		assertEquals("1", server.store().find("coupons", "id", "15").get("is_used").getAsString());
	}

	/**
	 * The voucher takes 40.0 off the 90 order and the balance pays 50, leaving 50.00 of 100; quan
	 * 21 is marked used.
	 */
	@Test
	public void voucherAddedOnThePickerPaysPartOfTheOrder() throws Exception {
		toPay(null);
		click("兑换券");
		View picker = shows(QuanPayFragment.class).getView();
		((EditText) picker.findViewById(R.id.et_add)).setText("Q20240001");
		((EditText) picker.findViewById(R.id.et_pwd)).setText("8866");
		click("添加");
		pick("2D通兑券");
		click("确定");
		text("兑换券  抵扣40.0元");
		click("账户余额");
		ticket(top().getView().findViewById(R.id.bt_pay));
		assertEquals("50.00", server.store().member("10001").get("balance").getAsString());
		assertEquals("1", server.store().find("quans", "id", "21").get("used").getAsString());
	}

	/**
	 * Card 9004 pays 50 points and ends at 0.00; the balance pays the other 40, leaving 60.00.
	 */
	@Test
	public void movieCardPaysWithTheBalanceForTheRest() throws Exception {
		toPay(null);
		click("影城卡");
		shows(MovieCardFragment.class);
		pick("卡号:8800100020003004");
		click("确定");
		text("观影通   抵扣50.0点");
		click("账户余额");
		ticket(top().getView().findViewById(R.id.bt_pay));
		assertEquals("0.00", server.store().find("cards", "card_id", "9004").get("balance").getAsString());
		assertEquals("60.00", server.store().member("10001").get("balance").getAsString());
	}

	/**
	 * edit_text switches the picker into edit mode; check_pay marks card …3004 and edit_btn marks
	 * card …3005, then merge_btn merges them. Card …3005 leaves the list and 9004 goes from 50 to
	 * 80.00, while the picker itself stays on top.
	 */
	@Test
	public void cardsMergedOnThePayScreensPickerStayListed() throws Exception {
		toPay(null);
		click("影城卡");
		final MovieCardFragment cards = shows(MovieCardFragment.class);
		step(600);
		cards.getView().findViewById(R.id.edit_text).performClick();
		row("卡号:8800100020003004").findViewById(R.id.check_pay).performClick();
		row("卡号:8800100020003005").findViewById(R.id.edit_btn).performClick();
		step(600);
		cards.getView().findViewById(R.id.merge_btn).performClick();
		until("the merged list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !texts().contains("卡号:8800100020003005");
			}
		});
		assertTrue(top() == cards);
		assertEquals("80.00", server.store().find("cards", "card_id", "9004").get("balance").getAsString());
	}

	/**
	 * The extra order holds seat planId-3-5 (plan-row-seat, 1-based), which is 3排5座, until 900 s
	 * from now. Confirming is then refused with no order added. Once its expires time lies in the
	 * past, the same confirm succeeds and the stale order gets status "7", the same status a
	 * cancel gives.
	 */
	@Test
	public void seatHeldByAnotherOrderIsRefusedUntilItsLockRunsOut() throws Exception {
		toCheck(true);
		String seat = planId + "-3-5";
		JsonObject other = new JsonObject();
		other.addProperty("id", "other");
		other.addProperty("status", "0");
		other.addProperty("plan_id", planId);
		other.add("seat_ids", new Gson().toJsonTree(new String[] {seat}));
		other.addProperty("expires", String.valueOf(System.currentTimeMillis() / 1000 + 900));
		server.store().list("orders").add(other);
		int orders = server.store().list("orders").size();
		confirm();
		until("the refusal", dialogSays("3排5座已被占用，请重新选座"));
		assertEquals(orders, server.store().list("orders").size());
		other.addProperty("expires", String.valueOf(System.currentTimeMillis() / 1000 - 1));
		confirm();
		shows(OrderPayFragment.class);
		assertEquals("7", other.get("status").getAsString());
	}

	/**
	 * Cancelling from the pay screen sets the order's status to "7" and returns its second seat to
	 * state "0" on the server's map.
	 */
	@Test
	public void cancelFreesTheSeats() throws Exception {
		toPay(null);
		JsonObject order = lastOrder();
		click("返回");
		until("the question", dialogSays("确认取消支付吗?"));
		dialogClick("确认");
		shows(MainFragment.class);
		assertEquals("7", order.get("status").getAsString());
		assertEquals("0", seatState(order, 1));
	}

	/**
	 * A balance of 100 pays the full 90, leaving 10.00.
	 */
	@Test
	public void twoSeatsPaidByBalanceGetTheirTickets() throws Exception {
		toPay(null);
		click("账户余额");
		ticket(top().getView().findViewById(R.id.bt_pay));
		assertEquals("10.00", server.store().member("10001").get("balance").getAsString());
	}

	/**
	 * Sending tickets to a different mobile makes the pay dialog ask for a code, which goes to the
	 * member's number (shown masked). A wrong code gives a toast, then pay() reopens the dialog,
	 * and the store's "pay" code for 13800000000 lets payment through.
	 */
	@Test
	public void ticketsForAnotherMobileNeedTheSmsCode() throws Exception {
		toPay("13912345678");
		click("账户余额");
		pay();
		OrderPayDialog dialog = (OrderPayDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.duanxin).performClick();
		until("the code's message", dialogSays("验证码已发送至138****0000"));
		((EditText) dialog.findViewById(R.id.etcode)).setText("000000");
		dialog.findViewById(R.id.bt_sure).performClick();
		until("the refusal", toast("验证码验证不通过,请重新验证"));
		pay();
		dialog = (OrderPayDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etcode)).setText(server.store().smsCode("13800000000", "pay"));
		ticket(dialog.findViewById(R.id.bt_sure));
	}

	/**
	 * The first pass leaves the bank page without paying, so the status check finds nothing and
	 * the pay screen returns. On the second pass the test plays both browser and bank: it fetches
	 * the page, posts the URL's query string to pay/confirm as the bank's notice, and hands the
	 * success page's HTML to the JavaScript bridge registered as local_obj, as the web view would.
	 */
	@Test
	public void bankNoticePaysTheOrder() throws Exception {
		toPay(null);
		pick("网银支付");
		pay();
		BankPayFragment bank = shows(BankPayFragment.class);
		WebView web = (WebView) bank.getView().findViewById(R.id.bank_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// not paid yet: the status check finds no payment
		click("返回");
		shows(DialogBankPayFragment.class);
		click("已完成支付");
		until("the status", toast("未获取到支付信息"));
		shows(OrderPayFragment.class);
		pay();
		bank = shows(BankPayFragment.class);
		web = (WebView) bank.getView().findViewById(R.id.bank_webview);
		// the page has nothing that pays; the bank's notice (this test's call) does, then the success page shows
		String page = http(url, null);
		assertTrue(page.contains("本页不能付款") && !page.contains("XMLHttpRequest") && !page.contains("<button"));
		assertTrue(http(server.baseUrl + "pay/confirm", url.substring(url.indexOf('?') + 1)).contains("\"ret_code\":\"0\""));
		String done = http(server.baseUrl + "static/paid.html", null);
		step(600);
		Object bridge = shadowOf(web).getJavascriptInterface("local_obj");
		Method showSource = bridge.getClass().getMethod("showSource", String.class);
		// setAccessible lets the reflective call go through even if the bridge class is not
		// public.
		showSource.setAccessible(true);
		showSource.invoke(bridge, done);
		shows(DialogBankPayFragment.class);
		ticket(text("已完成支付"));
	}

	// The bank page hands a BOC app link to that app only when it is installed (it is not), and
	// BestPay's web result leads to the status check.
	@Test
	public void bankPageBestPayResultGoesToTheStatusCheck() throws Exception {
		// The mbspay link is consumed (shouldOverrideUrlLoading returns true) yet no activity
		// starts. The BestPay return URL leads to the status dialog, whose check finds no payment.
		toPay(null);
		pick("网银支付");
		pay();
		BankPayFragment bank = shows(BankPayFragment.class);
		WebView web = (WebView) bank.getView().findViewById(R.id.bank_webview);
		shadowOf(activity).clearNextStartedActivities();
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mbspay:pay?order=1"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		step(600);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"https://capi.bestpay.com.cn/pay/return?resultCode=0000&result=ok");
		shows(DialogBankPayFragment.class);
		click("已完成支付");
		until("the status", toast("未获取到支付信息"));
	}

	/**
	 * While PayTask is unpaid, the answer is 支付失败 and the order stays "0". Once PayTask is paid,
	 * the take-ticket page shows; OrderApi.settle then marks the order paid on the server so
	 * ticket can find it issued.
	 */
	@Test
	public void alipayStaysUnpaidUntilATestPays() throws Exception {
		toPay(null);
		pay();
		until("the answer", toast("支付失败"));
		assertEquals("0", lastOrder().get("status").getAsString());
		PayTask.setPaid(true);
		step(600);
		pay();
		shows(TakeTickerFragment.class);
		text("万达影城(CBD店) 1号IMAX厅");
		OrderApi.settle(server.store(), lastOrder().get("id").getAsString());
		ticket(null);
	}

	/**
	 * Without WeChat installed, the app refuses with a toast. Once installed, paying leaves the
	 * order at "0" until an answer arrives. errCode -2 keeps the pay screen with a failure toast,
	 * and errCode 0 plus settle leads on to the tickets.
	 */
	@Test
	public void wechatAnswerReachesThePayScreen() throws Exception {
		toPay(null);
		pick("微信支付");
		pay();
		until("the refusal", toast("当前版本不支持支付功能"));
		WXAPIFactory.setWXAppInstalled(true);
		step(600);
		pay();
		step(600);
		assertEquals("0", lastOrder().get("status").getAsString());
		answerWechat(-2);
		until("the failure", toast("支付失败"));
		assertTrue(top() instanceof OrderPayFragment);
		answerWechat(0);
		OrderApi.settle(server.store(), lastOrder().get("id").getAsString());
		ticket(null);
	}

	/**
	 * UnionPay shows no new screen; its answer arrives through onActivityResult with request code
	 * 10 and pay_result "success".
	 */
	@Test
	public void unionPayStartsNothingAndItsAnswerLeadsToTickets() throws Exception {
		toPay(null);
		pick("云闪付");
		pay();
		step(600);
		assertTrue(top() instanceof OrderPayFragment);
		assertEquals("0", lastOrder().get("status").getAsString());
		shadowOf(activity).callOnActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		OrderApi.settle(server.store(), lastOrder().get("id").getAsString());
		ticket(null);
	}

	/**
	 * A returning user (logged in when login is set) on the seat map of tomorrow's 10:30 IMAX plan of
	 * movie 1, opened as a showtime row opens it.
	 */
	private SeatView seatMap(boolean login) throws Exception {
		// Tomorrow is now plus 86400000 ms, formatted in the default time zone. The loop keeps the
		// last hall-1 plan dated tomorrow at 10:30. The Movie is parsed from the store's JSON, and
		// the 600 ms step clears the app's 500 ms guard against a quick repeated screen start.
		returning();
		if (login) {
			login("13800000000", "123456");
		}
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		for (JsonObject plan : server.store().all("plans", "hall_id", "1")) {
			if (tomorrow.equals(plan.get("date").getAsString()) && "10:30".equals(plan.get("time").getAsString())) {
				planId = plan.get("plan_id").getAsString();
			}
		}
		Movie movie = new Gson().fromJson(server.store().find("movies", "movie_id", "1"), Movie.class);
		step(600);
		((BaseFragment) top()).startFragment(BuyTicketsFragment.newInstance(planId, movie));
		return loaded(shows(BuyTicketsFragment.class));
	}

	/**
	 * Waits for both the seat list and a non-zero width, because tap needs seat rectangles from a
	 * laid-out view.
	 */
	private SeatView loaded(BuyTicketsFragment page) throws Exception {
		final SeatView seats = (SeatView) page.getView().findViewById(R.id.seatview);
		until("the seat map", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return seats.seatlist != null && seats.getWidth() > 0;
			}
		});
		return seats;
	}

	/** A finger's tap on the seat at grid row and column (0-based), where the SeatView draws it now. */
	private void tap(SeatView seats, int row, int col) {
		// seatRectFor takes the column before the row, the reverse of this method's parameters.
		Rect r = seats.seatRectFor(seats, col, row);
		long t = SystemClock.uptimeMillis();
		seats.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		seats.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		step(500);
	}

	/** Seats 5 and 6 of row 3, no snacks, tickets to mobile (the member's own when null): the pay screen. */
	private OrderPayFragment toPay(String mobile) throws Exception {
		// Always logs in, then confirms with the member's own mobile unless another one is given.
		toCheck(true);
		((EditText) top().getView().findViewById(R.id.et_phone)).setText(mobile == null ? "13800000000" : mobile);
		confirm();
		return payScreen();
	}

	/** Seats 5 and 6 of row 3 chosen, no snacks: the order page. */
	private void toCheck(boolean login) throws Exception {
		SeatView seats = seatMap(login);
		tap(seats, 2, 4);
		tap(seats, 2, 5);
		click("确认选座");
		shows(SaleFragment.class);
		click("购买");
		shows(CheckOrderFragment.class);
	}

	/**
	 * The pay options have loaded once tv_paymoney shows an amount.
	 */
	private OrderPayFragment payScreen() throws Exception {
		final OrderPayFragment pay = shows(OrderPayFragment.class);
		until("the pay options", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) pay.getView().findViewById(R.id.tv_paymoney)).getText().length() > 0;
			}
		});
		return pay;
	}

	private void confirm() {
		step(600);
		// The click must report a listener; otherwise the test fails here rather than waiting
		// later.
		assertTrue(top().getView().findViewById(R.id.btn_sure_check).performClick());
		step(100);
	}

	private void pay() {
		step(600);
		top().getView().findViewById(R.id.bt_pay).performClick();
		step(100);
	}

	/** Picks the pay row that shows this title. */
	private void pick(String title) throws Exception {
		View row = row(title);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		// The row's position is passed as the item id too.
		list.performItemClick(row, position, position);
	}

	/** The list row that shows this title. */
	private View row(String title) throws Exception {
		View row = text(title);
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	/**
	 * The ticket page with its pickup code, once the order's tickets are issued after a tap on trigger
	 * (if any). The app drops a screen's start within 500 ms of the last one; so that the clock moves as
	 * a phone's network answers, the server answers only between steps of 600 ms (it works holding the
	 * store's lock).
	 */
	private void ticket(View trigger) throws Exception {
		if (trigger != null) {
			synchronized (server.store()) {
				step(600);
				trigger.performClick();
			}
		}
		// The deadline is 20 s of wall time. Each round steps the clock under the store's lock,
		// then sleeps 50 ms outside it so the server thread can answer. Status "5" and the pickup
		// pin mark the issued tickets.
		long end = System.currentTimeMillis() + 20000;
		while (!(top() instanceof TicketDetailFragment)) {
			assertTrue("no ticket page; screen: " + texts(), System.currentTimeMillis() < end);
			synchronized (server.store()) {
				step(600);
			}
			Thread.sleep(50);
		}
		JsonObject order = lastOrder();
		assertEquals("5", order.get("status").getAsString());
		text("取票码 " + order.get("ticket_pin").getAsString());
	}

	private void answerWechat(int code) {
		// An empty anonymous subclass yields a response carrying only errCode. A fresh
		// WXPayEntryActivity receives it through onResp, as the SDK would deliver it.
		BaseResp resp = new BaseResp() {
		};
		resp.errCode = code;
		Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(resp);
	}

	private JsonObject lastOrder() {
		JsonArray orders = server.store().list("orders");
		// The order appended most recently, which is the one the last confirm created.
		return orders.get(orders.size() - 1).getAsJsonObject();
	}

	/** The seat map state that the server gives now for seat i of an order. */
	private String seatState(JsonObject order, int i) {
		// A seat id reads plan-row-seat with a 1-based row and seat, so planId-3-5 is read at
		// index [2][4] of the map from OrderApi.seats.
		String[] id = order.getAsJsonArray("seat_ids").get(i).getAsString().split("-");
		JsonObject plan = server.store().find("plans", "plan_id", id[0]);
		return (String) OrderApi.seats(server.store(), plan).get(Integer.parseInt(id[1]) - 1)
				.get(Integer.parseInt(id[2]) - 1).get("SeatState");
	}

	private void dialogClick(String text) {
		View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertTrue(v.performClick());
		step(100);
	}

	private static Callable<Boolean> dialogSays(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// True only while the latest dialog is showing and some view in it has exactly
				// this text.
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
						&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
			}
		};
	}

	private static View find(View v, String text) {
		// Searches depth-first and returns the first match in child order; contentEquals compares
		// the text whatever CharSequence type holds it.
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

	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Exact match against the latest toast's text only, so an earlier toast with the
				// same words does not count.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** What a browser does with a URL: GET it, or POST the form body. */
	private static String http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// With a form, the request is sent as a URL-encoded POST; without one, it stays a GET. The
		// reply is read to the end and decoded as UTF-8.
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			bytes.write(b);
		}
		return bytes.toString("UTF-8");
	}
}

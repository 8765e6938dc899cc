package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.BackOrderFragment;
import com.ralrilia.filmfly.my.activity.BackTicketingFragment;
import com.ralrilia.filmfly.my.activity.CareMainFragment;
import com.ralrilia.filmfly.my.activity.CinemaFavedFragment;
import com.ralrilia.filmfly.my.activity.CompletedFragment;
import com.ralrilia.filmfly.my.activity.MessageCenterFragment;
import com.ralrilia.filmfly.my.activity.MessageInfoFragment;
import com.ralrilia.filmfly.my.activity.MyCommentFragment;
import com.ralrilia.filmfly.my.activity.MyOrderFragment;
import com.ralrilia.filmfly.my.activity.MyRedFragment;
import com.ralrilia.filmfly.my.activity.NoConsumptionFragment;
import com.ralrilia.filmfly.my.activity.PendingPayFragment;
import com.ralrilia.filmfly.my.activity.TicketDetailFragment;
import com.ralrilia.filmfly.my.activity.TuanTickerDetailFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/**
 * My orders and refunds, messages, want-to-see and watched movies, favourite cinemas and
 * my reviews, on the orders, messages and lists seeded for member 10001.
 */
public class MineTest extends AppTest {

	/** A returning user logs in as member 10001 and opens this entry of the "my" tab. */
	private void openMy(String entry) throws Exception {
		returning();
		login("13800000000", "123456");
		shows(MainFragment.class);
		activity.findViewById(R.id.main_fragment_my).performClick();
		click(entry);
	}

	/** A paid group-buy order of member 10001 with two codes, kept as TuanApi keeps them (no deal order is seeded). */
	private void dealOrder() {
		server.store().list("orders").add(JsonParser.parseString("{'id': 'T0903', 'gtype': '1', 'status': '1', "
				+ "'member_id': '10001', 'tuan_id': '5', 'cinema_id': '1', 'amount': '2', 'total_fee': '118.00', "
				+ "'title': '双人观影套餐', 'intro': '团购券2份', 'logo': '', 'expired_txt': '有效期至2030-12-31', "
				+ "'out_trade_no': 'TG903', 'created': '1714528800', 'pay_balance_fee': '118.00', 'pins': ["
				+ "{'id': '31', 'pin': '8812 3344', 'st': '1', 'status_txt': '未消费', 't': ''}, "
				+ "{'id': '32', 'pin': '8812 5566', 'st': '1', 'status_txt': '未消费', 't': ''}]}"));
	}

	private JsonObject order(String id) {
		return server.store().find("orders", "id", id);
	}

	private String balance() {
		return Store.text(server.store().member("10001"), "balance");
	}

	/** Opens a screen from the one on top, as the app's own opener would. */
	private void open(BaseFragment fragment) {
		step(600);
		((BaseFragment) top()).startFragment(fragment);
		step(100);
	}

	/** Taps the row of a list (refund ways, reasons, codes) that shows this text. */
	private void pick(String text) throws Exception {
		View v = text(text);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		list.performItemClick(v, list.getPositionForView(v), 0);
		step(100);
	}

	/** Clicks the button of the shown confirm dialog that holds this text. */
	private void confirm(String text) {
		ArrayList<View> found = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (text.contentEquals(((TextView) v).getText())) {
				v.performClick();
			}
		}
		step(100);
	}

	/** The refund form's 申请退款 button (the screen's title says the same). */
	private void apply() {
		tap(R.id.bt_backticket);
	}

	private void toastSays(final String text) throws Exception {
		until("a toast saying " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		ShadowToast.reset();
	}

	// The orders, newest first: a group-buy, the unpaid ticket with its pay countdown, paid tickets with seats.
	@Test
	public void myOrdersWithCountdown() throws Exception {
		dealOrder();
		openMy("我的订单");
		shows(MyOrderFragment.class);
		text("1号IMAX厅 6排5座");
		text("付款");
		text("1号IMAX厅 5排8座|5排9座");
		text("双人观影套餐");
		assertTrue(texts().toString(), texts().indexOf("双人观影套餐") < texts().indexOf("1号IMAX厅 6排5座"));
		assertTrue(texts().indexOf("1号IMAX厅 6排5座") < texts().indexOf("1号IMAX厅 5排8座|5排9座"));
		assertTrue(texts().toString(), texts().toString().matches(".*剩余付款时间：(10|9)分\\d\\d秒.*"));
		scrollOrders();
		text("已退款>");
	}

	// An unpaid order whose time runs out shows 已超时; the other unpaid order's countdown goes on, and its
	// pay button works in the expired order's row.
	@Test
	public void anExpiredCountdownLeavesTheOthersRunning() throws Exception {
		JsonObject soon = order("2024050100004").deepCopy();
		soon.addProperty("id", "2024050100009");
		soon.addProperty("order_no", "2024050100009");
		soon.add("seats", JsonParser.parseString("['7排1座']"));
		returning();
		login("13800000000", "123456");
		shows(MainFragment.class);
		activity.findViewById(R.id.main_fragment_my).performClick();
		soon.addProperty("expires", String.valueOf(System.currentTimeMillis() / 1000 + 3));
		server.store().list("orders").add(soon);
		click("我的订单");
		text("1号IMAX厅 7排1座");
		until("one countdown to run out", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts().contains("已超时") && countdowns().size() == 1;
			}
		});
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			step(100);
			Thread.sleep(50);
		}
		final List<String> running = countdowns();
		until("the other countdown to go on", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !countdowns().equals(running);
			}
		});
		order("2024050100009").addProperty("deleted", "1");
		pullDown((PullToRefreshListView) top().getView().findViewById(R.id.lv_order));
		until("the expired order to leave the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !texts().contains("1号IMAX厅 7排1座");
			}
		});
		assertTrue(row("1号IMAX厅 6排5座").findViewById(R.id.bt_do).isEnabled());
	}

	// A refreshed list that shows a new unpaid order in another's row counts down the new order's own time.
	@Test
	public void refreshedOrdersKeepTheirOwnCountdowns() throws Exception {
		openMy("我的订单");
		text("1号IMAX厅 6排5座");
		JsonObject soon = order("2024050100004").deepCopy();
		soon.addProperty("id", "2024050100009");
		soon.addProperty("order_no", "2024050100009");
		soon.add("seats", JsonParser.parseString("['7排1座']"));
		soon.addProperty("expires", String.valueOf(System.currentTimeMillis() / 1000 + 200));
		server.store().list("orders").add(soon);
		pullDown((PullToRefreshListView) top().getView().findViewById(R.id.lv_order));
		text("1号IMAX厅 7排1座");
		long end = System.currentTimeMillis() + 2500;
		while (System.currentTimeMillis() < end) {
			step(100);
			Thread.sleep(50);
		}
		assertTrue(countdowns().toString(), countdowns().toString().contains("剩余付款时间：3分"));
	}

	// A row that a refresh hands to another order shows only that order: a deal gets its own state and none of
	// the ticket's foods, count or pay button; a ticket none of the deal's intro; a plain state opens no refund.
	@Test
	public void refreshedRowsShowOnlyTheirOwnOrder() throws Exception {
		order("2024050100004").add("foods", JsonParser.parseString("[{'food_title': '爆米花', 'food_amount': '1', 'food_price': '20.00'}]"));
		openMy("我的订单");
		text("爆米花 X 1   ");
		PullToRefreshListView list = (PullToRefreshListView) top().getView().findViewById(R.id.lv_order);
		dealOrder();
		pullDown(list);
		View deal = row("双人观影套餐");
		ArrayList<View> found = new ArrayList<View>();
		for (String text : new String[] {"购买成功", "爆米花", "1张", "付款"}) {
			found.clear();
			deal.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			assertEquals(text, text.equals("购买成功") ? 1 : 0, visible(found));
		}
		View state = row("2号厅 4排6座").findViewById(R.id.tv_state);
		while (!state.isClickable()) {
			state = (View) state.getParent();
		}
		step(600);
		state.performClick();
		shows(TicketDetailFragment.class);
		step(600);
		activity.onBackPressed();
		shows(MyOrderFragment.class);
		order("T0903").addProperty("deleted", "1");
		pullDown(list);
		until("the deal to leave the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !texts().contains("双人观影套餐");
			}
		});
		assertFalse(texts().contains("团购券2份"));
	}

	/** The order row that shows this text. */
	private View row(String text) throws Exception {
		View row = text(text);
		while (row.getId() != R.id.ll) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** How many of these views show on screen. */
	private static int visible(List<View> views) {
		int n = 0;
		for (View v : views) {
			while (v.getVisibility() == View.VISIBLE && v.getParent() instanceof View) {
				v = (View) v.getParent();
			}
			n += v.getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return n;
	}

	/** The pay countdowns the order list shows. */
	private List<String> countdowns() {
		List<String> found = new ArrayList<String>();
		for (String text : texts()) {
			if (text.startsWith("剩余付款时间：")) {
				found.add(text);
			}
		}
		return found;
	}

	/** Scrolls the order list to its last row, as a user's swipe does. */
	private void scrollOrders() throws Exception {
		text("1号IMAX厅 6排5座");
		((PullToRefreshListView) top().getView().findViewById(R.id.lv_order)).getRefreshableView().setSelection(5);
		step(100);
	}

	// A refunded order is deleted after the confirm; it leaves the list and the server's list.
	@Test
	public void deleteRefundedOrder() throws Exception {
		openMy("我的订单");
		scrollOrders();
		step(600);
		row("2号厅 3排5座").findViewById(R.id.iv_delete).performClick();
		confirm("确认");
		toastSays("删除成功");
		assertFalse(texts().contains("2号厅 3排5座"));
		assertEquals("1", Store.text(order("2024050100001"), "deleted"));
	}

	/** The order list, then the refund form of an order opened from it, as its ticket page's 申请退票 opens it. */
	private void refundForm(String orderId, int type) throws Exception {
		openMy("我的订单");
		text("1号IMAX厅 6排5座");
		open(BackOrderFragment.newInstance(orderId, type));
		shows(BackOrderFragment.class);
	}

	/** Taps the view with this id on the screen on top after a user's pause. */
	private void tap(int id) {
		step(600);
		top().getView().findViewById(id).performClick();
		step(100);
	}

	// A deal order whose session the server will not renew ends its loading.
	@Test
	public void dealOrderLoadingEndsWhenTheRenewalIsRefused() throws Exception {
		dealOrder();
		openMy("我的订单");
		text("双人观影套餐");
		server.store().sessions.clear();
		refuseRenewals();
		click("双人观影套餐");
		final TuanTickerDetailFragment detail = shows(TuanTickerDetailFragment.class);
		until("the loading to end", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.getView().findViewById(R.id.base_fragment_loadingView).getVisibility() == View.GONE;
			}
		});
	}

	// A ticket row opens the ticket with its pick-up code, seats, mobile and the refund button.
	@Test
	public void ticketDetailWithPickupCode() throws Exception {
		openMy("我的订单");
		click("1号IMAX厅 5排8座|5排9座");
		shows(TicketDetailFragment.class);
		text("取票码 720931");
		text("1号IMAX厅 5排8座|5排9座");
		text("手机号：13800000000");
		text("申请退票");
	}

	// A ticket paid by card and balance is refunded by way of the card from its ticket page: the
	// card gets its part back, the balance the rest; a message tells of it, the progress shows.
	@Test
	public void refundTicketToCard() throws Exception {
		openMy("我的订单");
		click("1号IMAX厅 5排8座|5排9座");
		click("申请退票");
		shows(BackOrderFragment.class);
		text("90.00元");
		pick("退回影城卡");
		pick("行程有变");
		apply();
		confirm("确定");
		toastSays("退款申请成功");
		shows(BackTicketingFragment.class);
		text("退款成功");
		assertEquals("80.00", Store.text(server.store().find("cards", "card_id", "9004"), "balance"));
		assertEquals("160.00", balance());
		assertEquals("4", Store.text(order("2024050100003"), "status"));
		assertEquals("退款成功", Store.text(server.store().find("messages", "id", "3"), "title"));
	}

	// With pin_id: one code of a group-buy (the first, chosen already) is refunded to the balance and the
	// user is back on the order list; the other code stays usable.
	@Test
	public void refundOneGroupBuyCode() throws Exception {
		dealOrder();
		openMy("我的订单");
		click("双人观影套餐");
		shows(TuanTickerDetailFragment.class);
		text("8812 3344");
		tap(R.id.bt_back_order);
		shows(BackOrderFragment.class);
		text("8812 3344");
		pick("退回账户余额");
		pick("买错场次");
		apply();
		confirm("确定");
		toastSays("退款申请成功");
		shows(MyOrderFragment.class);
		assertEquals("159.00", balance());
		assertEquals("4", Store.text(order("T0903").getAsJsonArray("pins").get(0).getAsJsonObject(), "st"));
		assertEquals("1", Store.text(order("T0903"), "status"));
	}

	// The harmless mistake: a refund asked for with no reason chosen is stopped before it is sent; with
	// a reason, a ticket paid wholly on the bank page comes back whole to the balance.
	@Test
	public void refundWithoutReason() throws Exception {
		JsonObject paidOnTheBankPage = new JsonObject();
		paidOnTheBankPage.addProperty("third", "9000");
		order("2024050100003").add("pay_plan", paidOnTheBankPage);
		refundForm("2024050100003", 0);
		pick("退回账户余额");
		apply();
		toastSays("请选择退还原因!");
		assertEquals("5", Store.text(order("2024050100003"), "status"));
		assertEquals("100.00", balance());
		pick("其他原因");
		apply();
		confirm("确定");
		toastSays("退款申请成功");
		assertEquals("190.00", balance());
	}

	// What cannot be refunded: a show already begun, an unpaid order, an order refunded once.
	@Test
	public void refundRefusedAfterShowUnpaidOrTwice() throws Exception {
		refundForm("2024050100002", 0);
		toastSays("开场前2小时内不能退票");
		open(BackOrderFragment.newInstance("2024050100004", 0));
		toastSays("只有已支付的订单可以退款");
		open(BackOrderFragment.newInstance("2024050100001", 0));
		toastSays("该订单已退款");
		assertEquals("100.00", balance());
	}

	// The refunded order's state in the list opens its refund progress.
	@Test
	public void refundProgressFromTheList() throws Exception {
		openMy("我的订单");
		scrollOrders();
		click("已退款>");
		shows(BackTicketingFragment.class);
		text("退款成功");
		text("退回账户余额");
		text("退款到账");
		text("35.00元");
	}

	// The order status tabs (nothing in the app opens them) show their empty states.
	@Test
	public void orderStatusTabs() throws Exception {
		openMy("我的订单");
		text("1号IMAX厅 6排5座");
		open(new PendingPayFragment());
		text("您还没有待付款的订单");
		open(new CompletedFragment());
		text("您还没有已完成的订单");
		open(new NoConsumptionFragment());
		shows(NoConsumptionFragment.class);
		text("暂无数据");
	}

	// The inbox lists the messages newest first, marked new the first time only.
	@Test
	public void inboxMarksNewOnce() throws Exception {
		openMy("消息中心");
		shows(MessageCenterFragment.class);
		text("新人红包已到账");
		text("欢迎来到FilmFly");
		assertTrue(texts().indexOf("新人红包已到账") < texts().indexOf("欢迎来到FilmFly"));
		text("新");
		click("返回");
		click("消息中心");
		text("新人红包已到账");
		assertFalse(texts().contains("新"));
	}

	// A message opens with its text; 去看看 leads where it points (the red packets).
	@Test
	public void readMessageAndGo() throws Exception {
		openMy("消息中心");
		click("新人红包已到账");
		shows(MessageInfoFragment.class);
		text("10元新人红包已放入您的账户，满30元可用。");
		click("去看看");
		shows(MyRedFragment.class);
	}

	// The movies the member wants to see.
	@Test
	public void wantToSee() throws Exception {
		openMy("我的关注");
		shows(CareMainFragment.class);
		text("星际归途");
		text("极速追踪");
		assertFalse(texts().contains("海上灯塔"));
	}

	// The watched tab: the movie of a past ticket, with the member's own rating; not a ticket
	// still to come nor a refunded one.
	@Test
	public void watchedMovies() throws Exception {
		openMy("我的关注");
		text("极速追踪");
		click("看过的电影");
		text("熊猫大冒险");
		text("我的评分: ");
		text("8分");
		assertFalse(texts().contains("星际归途"));
		assertFalse(texts().contains("长安夜行"));
	}

	// The favourite cinemas with their lowest price.
	@Test
	public void favouriteCinemas() throws Exception {
		openMy("收藏的影院");
		shows(CinemaFavedFragment.class);
		text("万达影城(CBD店)");
		text("万达影城(陆家嘴店)");
		text("30");
		assertFalse(texts().contains("星美影城(中关村店)"));
	}

	// The member's own reviews with their movie.
	@Test
	public void myReviews() throws Exception {
		openMy("我的影评");
		shows(MyCommentFragment.class);
		text("画面可爱，小朋友看得很开心。");
		text("熊猫大冒险");
		text("8分");
	}
}

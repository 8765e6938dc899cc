package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;

import com.google.gson.JsonObject;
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

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/**
 * Issue 14: my orders and refunds, messages, want-to-see and watched movies, favourite cinemas and
 * my reviews (jobs J84-J95), on the orders, messages and lists seeded for member 10001.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest extends AppTest {

	/** A returning user (past the first-start guide) logs in as member 10001 and opens this entry of the "my" tab. */
	private void openMy(String entry) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("laucher", Context.MODE_PRIVATE).edit()
				.putBoolean("first_laucher", true).commit();
		launch(null, null);
		shows(MainFragment.class);
		login("13800000000", "123456");
		shows(MainFragment.class);
		activity.findViewById(R.id.main_fragment_my).performClick();
		click(entry);
	}

	private JsonObject order(String id) {
		return server.store().find("orders", "id", id);
	}

	private String balance() {
		return Store.text(server.store().member("10001"), "balance");
	}

	/** Opens a screen from the one on top, as the job's own opener would. */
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

	private void toastSays(final String text) throws Exception {
		until("a toast saying " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		ShadowToast.reset();
	}

	// J84: the orders, newest first: the unpaid one with its pay countdown, tickets with seats, the group-buy.
	@Test
	public void myOrdersWithCountdown() throws Exception {
		openMy("我的订单");
		shows(MyOrderFragment.class);
		text("1号IMAX厅 6排5座");
		text("付款");
		text("1号IMAX厅 5排8座|5排9座");
		text("双人观影套餐");
		scrollOrders();
		text("已退款>");
		assertTrue(texts().toString(), texts().indexOf("1号IMAX厅 6排5座") < texts().indexOf("双人观影套餐"));
		assertTrue(texts().toString().contains("剩余付款时间：9分"));
		screenshot("orders");
	}

	/** Scrolls the order list to its last row, as a user's swipe does. */
	private void scrollOrders() throws Exception {
		text("1号IMAX厅 6排5座");
		((PullToRefreshListView) top().getView().findViewById(R.id.lv_order)).getRefreshableView().setSelection(5);
		step(100);
	}

	// J85: a refunded order is deleted after the confirm; it leaves the list and the server's list.
	@Test
	public void deleteRefundedOrder() throws Exception {
		openMy("我的订单");
		scrollOrders();
		View row = text("2号厅 3排5座");
		while (row.getId() != R.id.ll) {
			row = (View) row.getParent();
		}
		step(600);
		row.findViewById(R.id.iv_delete).performClick();
		confirm("确认");
		toastSays("删除成功");
		assertFalse(texts().contains("2号厅 3排5座"));
		assertEquals("1", Store.text(order("2024050100001"), "deleted"));
	}
}

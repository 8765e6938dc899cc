package com.ralrilia.filmfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;


import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.AddQuanFragment;
import com.ralrilia.filmfly.my.activity.AddRedFragment;
import com.ralrilia.filmfly.my.activity.MipcaActivityCapture;
import com.ralrilia.filmfly.my.activity.MyQuanFragment;
import com.ralrilia.filmfly.my.activity.MyRedFragment;
import com.ralrilia.filmfly.my.activity.Unavailable;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/**
 * The member's vouchers and red packets, redeeming codes (typed or scanned) and the
 * expired vouchers, from the "my" tab and the "coupon" deep link.
 */
public class CouponsTest extends AppTest {

	/**
	 * A start from the launcher by a user who has been through the first-start guide (it stores
	 * first_laucher), logged in as the seeded member, then this entry of the "my" tab.
	 */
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

	/** Types into the edit text of the screen on top. */
	private void type(int id, String text) {
		((EditText) top().getView().findViewById(id)).setText(text);
	}

	/** The member who owns the voucher or red packet with this code ("" while nobody has redeemed it). */
	private String owner(String kind, String key, String code) {
		return Store.text(server.store().find(kind, key, code), "member_id");
	}

	/** Waits for the newest dialog to show a text holding this one. */
	private void dialogSays(final String text) throws Exception {
		until("a dialog saying " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				ArrayList<View> found = new ArrayList<View>();
				if (d != null && d.isShowing()) {
					d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
				}
				return !found.isEmpty();
			}
		});
	}

	private void toastSays(final String text) throws Exception {
		until("a toast saying " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	// The member's usable vouchers with their codes, and the link to the others.
	@Test
	public void myVouchersListsTheUsableOnes() throws Exception {
		openMy("兑换券");
		shows(MyQuanFragment.class);
		text("3D通兑券");
		text("券号 Q20240004");
		text("查看不可用的券");
		assertFalse(texts().contains("早场通兑券"));
	}

	// The expired voucher is listed apart, greyed.
	@Test
	public void expiredVouchersListedApart() throws Exception {
		openMy("兑换券");
		text("3D通兑券");
		click("查看不可用的券");
		shows(Unavailable.class);
		text("早场通兑券");
		assertFalse(texts().contains("3D通兑券"));
	}

	// A pull-up on the expired vouchers adds the next page; one that finds no server ends its
	// spinner.
	@Test
	public void expiredVouchersPageByPullUp() throws Exception {
		for (int i = 60; i < 70; i++) {
			JsonObject voucher = server.store().find("quans", "id", "25").deepCopy();
			voucher.addProperty("id", String.valueOf(i));
			voucher.addProperty("code", "Q202300" + i);
			voucher.addProperty("title", "过期券" + i);
			server.store().list("quans").add(voucher);
		}
		openMy("兑换券");
		click("查看不可用的券");
		shows(Unavailable.class);
		text("早场通兑券");
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) top().getView().findViewById(R.id.unavailable_listview);
		pullUp(list);
		scrollsTo(list, "过期券69");
		server.stop();
		pullUp(list);
		refreshEnds(list);
	}

	// A code and its password redeem the voucher; the list reloads with it.
	@Test
	public void redeemVoucherWithCodeAndPassword() throws Exception {
		openMy("兑换券");
		text("3D通兑券");
		click("＋添加兑换券");
		shows(AddQuanFragment.class);
		type(R.id.et_card, "Q20240001");
		type(R.id.et_password, "8866");
		click("添加");
		shows(MyQuanFragment.class);
		text("2D通兑券");
		assertEquals("10001", owner("quans", "code", "Q20240001"));
	}

	// The scan screen reads a QR code from a frame and hands it back into the redeem form.
	@Test
	public void scannedCodeFillsTheRedeemForm() throws Exception {
		openMy("兑换券");
		text("3D通兑券");
		click("＋添加兑换券");
		AddQuanFragment add = shows(AddQuanFragment.class);
		add.getView().findViewById(R.id.add_zxing).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup().get();
		assertTrue(capture.handleFrame(qr("Q20240002")));
		assertEquals(100, shadowOf(capture).getResultCode());
		shadowOf(activity).receiveResult(scan.intent, 100, shadowOf(capture).getResultIntent());
		step(100);
		assertEquals("Q20240002", ((EditText) add.getView().findViewById(R.id.et_card)).getText().toString());
		type(R.id.et_password, "5522");
		click("添加");
		shows(MyQuanFragment.class);
		text("星际归途专享券");
	}

	/** A QR code of text, black on white, as a camera frame. */
	private static Bitmap qr(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		int[] pixels = new int[m.getWidth() * m.getHeight()];
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		return Bitmap.createBitmap(pixels, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
	}

	// The voucher form's mistakes: no code, a wrong password, a code redeemed already.
	@Test
	public void voucherCodeEmptyWrongOrUsedTwice() throws Exception {
		openMy("兑换券");
		text("3D通兑券");
		click("＋添加兑换券");
		shows(AddQuanFragment.class);
		click("添加");
		dialogSays("请输入兑换券码");
		ShadowDialog.getLatestDialog().dismiss();
		type(R.id.et_card, "Q20240003");
		type(R.id.et_password, "0000");
		click("添加");
		dialogSays("兑换码或密码错误");
		assertEquals("", owner("quans", "code", "Q20240003"));
		ShadowDialog.getLatestDialog().dismiss();
		type(R.id.et_card, "Q20240004");
		type(R.id.et_password, "3344");
		click("添加");
		dialogSays("该兑换码已被使用");
		assertTrue(top() instanceof AddQuanFragment);
	}

	// A logged-in member opens the "coupon" deep link: the usable red packets with their
	// condition; the expired one is left out.
	@Test
	public void myRedPacketsFromTheDeepLink() throws Exception {
		openMy("红包");
		shows(MyRedFragment.class);
		activity.finish();
		step(500);
		launch("coupon", null);
		shows(MyRedFragment.class);
		text("观影红包");
		text("满20元可用");
		assertFalse(texts().contains("春节红包"));
	}

	// A red packet code is redeemed; the list reloads with it.
	@Test
	public void redeemRedPacket() throws Exception {
		openMy("红包");
		text("观影红包");
		click("＋添加红包");
		shows(AddRedFragment.class);
		type(R.id.et_card, "HB8001");
		click("添加");
		shows(MyRedFragment.class);
		text("新人红包");
		assertEquals("10001", owner("coupons", "pin", "HB8001"));
	}

	// The red packet box on the list: no code, then a code redeemed once and refused the second time.
	@Test
	public void redPacketCodeEmptyOrUsedTwice() throws Exception {
		openMy("红包");
		text("观影红包");
		click("添加");
		toastSays("请输入红包密码!");
		type(R.id.et_add, "HB8002");
		click("添加");
		toastSays("添加红包成功");
		text("周末红包");
		type(R.id.et_add, "HB8002");
		click("添加");
		toastSays("该红包码已被使用");
	}
}

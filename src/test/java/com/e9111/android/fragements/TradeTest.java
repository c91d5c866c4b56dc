/*
 * Drives debt transfers end to end through the app's fragments against the API server in
 * stubs.api. The static helpers build server state directly: holding gives a seller repaying
 * investments, publish and save offer them through the API, and enter, hall and set log users in,
 * open screens and fill fields. Each test then clicks through the screens, waits on toasts, texts
 * and visibility, and checks the outcome on screen, through api() calls and through the server's
 * user balances. Amounts go to the API in cents and appear on screen in yuan, so a 1010-yuan price
 * is sent as 101000.
 */
package com.e9111.android.fragements;

import static com.e9111.android.fragements.TenderTest.invest;
import static com.e9111.android.fragements.TenderTest.menu;
import static com.e9111.android.fragements.TenderTest.ok;
import static com.e9111.android.fragements.TenderTest.open;
import static com.e9111.android.fragements.TenderTest.page;
import static com.e9111.android.fragements.TenderTest.row;
import static com.e9111.android.fragements.TenderTest.tab;
import static com.e9111.android.fragements.TenderTest.tender;
import static com.e9111.android.fragements.TenderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.e9111.android.AppTest;
import com.e9111.android.R;
import com.e9111.android.activity.Main;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.view.EditInputView;
import com.e9111.android.view.MyListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Debt transfers through the app's screens: publish, hall, buy, bargain, manage. */
public class TradeTest extends AppTest {

	@Test
	public void publishATransferOfARepayingInvestment() throws Exception {
		holding("mai1", "13930000001", 1);
		Main main = enter("mai1");
		menu(main, 4);
		// The right button of the user's transfer list opens an empty publish form.
		click(page(main, MyZaiquanFragment.class).getView().findViewById(R.id.right_btn));
		View form = page(main, PublishTradeFragment.class).getView();
		Spinner investments = (Spinner) form.findViewById(R.id.input_body_sp);
		// The spinner gets its adapter only after the investments load, so reading its selection
		// any earlier finds no adapter.
		waitFor(() -> investments.getAdapter() != null);
		// The only investment's label joins the tender title, the principal and the rate.
		assertEquals("mai1的借款-1,000.00元-12.00%", investments.getSelectedItem());
		set(form, R.id.title, "急转一笔");
		set(form, R.id.amount, "1000");
		set(form, R.id.tradeAmount, "1010");
		set(form, R.id.expireTime, "2099-12-31");
		// The toast is read with no wait, so the empty-code check runs synchronously on the click.
		click(form.findViewById(R.id.publish));
		assertEquals("验证码不能为空", toast());
		click(form.findViewById(R.id.getVerifCode));
		waitFor(() -> "短信发送成功".equals(toast()));
		set(form, R.id.captcha, "x" + stubs.api.lastCaptcha("13930000001"));
		click(form.findViewById(R.id.publish));
		waitFor(() -> "验证码错误".equals(toast()));
		set(form, R.id.captcha, stubs.api.lastCaptcha("13930000001"));
		click(form.findViewById(R.id.publish));
		waitFor(() -> "交易发布成功".equals(toast()));
		// Success returns to the user's transfer list, where the new row shows the asking price
		// and the expirationIncome value.
		page(main, MyZaiquanFragment.class);
		View row = row(main, R.id.title, "急转一笔");
		assertEquals("转让中", text(row, R.id.statusText));
		assertEquals("1,010.00元", text(row, R.id.tradeAmount));
		assertEquals("1,029.58元", text(row, R.id.expirationIncome));
	}

	@Test
	public void theHallListsTransfersPageByPage() throws Exception {
		// 21 transfers is one more than the first page's 20 rows, so 债权1, published first, shows
		// up only after the next page loads.
		holding("mai2", "13930000002", 21);
		for (int i = 1; i <= 21; i++) {
			publish("mai2", "13930000002", "债权" + i, 1000, 990, false);
		}
		register("gou2", "pw", "13950000002");
		Main main = enter("gou2");
		tab(main, 1);
		click(page(main, TourongziFragment.class).getView().findViewById(R.id.tradeHall));
		MyListView list = (MyListView) page(main, TradingHallFragment.class).getView().findViewById(R.id.data_list);
		View row = row(main, R.id.title, "债权21");
		assertEquals("990.00元", text(row, R.id.tradeAmount));
		assertEquals("1,000.00元", text(row, R.id.amount));
		assertEquals("转让中", text(row, R.id.statusText));
		assertEquals("1,029.58元", text(row, R.id.expirationIncome));
		// The adapter holds two rows besides the data rows, so subtracting 2 gives the 20 data
		// rows of the first page.
		assertEquals(20, list.getAdapter().getCount() - 2);
		// setSelection takes effect only after layout, so it is repeated until the last position
		// is visible.
		waitFor(() -> {
			list.setSelection(list.getCount() - 2);
			return list.getLastVisiblePosition() == list.getCount() - 1;
		});
		// An idle scroll state with the end in view makes the list load the next page.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		row(main, R.id.title, "债权1");
		// the hall lists the other tests' transfers too
		int all = api("tradeList", "accessKey", "gou2").get("totalRows").getAsInt();
		// Two pages of 20 are loaded by now, and the hall also holds transfers from other tests,
		// so the count is capped at 40.
		assertEquals(Math.min(all, 40), list.getAdapter().getCount() - 2);
	}

	@Test
	public void theHallOpensTheSellersAndTheApplicantsTransfers() throws Exception {
		holding("mai7", "13930000007", 2);
		String applied = publish("mai7", "13930000007", "转让七", 1000, 1010, true);
		String open = publish("mai7", "13930000007", "转让七乙", 1000, 1010, false);
		register("gou7", "pw", "13950000007");
		assertTrue(ok(api("tradeApply", "accessKey", "gou7", "tradeId", applied, "amount", "100000")));
		// gou7 has applied to bargain on 转让七, so the buyer's button is held, disabled, until the
		// seller decides.
		View page = page(hall("gou7", "转让七"), TradeDetailFragment.class).getView();
		waitFor(() -> "待卖家确认".equals(text(page, R.id.buyNow)));
		assertFalse(page.findViewById(R.id.buyNow).isEnabled());

		// On the seller's own open transfer, the same button closes it instead.
		View mine = page(hall("mai7", "转让七乙"), TradeDetailFragment.class).getView();
		waitFor(() -> "关闭".equals(text(mine, R.id.buyNow)));
		click(mine.findViewById(R.id.buyNow));
		waitFor(() -> ShadowToast.showedToast("交易关闭成功"));
		// Closing from the hall leaves the transfer in status 4, read back through tradeInfo.
		assertEquals(4, api("tradeInfo", "id", open).getAsJsonObject("tradeInfo").get("status").getAsInt());
	}

	@Test
	public void buyATransferWithAnSmsCode() throws Exception {
		holding("mai3", "13930000003", 1);
		String id = publish("mai3", "13930000003", "转让三", 1000, 1010, true);
		register("gou3", "pw", "13950000003");
		// 1500 yuan in cents, enough for the 1010-yuan price.
		stubs.api.user("gou3").balance = 150000;
		Main main = hall("gou3", "转让三");
		View page = page(main, TradeDetailFragment.class).getView();
		waitFor(() -> page.findViewById(R.id.buyNow).getVisibility() == View.VISIBLE);
		// The transfer was published with confer true, so the bargain button shows beside buy.
		assertEquals(View.VISIBLE, page.findViewById(R.id.yijia).getVisibility());
		assertEquals("1,029.58元", text(page, R.id.expirationIncome));
		click(page.findViewById(R.id.getVerifCode));
		waitFor(() -> "短信发送成功".equals(toast()));
		set(page, R.id.captcha, stubs.api.lastCaptcha("13950000003"));
		click(page.findViewById(R.id.buyNow));
		// Buying without ticking the service agreement is refused at once.
		assertEquals("请选择同意服务协议", toast());
		((CheckBox) page.findViewById(R.id.agreen)).setChecked(true);
		click(page.findViewById(R.id.buyNow));
		waitFor(() -> "交易支付成功".equals(toast()));
		page(main, MyZaiquanFragment.class);
		// 101000 cents (1010 yuan) moves from buyer to seller, leaving the buyer 150000 - 101000 =
		// 49000.
		assertEquals(150000 - 101000, stubs.api.user("gou3").balance);
		assertEquals(101000, stubs.api.user("mai3").balance);
		// The investment changes hands: the buyer now has one repaying investment and the seller
		// none.
		assertEquals(1, api("myInvestList", "accessKey", "gou3", "status", "2").get("totalRows").getAsInt());
		assertEquals(0, api("myInvestList", "accessKey", "mai3", "status", "2").get("totalRows").getAsInt());
		assertEquals(2, api("tradeInfo", "id", id).getAsJsonObject("tradeInfo").get("status").getAsInt());
	}

	@Test
	public void bargainInTheChatApplyThenTheSellerConfirmsAndTheBuyerPays() throws Exception {
		holding("mai4", "13930000004", 1);
		String id = publish("mai4", "13930000004", "转让四", 1000, 1010, true);
		register("gou4", "pw", "13950000004");
		// Exactly the 1000-yuan price bargained below, so paying empties the balance.
		stubs.api.user("gou4").balance = 100000;
		Main main = hall("gou4", "转让四");
		View page = page(main, TradeDetailFragment.class).getView();
		waitFor(() -> page.findViewById(R.id.yijia).getVisibility() == View.VISIBLE);
		// Bargaining goes through the chat screen, whose right button opens the apply form.
		click(page.findViewById(R.id.yijia));
		View chat = page(main, TantanFragment.class).getView();
		waitFor(() -> chat.findViewById(R.id.right_btn).getVisibility() == View.VISIBLE);
		click(chat.findViewById(R.id.right_btn));
		View apply = page(main, TradeNowFragment.class).getView();
		// The expected income is the 1,029.58 due at maturity less the 1,010.00 asking price:
		// 19.58.
		waitFor(() -> "19.58元".equals(((EditInputView) apply.findViewById(R.id.expectIncome)).getBodyText()));
		set(apply, R.id.tamount, "1000");
		((CheckBox) apply.findViewById(R.id.agreen)).setChecked(true);
		click(apply.findViewById(R.id.confirm));
		waitFor(() -> ShadowToast.showedToast("交易申请成功"));
		page(main, TantanFragment.class);

		// After the apply, the seller's detail page shows the offered 1,000.00 and a button to
		// confirm it.
		main = enter("mai4");
		menu(main, 4);
		open(main, R.id.title, "转让四");
		View detail = page(main, ZaiquanDetailFragment.class).getView();
		waitFor(() -> "卖家确认".equals(text(detail, R.id.edit)));
		assertEquals("1,000.00元", text(detail, R.id.tradeAmount));
		click(detail.findViewById(R.id.edit));
		waitFor(() -> "交易确认成功".equals(toast()));

		// The buyer finds the confirmed transfer under the second tab of the same list and pays
		// there with an SMS code.
		main = enter("gou4");
		menu(main, 4);
		click(page(main, MyZaiquanFragment.class).getView().findViewById(R.id.tab2_txt));
		open(main, R.id.title, "转让四");
		View mine = page(main, ZaiquanDetailFragment.class).getView();
		waitFor(() -> "交易支付".equals(text(mine, R.id.edit)));
		click(mine.findViewById(R.id.getVerifCode));
		waitFor(() -> "短信发送成功".equals(toast()));
		set(mine, R.id.captcha, stubs.api.lastCaptcha("13950000004"));
		((CheckBox) mine.findViewById(R.id.agreen)).setChecked(true);
		click(mine.findViewById(R.id.edit));
		waitFor(() -> "交易支付成功".equals(toast()));
		// All 100000 cents moved from buyer to seller.
		assertEquals(0, stubs.api.user("gou4").balance);
		assertEquals(100000, stubs.api.user("mai4").balance);
		assertEquals(2, api("tradeInfo", "id", id).getAsJsonObject("tradeInfo").get("status").getAsInt());
	}

	@Test
	public void manageMyTransfersEditThenClose() throws Exception {
		holding("mai5", "13930000005", 2);
		publish("mai5", "13930000005", "转让五甲", 1000, 1010, false);
		publish("mai5", "13930000005", "转让五", 1000, 1010, false);
		Main main = enter("mai5");
		menu(main, 4);
		open(main, R.id.title, "转让五");
		View detail = page(main, ZaiquanDetailFragment.class).getView();
		// The seller's own open transfer offers editing, and bargaining shows as 否 because it was
		// published with confer false.
		waitFor(() -> "修改".equals(text(detail, R.id.edit)));
		assertEquals("否", text(detail, R.id.isConfert));
		click(detail.findViewById(R.id.edit));
		View form = page(main, PublishTradeFragment.class).getView();
		// The form opens in edit mode and can be used only once its spinner has loaded.
		waitFor(() -> "修改".equals(text(form, R.id.publish)) && ((Spinner) form.findViewById(R.id.input_body_sp)).getAdapter() != null);
		// Edit mode fills the form from the existing transfer.
		assertEquals("转让五", ((EditInputView) form.findViewById(R.id.title)).getBodyText());
		set(form, R.id.tradeAmount, "1005");
		click(form.findViewById(R.id.getVerifCode));
		waitFor(() -> "短信发送成功".equals(toast()));
		set(form, R.id.captcha, stubs.api.lastCaptcha("13930000005"));
		click(form.findViewById(R.id.publish));
		waitFor(() -> ShadowToast.showedToast("交易发布成功"));
		// After saving, the app is back on the detail page, which reloads with the new price.
		View again = page(main, ZaiquanDetailFragment.class).getView();
		waitFor(() -> "1,005.00元".equals(text(again, R.id.tradeAmount)));
		waitFor(() -> "关闭".equals(text(again, R.id.close)));
		click(again.findViewById(R.id.close));
		// Closing asks for confirmation in a dialog first.
		waitFor(() -> "你确定要关闭该交易吗？".equals(dialogText(R.id.dialog_msg)));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok));
		waitFor(() -> "交易已经关闭".equals(toast()));
		waitFor(() -> "已关闭".equals(text(again, R.id.statusText)));
		// On the list again, a fresh publish form must read 发布, so the edit mode did not carry
		// over.
		main.onBackPressed();
		click(page(main, MyZaiquanFragment.class).getView().findViewById(R.id.right_btn));
		assertEquals("发布", text(page(main, PublishTradeFragment.class).getView(), R.id.publish));
	}

	@Test
	public void transferRules() throws Exception {
		holding("mai6", "13930000006", 2);
		register("gou6", "pw", "13950000006");
		// The seller's first investment is taken directly, without publish, so invalid saves can
		// be tried on it.
		String inv = api("myInvestList", "accessKey", "mai6").getAsJsonArray("rows").get(0).getAsJsonObject().get("id").getAsString();
		// 5000 cents is not the investment's 100000-cent principal.
		assertEquals("转让本金应为该笔投资的本金", save("mai6", "13930000006", "investId", inv, "amount", "5000"));
		// gou6 does not hold this investment.
		assertEquals("请选择回款中的投资", save("gou6", "13950000006", "investId", inv, "amount", "100000"));
		// An expiry date in the past is refused.
		assertEquals("截止日期应晚于今天", save("mai6", "13930000006", "investId", inv, "amount", "100000", "expireTime", "2000-01-01 00:00:00"));
		String id = publish("mai6", "13930000006", "转让六", 1000, 1010, false);
		// Once the investment is published, it cannot be offered a second time.
		assertEquals("该投资已在转让中", save("mai6", "13930000006", "investId", inv, "amount", "100000"));
		// The code must be requested before tradePayment so that lastCaptcha returns the new one.
		api("tradePaymentCaptcha", "accessKey", "mai6", "tradeId", id);
		assertEquals("不能购买自己转让的债权", api("tradePayment", "accessKey", "mai6", "tradeId", id, "captcha",
				stubs.api.lastCaptcha("13930000006")).get("resultMessage").getAsString());
		// The transfer was saved with isConfer 0, so bargaining is refused.
		assertEquals("该交易不接受议价", api("tradeApply", "accessKey", "gou6", "tradeId", id, "amount", "90000").get("resultMessage").getAsString());
		api("tradePaymentCaptcha", "accessKey", "gou6", "tradeId", id);
		// gou6's balance was never raised, so paying the 1010-yuan price fails.
		assertEquals("可用余额不足", api("tradePayment", "accessKey", "gou6", "tradeId", id, "captcha",
				stubs.api.lastCaptcha("13950000006")).get("resultMessage").getAsString());
		assertEquals("你不是该交易的当事人", api("tradeClose", "accessKey", "gou6", "tradeId", id).get("resultMessage").getAsString());
		assertTrue(api("tradeClose", "accessKey", "mai6", "tradeId", id).get("success").getAsBoolean());
		// After closing, even the SMS request for buying is refused.
		assertEquals("该交易当前不能购买", api("tradePaymentCaptcha", "accessKey", "gou6", "tradeId", id).get("resultMessage").getAsString());
	}

	/** A seller holding n repaying investments of 1000 yuan each (12% a year, 90 days, interest monthly). */
	static void holding(String seller, String mobile, int n) throws Exception {
		register(seller, "pw", mobile);
		// The borrower's mobile is built from the seller's: 13930000001 becomes 1394 + 0000001 =
		// 13940000001, so the two numbers differ.
		register("j" + seller, "pw", "1394" + mobile.substring(4));
		// The tender is sized at 1000 × n, so the n investments of 1000 add up to it.
		String tender = tender("j" + seller, seller + "的借款", 1000 * n, "2");
		for (int i = 0; i < n; i++) {
			invest(seller, mobile, tender, 1000);
		}
		// The release must succeed, because every test here then offers these investments for
		// transfer.
		assertTrue(api("tenderRelease", "tenderId", tender).get("success").getAsBoolean());
	}

	/** The seller's first untransferred investment offered for a price (yuan), as the app sends it; returns the transfer's id. */
	static String publish(String seller, String mobile, String title, int yuan, int price, boolean confer) throws Exception {
		// The seller's own transfers are serialized to one string, and each investment id is
		// searched for in it to skip investments already offered.
		String sold = api("tradeList", "accessKey", seller, "myself", "true", "tradeType", "2", "limit", "50").toString();
		for (JsonElement e : api("myInvestList", "accessKey", seller, "status", "2", "limit", "50").getAsJsonArray("rows")) {
			String inv = e.getAsJsonObject().get("id").getAsString();
			if (!sold.contains("\"investId\":\"" + inv + "\"")) {
				// Yuan are sent in cents, so 1000 and 1010 become 100000 and 101000; any error
				// message fails the test.
				assertEquals(null, save(seller, mobile, "investId", inv, "title", title, "amount", yuan * 100 + "",
						"tradeAmount", price * 100 + "", "isConfer", confer ? "1" : "0"));
				// The first row of the seller's list is taken as the new transfer, which relies on
				// the newest one being listed first.
				JsonObject rs = api("tradeList", "accessKey", seller, "myself", "true", "tradeType", "2");
				return rs.getAsJsonArray("rows").get(0).getAsJsonObject().get("id").getAsString();
			}
		}
		throw new AssertionError("no investment left");
	}

	/** tradeSave with its SMS code; the error message, or null. */
	static String save(String user, String mobile, String... fields) throws Exception {
		// Requesting a code first makes lastCaptcha return a fresh code for this save.
		api("tradeSaveCaptcha", "accessKey", user);
		// The defaults fill every field tradeSave needs, and the caller's fields are appended
		// after them; the tests that read prices back rely on the appended value taking effect.
		String[] form = { "accessKey", user, "captcha", stubs.api.lastCaptcha(mobile), "title", "t", "tradeAmount", "100",
				"expireTime", "2099-12-31 00:00:00", "isConfer", "0" };
		java.util.List<String> all = new java.util.ArrayList<String>(java.util.Arrays.asList(form));
		all.addAll(java.util.Arrays.asList(fields));
		JsonObject rs = api("tradeSave", all.toArray(new String[0]));
		return rs.get("success").getAsBoolean() ? null : rs.get("resultMessage").getAsString();
	}

	/** Logs in and waits for the home page to fetch the user (the trade pages tell roles by it). */
	static Main enter(String user) throws Exception {
		Main main = login(user, "pw");
		// The wait is for this user's name, not just for any customer record, so a record left by
		// an earlier login of another user is not accepted.
		waitFor(() -> {
			Object ci = WolddApplication.getInstance().getTag("customer");
			return ci != null && user.equals(((CustomerInfo) ci).userName);
		});
		return main;
	}

	/** Logs in and opens a transfer from the trading hall. */
	static Main hall(String user, String title) throws Exception {
		Main main = enter(user);
		tab(main, 1);
		click(page(main, TourongziFragment.class).getView().findViewById(R.id.tradeHall));
		page(main, TradingHallFragment.class);
		open(main, R.id.title, title);
		return main;
	}

	static void set(View page, int id, String text) {
		((EditInputView) page.findViewById(id)).setBodyText(text);
	}
}

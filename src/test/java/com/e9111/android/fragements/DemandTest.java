/*
 * Walks the demand product through the app and the stub API. Fresh users are registered and given
 * a balance on the stub in fen. They then buy in or redeem either through the UI via transfer,
 * which types the SMS code the stub recorded, or directly through move. Screens are reached
 * through Main's current fragment, read by view and text, and each step waits for the fragment
 * class and the amount it expects. Amounts are fen on the stub and yuan with two decimals on
 * screen, so 100000 shows as 1,000.00.
 */
package com.e9111.android.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.e9111.android.AppTest;
import com.e9111.android.R;
import com.e9111.android.activity.Main;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.view.EditInputView;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The demand product, buying in, the account, redeeming, its orders and trades. */
public class DemandTest extends AppTest {

	@Test
	public void productShowsTheProductAfterTheAccountPageAndLeadsToBuying() throws Exception {
		register("pia", "secret1", "13900000001");
		Main main = login("pia", "secret1");
		account(main, "0.00");
		// the account page leaves "curr_huoqi" behind as it opens the orders
		click(view(R.id.orderList));
		waitFor(() -> main.getCurrentFragement() instanceof OrderQueryFragment);
		click(main.findViewById(1000));
		waitFor(() -> main.getCurrentFragement() instanceof TourongziFragment);
		click(view(R.id.jflc));
		waitFor(() -> main.getCurrentFragement() instanceof JfLicaiFragment && text(R.id.yearRate).length() > 0);
		JsonObject p = api("demand").getAsJsonArray("DemandDto").get(0).getAsJsonObject();
		assertEquals("6.50", text(R.id.yearRate));
		assertEquals("5,000.00", text(R.id.totalAmount));
		// The open amount is the product's total less what has been bought, converted from fen;
		// e.g. 500000 and 120000 fen would show 3,800.00.
		assertEquals(new DecimalFormat("#,##0.00").format((p.get("totalAmount").getAsLong()
				- p.get("actualAmount").getAsLong()) / 100.0), text(R.id.openAmount));
		click(view(R.id.buyNow));
		waitFor(() -> main.getCurrentFragement() instanceof SgzrFragment
				&& text(R.id.purchaseTime).equals("00:00:00 -- 23:59:59"));
	}

	@Test
	public void buyInMovesTheAmountFromTheBalanceAndRefusesMoreThanTheBalance() throws Exception {
		register("bo", "secret1", "13900000002");
		// Balances on the stub are in fen: 100000 is the 1,000.00 the purchase page shows as
		// available.
		stubs.api.user("bo").balance = 100000;
		Main main = login("bo", "secret1");
		// buyNow is clicked only once the app holds the logged-in customer.
		waitFor(() -> WolddApplication.getInstance().getTag("customer") != null);
		click(view(R.id.buyNow));
		waitFor(() -> main.getCurrentFragement() instanceof SgzrFragment && text(R.id.available).equals("1,000.00"));
		fractionRefused(R.id.purchaseAmount, "25.5", R.id.zhuanru);

		// 2000 exceeds the 1,000.00 balance, so the purchase is refused and the balance is left as
		// it was.
		transfer("13900000002", R.id.purchaseAmount, "2000", R.id.zhuanru);
		waitFor(() -> "可用余额不足".equals(toast()));
		assertEquals(100000, stubs.api.user("bo").balance);

		transfer("13900000002", R.id.purchaseAmount, "600", R.id.zhuanru);
		Dialog d = dialog("转入成功");
		assertEquals("成功转入玖富活期资金:600元。", ((TextView) d.findViewById(R.id.dialog_msg)).getText().toString());
		// 100000 fen less the 60000 bought leaves 40000.
		assertEquals(40000, stubs.api.user("bo").balance);
		click(d.findViewById(R.id.dialog_ok));
		waitFor(() -> main.getCurrentFragement() instanceof JfAccountFragment && text(R.id.demandTotalAmount).equals("600.00"));
	}

	@Test
	public void accountShowsAmountsAndADaysIncomeAtTheYearRate() throws Exception {
		register("cai", "secret1", "13900000003");
		stubs.api.user("cai").balance = 200000;
		// Buys 1,000.00 of the 2,000.00 balance; demandSettle then credits the income the account
		// shows.
		move("cai", "13900000003", "DEMAND_PURCHASE", 100000);
		api("demandSettle");
		Main main = login("cai", "secret1");
		account(main, "1,000.17");
		// 1,000.00 × 6.5% / 365 = 0.178 a day, kept in whole fen
		assertEquals("0.17", text(R.id.lastIncome));
		assertEquals("0.00", text(R.id.demandFreezeAmount));
		assertEquals("1,000.00", text(R.id.totalInvestAmount));
		assertEquals("0.17", text(R.id.totalIncome));
		assertEquals("6.50", text(R.id.yearRate));
		// Half of the 200000 fen balance went into the product.
		assertEquals(100000, stubs.api.user("cai").balance);
	}

	@Test
	public void redeemIsRefusedAtZeroThenMovesTheAmountBackToTheBalance() throws Exception {
		register("du", "secret1", "13900000004");
		stubs.api.user("du").balance = 100000;
		Main main = login("du", "secret1");
		account(main, "0.00");
		click(view(R.id.details));
		// With nothing held, the details button only shows a 无法赎回 dialog and the page stays.
		click(dialog("无法赎回").findViewById(R.id.dialog_ok));
		assertTrue(main.getCurrentFragement() instanceof JfAccountFragment);

		click(view(R.id.buyNow));
		waitFor(() -> main.getCurrentFragement() instanceof SgzrFragment && text(R.id.purchaseTime).length() > 0);
		transfer("13900000004", R.id.purchaseAmount, "600", R.id.zhuanru);
		click(dialog("转入成功").findViewById(R.id.dialog_ok));
		waitFor(() -> main.getCurrentFragement() instanceof JfAccountFragment && text(R.id.demandTotalAmount).equals("600.00"));
		click(view(R.id.details));
		waitFor(() -> main.getCurrentFragement() instanceof ShzcFragment && text(R.id.validAmount).equals("600.00"));
		fractionRefused(R.id.redeemAmount, "20.5", R.id.zhuanchu);
		// 700 is above the 600.00 that can be redeemed; 200 then succeeds and returns 20000 fen,
		// lifting the balance from 40000 to 60000.
		transfer("13900000004", R.id.redeemAmount, "700", R.id.zhuanchu);
		waitFor(() -> "超过可赎回金额".equals(toast()));
		transfer("13900000004", R.id.redeemAmount, "200", R.id.zhuanchu);
		dialog("赎回成功");
		assertEquals(60000, stubs.api.user("du").balance);
	}

	@Test
	public void ordersListEachPurchaseAndRedemptionNewestFirst() throws Exception {
		Main main = holder("eve", "13900000005");
		click(view(R.id.orderList));
		String[][] rows = rows(main, OrderQueryFragment.class, 2, R.id.createTime, R.id.statusText, R.id.totalAmount, R.id.handleAmount);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Newest first, so the redemption of 200.00 leads; both are dated today, when holder made
		// them.
		assertEquals("[" + today + ", 转出成功, 200.00元, 200.00元]", java.util.Arrays.toString(rows[0]));
		assertEquals("[" + today + ", 转入成功, 500.00元, 500.00元]", java.util.Arrays.toString(rows[1]));
	}

	@Test
	public void tradesListTypeAmountAndTheDemandBalanceAfterEach() throws Exception {
		Main main = holder("fan", "13900000006");
		click(view(R.id.tradeList));
		String[][] rows = rows(main, TradeListQueryFragment.class, 2, R.id.typeText, R.id.statusText, R.id.amount, R.id.validBalance);
		// validBalance is the demand balance after each trade: 500.00 after buying, then 300.00
		// after redeeming 200.00.
		assertEquals("[转出, 成功, 200.00元, 300.00元]", java.util.Arrays.toString(rows[0]));
		assertEquals("[转入, 成功, 500.00元, 500.00元]", java.util.Arrays.toString(rows[1]));
	}

	@Test
	public void serverChecksLoginCodeAndOpenAmount() throws Exception {
		register("gu", "secret1", "13900000007");
		// A balance this large keeps the balance from being the limit, so the last request meets
		// the open amount alone.
		stubs.api.user("gu").balance = 9000000000L;
		// Without an accessKey the purchase is refused as not logged in.
		assertEquals("请先登录", api("demandPurchase", "demandId", "1", "amount", "100").get("resultMessage").getAsString());
		api("demandCaptcha", "accessKey", "gu", "captchaType", "DEMAND_PURCHASE", "amount", "100");
		// a code sent for one amount does not buy another
		assertEquals("验证码错误", api("demandPurchase", "accessKey", "gu", "demandId", "1", "amount", "200",
				"captcha", stubs.api.lastCaptcha("13900000007")).get("resultMessage").getAsString());
		// 5000000001 fen is asked for with a code sent for that same amount, so only the amount
		// limit can refuse it.
		String more = String.valueOf(5000000001L);
		api("demandCaptcha", "accessKey", "gu", "captchaType", "DEMAND_PURCHASE", "amount", more);
		assertEquals("超过可申购金额", api("demandPurchase", "accessKey", "gu", "demandId", "1", "amount", more,
				"captcha", stubs.api.lastCaptcha("13900000007")).get("resultMessage").getAsString());
	}

	/** A user who bought 500.00 and redeemed 200.00, logged in, on the account page. */
	private static Main holder(String name, String mobile) throws Exception {
		register(name, "secret1", mobile);
		stubs.api.user(name).balance = 100000;
		move(name, mobile, "DEMAND_PURCHASE", 50000);
		move(name, mobile, "DEMAND_REDEEM", 20000);
		Main main = login(name, "secret1");
		// 500.00 in and 200.00 out leave 300.00, the figure account waits to see.
		account(main, "300.00");
		return main;
	}

	/** Buys in or redeems through the API, as the app does it. */
	private static void move(String name, String mobile, String type, long fen) throws Exception {
		// The code is requested for the same type and amount as the move itself, since a code for
		// one amount is refused for another.
		api("demandCaptcha", "accessKey", name, "captchaType", type, "amount", String.valueOf(fen));
		JsonObject rs = api(type.equals("DEMAND_PURCHASE") ? "demandPurchase" : "demandRedeem", "accessKey", name,
				"demandId", "1", "amount", String.valueOf(fen), "captcha", stubs.api.lastCaptcha(mobile));
		// The whole response is the assertion message, so a refusal shows its resultMessage.
		assertTrue(rs.toString(), rs.get("success").getAsBoolean());
	}

	/** Menu row 5, then waits for the account to show its amount. */
	private static void account(Main main, String amount) throws Exception {
		((ListView) main.findViewById(R.id.menuList)).performItemClick(null, 5, 5);
		// The wait needs both the account page and this exact amount, so a page still showing an
		// older figure keeps it waiting.
		waitFor(() -> main.getCurrentFragement() instanceof JfAccountFragment && text(R.id.demandTotalAmount).equals(amount));
	}

	/** Types an amount, asks for the SMS code, types it as it arrives and confirms. */
	private static void transfer(String mobile, int amountId, String amount, int confirmId) throws Exception {
		// Toasts are reset first so the wait below matches only the SMS toast this click brings,
		// not one from an earlier transfer.
		ShadowToast.reset();
		((EditInputView) view(amountId)).setBodyText(amount);
		click(view(R.id.getVerifCode));
		waitFor(() -> "短信发送成功".equals(toast()));
		((EditInputView) view(R.id.captcha)).setBodyText(stubs.api.lastCaptcha(mobile));
		click(view(confirmId));
	}

	/** A fraction typed as the amount is refused by the code button and by the confirm button. */
	private static void fractionRefused(int amountId, String amount, int confirmId) {
		((EditInputView) view(amountId)).setBodyText(amount);
		click(view(R.id.getVerifCode));
		assertEquals("请输入整数金额", toast());
		((EditInputView) view(R.id.captcha)).setBodyText("1234");
		// The code button sent no SMS, so any four digits fill the captcha; the toast is reset so
		// the second check sees only the confirm button's own refusal.
		ShadowToast.reset();
		click(view(confirmId));
		assertEquals("请输入整数金额", toast());
	}

	private static Dialog dialog(String title) throws Exception {
		waitFor(() -> title.equals(dialogText(R.id.dialog_title)));
		return ShadowDialog.getLatestDialog();
	}

	private static String[][] rows(Main main, Class<?> page, int n, int... ids) throws Exception {
		waitFor(() -> page.isInstance(main.getCurrentFragement())
				&& ((ListView) view(R.id.data_list)).getAdapter() instanceof HeaderViewListAdapter);
		ListView list = (ListView) view(R.id.data_list);
		// The wrapped adapter holds just the data rows, so n is compared with it and positions
		// start at 0 without a header offset.
		ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(n, a.getCount());
		String[][] rows = new String[n][ids.length];
		for (int i = 0; i < n; i++) {
			View row = a.getView(i, null, list);
			for (int j = 0; j < ids.length; j++) {
				rows[i][j] = ((TextView) row.findViewById(ids[j])).getText().toString();
			}
		}
		return rows;
	}

	private static View view(int id) {
		// Reads from whatever fragment Main shows at the time of the call, so a lookup made after
		// a page change finds the new page's view, or none.
		return Main.getInstance().getCurrentFragement().getView().findViewById(id);
	}

	private static String text(int id) {
		View v = view(id);
		// Input fields built as EditInputView are read through getBodyText; any other view is
		// taken as a TextView.
		return v instanceof EditInputView ? ((EditInputView) v).getBodyText() : ((TextView) v).getText().toString();
	}
}

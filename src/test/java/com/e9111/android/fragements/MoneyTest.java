/*
 * Drives the money screens of the app under Robolectric against the stubs, each test registering a
 * fresh user, preparing its state through api calls, then logging in and tapping through fragments
 * while checking toasts, view text and the stub's user records. customer builds a certified user
 * with an optional bound card and balance. page, view, text and waitText find the current fragment
 * and read a field in whichever view type shows it. account and settings chain tab and button
 * clicks to reach the account pages. Amounts go to the API in hundredths of a yuan, so 100 yuan is
 * sent as 10000.
 */
package com.e9111.android.fragements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import com.e9111.android.AppTest;
import com.e9111.android.R;
import com.e9111.android.activity.Main;
import com.e9111.android.crop.CropImageMainActivity;
import com.e9111.android.view.EditInputView;
import com.e9111.android.view.RightSelectView;
import com.e9111.android.view.ShowItemView;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Certification, bank card, recharge, withdrawal and transactions through the app's screens. */
public class MoneyTest extends AppTest {
	/**
	 * Nineteen digits; the bind page shows it grouped in fours as typed, and the recharge page
	 * masks all but its last four, 3445.
	 */
	static final String CARD = "6222020200112233445";

	/**
	 * Fails the test with the whole reply as its message unless success is true, and returns the
	 * reply so callers can read fields off it.
	 */
	static JsonObject ok(JsonObject rs) {
		assertEquals(rs.toString(), true, rs.get("success").getAsBoolean());
		return rs;
	}

	/** A user the operator certified, with the card bound and yuan recharged if asked, through the API. */
	static void customer(String name, String mobile, boolean card, String yuan) throws Exception {
		register(name, "pw123", mobile);
		ok(api("certifyApply", "accessKey", name, "realName", "张三", "cardId", "110101199001011234",
				"cardValidity", "0", "address", "北京", "cardFront", "f", "cardBack", "b"));
		// Audits by user name rather than accessKey, and needs the certify application just made
		// to exist.
		ok(api("certifyAudit", "userName", name, "status", "2"));
		if (card) {
			// The bind apply returns the bindId the verify step must quote; lastCaptcha reads the
			// code sent to the mobile, so it must run after the apply.
			String bindId = ok(api("bankcardBindApply", "accessKey", name, "bankCode", "ICBC", "bankCardNo", CARD,
					"mobileNo", mobile)).get("bindId").getAsString();
			ok(api("bankcardBindVerify", "accessKey", name, "bindId", bindId, "verifyCode", stubs.api.lastCaptcha(mobile)));
		}
		if (yuan != null) {
			// yuan is appended with two zeros as text, so it must be a whole-number string: "100"
			// becomes "10000", 100.00 yuan in hundredths. The captcha request comes first so
			// deductApply can quote it.
			ok(api("deductCaptcha", "accessKey", name, "amount", yuan + "00"));
			ok(api("deductApply", "accessKey", name, "amount", yuan + "00", "captcha", stubs.api.lastCaptcha(mobile)));
		}
	}

	static <T extends BaseFragment> T page(Main main, Class<T> clz) throws Exception {
		// Waits for both the fragment class and a created view, since a fragment switched in
		// before its view exists returns null from getView; subclasses of clz also match.
		waitFor(() -> clz.isInstance(main.getCurrentFragement()) && main.getCurrentFragement().getView() != null);
		return clz.cast(main.getCurrentFragement());
	}

	static View view(Main main, int id) {
		// Looks in the current fragment's view, so a page switch between calls changes which view
		// is found.
		return main.getCurrentFragement().getView().findViewById(id);
	}

	static String text(View v) {
		if (v instanceof ShowItemView) {
			return ((ShowItemView) v).getBodyText();
		} else if (v instanceof EditInputView) {
			return ((EditInputView) v).getBodyText();
		}
		// RightSelectView keeps its value in the inner body_txt; any other view must be a TextView
		// or the cast fails.
		return ((TextView) (v instanceof RightSelectView ? v.findViewById(R.id.body_txt) : v)).getText().toString();
	}

	static void waitText(Main main, int id, String text) throws Exception {
		waitFor(() -> text.equals(text(view(main, id))));
	}

	/** Tab 4, once the customer has arrived. */
	static void account(Main main) throws Exception {
		click(((TabWidget) main.findViewById(R.id.tabWidget1)).getChildAt(3));
		page(main, AccountInfoFragment.class);
		// The available field ends with 元 only once the balance reply has filled it, so later
		// reads see loaded values.
		waitFor(() -> text(view(main, R.id.available)).endsWith("元"));
	}

	static void settings(Main main) throws Exception {
		account(main);
		click(view(main, R.id.accountSetting));
		page(main, AccountSettingFragment.class);
	}

	/** Picks a photo as the crop screen hands it back. */
	static void photo(Main main, int id) throws Exception {
		click(view(main, id));
		ShadowActivity sa = shadowOf(main);
		// The click must have started the crop activity for a result; the test answers that
		// request instead of running the activity.
		Intent crop = sa.getNextStartedActivityForResult().intent;
		assertEquals(CropImageMainActivity.class.getName(), crop.getComponent().getClassName());
		File f = File.createTempFile("crop", ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		// A real 42 by 27 JPEG is written so the returned path can be decoded as an image.
		Bitmap.createBitmap(42, 27, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Echoes the index extra from the request, 0 if absent, so the reply carries the same
		// index the fragment sent.
		sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("cropImagePath", f.getPath())
				.putExtra("index", crop.getIntExtra("index", 0)));
	}

	@Test
	public void certificationIsSubmittedAndItsRejectionShown() throws Exception {
		register("cert1", "pw123", "13900000001");
		Main main = login("cert1", "pw123");
		settings(main);
		click(view(main, R.id.shiming));
		page(main, ShimingFragment.class);
		type(main, R.id.realName, "李四");
		type(main, R.id.cardId, "11010119900101123X");
		type(main, R.id.address, "北京市东城区");
		((CheckBox) view(main, R.id.forever)).setChecked(true);
		photo(main, R.id.cardFront);
		photo(main, R.id.cardBack);
		click(view(main, R.id.submit));
		// Submitting leaves the form for the settings page, which then shows the pending status,
		// and the stub records realNameAuth as 1.
		waitFor(() -> "实名认证已成功提交，请等待审核...".equals(toast()));
		page(main, AccountSettingFragment.class);
		waitText(main, R.id.shiming, "审核中");
		assertEquals(1, stubs.api.user("cert1").realNameAuth);

		// The rejection is made through the API while the app stays open; reopening the entry
		// loads the new status with its reason.
		ok(api("certifyAudit", "userName", "cert1", "status", "3", "notPassReasons", "照片不清晰"));
		click(view(main, R.id.shiming));
		page(main, ShimingInfoFragment.class);
		waitText(main, R.id.notPassReasons, "照片不清晰");
		assertEquals("认证驳回", text(view(main, R.id.statusText)));
		assertEquals("永久有效", text(view(main, R.id.cardValidity2)));
		assertEquals(View.VISIBLE, view(main, R.id.failPanel).getVisibility());
		// From the rejected view, submit leads back to the form for a new application.
		click(view(main, R.id.submit));
		page(main, ShimingFragment.class);
	}

	@Test
	public void bindingACardTakesTheSmsCode() throws Exception {
		customer("bind1", "13900000002", false, null);
		// Changing the stub user's type before login is what makes the company selector appear on
		// the bind page.
		stubs.api.user("bind1").userType = 2;
		Main main = login("bind1", "pw123");
		settings(main);
		waitText(main, R.id.bindCard, "未绑定");
		click(view(main, R.id.bindCard));
		page(main, BankcardBindListFragment.class);
		waitText(main, R.id.singleLimit, "50,000.00元");
		assertEquals(View.VISIBLE, view(main, R.id.companySelect).getVisibility());
		type(main, R.id.bankCardNo, CARD);
		// The field reformats typed digits into groups of four, and text returns the formatted
		// form.
		assertEquals("6222 0202 0011 2233 445", text(view(main, R.id.bankCardNo)));
		click(view(main, R.id.bind));
		waitFor(() -> view(main, R.id.step2).getVisibility() == View.VISIBLE);
		// A wrong code is tried first; the step stays open so the right one can be typed into the
		// same field.
		type(main, R.id.verifyCode, "12345");
		click(view(main, R.id.check));
		waitFor(() -> "验证码错误".equals(toast()));
		type(main, R.id.verifyCode, stubs.api.lastCaptcha("13900000002"));
		click(view(main, R.id.check));
		page(main, AccountSettingFragment.class);
		waitText(main, R.id.bindCard, "已绑定");
		JsonObject card = api("bankcardBindList", "accessKey", "bind1").getAsJsonArray("rows").get(0).getAsJsonObject();
		// The bound card's province and city are checked through the list API rather than on
		// screen.
		assertEquals("北京 北京", card.get("province").getAsString() + " " + card.get("city").getAsString());
	}

	@Test
	public void theBoundCardIsShown() throws Exception {
		customer("view1", "13900000003", true, null);
		Main main = login("view1", "pw123");
		settings(main);
		click(view(main, R.id.bindCard));
		page(main, BankcardInfoFragment.class);
		waitText(main, R.id.bankCardNo, CARD);
		assertEquals("张三", text(view(main, R.id.realName)));
		assertEquals("工商银行", text(view(main, R.id.bankName)));
	}

	@Test
	public void rechargeAddsToTheBalance() throws Exception {
		customer("pay1", "13900000004", true, null);
		Main main = login("pay1", "pw123");
		account(main);
		click(view(main, R.id.chongzhi));
		page(main, ChongziFragment.class);
		// Fifteen stars plus the last four digits cover the 19-digit card number.
		waitText(main, R.id.bankCardNo, "***************3445");
		assertEquals("张*", text(view(main, R.id.realName)));
		type(main, R.id.amount, "500");
		click(view(main, R.id.getVerifCode));
		waitFor(() -> "短信发送成功".equals(toast()));
		type(main, R.id.captcha, stubs.api.lastCaptcha("13900000004"));
		click(view(main, R.id.chongzhi));
		waitFor(() -> "充值成功".equals(toast()));
		page(main, AccountInfoFragment.class);
		// 500 yuan recharged onto a zero balance, so available reads 500.00.
		waitText(main, R.id.available, "500.00元");
	}

	@Test
	public void withdrawalAboveTheAvailableBalanceIsRefused() throws Exception {
		customer("draw1", "13900000005", true, "100");
		Main main = login("draw1", "pw123");
		account(main);
		click(view(main, R.id.tixian));
		page(main, TixianFragment.class);
		waitText(main, R.id.ktTotal, "100.00元");
		click(view(main, R.id.getVerifCode));
		// No wait here: empty and fractional amounts are refused on the spot, before any request,
		// so the toast is already set.
		assertEquals("提现金额不能为空", toast());
		type(main, R.id.amount, "99.5");
		click(view(main, R.id.getVerifCode));
		assertEquals("请输入整数金额", toast());
		type(main, R.id.amount, "99");
		// The fee shows as the amount is typed. 99 plus the 2 fee is 101, more than the 100
		// available, so the later withdrawal is refused; 98 plus 2 uses exactly 100 and leaves
		// 0.00.
		waitText(main, R.id.commission, "2.00元");
		click(view(main, R.id.getVerifCode));
		waitFor(() -> "短信发送成功".equals(toast()));
		type(main, R.id.captcha, stubs.api.lastCaptcha("13900000005"));
		click(view(main, R.id.tixian));
		waitFor(() -> "可用余额不足".equals(toast()));
		type(main, R.id.amount, "98");
		click(view(main, R.id.tixian));
		waitFor(() -> "申请提现成功".equals(toast()));
		page(main, AccountInfoFragment.class);
		waitText(main, R.id.available, "0.00元");
	}

	static int rows(Main main) {
		ListView lv = (ListView) view(main, R.id.data_list);
		// -1 means no adapter yet, so waitFor keeps waiting instead of throwing; the count is of
		// the wrapped data rows, without header or footer views.
		return lv.getAdapter() == null ? -1 : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	static String row(Main main, int i) {
		ListView lv = (ListView) view(main, R.id.data_list);
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// Builds the row fresh with no convertView, i indexing the wrapped data, and joins type,
		// signed amount and balance with spaces.
		View v = a.getView(i, null, lv);
		return text(v.findViewById(R.id.transCodeText)) + " " + text(v.findViewById(R.id.amountb)) + " "
				+ text(v.findViewById(R.id.balance));
	}

	@Test
	public void transactionsListTheMoneyMovements() throws Exception {
		customer("trade1", "13900000006", true, "100");
		// Withdraws 50 yuan of the 100 recharged, in hundredths.
		ok(api("withdrawCaptcha", "accessKey", "trade1", "amount", "5000"));
		ok(api("withdrawApply", "accessKey", "trade1", "amount", "5000", "delay", "1",
				"captcha", stubs.api.lastCaptcha("13900000006")));
		Main main = login("trade1", "pw123");
		ListView menu = (ListView) main.findViewById(R.id.menuList);
		menu.performItemClick(null, 1, 1);
		page(main, TradeQueryFragment.class);
		// Newest first: the 2 yuan fee leaving 48, then the 50 yuan withdrawal leaving 50; the
		// second tab holds only the recharge.
		waitFor(() -> rows(main) == 3);
		assertEquals("提现手续费 -2.0 48.00元", row(main, 0));
		assertEquals("提现 -50.0 50.00元", row(main, 1));
		click(view(main, R.id.tab2_txt));
		waitFor(() -> rows(main) == 1);
		assertEquals("充值 +100.0 100.00元", row(main, 0));
		click(view(main, R.id.tab4_txt));
		assertEquals(View.VISIBLE, view(main, R.id.advSearch).getVisibility());
		((Spinner) view(main, R.id.transCode).findViewById(R.id.input_body_sp)).setSelection(2);
		click(view(main, R.id.query));
		waitFor(() -> rows(main) == 1 && row(main, 0).startsWith("提现 "));
	}
}

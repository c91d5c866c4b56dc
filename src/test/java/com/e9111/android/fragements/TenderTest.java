/*
 * Walks tenders through the app's screens and the API, with money in hundredths of a yuan. tender
 * makes and approves a loan, invest funds it with a captcha, and released funds and releases a
 * 1000 yuan loan so repayment plans exist. Tests log in, move by tab and menu, and reach rows with
 * find, row and open, which search the current fragment's data list for the text shown in one view
 * of each row. The rule test drives the API alone and traces every balance from funding to the
 * last repayment.
 */
package com.e9111.android.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import com.e9111.android.AppTest;
import com.e9111.android.R;
import com.e9111.android.activity.Main;
import com.e9111.android.activity.PhotoViewActivity;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.view.EditInputView;
import com.e9111.android.view.ShowItemView;
import com.google.gson.JsonObject;

import org.junit.Test;

/** Tenders through the app's screens: apply, browse, detail, investors, invest, borrowings, repay, investments. */
public class TenderTest extends AppTest {

	@Test
	public void applyForALoan() throws Exception {
		register("jie1", "pw", "13910000001");
		Main main = login("jie1", "pw");
		tab(main, 4);
		click(page(main, MoreFragment.class).getView().findViewById(R.id.financing));
		View form = page(main, FinancingFragment.class).getView();
		((EditInputView) form.findViewById(R.id.title)).setBodyText("装修借款");
		((EditInputView) form.findViewById(R.id.amount)).setBodyText("5000");
		((EditInputView) form.findViewById(R.id.contactNumber)).setBodyText("13910000001");
		((Spinner) form.findViewById(R.id.period).findViewById(R.id.input_body_sp)).setSelection(1);
		click(form.findViewById(R.id.financeNow));
		waitFor(() -> "你的融资申请提交成功".equals(toast()));
		page(main, MyTenderListFragment.class);
		View row = row(main, R.id.title, "装修借款");
		assertEquals("审核中", text(row, R.id.statusText));
		assertEquals("5,000.00元", text(row, R.id.amount));
		// Title, amount and period come from the form; the rate stays 0% as nothing has approved
		// this tender.
		assertEquals("90/0%", text(row, R.id.rateandperiod));
	}

	@Test
	public void browseTendersOfTheCityByStatus() throws Exception {
		register("jie2", "pw", "13910000002");
		register("tou2", "pw", "13920000002");
		invest("tou2", "13920000002", tender("jie2", "经营周转", 8000, "1"), 2000);
		api("tenderApply", "accessKey", "jie2", "title", "未审核的借款", "amount", "100000", "type", "1",
				"repaymentType", "1", "period", "30", "contactNumber", "13910000002");
		Main main = login("tou2", "pw");
		tab(main, 1);
		click(page(main, TourongziFragment.class).getView().findViewById(R.id.p2ptz));
		InvestmentFragment list = page(main, InvestmentFragment.class);
		View row = row(main, R.id.title, "经营周转");
		// 8000 yuan with 2000 invested leaves 6000 and shows 25% progress; the unapproved tender
		// is not listed at all.
		assertEquals("6,000.00元", text(row, R.id.sy));
		assertEquals(25, ((ProgressBar) row.findViewById(R.id.syp)).getProgress());
		assertEquals("12.00%", text(row, R.id.rate));
		assertEquals("北京", text(row, R.id.carrierName));
		assertEquals(-1, find(main, R.id.title, "未审核的借款"));
		click(list.getView().findViewById(R.id.tab3_txt));
		// The third tab drops the funding tender and the second brings it back; onLoad and
		// onRefresh are then called directly before the row is opened.
		waitFor(() -> find(main, R.id.title, "经营周转") < 0);
		click(list.getView().findViewById(R.id.tab2_txt));
		row(main, R.id.title, "经营周转");
		list.onLoad();
		list.onRefresh();
		open(main, R.id.title, "经营周转");
		page(main, InvestmentDetailFragment.class);
	}

	@Test
	public void tenderDetailAndMaterialPhoto() throws Exception {
		register("jie3", "pw", "13910000003");
		register("tou3", "pw", "13920000003");
		String id = tender("jie3", "购车借款", 10000, "2");
		// images is a comma list of title:file pairs, giving two pictures titled in order; content
		// is HTML whose tags the material page strips.
		api("tenderMaterialAdd", "tenderId", id, "title", "身份证明", "content", "<p>借款人<b>身份证</b>已核实</p>",
				"images", "正面:material1.png,背面:material2.png");
		Main main = detail("tou3", "购车借款");
		View page = main.getCurrentFragement().getView();
		assertEquals("10,000.00元", text(page, R.id.amount));
		assertEquals("12.00%", text(page, R.id.rate));
		assertEquals("90天", text(page, R.id.period));
		assertEquals("按月付息，到期还本", text(page, R.id.repaymentTypeText));
		assertEquals("资金周转", text(page, R.id.purposeText));
		assertEquals(View.VISIBLE, page.findViewById(R.id.hidden).getVisibility());
		ViewGroup usage = (ViewGroup) page.findViewById(R.id.usage);
		waitFor(() -> usage.getChildCount() > 0);
		// back in the app the page resumes and lists its material once, with the customer yet to come
		WolddApplication.getInstance().removeTag("customer");
		page.findViewById(R.id.hidden).setVisibility(View.GONE);
		main.getCurrentFragement().onResume();
		waitFor(() -> page.findViewById(R.id.hidden).getVisibility() == View.VISIBLE);
		// Still two entries after the resume, so reloading replaces the material instead of adding
		// to it.
		assertEquals(2, usage.getChildCount());
		click(usage.getChildAt(0));
		View material = page(main, TenderMaterialInfoFragment.class).getView();
		ViewGroup pics = (ViewGroup) material.findViewById(R.id.pics);
		waitFor(() -> pics.getChildCount() == 2);
		assertEquals("身份证明", text(material, R.id.titleStr));
		assertEquals("借款人身份证已核实", text(material, R.id.content).trim());
		assertEquals("背面", text(pics.getChildAt(1), R.id.title));
		click(pics.getChildAt(0).findViewById(R.id.image));
		PhotoViewActivity photo = next(main, PhotoViewActivity.class);
		// Tapping the first picture opens the photo viewer with an image URL ending in the first
		// file.
		assertTrue(photo.getIntent().getStringExtra("imgurl").endsWith("/img/material1.png"));
		TextView content = (TextView) material.findViewById(R.id.content);
		content.setText("");
		main.getCurrentFragement().onResume();
		waitFor(() -> content.length() > 0);
		// Emptying the text and resuming forces a reload; the pictures stay at two, not four.
		assertEquals(2, pics.getChildCount());

		main.onBackPressed();
		View detail = page(main, InvestmentDetailFragment.class).getView();
		waitFor(() -> "购车借款".equals(text(detail, R.id.title)));
		((EditText) detail.findViewById(R.id.minInvest).findViewById(R.id.input_body_txt)).setText("200");
		click(detail.findViewById(R.id.invest));
		page(main, InvestmentNowFragment.class);
	}

	@Test
	public void investorsOfATender() throws Exception {
		register("jie4", "pw", "13910000004");
		register("tou4", "pw", "13920000004");
		register("tou4b", "pw", "13920000014");
		String id = tender("jie4", "扩大经营", 10000, "1");
		invest("tou4", "13920000004", id, 1000);
		invest("tou4b", "13920000014", id, 2500);
		Main main = detail("tou4", "扩大经营");
		click(main.getCurrentFragement().getView().findViewById(R.id.investList));
		View page = page(main, InvestmentPersonListFragment.class).getView();
		View row = row(main, R.id.userName, "tou4b");
		assertEquals("2,500.00元", text(row, R.id.amount));
		assertEquals("2", text(page, R.id.totalRows));
		// Two investors of 1000 and 2500 yuan, so the header shows 2 rows and 3,500.00.
		assertEquals("3,500.00元", text(page, R.id.amount));
	}

	@Test
	public void investChecksTheAmountThenMovesTheMoney() throws Exception {
		register("jie5", "pw", "13910000005");
		register("tou5", "pw", "13920000005");
		String id = tender("jie5", "短期周转", 10000, "1");
		// 500000 hundredths is the 5,000.00 the page shows as available.
		stubs.api.user("tou5").balance = 500000;
		Main main = detail("tou5", "短期周转");
		((EditText) main.getCurrentFragement().getView().findViewById(R.id.minInvest).findViewById(R.id.input_body_txt)).setText("200");
		click(main.getCurrentFragement().getView().findViewById(R.id.invest));
		View page = page(main, InvestmentNowFragment.class).getView();
		// 5.92 is 200 × 12% × 90 / 365 rounded, the 200 carried over from the detail page.
		waitFor(() -> "5.92元".equals(text(page, R.id.expirationIncome)));
		assertEquals("5,000.00元", text(page, R.id.available));
		((EditInputView) page.findViewById(R.id.tamount)).setBodyText("200.5");
		click(page.findViewById(R.id.getVerifCode));
		// A fractional amount is refused before any code is asked for.
		assertEquals("请输入整数金额", toast());
		((EditInputView) page.findViewById(R.id.tamount)).setBodyText("200");
		click(page.findViewById(R.id.getVerifCode));
		waitFor(() -> "短信发送成功".equals(toast()));
		((EditInputView) page.findViewById(R.id.captcha)).setBodyText(stubs.api.lastCaptcha("13920000005"));
		Spanned agree = (Spanned) ((CheckBox) page.findViewById(R.id.aggree)).getText();
		ClickableSpan link = agree.getSpans(0, agree.length(), ClickableSpan.class)[0];
		assertEquals("服务协议", agree.subSequence(agree.getSpanStart(link), agree.getSpanEnd(link)).toString());
		((CheckBox) page.findViewById(R.id.aggree)).setChecked(true);
		((EditInputView) page.findViewById(R.id.tamount)).setBodyText("150");
		click(page.findViewById(R.id.toubiao));
		// 150 is not a multiple of the 100 yuan minimum; this check is made at the invest tap,
		// after captcha and agreement are in place.
		assertEquals("请输入最小投资金额:100的整数倍", toast());
		((EditInputView) page.findViewById(R.id.tamount)).setBodyText("200");
		click(page.findViewById(R.id.toubiao));
		waitFor(() -> "投资成功".equals(toast()));
		page(main, MyInvestListFragment.class);
		// 200 yuan leaves 480000 of 500000 and adds 20000 to the tender's actual amount.
		assertEquals(480000, stubs.api.user("tou5").balance);
		assertEquals(20000, api("tenderInfo", "tenderId", id).getAsJsonObject("tenderDto").get("actualAmount").getAsLong());
	}

	@Test
	public void myBorrowingsAndTheirRepaymentPlan() throws Exception {
		register("jie6", "pw", "13910000006");
		register("tou6", "pw", "13920000006");
		released("jie6", "tou6", "13920000006", "三月借款");
		Main main = plan("jie6", "三月借款");
		View page = main.getCurrentFragement().getView();
		ViewGroup table = (ViewGroup) page.findViewById(R.id.table);
		// Header row plus three monthly periods.
		waitFor(() -> table.getChildCount() == 4);
		assertEquals("还款中", text(page, R.id.statusText));
		assertEquals(View.VISIBLE, page.findViewById(R.id.giveback).getVisibility());
		assertEquals("金额", cell(table, 0, 1));
		assertEquals("状态", cell(table, 0, 2));
		// Each period's interest is 1,000 × 12% × 30 / 365 rounded to 9.86; the last period adds
		// the 1,000 principal.
		assertEquals("9.86元", cell(table, 1, 1));
		assertEquals("1,009.86元", cell(table, 3, 1));
		assertEquals("待还", cell(table, 1, 2));
	}

	@Test
	public void repayTheFirstDuePeriod() throws Exception {
		register("jie7", "pw", "13910000007");
		register("tou7", "pw", "13920000007");
		released("jie7", "tou7", "13920000007", "还款测试");
		Main main = plan("jie7", "还款测试");
		waitFor(() -> ((ViewGroup) main.getCurrentFragement().getView().findViewById(R.id.table)).getChildCount() == 4);
		click(main.getCurrentFragement().getView().findViewById(R.id.giveback));
		View page = page(main, RepaymentNowFragment.class).getView();
		assertTrue(text(page, R.id.peroid).startsWith("第1期"));
		assertEquals("9.86元", text(page, R.id.amount));
		// The first period is interest only, so it carries no principal.
		assertEquals("0.00元", text(page, R.id.principal));
		click(page.findViewById(R.id.getVerifCode));
		waitFor(() -> "短信发送成功".equals(toast()));
		((EditInputView) page.findViewById(R.id.captcha)).setBodyText(stubs.api.lastCaptcha("13910000007"));
		click(page.findViewById(R.id.repayment));
		waitFor(() -> "还款成功".equals(toast()));
		ViewGroup table = (ViewGroup) page(main, MyFinancingDetailFragment.class).getView().findViewById(R.id.table);
		waitFor(() -> table.getChildCount() == 4 && "已还".equals(cell(table, 1, 2)));
		// The release put 100000 into the borrower's balance and left the investor's at zero;
		// repaying moves 986 from one to the other.
		assertEquals(100000 - 986, stubs.api.user("jie7").balance);
		assertEquals(986, stubs.api.user("tou7").balance);
	}

	@Test
	public void myInvestmentsAndTheirPeriods() throws Exception {
		register("jie8", "pw", "13910000008");
		register("tou8", "pw", "13920000008");
		released("jie8", "tou8", "13920000008", "投资回款");
		Main main = login("tou8", "pw");
		menu(main, 2);
		click(page(main, MyInvestListFragment.class).getView().findViewById(R.id.tab3_txt));
		View row = row(main, R.id.tenderTitle, "投资回款");
		assertEquals("回款中", text(row, R.id.statusText));
		open(main, R.id.tenderTitle, "投资回款");
		View page = page(main, MyInvestmentDetailFragment.class).getView();
		ViewGroup table = (ViewGroup) page.findViewById(R.id.table);
		waitFor(() -> table.getChildCount() == 4);
		assertEquals("1,000.00元", text(page, R.id.amount));
		// 29.58 is three periods of 9.86.
		assertEquals("29.58元", text(page, R.id.interest));
		assertEquals("1,009.86元", cell(table, 3, 1));
		click(page.findViewById(R.id.right_btn));
		View tender = page(main, InvestmentDetailFragment.class).getView();
		waitFor(() -> "投资回款".equals(text(tender, R.id.title)));
	}

	@Test
	public void tenderRulesAndRefusals() throws Exception {
		register("jie9", "pw", "13910000009");
		register("tou9", "pw", "13920000009");
		// An empty title is refused; ok here only reads success instead of asserting it.
		assertFalse(ok(api("tenderApply", "accessKey", "jie9", "title", "", "amount", "100", "type", "1",
				"repaymentType", "1", "period", "30", "contactNumber", "1")));
		String id = tender("jie9", "规则", 1000, "2");
		stubs.api.user("jie9").balance = 100000;
		stubs.api.user("tou9").balance = 50000;
		// investing is reused, with the amount at index 5 and the captcha at index 7 overwritten
		// between calls.
		String[] investing = { "accessKey", "tou9", "tenderId", id, "amount", "20000", "captcha", "x" };
		// The first try quotes a code that was never sent.
		assertEquals("验证码错误", api("investTender", investing).get("resultMessage").getAsString());
		api("investCaptcha", "accessKey", "tou9", "tenderId", id);
		investing[7] = stubs.api.lastCaptcha("13920000009");
		investing[5] = "15000";
		// 15000 is not a multiple of the 10000 minimum set by tender.
		assertEquals("投资金额须为最小投资金额的整数倍", api("investTender", investing).get("resultMessage").getAsString());
		investing[5] = "60000";
		// 60000 passes the multiple rule but exceeds the investor's 50000.
		assertEquals("当前余额不足", api("investTender", investing).get("resultMessage").getAsString());
		investing[5] = "110000";
		// 110000 exceeds both the balance and the 100000 tender; the reply names the tender's
		// room, so that check comes first.
		assertEquals("可投金额小于当前投资金额", api("investTender", investing).get("resultMessage").getAsString());
		investing[5] = "50000";
		assertTrue(ok(api("investTender", investing)));
		// Only half funded, the tender cannot be released yet.
		assertFalse(ok(api("tenderRelease", "tenderId", id)));
		api("investCaptcha", "accessKey", "jie9", "tenderId", id);
		// The borrower may not invest in their own tender even with a valid code.
		assertEquals("该标的不可投资", api("investTender", "accessKey", "jie9", "tenderId", id, "amount", "10000",
				"captcha", stubs.api.lastCaptcha("13910000009")).get("resultMessage").getAsString());
		invest("tou9", "13920000009", id, 500);
		// The second 50000 fills the tender; release then pays 100000 onto the borrower's 100000,
		// giving 200000.
		assertTrue(ok(api("tenderRelease", "tenderId", id)));
		assertEquals(200000, stubs.api.user("jie9").balance);
		JsonObject plan = api("tenderFinanceInfo", "accessKey", "jie9", "tenderId", id);
		assertEquals(3, plan.getAsJsonArray("periods").size());
		for (int k = 0; k < 3; k++) {
			String period = plan.getAsJsonArray("periods").get(k).getAsJsonObject().get("id").getAsString();
			api("repaymentCaptcha", "accessKey", "jie9", "repaymentIds", period);
			String[] paying = { "accessKey", "jie9", "repaymentIds", period, "captcha", stubs.api.lastCaptcha("13910000009") };
			if (k == 2) {
				// Before the last period the borrower holds 200000 − 2 × 986; it is set to 100000,
				// short of the 100986 due, then to exactly 100986 so the final balance is 0.
				stubs.api.user("jie9").balance = 100000;
				assertEquals("当前余额不足", api("repayment", paying).get("resultMessage").getAsString());
				stubs.api.user("jie9").balance = 100986;
			}
			assertTrue(ok(api("repayment", paying)));
			// Paying the same period again fails.
			assertFalse(ok(api("repayment", paying)));
		}
		assertEquals(0, stubs.api.user("jie9").balance);
		// The investor spent everything funding the tender, then got back 986 + 986 + 100986 =
		// 102958.
		assertEquals(102958, stubs.api.user("tou9").balance);
		assertEquals(40, api("tenderInfo", "tenderId", id).getAsJsonObject("tenderDto").get("status").getAsInt());
		assertEquals("已结清", api("myInvestList", "accessKey", "tou9", "status", "3").getAsJsonArray("rows").get(0)
				.getAsJsonObject().get("statusText").getAsString());
	}

	static boolean ok(JsonObject rs) {
		// Unlike MoneyTest.ok this does not assert, so tests can expect refusals.
		return rs.get("success").getAsBoolean();
	}

	/** A borrower's tender, approved at 12% a year for 90 days, lent in multiples of 100 yuan. */
	static String tender(String borrower, String title, int yuan, String repaymentType) throws Exception {
		// The amount goes in hundredths, so 8000 yuan is sent as 800000; the period is fixed at 90
		// days.
		String id = api("tenderApply", "accessKey", borrower, "title", title, "amount", yuan * 100 + "", "type", "1",
				"repaymentType", repaymentType, "period", "90", "contactNumber", "13700000000").get("tenderId").getAsString();
		// minLentAmount 10000 is 100 yuan, the multiple the invest screen and API enforce.
		assertTrue(ok(api("tenderApprove", "tenderId", id, "rate", "12", "minLentAmount", "10000", "purpose", "资金周转")));
		return id;
	}

	/** The investor is given the amount and invests it, as the app does. */
	static void invest(String investor, String mobile, String tenderId, int yuan) throws Exception {
		// The investor is first credited exactly the amount, so the balance comes back to where it
		// was once the investment is made.
		stubs.api.user(investor).balance += yuan * 100;
		api("investCaptcha", "accessKey", investor, "tenderId", tenderId);
		assertTrue(ok(api("investTender", "accessKey", investor, "tenderId", tenderId, "amount", yuan * 100 + "",
				"captcha", stubs.api.lastCaptcha(mobile))));
	}

	/** A loan of 1000 yuan paying interest monthly, funded by one investor and released. */
	static void released(String borrower, String investor, String mobile, String title) throws Exception {
		String id = tender(borrower, title, 1000, "2");
		invest(investor, mobile, id, 1000);
		// Release must succeed, which the rule test shows happens only once the tender is fully
		// invested.
		assertTrue(ok(api("tenderRelease", "tenderId", id)));
	}

	/** Logs in and opens a tender's detail from the invest hall. */
	static Main detail(String user, String title) throws Exception {
		Main main = login(user, "pw");
		tab(main, 1);
		click(page(main, TourongziFragment.class).getView().findViewById(R.id.p2ptz));
		page(main, InvestmentFragment.class);
		open(main, R.id.title, title);
		View page = page(main, InvestmentDetailFragment.class).getView();
		// Waits for the title so the detail reply has filled the page before callers read it.
		waitFor(() -> title.equals(text(page, R.id.title)));
		return main;
	}

	/** Logs in and opens a released borrowing's repayment plan from the menu. */
	static Main plan(String user, String title) throws Exception {
		Main main = login(user, "pw");
		menu(main, 3);
		// The fourth tab lists the released borrowings.
		click(page(main, MyTenderListFragment.class).getView().findViewById(R.id.tab4_txt));
		open(main, R.id.title, title);
		page(main, MyFinancingDetailFragment.class);
		return main;
	}

	static void tab(Main main, int i) {
		click(((TabWidget) main.findViewById(R.id.tabWidget1)).getChildAt(i));
	}

	static void menu(Main main, int row) {
		((ListView) main.findViewById(R.id.menuList)).performItemClick(null, row, row);
	}

	static <T extends BaseFragment> T page(Main main, Class<T> clz) throws Exception {
		waitFor(() -> clz.isInstance(main.getCurrentFragement()) && main.getCurrentFragement().getView() != null);
		return clz.cast(main.getCurrentFragement());
	}

	/** The position in the shown list of the row whose view id shows the text, or -1. */
	static int find(Main main, int id, String text) {
		ListView lv = (ListView) main.getCurrentFragement().getView().findViewById(R.id.data_list);
		// Walks the outer adapter, so positions count any header, as performItemClick expects;
		// rows lacking the id, such as a header, are skipped, and no adapter yet gives -1.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (row.findViewById(id) != null && text.equals(text(row, id))) {
				return i;
			}
		}
		return -1;
	}

	/** Waits for the row whose view id shows the text, and returns it. */
	static View row(Main main, int id, String text) throws Exception {
		waitFor(() -> find(main, id, text) >= 0);
		ListView lv = (ListView) main.getCurrentFragement().getView().findViewById(R.id.data_list);
		// find runs again after the wait so the row is taken at its current position.
		return lv.getAdapter().getView(find(main, id, text), null, lv);
	}

	/** Taps that row, as the list hands it to its listener. */
	static void open(Main main, int id, String text) throws Exception {
		View row = row(main, id, text);
		int i = find(main, id, text);
		((ListView) main.getCurrentFragement().getView().findViewById(R.id.data_list)).performItemClick(row, i, i);
	}

	static String text(View root, int id) {
		View v = root.findViewById(id);
		// Only ShowItemView is unwrapped here; any other view must be a TextView.
		return v instanceof ShowItemView ? ((ShowItemView) v).getBodyText() : ((TextView) v).getText().toString();
	}

	static String cell(ViewGroup table, int row, int col) {
		// row and col index children, with row 0 the table's header line.
		return ((TextView) ((ViewGroup) table.getChildAt(row)).getChildAt(col)).getText().toString();
	}
}

/*
 * Covers the app's information features against the stub API. Each test registers and logs in a
 * fresh user through main. It moves between screens by clicking and waiting for the expected
 * fragment class, and reads the current page through page and text. Published versions, feedback
 * rows and the demand product come from stubs.api and api calls. Dialogs are found by title among
 * all shown ones, and money is checked by formatting fen with yuan.
 */
package com.e9111.android.fragements;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.e9111.android.AppTest;
import com.e9111.android.R;
import com.e9111.android.activity.Main;
import com.e9111.android.view.EditInputView;
import com.e9111.android.view.FieldSelectView;
import com.e9111.android.view.MyListView;
import com.e9111.android.view.ShowItemView;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Home page, update check, calculators, content pages, news, call, feedback. */
public class InformationTest extends AppTest {
	/**
	 * Counts users made so far in this run; each main call takes the next number, so the third
	 * call registers info3 with password secret3 and mobile 13900000003.
	 */
	private static int users;

	private static Main main() throws Exception {
		users++;
		register("info" + users, "secret" + users, "1390000000" + users);
		return login("info" + users, "secret" + users);
	}

	private static View page() {
		return Main.getInstance().getCurrentFragement().getView();
	}

	/** Opens a row of the More tab and waits for the page it leads to. */
	private static void more(Main main, int row, Class<?> page) throws Exception {
		// Clicking the view numbered 1003 must bring up MoreFragment before the row is clicked.
		click(main.findViewById(1003));
		waitFor(() -> Main.getInstance().getCurrentFragement() instanceof MoreFragment);
		click(page().findViewById(row));
		// For a row that stays on the More tab, such as calling service, page is MoreFragment
		// itself.
		waitFor(() -> page.isInstance(Main.getInstance().getCurrentFragement()));
	}

	private static void set(int id, String text) {
		((EditInputView) page().findViewById(id)).setBodyText(text);
	}

	private static String text(int id) {
		View v = page().findViewById(id);
		return v instanceof ShowItemView ? ((ShowItemView) v).getBodyText() : ((TextView) v).getText().toString();
	}

	private static Dialog dialog(String title) {
		// a progress dialog may be showing too; it has no title
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = d.findViewById(R.id.dialog_title);
			if (d.isShowing() && t != null && title.equals(t.getText().toString()))
				return d;
		}
		// null when no showing dialog has the title, so callers can wait for one to appear.
		return null;
	}

	private static String yuan(double fen) {
		// Fen to yuan with grouping and two decimals, e.g. 33822 gives 338.22元.
		return new DecimalFormat("#,##0.00").format(fen / 100) + "元";
	}

	@Test
	public void homePageShowsDemandProductRotatesBannersAndLeadsToBuyingAndDetails() throws Exception {
		Main main = main();
		waitFor(() -> "6.50".equals(text(R.id.yearRate)));
		assertEquals("50,000,000.00", text(R.id.totalAmount));
		assertEquals("50,000,000.00", text(R.id.openAmount));
		ViewPager banners = (ViewPager) page().findViewById(R.id.bannerImg);
		waitFor(() -> banners.getAdapter() != null);
		assertEquals(2, banners.getAdapter().getCount());
		assertEquals(2, ((ViewGroup) page().findViewById(R.id.dots)).getChildCount());
		// Advancing the main looper by seven seconds lets the banners' timer turn to the second
		// page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(1, banners.getCurrentItem());
		// a swipe turns the page and opens no link
		banners.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
		banners.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 10, 0));
		banners.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		// A touch with no movement is a tap, which opens the current banner's link through a view
		// intent.
		banners.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		banners.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://www.site.example/", it.getDataString());
		// The home view is kept, so after going back its details button is clicked on that same
		// view.
		View home = page();
		click(home.findViewById(R.id.buyNow));
		waitFor(() -> Main.getInstance().getCurrentFragement() instanceof SgzrFragment);
		main.onBack();
		waitFor(() -> Main.getInstance().getCurrentFragement() instanceof HomePageFragment);
		click(home.findViewById(R.id.details));
		waitFor(() -> Main.getInstance().getCurrentFragement() instanceof JfLicaiFragment);
	}

	@Test
	public void newerVersionIsOfferedAndInstalledThenForcedThenUpToDate() throws Exception {
		byte[] apk = "PK new version".getBytes("UTF-8");
		// Version code 2 is published as optional, so its dialog keeps a cancel button.
		stubs.api.publishVersion(2, "1.1", "修复已知问题", false, apk);
		// updateChecked is static and outlives a test; clearing it makes this login check for
		// updates again.
		Main.updateChecked = false;
		Main main = main();
		waitFor(() -> dialog("版本升级") != null);
		Dialog d = dialog("版本升级");
		String msg = ((TextView) d.findViewById(R.id.dialog_msg)).getText().toString();
		assertTrue(msg, msg.startsWith("发现新版本：1.1\n发布时间：20") && msg.endsWith("更新如下：\n修复已知问题"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.dialog_cancel).getVisibility());
		click(d.findViewById(R.id.dialog_ok));
		assertEquals("新版本已经转到后台下载...", toast());
		// The downloaded package is handed to an install intent; the file it points at must hold
		// the published bytes.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", it.getType());
		assertArrayEquals(apk, Files.readAllBytes(new java.io.File(it.getData().getPath()).toPath()));

		// Version 3 is published as forced: its dialog, a different one from d, hides the cancel
		// button.
		stubs.api.publishVersion(3, "1.2", "必须升级", true, apk);
		more(main, R.id.checkUpdate, MoreFragment.class);
		waitFor(() -> dialog("版本升级") != null && dialog("版本升级") != d);
		assertEquals(View.GONE, dialog("版本升级").findViewById(R.id.dialog_cancel).getVisibility());
		click(dialog("版本升级").findViewById(R.id.dialog_ok));

		// With version 1 published and no package, the check only reports that the app is current.
		stubs.api.publishVersion(1, "1.0", "首个版本", false, null);
		click(page().findViewById(R.id.checkUpdate));
		waitFor(() -> "当前已经是最新版本!".equals(toast()));
	}

	@Test
	public void calculatorsShowTheFiguresOfEachFormula() throws Exception {
		Main main = main();
		more(main, R.id.invesCalculator, InvestCalculatorFragment.class);
		set(R.id.amount, "12345");
		set(R.id.rate, "10");
		set(R.id.period, "100");
		set(R.id.serviceRate, "10");
		// by the selector's repayment types: all at maturity; interest every 30 days (30, 30, 30, 10),
		// each period's rounded to the fen, as tenders pay it; days of a 365-day year
		double y = 1234500 * 0.10 / 365;
		// y is 338.219 fen a day. At maturity, 100 days round to 33822 fen (338.22元). Paid every
		// 30 days, each period rounds to 10147, plus 3382 for the last 10 days, giving 33823 fen.
		// Fees at 10% round to 3382 in both cases, leaving 30440 and 30441 fen.
		long[] interest = { Math.round(y * 100), 3 * Math.round(y * 30) + Math.round(y * 10) };
		for (int t = 0; t < 2; t++) {
			((FieldSelectView) page().findViewById(R.id.repaymentType)).setSelection(t);
			((ShowItemView) page().findViewById(R.id.totalInterest)).setBodyText("");
			// The result field is emptied before each click so the wait below sees only the new
			// figure.
			click(page().findViewById(R.id.calculat));
			waitFor(() -> text(R.id.totalInterest).length() > 0);
			long fee = Math.round(interest[t] * 0.1);
			assertEquals(yuan(interest[t]), text(R.id.totalInterest));
			assertEquals(yuan(fee), text(R.id.serviceFee));
			assertEquals(yuan(interest[t] - fee), text(R.id.shouyi));
		}
		set(R.id.period, "0");
		click(page().findViewById(R.id.calculat));
		waitFor(() -> "金额、利率和期限须大于0，服务费率在0到100之间".equals(toast()));

		more(main, R.id.zaiquanCalculator, ZaiquanCalculatorFragment.class);
		set(R.id.incomeAmount, "10500");
		set(R.id.tradeAmount, "10000");
		set(R.id.period, "180");
		click(page().findViewById(R.id.calculat));
		waitFor(() -> text(R.id.rate).length() > 0);
		// The yearly rate is the gain over the price, spread over 180 days of a 365-day year: 500
		// / 10000 × 365 / 180 × 100 = 10.14%.
		assertEquals(new DecimalFormat("#0.00").format(500.0 / 10000 * 365 / 180 * 100) + "%", text(R.id.rate));
	}

	@Test
	public void contentPagesShowHtmlOrLoadTheirUrl() throws Exception {
		Main main = main();
		more(main, R.id.serviceprotocal, ContentFragment.class);
		waitFor(() -> "服务协议".equals(text(R.id.titleStr)));
		WebView web = (WebView) page().findViewById(R.id.content);
		// The service agreement is loaded as HTML data, while About us below loads a URL.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("须遵守本协议"));
		click(page().findViewById(R.id.back));
		waitFor(() -> Main.getInstance().getCurrentFragement() instanceof MoreFragment);
		more(main, R.id.aboutUs, ContentFragment.class);
		waitFor(() -> "关于我们".equals(text(R.id.titleStr)));
		assertEquals("http://www.site.example/about.html",
				shadowOf((WebView) page().findViewById(R.id.content)).getLastLoadedUrl());
	}

	@Test
	public void newsListPagesAndOpensAnArticle() throws Exception {
		Main main = main();
		more(main, R.id.companynews, CompanyNewsFragment.class);
		MyListView list = (MyListView) page().findViewById(R.id.data_list);
		waitFor(() -> list.getAdapter() != null);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(20, rows.getCount());
		// Selecting the second-last position and laying the list out at 480 × 800 gives it
		// laid-out rows near the end, so the idle scroll state brings the next page.
		list.setSelection(list.getCount() - 2);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// After the second load the list holds 22 rows, and the first is now issue 22.
		waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 22);
		rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		View first = rows.getView(0, null, list);
		assertEquals("公司新闻第22期", ((TextView) first.findViewById(R.id.title)).getText().toString());
		// Clicking the first row opens the article in a content page titled as in the list.
		list.performItemClick(first, 1, 0);
		waitFor(() -> Main.getInstance().getCurrentFragement() instanceof ContentFragment);
		waitFor(() -> "公司新闻第22期".equals(text(R.id.titleStr)));
		WebView web = (WebView) page().findViewById(R.id.content);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("第22期新闻正文"));
	}

	@Test
	public void callServiceAsksThenDials() throws Exception {
		Main main = main();
		more(main, R.id.callService, MoreFragment.class);
		waitFor(() -> dialog("联系客服") != null);
		// The dial intent starts only after the confirm button of the ask dialog.
		click(dialog("联系客服").findViewById(R.id.dialog_ok));
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, it.getAction());
		assertEquals("tel:4000000000", it.getDataString());
	}

	@Test
	public void feedbackNeedsTitleAndContentAndIsKept() throws Exception {
		Main main = main();
		more(main, R.id.suggestion, SuggestionFragment.class);
		set(R.id.title, "希望增加提醒");
		// A title with no content is refused at once with a toast.
		click(page().findViewById(R.id.submit));
		assertEquals("请填写内容", toast());
		set(R.id.content, "还款日前一天短信提醒");
		click(page().findViewById(R.id.submit));
		waitFor(() -> "提交成功".equals(toast()));
		waitFor(() -> Main.getInstance().getCurrentFragement() instanceof MoreFragment);
		JsonObject row = api("feedbackList").getAsJsonArray("rows").get(0).getAsJsonObject();
		assertEquals(1, api("feedbackList").get("totalRows").getAsInt());
		assertEquals("info" + users, row.get("userName").getAsString());
		assertEquals("希望增加提醒", row.get("title").getAsString());
		assertEquals("还款日前一天短信提醒", row.get("content").getAsString());
		assertEquals("suggest", row.get("type").getAsString());
	}
}

/*
 * Checks that pages take taps and pull refreshes while the stubs are stopped and their first reply
 * never comes, and that the trade form stays put when its confirm gets no answer. A released loan
 * and a trade are prepared while the stubs run and the needed pages are opened; the stubs are then
 * stopped around the taps, and each finally restarts them so later steps and tests get replies
 * again.
 */
package com.e9111.android.fragements;

import static com.e9111.android.fragements.TenderTest.menu;
import static com.e9111.android.fragements.TenderTest.open;
import static com.e9111.android.fragements.TenderTest.page;
import static com.e9111.android.fragements.TenderTest.released;
import static com.e9111.android.fragements.TenderTest.row;
import static com.e9111.android.fragements.TenderTest.tab;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.e9111.android.AppTest;
import com.e9111.android.R;
import com.e9111.android.activity.Main;

import org.junit.Test;

/** Taps and pulls on pages whose first reply has not come: the servers are down meanwhile. */
public class NoReplyTest extends AppTest {

	@Test
	public void pagesTakeTapsAndPullsBeforeTheirFirstReply() throws Exception {
		register("nojie", "pw", "13960000001");
		register("notou", "pw", "13960000002");
		released("nojie", "notou", "13960000002", "未答借款");
		ChatTest.trade("nosel", "13960000003", "未答转让");
		Main main = TradeTest.enter("notou");
		menu(main, 2);
		click(page(main, MyInvestListFragment.class).getView().findViewById(R.id.tab3_txt));
		row(main, R.id.tenderTitle, "未答借款");
		// From here nothing replies, so each page is still waiting on its first load; the test
		// passes if no tap or refresh throws.
		stubs.stop();
		try {
			open(main, R.id.tenderTitle, "未答借款");
			click(page(main, MyInvestmentDetailFragment.class).getView().findViewById(R.id.right_btn));
			tab(main, 3);
			View account = page(main, AccountInfoFragment.class).getView();
			click(account.findViewById(R.id.chongzhi));
			click(account.findViewById(R.id.tixian));
			tab(main, 2);
			MessageFragment messages = page(main, MessageFragment.class);
			click(messages.getView().findViewById(R.id.tab2_txt));
			messages.onRefresh();
			tab(main, 1);
			click(page(main, TourongziFragment.class).getView().findViewById(R.id.p2ptz));
			page(main, InvestmentFragment.class).onRefresh();
		} finally {
			stubs.start();
		}

		tab(main, 1);
		click(page(main, TourongziFragment.class).getView().findViewById(R.id.tradeHall));
		page(main, TradingHallFragment.class);
		open(main, R.id.title, "未答转让");
		View detail = page(main, TradeDetailFragment.class).getView();
		// Waits for the detail's reply before stopping the stubs, so only the confirm is left
		// unanswered.
		waitFor(() -> detail.findViewById(R.id.yijia).getVisibility() == View.VISIBLE);
		click(detail.findViewById(R.id.yijia));
		View chat = page(main, TantanFragment.class).getView();
		waitFor(() -> chat.findViewById(R.id.right_btn).getVisibility() == View.VISIBLE);
		stubs.stop();
		try {
			click(chat.findViewById(R.id.right_btn));
			View apply = page(main, TradeNowFragment.class).getView();
			TradeTest.set(apply, R.id.tamount, "900");
			((CheckBox) apply.findViewById(R.id.agreen)).setChecked(true);
			click(apply.findViewById(R.id.confirm));
			// With no reply the app must not leave the form.
			assertTrue(main.getCurrentFragement() instanceof TradeNowFragment);
		} finally {
			stubs.start();
		}
	}
}

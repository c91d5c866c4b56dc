/*
 * Walks Main's navigation for one logged-in user: the highlight on the chosen tab, each tab's page
 * and pager position, the side menu opening and closing, and back handling from a sub-page up to
 * the quit dialog.
 */
package com.e9111.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.e9111.android.AppTest;
import com.e9111.android.R;
import com.e9111.android.fragements.AccountInfoFragment;
import com.e9111.android.fragements.AccountSettingFragment;
import com.e9111.android.fragements.HomePageFragment;
import com.e9111.android.fragements.MessageFragment;
import com.e9111.android.fragements.MoreFragment;
import com.e9111.android.fragements.TourongziFragment;

import org.junit.Test;

public class MainTest extends AppTest {

	@Test
	public void tabsOpenTheirPagesTheMenuItsRowsAndBackReturnsToTheTabThenAsksToQuit() throws Exception {
		register("may", "secret3", "13800000003");
		final Main main = login("may", "secret3");
		final ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager1);
		TabWidget tabs = (TabWidget) main.findViewById(R.id.tabWidget1);
		// a tap on the tab that is already chosen keeps it highlighted
		long t = SystemClock.uptimeMillis();
		// Only a touch-down reaches the tab that is already chosen; its label must keep the opaque
		// highlight colour 0xff50af50.
		tabs.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(0xff50af50, ((TextView) tabs.getChildAt(0).findViewById(R.id.header_txt)).getCurrentTextColor());
		Class<?>[] pages = { HomePageFragment.class, TourongziFragment.class, MessageFragment.class,
				AccountInfoFragment.class, MoreFragment.class };
		// Clicks the tabs from last to first, so every click changes the tab. Tab views have ids
		// 999+i, and tab i sits at pager item i*2; for example, tab 3 sits at item 6.
		for (int i = pages.length - 1; i >= 0; i--) {
			click(main.findViewById(999 + i));
			final Class<?> page = pages[i];
			waitFor(() -> page.isInstance(main.getCurrentFragement()));
			assertEquals(i * 2, pager.getCurrentItem());
			assertTrue(tabs.getChildTabViewAt(i).isSelected());
		}

		View menu = main.findViewById(R.id.right_frame);
		// Opening the menu makes it visible and moves it right, so its left edge is above 0.
		main.toggle();
		waitFor(() -> menu.getVisibility() == View.VISIBLE);
		assertTrue(menu.getLeft() > 0);
		ListView rows = (ListView) main.findViewById(R.id.menuList);
		// Menu row 0 opens account info and hides the menu again.
		rows.performItemClick(null, 0, 0);
		waitFor(() -> main.getCurrentFragement() instanceof AccountInfoFragment);
		assertEquals(View.INVISIBLE, menu.getVisibility());

		click(main.getCurrentFragement().getView().findViewById(R.id.accountSetting));
		waitFor(() -> main.getCurrentFragement() instanceof AccountSettingFragment);
		// Back from the settings page returns to account info; a second back there shows the quit
		// dialog.
		main.onBackPressed();
		waitFor(() -> main.getCurrentFragement() instanceof AccountInfoFragment);
		main.onBackPressed();
		assertEquals("你确定需要退出吗？", dialogText(R.id.dialog_msg));
	}
}

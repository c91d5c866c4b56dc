/*
 * Covers the splash screen's first run and crash reporting. The first test does not set
 * lastVersion as AppTest.start does, so the guide pages show. Leaving the last page stores
 * lastVersion 1.0, and a second start then goes straight to log-in. The second test sends a silent
 * crash report and polls the API server's report list for it.
 */
package com.e9111.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.e9111.android.AppTest;
import com.e9111.android.R;
import com.google.gson.JsonObject;

import org.acra.ACRA;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void firstRunShowsGuidePagesThenLogIn() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final ViewPager pages = (ViewPager) splash.findViewById(R.id.guidePages);
		waitFor(() -> pages.getAdapter() != null && pages.getChildCount() > 0);
		int n = pages.getAdapter().getCount();
		assertTrue(n > 0);
		// One dot is expected for each guide page.
		assertEquals(n, ((ViewGroup) splash.findViewById(R.id.dots)).getChildCount());
		pages.setCurrentItem(n - 1, false);
				// A touch-down and touch-up on the last page leave the guide.
				pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		next(splash, LoginActivity.class);
		assertEquals("1.0", WolddApplication.getInstance().getTag("lastVersion"));

		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		next(again, LoginActivity.class);
	}

	@Test
	public void aCrashIsReportedToTheApiServer() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Reports without crashing the test; the report is expected to reach the API server, where
		// the test waits until at least one row exists.
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("crash under test"));
		waitFor(() -> api("crashReportList").get("totalRows").getAsInt() > 0);
		JsonObject report = api("crashReportList").getAsJsonArray("rows").get(0).getAsJsonObject();
		assertTrue(report.get("STACK_TRACE").getAsString().contains("IllegalStateException: crash under test"));
	}
}

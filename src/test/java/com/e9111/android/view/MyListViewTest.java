/*
 * Exercises MyListView's pull-to-refresh, load-at-end and empty-footer behavior with synthetic
 * touches and scroll-state calls. Listener counters record each refresh and each load, and every
 * test lays the list out at a fixed size so that positions map to real rows.
 */
package com.e9111.android.view;

import static org.junit.Assert.assertEquals;

import com.e9111.android.R;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyListViewTest {
	int refreshes;
	int loads;

	private MyListView list(int items) {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		MyListView list = new MyListView(activity, Robolectric.buildAttributeSet().build());
		String[] rows = new String[items];
		java.util.Arrays.fill(rows, "row");
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		list.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}
		});
		list.setOnLoadListener(new MyListView.OnLoadListener() {
			@Override
			public void onLoad() {
				loads++;
			}
		});
		// Measured and laid out at 480×800 so that touch and scroll positions match real rows.
		layout(list);
		return list;
	}

	private static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	private static void pull(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// A MOVE every 20 px from fromY up to toY: from 10 to 40 that is moves at 10 and 30 only.
		for (float y = fromY; y <= toY; y += 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void refreshesOnlyWhenPulledPastTheHeader() {
		MyListView list = list(3);
		pull(list, 10, 40);
		// A 30 px pull does not pass the header, so there is no refresh.
		assertEquals(0, refreshes);
		pull(list, 10, 600);
		assertEquals(1, refreshes);
		// no second refresh until the first has completed
		pull(list, 10, 600);
		assertEquals(1, refreshes);
		// Completing the refresh lets a pull trigger the next one.
		list.onRefreshComplete();
		pull(list, 10, 600);
		assertEquals(2, refreshes);
	}

	@Test
	public void loadsAtTheEndOnlyWhileLoadingIsEnabled() {
		MyListView list = list(50);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// At the top of 50 rows, an idle scroll does not load.
		assertEquals(0, loads);
		list.setSelection(list.getCount() - 1);
		// Selecting the last row and laying out again puts the end in view.
		layout(list);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, loads);
		list.onLoadComplete();
		// The load is completed first, so only the disabled loading keeps this idle from loading.
		list.setLoadEnable(false);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, loads);
		list.setLoadEnable(true);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(2, loads);
	}

	@Test
	public void footerFollowsTheAdaptersRows() {
		MyListView list = list(0);
		ArrayAdapter<String> rows = new ArrayAdapter<String>(list.getContext(), android.R.layout.simple_list_item_1);
		// A new, empty ArrayAdapter replaces the first one, and the test adds a row to it later.
		list.setAdapter(rows);
		layout(list);
		View noData = list.findViewById(R.id.noData);
		list.onLoadComplete();
		// After a load completes with no rows, the footer shows noData.
		assertEquals(View.VISIBLE, noData.getVisibility());
		rows.add("row");
		// ArrayAdapter.add notifies observers, and the footer hides noData at once, with no
		// further load completion.
		assertEquals(View.GONE, noData.getVisibility());
	}
}

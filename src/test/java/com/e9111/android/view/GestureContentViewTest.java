/*
 * Feeds synthetic touches to a gesture-password grid and records which callbacks fire, in order.
 * draw turns node numbers into touch points at the centers of 100 px cells. Between attempts the
 * drawn line is cleared and the main looper idled, so each stroke starts fresh.
 */
package com.e9111.android.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GestureContentViewTest {
	final StringBuilder calls = new StringBuilder();

	/** Draws through the given nodes (1-9, row by row) on a 300×300 grid of 100 px cells. */
	private static void draw(View v, int... nodes) {
		long t = SystemClock.uptimeMillis();
		int action = MotionEvent.ACTION_DOWN;
		for (int n : nodes) {
			// Node n sits in column (n-1)%3 and row (n-1)/3, so node 5 is at (150, 150) and node 9
			// at (250, 250).
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (n - 1) % 3 * 100 + 50, (n - 1) / 3 * 100 + 50, 0));
			// The first point is the DOWN, and every later point is a MOVE.
			action = MotionEvent.ACTION_MOVE;
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void checksTheDrawnSequenceAgainstThePassword() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		// Built with a password, the grid checks each stroke against it; the expected string has
		// no input entries, so onGestureCodeInput is not among the calls.
		GestureContentView grid = new GestureContentView(activity, true, "1235", new GestureDrawline.GestureCallBack() {
			@Override
			public void onGestureCodeInput(String inputCode) {
				calls.append("input ");
			}

			@Override
			public void checkedSuccess() {
				calls.append("success ");
			}

			@Override
			public void checkedFail() {
				calls.append("fail ");
			}
		});
		grid.setParentView(container);
		activity.setContentView(container, new ViewGroup.LayoutParams(300, 300));
		shadowOf(getMainLooper()).idle();

		// 1-2-3-5 matches, 1-2-3-6 differs in its last node, and 1-5-9 is shorter and different,
		// which gives success, then fail, then fail.
		draw(container, 1, 2, 3, 5);
		// Clearing with no delay and idling resets the grid before the next stroke.
		grid.clearDrawlineState(0L);
		shadowOf(getMainLooper()).idle();
		draw(container, 1, 2, 3, 6);
		grid.clearDrawlineState(0L);
		shadowOf(getMainLooper()).idle();
		draw(container, 1, 5, 9);
		assertEquals("success fail fail ", calls.toString());
	}
}

/*
 * Checks three helpers: per-peer unread message counters, a dialog shown from a worker thread
 * whose cancel reaches the listener, and the SMS receiver passing an extracted code to its
 * listener. Each test runs in Robolectric with a plain Application.
 */
package com.e9111.android.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.e9111.android.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilTest {

	@Test
	public void unreadCountersTakeFullAndBareAddressesAsOnePeer() {
		// Totals are compared with this starting value, since the counters may already hold
		// counts.
		int others = Utils.getMsgTotal();
		Utils.count("bob@server/res", "7", 1);
		Utils.count("bob@server", "7", 1);
		// Both increments land on bob, looked up here with bob's full address as the other party.
		assertEquals(2, Utils.getMsgCount("me@server", "bob@server/res", "7"));
		assertEquals(others + 2, Utils.getMsgTotal());
		// A bare name maps to the same peer: 2 - 1 = 1.
		Utils.count("bob", "7", -1);
		assertEquals(1, Utils.getMsgCount("bob", "me", "7"));
		// A count never goes below 0, so lowering it too far leaves the total right.
		Utils.count("bob", "7", -5);
		assertEquals(others, Utils.getMsgTotal());
	}

	@Test
	public void dialogFromAWorkerThreadGivesCancelToTheListener() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Starts at 0, so only the callback can set it to BUTTON_NEGATIVE (-2).
		final int[] which = { 0 };
		Thread t = new Thread(() -> DialogUtils.ShowDialog(activity, "title", "msg", "ok", "cancel",
				(DialogInterface d, int w) -> which[0] = w));
		t.start();
		t.join();
		// The dialog is posted to the main looper, so the worker is joined and the looper idled
		// before the dialog is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_cancel).performClick();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, which[0]);
		assertEquals(false, dialog.isShowing());
	}

	@Test
	public void smsReceivedHandsTheCodeToTheListener() throws Exception {
		final String[] got = { null };
		SMSBroadcastReceiver.setOnReceivedMessageListener(m -> got[0] = m);
		// The listener gets only the six digits, taken out of the message text.
		com.e9111.android.AppTest.sms("您的验证码是386120，5分钟内有效。");
		assertEquals("386120", got[0]);
	}
}

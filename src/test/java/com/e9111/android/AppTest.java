package com.e9111.android;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.e9111.android.activity.GestureEditActivity;
import com.e9111.android.activity.GestureVerifyActivity;
import com.e9111.android.activity.LoginActivity;
import com.e9111.android.activity.Main;
import com.e9111.android.activity.SplashActivity;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.view.EditInputView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Stubs;

/** Runs the app under Robolectric against the stand-ins of its servers, started for each class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static Stubs stubs;

	@BeforeClass
	public static void startServers() throws Exception {
		stubs = new Stubs().start();
	}

	@AfterClass
	public static void stopServers() {
		stubs.stop();
	}

	/** Runs the main looper (and its delayed tasks) until the condition holds or 20 s pass. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 rounds of 50 ms of looper time make the 20 s. The real sleeps add about as much wall
		// time again.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// A condition that returns null counts as not yet met.
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			// Looper time alone does not advance other threads. The real sleep lets HTTP calls and
			// loaders finish.
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A text of the dialog showing (DialogUtils.ShowDialog's layout), or null when none shows. */
	protected static String dialogText(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog stays the latest one, so it only counts while it is showing.
		View v = d == null || !d.isShowing() ? null : d.findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/** Waits for the activity to start another, and starts it as Android would. */
	protected static <T extends Activity> T next(final Activity from, Class<T> clz) throws Exception {
		waitFor(() -> {
			// Peeking leaves the intent queued, so the start below can take it.
			Intent it = shadowOf(from).peekNextStartedActivity();
			return it != null && it.getComponent().getClassName().equals(clz.getName());
		});
		// The new activity is built from the started intent, so it gets its extras.
		return Robolectric.buildActivity(clz, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** A call to the API stand-in, as an operator (or the phone's other side) would make it. */
	protected static JsonObject api(String service, String... keyValues) throws Exception {
		StringBuilder form = new StringBuilder("service=" + service);
		// keyValues come in key and value pairs, and an odd count throws. Only the values are
		// URL-encoded.
		for (int i = 0; i < keyValues.length; i += 2) {
			form.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8090/api").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		// The whole reply must be one JSON object. An HTTP error status makes getInputStream
		// throw.
		return new JsonParser().parse(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
	}

	/** Registers a user with the API stand-in, through its SMS code. */
	protected static void register(String name, String password, String mobile) throws Exception {
		// A code is asked for first, so lastCaptcha has one for this mobile.
		api("getCaptcha", "userName", name, "mobileNo", mobile);
		JsonObject rs = api("register", "userType", "1", "userName", name, "password", password,
				"password2", password, "mobileNo", mobile, "captcha", stubs.api.lastCaptcha(mobile), "agent", "");
		assertTrue(rs.toString(), rs.get("success").getAsBoolean());
	}

	protected static void type(Activity a, int id, String text) {
		((EditInputView) a.findViewById(id)).setBodyText(text);
	}

	protected static void click(View v) {
		// performClick returns false when no listener is set, so a button that does nothing fails
		// the test here.
		assertTrue(v.performClick());
	}

	/**
	 * Starts the app as on a later run (its guide seen) and returns the log-in screen; with a
	 * gesture set, the lock screen's "other account" leads there and drops it.
	 */
	protected static LoginActivity start() throws Exception {
		// With lastVersion set, the splash screen skips the guide pages.
		WolddApplication.getInstance().setTag("lastVersion", "1.0");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// No stored gesture means the splash screen goes straight to log-in.
		if (WolddApplication.getInstance().getTag("gesture_pwd") == null) {
			return next(splash, LoginActivity.class);
		}
		GestureVerifyActivity lock = next(splash, GestureVerifyActivity.class);
		click(lock.findViewById(R.id.text_other_account));
		return next(lock, LoginActivity.class);
	}

	/**
	 * Logs in through the log-in screen and returns Main as it opens; the log-in sets the gesture
	 * 1-2-3-6 on the way.
	 */
	protected static Main login(String name, String password) throws Exception {
		LoginActivity login = start();
		type(login, R.id.username, name);
		type(login, R.id.password, password);
		click(login.findViewById(R.id.login));
		GestureEditActivity edit = next(login, GestureEditActivity.class);
		// The setup asks for the gesture twice, and both drawings must match.
		draw(edit, 1, 2, 3, 6);
		draw(edit, 1, 2, 3, 6);
		Main main = next(edit, Main.class);
		// the home page has its banners before a test leaves it, as a user on a working network sees it
		waitFor(() -> ((ViewPager) main.findViewById(R.id.bannerImg)).getAdapter() != null);
		return main;
	}

	/** Draws through the nodes (1-9, row by row) of the activity's gesture grid. */
	protected static void draw(Activity a, int... nodes) {
		// lays the grid out, and lets an earlier drawing clear
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The grid is the container's first child, and it holds the nine nodes in order.
		ViewGroup grid = (ViewGroup) ((ViewGroup) a.findViewById(R.id.gesture_container)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		int action = MotionEvent.ACTION_DOWN;
		for (int n : nodes) {
			// Nodes are numbered from 1, while children are indexed from 0.
			View node = grid.getChildAt(n - 1);
			// Each event touches the centre of a node. All events share one down time, so they
			// form one stroke.
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (node.getLeft() + node.getRight()) / 2f,
					(node.getTop() + node.getBottom()) / 2f, 0));
			action = MotionEvent.ACTION_MOVE;
		}
		// The UP event ends the stroke.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** An SMS as the phone receives it: a GSM SMS-DELIVER PDU with a UCS-2 body. */
	public static void sms(String text) throws Exception {
		// UTF-16BE is UCS-2's byte order. A character outside the BMP becomes two 16-bit units.
		byte[] body = text.getBytes("UTF-16BE");
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The last header byte is the body's length in bytes. It fits up to 255 bytes, which is
		// 127 BMP characters, and a longer body wraps.
		pdu.write(new byte[] { 0x00, 0x04, 0x0B, (byte) 0x81, 0x31, 0x08, 0x10, (byte) 0x83, 0x00, (byte) 0xF0,
				0x00, 0x08, 0x42, 0x20, 0x11, 0x21, 0x43, 0x65, 0x23, (byte) body.length });
		pdu.write(body);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		// The format tells the receiver to parse the PDU as 3GPP.
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		// Idling runs the broadcast's receivers on the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

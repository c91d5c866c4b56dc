/*
 * Runs the login and customer requests directly, outside any screen, against the API server. send
 * clears the shared reply, runs the request and waits until the handler has stored the code and
 * the reply, so each call sees only its own result. The access key from a correct login is stored
 * as an application tag, and GetCustomerReq then returns that user's record. Stopping the server
 * shows that a failure arrives as a Throwable with code -1.
 */
package com.e9111.android.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.e9111.android.AppTest;
import com.e9111.android.activity.WolddApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RequestTest extends AppTest {
	int code;
	Object reply;

	/** Runs a request as an activity does, and waits for its reply. */
	Object send(Request req) throws Exception {
		// Cleared first so that the previous reply cannot end the wait below.
		reply = null;
		req.run();
		waitFor(() -> reply != null);
		return reply;
	}

	IResponseHandler handler = (req, code, obj) -> {
		this.code = code;
		reply = obj;
	};

	@Test
	public void logInThenAServiceCallCarriesTheAccessKeyAndServerDownIsAnError() throws Exception {
		register("rose", "secret4", "13800000004");
		Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();

		LoginRequest wrong = new LoginRequest(handler, ctx);
		wrong.setParameter("username", "rose");
		wrong.setParameter("password", "nope");
		JSONObject rs = (JSONObject) send(wrong);
		assertFalse(rs.getBoolean("success"));
		assertEquals("用户名或密码错误", rs.getString("resultMessage"));

		LoginRequest right = new LoginRequest(handler, ctx);
		right.setParameter("username", "rose");
		right.setParameter("password", "secret4");
		rs = (JSONObject) send(right);
		assertTrue(rs.getBoolean("success"));
		assertEquals("rose", rs.getString("accessKey"));

		// Storing this tag is what lets the next request return rose's record.
		WolddApplication.getInstance().setTag("accessKey", rs.getString("accessKey"));
		rs = (JSONObject) send(new GetCustomerReq(handler, ctx));
		assertEquals("rose", rs.getString("userName"));
		assertEquals("13800000004", rs.getString("mobileNo"));

		stubs.api.stop();
		try {
			assertTrue(send(new GetCustomerReq(handler, ctx)) instanceof Throwable);
			assertEquals(-1, code);
		} finally {
			// Restarted in finally on the same port so later tests still have a server, even when
			// an assertion here fails.
			stubs.api.start(8090);
		}
	}
}

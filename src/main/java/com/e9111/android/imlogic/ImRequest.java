package com.e9111.android.imlogic;

import android.content.Context;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Base of the IM jobs. All of them share the one connection that LoginImRequest opens.
 */
public abstract class ImRequest implements Runnable {
	public static String imServer = "im.example";
	/**
	 * Static, so every request uses the connection the last LoginImRequest opened. It is null
	 * before the first one.
	 */
	protected static XMPPConnection connection;
	protected ImResponseHandler handler;
	protected Context context;

	public ImRequest(ImResponseHandler handler, Context ctx) {
		this.handler = handler;
		this.context = ctx;
	}

	protected static boolean isLoggedIn() {
		return connection != null && connection.isAuthenticated();
	}

	protected void response(Object obj) {
		// With no handler, the result is dropped.
		if (handler != null)
			handler.handleResponse(this, obj);
	}
}

package com.e9111.android.imlogic;

/**
 * Receives the result of an ImRequest, off the UI thread: a Boolean (TRUE = done), or the
 * Exception that stopped it.
 */
public interface ImResponseHandler {
	/**
	 * Called on the thread that ran the request, so UI work must be posted to the main thread.
	 */
	void handleResponse(ImRequest req, Object obj);
}

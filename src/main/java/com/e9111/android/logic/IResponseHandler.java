package com.e9111.android.logic;

public interface IResponseHandler {
	/**
	 * code 0 comes with a JSONObject or JSONArray, code -1 with a Throwable.
	 */
	void handleResponse(Request req, int code, Object obj);
}

/*
 * Routes POSTs through one shared AsyncHttpClient, so every caller reuses the same client and its
 * settings instead of building its own.
 */
package com.e9111.android.logic;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpsClient {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void post(String url, RequestParams params,
			JsonHttpResponseHandler handler) {
		client.post(url, params, handler);
	}
}

/*
 * Prepares the systemMessageList call. The default constructor asks for start 1 and limit 20, and
 * the other takes start and limit from the caller.
 */
package com.e9111.android.logic;

import android.content.Context;

public class SystemMessageListReq extends BaseYijiRequest {
	public SystemMessageListReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "systemMessageList";
		setParameter("start", "1");
		setParameter("limit", "20");
	}

	public SystemMessageListReq(IResponseHandler respHandler, Context ctx,
			int start, int limit) {
		super(respHandler, ctx);
		service = "systemMessageList";
		setParameter("start", String.valueOf(start));
		setParameter("limit", String.valueOf(limit));
	}
}

/*
 * Queries conversations for the current user from the message-search endpoint, paged by start and
 * limit, which default to 0 and 20.
 */
package com.e9111.android.logic;

import android.content.Context;

import com.e9111.android.activity.WolddApplication;
import com.loopj.android.http.RequestParams;

public class QueryConversationImReq extends Request {
	int start = 0;

	 int limit = 20;

	public QueryConversationImReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
	}

	public QueryConversationImReq(IResponseHandler respHandler, Context ctx,
			int start, int limit) {
		super(respHandler, ctx);
		this.start = start;
		this.limit = limit;
	}

	@Override
	protected void setParameters(RequestParams parameter) {
		// This override replaces the map-based copy, so anything passed to setParameter is not
		// sent. Setting mFace here works because run calls setParameters before it posts.
		mFace = "https://im.example:9091/plugins/asearch/asearch";
		parameter.put("service", "queryConversation");
		// The owner is read from the application's accessKey tag when the request is sent, not
		// when it is built.
		String uname = (String) WolddApplication.getInstance().getTag(
				"accessKey");
		parameter.put("owner", uname);
		parameter.put("start", start + "");
		parameter.put("limit", limit + "");
	}

}

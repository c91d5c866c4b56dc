/*
 * Prepares a message-search request to a fixed endpoint. It sends owner, start and limit, and adds
 * the with and subject filters only when they are given.
 */
package com.e9111.android.logic;

import android.content.Context;

public class LoadMessageRequest extends Request {

	public LoadMessageRequest(IResponseHandler respHandler, Context ctx,
			String owner,String with,String subject,int limit,int start) {
		super(respHandler, ctx);
		mFace = "https://im.example:9091/plugins/asearch";
		setParameter("owner", owner);
		// A null filter leaves its key out of the map, so it is not sent as an empty value.
		if(with!=null)
		setParameter("with", with);
		if(subject!=null)
		setParameter("subject", subject);
		setParameter("limit", limit+"");
		setParameter("start", start+"");
	}

}

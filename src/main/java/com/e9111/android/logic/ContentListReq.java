/*
 * Pages through contentList items of one contentInfoType; start and limit go as decimal strings,
 * e.g. 20 and 10 become "20" and "10".
 */
package com.e9111.android.logic;

import android.content.Context;

public class ContentListReq extends BaseYijiRequest {
	public ContentListReq(IResponseHandler respHandler, Context ctx,
			String contentInfoType, int start, int limit) {
		super(respHandler, ctx);
		service = "contentList";
		setParameter("contentInfoType", contentInfoType);
		setParameter("start", String.valueOf(start));
		setParameter("limit", String.valueOf(limit));
	}
}

/*
 * Calls demandTrade; the plain constructor sends no paging, while the second adds start and limit
 * as strings for a paged list.
 */
package com.e9111.android.logic;

import android.content.Context;

public class DemandTradeReq extends BaseYijiRequest {
	public DemandTradeReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "demandTrade";
	}

	public DemandTradeReq(IResponseHandler respHandler, Context ctx,
			int start, int limit) {
		super(respHandler, ctx);
		service = "demandTrade";
		setParameter("start", String.valueOf(start));
		setParameter("limit", String.valueOf(limit));
	}
}

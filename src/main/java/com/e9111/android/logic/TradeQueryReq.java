/*
 * Calls tradeQuery in three forms: unfiltered, capped by limit alone, or paged with start and
 * limit plus an optional type filter.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TradeQueryReq extends BaseYijiRequest {
	public TradeQueryReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "tradeQuery";
	}

	public TradeQueryReq(IResponseHandler respHandler, Context ctx, int limit) {
		super(respHandler, ctx);
		service = "tradeQuery";
		setParameter("limit", String.valueOf(limit));
	}

	public TradeQueryReq(IResponseHandler respHandler, Context ctx,
			int type, int start, int limit) {
		super(respHandler, ctx);
		service = "tradeQuery";
		// Type 0 means no filter, so the type parameter is left out; type 2, for example, is sent
		// as "2".
		if (type != 0)
			setParameter("type", type + "");
		setParameter("start", String.valueOf(start));
		setParameter("limit", String.valueOf(limit));
	}
}

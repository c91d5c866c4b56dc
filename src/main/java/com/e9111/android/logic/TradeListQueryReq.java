/*
 * Prepares the tradeList call with a myself flag, an optional trade type and paging. The three
 * constructors differ only in start and limit, which default to 1 and 20.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TradeListQueryReq extends BaseYijiRequest {
	public TradeListQueryReq(IResponseHandler respHandler, Context ctx,
			String tradeType, boolean myself) {
		super(respHandler, ctx);
		service = "tradeList";
		// A null trade type sends no tradeType key.
		if (tradeType != null) {
			setParameter("tradeType", tradeType);
		}
		setParameter("myself", String.valueOf(myself));
		setParameter("start", "1");
		setParameter("limit", "20");
	}

	public TradeListQueryReq(IResponseHandler respHandler, Context ctx,
			String tradeType, boolean myself, int start) {
		super(respHandler, ctx);
		service = "tradeList";
		if (tradeType != null) {
			setParameter("tradeType", tradeType);
		}
		setParameter("myself", String.valueOf(myself));
		setParameter("start", String.valueOf(start));
		// Only start is taken here; limit stays at 20.
		setParameter("limit", "20");
	}

	public TradeListQueryReq(IResponseHandler respHandler, Context ctx,
			String tradeType, boolean myself, int start, int limit) {
		super(respHandler, ctx);
		service = "tradeList";
		if (tradeType != null) {
			setParameter("tradeType", tradeType);
		}
		setParameter("myself", String.valueOf(myself));
		setParameter("start", String.valueOf(start));
		setParameter("limit", String.valueOf(limit));
	}
}

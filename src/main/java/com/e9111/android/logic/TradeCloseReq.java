/*
 * Prepares the tradeClose call for the trade identified by tradeId.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TradeCloseReq extends BaseYijiRequest {
	public TradeCloseReq(IResponseHandler respHandler, Context ctx,
			String tradeId) {
		super(respHandler, ctx);
		service = "tradeClose";
		setParameter("tradeId", tradeId);
	}
}

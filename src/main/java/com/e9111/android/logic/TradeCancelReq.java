/*
 * Prepares the tradeCancel call for the trade identified by tradeId.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TradeCancelReq extends BaseYijiRequest {
	public TradeCancelReq(IResponseHandler respHandler, Context ctx,
			String tradeId) {
		super(respHandler, ctx);
		service = "tradeCancel";
		setParameter("tradeId", tradeId);
	}
}

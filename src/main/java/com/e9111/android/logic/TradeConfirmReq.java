/*
 * Prepares the tradeConfirm call for the trade identified by tradeId.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TradeConfirmReq extends BaseYijiRequest {
	public TradeConfirmReq(IResponseHandler respHandler, Context ctx,
			String tradeId) {
		super(respHandler, ctx);
		service = "tradeConfirm";
		setParameter("tradeId", tradeId);
	}
}

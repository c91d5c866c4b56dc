/*
 * Prepares the tradeApply call for one trade and sends tradeId as given.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TradeApplyReq extends BaseYijiRequest {
	public TradeApplyReq(IResponseHandler respHandler, Context ctx,
			String tradeId) {
		super(respHandler, ctx);
		service = "tradeApply";
		setParameter("tradeId", tradeId + "");
	}
}

/*
 * Prepares a tradeCalculate call for a trade and an amount, without showing a progress dialog.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TradeCalculateReq extends BaseYijiRequest {
	public TradeCalculateReq(IResponseHandler respHandler, Context ctx,
			String tradeId, long tradeAmount) {
		super(respHandler, ctx);
		service = "tradeCalculate";
		// Every occurrence of .0 is removed, so an id of 12.0 is sent as 12.
		setParameter("tradeId", tradeId.replace(".0", ""));
		setParameter("tradeAmount", tradeAmount + "");
		showProgress=false;
	}
}

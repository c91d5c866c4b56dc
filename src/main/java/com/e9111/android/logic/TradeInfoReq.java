/*
 * Prepares the tradeInfo call for one trade and sends its id under the key id.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TradeInfoReq extends BaseYijiRequest {
	public TradeInfoReq(IResponseHandler respHandler, Context ctx,
			String tradeId) {
		super(respHandler, ctx);
		service = "tradeInfo";
		setParameter("id", tradeId);
	}
}

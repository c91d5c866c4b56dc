/*
 * Prepares the tradePayment call; it sets no parameters of its own.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TradePaymentReq extends BaseYijiRequest {
	public TradePaymentReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "tradePayment";
	}
}

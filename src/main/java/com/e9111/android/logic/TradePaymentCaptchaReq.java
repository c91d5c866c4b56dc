/*
 * Prepares the tradePaymentCaptcha call for a trade and sends tradeId and the amount string as
 * given.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TradePaymentCaptchaReq extends BaseYijiRequest {
	public TradePaymentCaptchaReq(IResponseHandler respHandler, Context ctx,
			String tradeId, String amount) {
		super(respHandler, ctx);
		service = "tradePaymentCaptcha";
		setParameter("tradeId", tradeId);
		setParameter("amount", amount);
	}
}

/*
 * Calls the tradeSaveCaptcha service with only the common base parameters.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TradeSaveCaptchaReq extends BaseYijiRequest {
	public TradeSaveCaptchaReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "tradeSaveCaptcha";
	}
}

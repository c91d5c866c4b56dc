/*
 * Calls the withdrawCaptcha service with only the common base parameters.
 */
package com.e9111.android.logic;

import android.content.Context;

public class WithdrawCaptchReq extends BaseYijiRequest {
	public WithdrawCaptchReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "withdrawCaptcha";
	}
}

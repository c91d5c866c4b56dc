/*
 * Calls investCaptcha for one tender, passing its id as the tenderId parameter.
 */
package com.e9111.android.logic;

import android.content.Context;

public class InvestCaptchaReq extends BaseYijiRequest {
	public InvestCaptchaReq(IResponseHandler respHandler, Context ctx,
			String tenderId) {
		super(respHandler, ctx);
		service = "investCaptcha";
		setParameter("tenderId", tenderId);
	}
}

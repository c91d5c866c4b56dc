/*
 * Calls the deductCaptcha service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class DeductCaptchaReq extends BaseYijiRequest {
	public DeductCaptchaReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "deductCaptcha";
	}
}

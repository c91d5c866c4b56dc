/*
 * Calls the demandCaptcha service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class DemandCaptchaReq extends BaseYijiRequest {
	public DemandCaptchaReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "demandCaptcha";
	}
}

/*
 * Calls the getCaptcha service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class GetCaptchaRequest extends BaseYijiRequest {
	public GetCaptchaRequest(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "getCaptcha";
	}
}

/*
 * Calls the getWelcomeInfo service with only the common base parameters.
 */
package com.e9111.android.logic;

import android.content.Context;

public class GetWelcomeInfoReq extends BaseYijiRequest {
	public GetWelcomeInfoReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "getWelcomeInfo";
	}
}

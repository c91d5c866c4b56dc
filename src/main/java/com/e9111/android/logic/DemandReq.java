/*
 * Calls the demand service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class DemandReq extends BaseYijiRequest {
	public DemandReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "demand";
	}
}

/*
 * Calls the bankcardBindList service with only the common base parameters.
 */
package com.e9111.android.logic;

import android.content.Context;

public class BankcardBindListReq extends BaseYijiRequest {
	public BankcardBindListReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "bankcardBindList";
	}
}

/*
 * Calls the bankcardBindVerify service; the verification fields come from the caller.
 */
package com.e9111.android.logic;

import android.content.Context;

public class BankcardBindVerifyReq extends BaseYijiRequest {
	public BankcardBindVerifyReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "bankcardBindVerify";
	}
}

/*
 * Calls the bankSupportList service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class BankSupportListReq extends BaseYijiRequest {
	public BankSupportListReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "bankSupportList";
	}
}

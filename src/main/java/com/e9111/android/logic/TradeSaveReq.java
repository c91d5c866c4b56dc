/*
 * Calls the tradeSave service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TradeSaveReq extends BaseYijiRequest {
	public TradeSaveReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "tradeSave";
	}
}

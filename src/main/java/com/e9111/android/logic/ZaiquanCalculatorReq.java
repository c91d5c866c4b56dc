/*
 * Calls the zaiquanCalculator service with only the common base parameters.
 */
package com.e9111.android.logic;

import android.content.Context;

public class ZaiquanCalculatorReq extends BaseYijiRequest {
	public ZaiquanCalculatorReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "zaiquanCalculator";
	}
}

/*
 * Calls the investCalculator service with only the common base parameters.
 */
package com.e9111.android.logic;

import android.content.Context;

public class InvestCalculatorReq extends BaseYijiRequest {
	public InvestCalculatorReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "investCalculator";
	}
}

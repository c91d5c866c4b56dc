/*
 * Calls the commissionCalculate service and, alone among these requests, sets showProgress to
 * false.
 */
package com.e9111.android.logic;

import android.content.Context;

public class CommissionCalculateRequest extends BaseYijiRequest {
	public CommissionCalculateRequest(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "commissionCalculate";
		showProgress=false;
	}
}

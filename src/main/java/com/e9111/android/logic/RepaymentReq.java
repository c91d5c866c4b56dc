/*
 * Prepares the repayment call for the given repaymentIds string and adds no other parameters.
 */
package com.e9111.android.logic;

import android.content.Context;

public class RepaymentReq extends BaseYijiRequest {
	public RepaymentReq(IResponseHandler respHandler, Context ctx,
			String repaymentIds) {
		super(respHandler, ctx);
		service = "repayment";
		setParameter("repaymentIds", repaymentIds);
	}

}

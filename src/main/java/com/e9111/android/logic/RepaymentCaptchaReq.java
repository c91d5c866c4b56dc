/*
 * Prepares the repaymentCaptcha call and passes the repayment id string through as repaymentIds.
 */
package com.e9111.android.logic;

import android.content.Context;

public class RepaymentCaptchaReq extends BaseYijiRequest {
	public RepaymentCaptchaReq(IResponseHandler respHandler, Context ctx,
			String repaymentIds) {
		super(respHandler, ctx);
		service = "repaymentCaptcha";
		setParameter("repaymentIds", repaymentIds);
	}
}

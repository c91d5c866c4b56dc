/*
 * Calls investTender for one tender, passing its id as the tenderId parameter.
 */
package com.e9111.android.logic;

import android.content.Context;

public class InvestTenderReq extends BaseYijiRequest {
	public InvestTenderReq(IResponseHandler respHandler, Context ctx,
			String tenderId) {
		super(respHandler, ctx);
		service = "investTender";
		setParameter("tenderId", tenderId);
	}
}

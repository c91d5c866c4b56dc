/*
 * Prepares the tenderInvestInfo call for one investment, identified by investId.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TenderInvestInfoReq extends BaseYijiRequest {
	public TenderInvestInfoReq(IResponseHandler respHandler, Context ctx,
			String investId) {
		super(respHandler, ctx);
		service = "tenderInvestInfo";
		setParameter("investId", investId);
	}
}

/*
 * Prepares the tenderFinanceInfo call for one tender and sends its id as tenderId.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TenderFinanceInfoReq extends BaseYijiRequest {
	public TenderFinanceInfoReq(IResponseHandler respHandler,
			Context ctx, String tenderId) {
		super(respHandler, ctx);
		service = "tenderFinanceInfo";
		setParameter("tenderId", tenderId);
	}
}

/*
 * Prepares the tenderInvestList call for one tender, either with a fixed limit of 20 or with an
 * explicit start and limit.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TenderInvestListTenderReq extends BaseYijiRequest {
	public TenderInvestListTenderReq(IResponseHandler respHandler, Context ctx,
			String tenderId) {
		super(respHandler, ctx);
		service = "tenderInvestList";
		setParameter("tenderId", tenderId);
		// This variant sends no start key.
		setParameter("limit", "20");
	}

	public TenderInvestListTenderReq(IResponseHandler respHandler, Context ctx,
			String tenderId, int start, int limit) {
		super(respHandler, ctx);
		service = "tenderInvestList";
		setParameter("tenderId", tenderId);
		setParameter("start", String.valueOf(start));
		setParameter("limit", String.valueOf(limit));
	}
}

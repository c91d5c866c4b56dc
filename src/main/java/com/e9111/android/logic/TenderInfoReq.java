/*
 * Prepares the tenderInfo call for one tender, identified by tenderId.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TenderInfoReq extends BaseYijiRequest {
	public TenderInfoReq(IResponseHandler respHandler, Context ctx,
			String tenderId) {
		super(respHandler, ctx);
		service = "tenderInfo";
		setParameter("tenderId", tenderId);
	}
}

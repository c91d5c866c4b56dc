package com.e9111.android.logic;

import android.content.Context;

public class TenderFinanceInfoReq extends BaseYijiRequest {
	public TenderFinanceInfoReq(com.e9111.android.logic.IResponseHandler responseHandler,
			Context ctx, String tenderId) {
		super(responseHandler, ctx);
		service = "tenderFinanceInfo";
		setParameter("tenderId", tenderId);
	}
}

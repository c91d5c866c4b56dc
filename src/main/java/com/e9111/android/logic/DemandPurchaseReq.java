/*
 * Calls demandPurchase for one demand, passing its id as the demandId parameter.
 */
package com.e9111.android.logic;

import android.content.Context;

public class DemandPurchaseReq extends BaseYijiRequest {
	public DemandPurchaseReq(IResponseHandler respHandler, Context ctx,
			String demandId) {
		super(respHandler, ctx);
		service = "demandPurchase";
		setParameter("demandId", demandId);
	}
}

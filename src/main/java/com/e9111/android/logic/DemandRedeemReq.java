/*
 * Calls demandRedeem for one demand, passing its id as the demandId parameter.
 */
package com.e9111.android.logic;

import android.content.Context;

public class DemandRedeemReq extends BaseYijiRequest {
	public DemandRedeemReq(IResponseHandler respHandler, Context ctx,
			String demandId) {
		super(respHandler, ctx);
		service = "demandRedeem";
		setParameter("demandId", demandId);
	}
}

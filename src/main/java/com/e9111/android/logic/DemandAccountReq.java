/*
 * Calls demandAccount for one demand, passing its id as the demandId parameter.
 */
package com.e9111.android.logic;

import android.content.Context;

public class DemandAccountReq extends BaseYijiRequest {
	public DemandAccountReq(IResponseHandler respHandler, Context ctx,
			String demandId) {
		super(respHandler, ctx);
		service = "demandAccount";
		setParameter("demandId", demandId);
	}
}

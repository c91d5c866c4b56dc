/*
 * Prepares the myInvestList call in three forms: with no filter, with a status filter, or with a
 * status filter plus paging start and limit.
 */
package com.e9111.android.logic;

import android.content.Context;

public class MyInvestListReq extends BaseYijiRequest {
	public MyInvestListReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "myInvestList";
	}

	public MyInvestListReq(IResponseHandler respHandler, Context ctx, int status) {
		super(respHandler, ctx);
		service = "myInvestList";
		// A status of zero means no filter, so no status key is sent.
		if (status != 0)
			setParameter("status", status + "");
	}

	public MyInvestListReq(IResponseHandler respHandler, Context ctx,
			int status, int start, int limit) {
		super(respHandler, ctx);
		service = "myInvestList";
		if (status != 0)
			setParameter("status", status + "");
		setParameter("limit", limit + "");
		setParameter("start", start + "");
	}

}

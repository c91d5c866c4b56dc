/*
 * Calls demandApply; the plain constructor sends no paging, while the second adds start and limit
 * as strings for a paged query.
 */
package com.e9111.android.logic;

import android.content.Context;

public class DemandApplyReq extends BaseYijiRequest {
	public DemandApplyReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "demandApply";
	}

	public DemandApplyReq(IResponseHandler respHandler, Context ctx,
			int start, int limit) {
		super(respHandler, ctx);
		service = "demandApply";
		setParameter("start", String.valueOf(start));
		setParameter("limit", String.valueOf(limit));
	}
}

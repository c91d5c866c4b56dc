/*
 * Prepares the tenderList call scoped by carrierId from getMyCityId, with paging, a myself flag
 * and an optional status.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TenderListQueryTenderReq extends BaseYijiRequest {
	public TenderListQueryTenderReq(IResponseHandler respHandler, Context ctx,
			boolean myself, int start, int limit, int status) {
		super(respHandler, ctx);
		service = "tenderList";
		setParameter("carrierId", getMyCityId());
		setParameter("start", String.valueOf(start));
		// A status of zero means no status filter, so the key is left out.
		if (status != 0)
			setParameter("status", status + "");
		setParameter("myself", String.valueOf(myself));
		setParameter("limit", String.valueOf(limit));

	}
}

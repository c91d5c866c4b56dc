/*
 * Prepares the queryTender call with a myself flag and paging. The two shorter constructors fix
 * limit at 20, and the shortest sends no start at all.
 */
package com.e9111.android.logic;

import android.content.Context;

public class QueryTenderReq extends BaseYijiRequest {
	public QueryTenderReq(IResponseHandler respHandler, Context ctx,
			boolean myself) {
		super(respHandler, ctx);
		service = "queryTender";
		// The boolean goes out as the text true or false.
		setParameter("myself", String.valueOf(myself));
		setParameter("limit", "20");
	}

	public QueryTenderReq(IResponseHandler respHandler, Context ctx,
			boolean myself, int start) {
		super(respHandler, ctx);
		service = "queryTender";
		setParameter("start", String.valueOf(start));
		setParameter("myself", String.valueOf(myself));
		setParameter("limit", "20");

	}

	public QueryTenderReq(IResponseHandler respHandler, Context ctx,
			boolean myself, int start, int limit) {
		super(respHandler, ctx);
		service = "queryTender";
		setParameter("start", String.valueOf(start));
		setParameter("myself", String.valueOf(myself));
		// This is the only variant where the caller sets the page size.
		setParameter("limit", String.valueOf(limit));
	}
}

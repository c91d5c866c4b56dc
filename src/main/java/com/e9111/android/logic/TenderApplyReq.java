/*
 * Prepares the tenderApply call; it adds no parameters of its own.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TenderApplyReq extends BaseYijiRequest {
	public TenderApplyReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "tenderApply";
	}
}

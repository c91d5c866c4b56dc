/*
 * Calls feedbackApply, passing the caller's feedback type as the type parameter.
 */
package com.e9111.android.logic;

import android.content.Context;

public class FeedbackApplyReq extends BaseYijiRequest {
	public FeedbackApplyReq(IResponseHandler respHandler, Context ctx,
			String type) {
		super(respHandler, ctx);
		service = "feedbackApply";
		setParameter("type", type);
	}
}

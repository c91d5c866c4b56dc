/*
 * Calls the deductApply service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class DeductApplyReq extends BaseYijiRequest {
	public DeductApplyReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "deductApply";
	}
}

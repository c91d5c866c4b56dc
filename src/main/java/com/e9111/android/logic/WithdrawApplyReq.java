/*
 * Calls the withdrawApply service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class WithdrawApplyReq extends BaseYijiRequest {
	public WithdrawApplyReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "withdrawApply";
	}
}

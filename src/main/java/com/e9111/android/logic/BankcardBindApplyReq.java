/*
 * Calls the bankcardBindApply service; callers add any card fields as parameters.
 */
package com.e9111.android.logic;

import android.content.Context;

public class BankcardBindApplyReq extends BaseYijiRequest {
	public BankcardBindApplyReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "bankcardBindApply";
	}
}

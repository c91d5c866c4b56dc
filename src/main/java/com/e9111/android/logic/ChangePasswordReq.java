/*
 * Calls the changePassword service; the password fields come from the caller.
 */
package com.e9111.android.logic;

import android.content.Context;

public class ChangePasswordReq extends BaseYijiRequest {
	public ChangePasswordReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "changePassword";
	}
}

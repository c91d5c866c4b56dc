/*
 * Prepares the register call with userType set to 1.
 */
package com.e9111.android.logic;

import android.content.Context;

public class RegistryRequest extends BaseYijiRequest {
	public RegistryRequest(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "register";
		setParameter("userType", "1");
	}
}

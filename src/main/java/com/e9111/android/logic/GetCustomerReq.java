/*
 * Calls the getCustomer service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class GetCustomerReq extends BaseYijiRequest {
	public GetCustomerReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "getCustomer";
	}
}

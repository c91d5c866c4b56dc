/*
 * Calls the carrierList service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class CarrierListReq extends BaseYijiRequest {
	public CarrierListReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "carrierList";
	}
}

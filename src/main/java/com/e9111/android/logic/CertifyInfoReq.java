/*
 * Calls the certifyInfo service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class CertifyInfoReq extends BaseYijiRequest {
	public CertifyInfoReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "certifyInfo";
	}
}

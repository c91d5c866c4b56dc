/*
 * Calls the contentGet service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class ContentGetReq extends BaseYijiRequest {
	public ContentGetReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "contentGet";
	}
}

/*
 * Calls the bannerList service, adding no parameters beyond the base ones.
 */
package com.e9111.android.logic;

import android.content.Context;

public class BannerListReq extends BaseYijiRequest {
	public BannerListReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "bannerList";
	}
}

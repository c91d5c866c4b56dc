/*
 * Calls the appLatestVersion service with only the common base parameters.
 */
package com.e9111.android.logic;

import android.content.Context;

public class AppLatestVersionReq extends BaseYijiRequest {
	public AppLatestVersionReq(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "appLatestVersion";
	}
}

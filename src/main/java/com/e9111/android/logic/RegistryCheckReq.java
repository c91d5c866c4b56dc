/*
 * Prepares a registerCheck call with no progress dialog, and keeps the check type and a view id in
 * public fields on the request.
 */
package com.e9111.android.logic;

import android.content.Context;

public class RegistryCheckReq extends BaseYijiRequest {
	public int mType=0;
	public RegistryCheckReq(IResponseHandler respHandler, Context ctx, int type,int viewId) {
		super(respHandler, ctx);
		service = "registerCheck";
		this.mType=type;
		setParameter("type", String.valueOf(type));
		showProgress=false;
		this.viewId=viewId;
	}
	public int viewId=0;
}

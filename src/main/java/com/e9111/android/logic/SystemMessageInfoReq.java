/*
 * Prepares the systemMessageInfo call and sends the message id under the key id.
 */
package com.e9111.android.logic;

import android.content.Context;

public class SystemMessageInfoReq extends BaseYijiRequest {
	public SystemMessageInfoReq(IResponseHandler respHandler, Context ctx,
			String mid) {
		super(respHandler, ctx);
		service = "systemMessageInfo";
		setParameter("id", mid);
	}
}

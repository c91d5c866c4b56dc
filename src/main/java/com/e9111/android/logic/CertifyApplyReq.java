/*
 * Calls certifyApply, sending the given cardFront and cardBack values under the same parameter
 * names.
 */
package com.e9111.android.logic;

import android.content.Context;

public class CertifyApplyReq extends BaseYijiRequest {
	public CertifyApplyReq(IResponseHandler respHandler, Context ctx,
			String cardFront, String cardBack) {
		super(respHandler, ctx);
		service = "certifyApply";
		setParameter("cardFront", cardFront);
		setParameter("cardBack", cardBack);
	}
}

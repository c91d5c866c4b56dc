/*
 * Prepares the tenderMaterialInfo call for one material, identified by materialId.
 */
package com.e9111.android.logic;

import android.content.Context;

public class TenderMaterialInfoReq extends BaseYijiRequest {
	public TenderMaterialInfoReq(IResponseHandler respHandler, Context ctx,
			String materialId) {
		super(respHandler, ctx);
		service = "tenderMaterialInfo";
		setParameter("materialId", materialId);
	}
}

/*
 * Calls uploadPic, attaching one file per ImageView after the base parameters; each view's
 * orgImage tag must hold the local path of its picture.
 */
package com.e9111.android.logic;

import android.content.Context;
import android.widget.ImageView;

import com.e9111.android.R;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class UploadPicReq extends BaseYijiRequest {
	private List<ImageView> pics;

	public UploadPicReq(IResponseHandler respHandler, Context ctx,
			List<ImageView> pics) {
		super(respHandler, ctx);
		service = "uploadPic";
		this.pics = pics;
	}

	@Override
	protected void setParameters(RequestParams parameter) {
		super.setParameters(parameter);
		// each picture goes under its view's id name, e.g. cardFront
		for (ImageView iv : pics) {
			try {
				// A missing file is printed and skipped, so the upload goes on with the remaining
				// pictures.
				parameter.put(getViewName(iv.getId()), new File(
						(String) iv.getTag(R.string.orgImage)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}

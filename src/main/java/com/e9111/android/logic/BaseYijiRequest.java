/*
 * Base for the service calls: each subclass names its service, and setParameters adds that name
 * and the stored accessKey ahead of the parent's parameters.
 */
package com.e9111.android.logic;

import android.content.Context;

import com.e9111.android.activity.WolddApplication;
import com.loopj.android.http.RequestParams;

public abstract class BaseYijiRequest extends Request {
	public static final String API_URL = "http://api.site.example:8090/api";
	protected String service;

	public BaseYijiRequest(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		mFace = API_URL;
	}

	@Override
	protected void setParameters(RequestParams parameter) {
		parameter.put("service", service);
		// set by LoginActivity once logged in; the server knows the user by it
		String accessKey = (String) WolddApplication.getInstance().getTag(
				"accessKey");
		// Without a stored key the parameter is left out, so requests made before log-in go
		// without it.
		if (accessKey != null)
			parameter.put("accessKey", accessKey);
		super.setParameters(parameter);
	}

	protected String getMyCityId() {
		return (String) WolddApplication.getInstance().getTag(
				"selected_city_id");
	}
}

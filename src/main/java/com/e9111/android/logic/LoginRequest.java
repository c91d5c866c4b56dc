/*
 * Prepares the login call and tags it with an ANDROID device type and the device model with every
 * space removed.
 */
package com.e9111.android.logic;

import android.content.Context;
import android.os.Build;

public class LoginRequest extends BaseYijiRequest {
	public LoginRequest(IResponseHandler respHandler, Context ctx) {
		super(respHandler, ctx);
		service = "login";
		setParameter("deviceType", "ANDROID");
		setParameter("deviceModel", Build.MODEL.replace(" ", ""));
	}
}

package com.e9111.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AndroidUtil {
	/**
	 * Opens the dialer with the number; the user places the call.
	 */
	public static void call(Context ctx, String phone) {
		// ACTION_DIAL only fills in the number, so no call permission is needed.
		ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}
}

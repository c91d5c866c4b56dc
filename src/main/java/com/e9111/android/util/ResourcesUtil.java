/*
 * Holds the Resources passed to init in a static field.
 */
package com.e9111.android.util;

import android.content.res.Resources;

public class ResourcesUtil {
	private static Resources resources;

	public static void init(Resources res) {
		resources = res;
	}
}

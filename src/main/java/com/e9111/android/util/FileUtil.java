package com.e9111.android.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class FileUtil {
	public static final String DIR_DOWNLOAD = "download";
	public static final String DIR_CROP = "crop";

	/**
	 * A folder of the app, on the SD card when there is one.
	 */
	public static File getDir(Context ctx, String name) {
		// getExternalFilesDir returns null when shared storage is unavailable. The internal files
		// folder is then used instead.
		File base = ctx.getExternalFilesDir(null);
		if (base == null)
			base = ctx.getFilesDir();
		File dir = new File(base, name);
		// The result of mkdirs is ignored, since it is also false when the folder already exists.
		dir.mkdirs();
		return dir;
	}

	/**
	 * Start-up: makes the app's folders and sets up the image loader.
	 */
	public static void prepareDir(Context ctx) {
		getDir(ctx, DIR_DOWNLOAD);
		getDir(ctx, DIR_CROP);
		// The application context is used, so the process-wide loader never holds on to an
		// Activity.
		Context app = ctx.getApplicationContext();
		// Init runs only once, because ImageLoader is a singleton and prepareDir may be called
		// again.
		if (!ImageLoader.getInstance().isInited()) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true).build();
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app)
					.defaultDisplayImageOptions(options).build());
		}
	}
}

/*
 * run only starts an asynchronous download and returns at once; the library calls onSuccess or
 * onFailure later, and only success leads on to the installer.
 */
package com.e9111.android.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.e9111.android.domain.VersionInfo;
import com.e9111.android.util.FileUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

/**
 * Downloads the new version's apk into the app's download folder, then opens the installer on it.
 */
public class DownloadApkReq implements Runnable {
	private Context context;
	private VersionInfo versionInfo;

	public DownloadApkReq(Context ctx, VersionInfo versionInfo) {
		context = ctx;
		this.versionInfo = versionInfo;
	}

	@Override
	public void run() {
		// With a fixed file name, every version is downloaded to the same path in the download
		// folder.
		File apk = new File(FileUtil.getDir(context, FileUtil.DIR_DOWNLOAD),
				"update.apk");
		new AsyncHttpClient().get(versionInfo.url,
				new FileAsyncHttpResponseHandler(apk) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							File file) {
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setDataAndType(Uri.fromFile(file),
								"application/vnd.android.package-archive");
						// NEW_TASK is needed because the context may not be an Activity, and
						// starting an activity from a plain Context without it throws.
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File file) {
						// A failed download is only logged; the user sees no message and no
						// install starts.
						Log.e("DownloadApkReq", versionInfo.url + ":"
								+ throwable.getMessage());
					}
				});
	}
}

package com.e9111.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.view.CustomProgressDialog;

/**
 * The progress dialog and the confirm dialog. Callers use them from request and IM threads, so
 * each call runs on the main thread: at once when already there, otherwise posted.
 */
public class DialogUtils {
	/**
	 * This handler is bound to the main looper when the class loads, so a post from any thread
	 * runs on the main thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	// Only touched on the main thread.
	private static CustomProgressDialog progressDialog;

	private static void runOnUi(Runnable r) {
		// On the main thread the call runs at once, so its effect is in place before the caller's
		// next line.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	/**
	 * Keeps one progress dialog: a new call replaces the one still showing.
	 */
	public static void showProgressDialog(final Context ctx) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// The old dialog is closed first, so a second show never leaves an earlier dialog
				// on screen with no reference left to dismiss it.
				closeProgress();
				progressDialog = new CustomProgressDialog(ctx, R.layout.sdk_customprogressdialog, "请稍候...");
				progressDialog.show();
			}
		});
	}

	public static void dismissProgressDialog() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				closeProgress();
			}
		});
	}

	private static void closeProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The field is cleared even when the dialog was no longer showing, so a dialog that is
			// already gone is never dismissed twice.
			progressDialog = null;
		}
	}

	/**
	 * A confirm dialog. OK gives the listener BUTTON_POSITIVE and cancel BUTTON_NEGATIVE; a null
	 * cancelText shows OK alone, a null listener only closes the dialog.
	 */
	public static void ShowDialog(final Context ctx, final String title, final String msg,
			final String okText, final String cancelText, final DialogInterface.OnClickListener l) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(ctx, R.style.common_dialog);
				dialog.setContentView(R.layout.layout_common_dialog);
				// Only the buttons close it, so the listener always hears the choice.
				dialog.setCancelable(false);
				((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
				((TextView) dialog.findViewById(R.id.dialog_msg)).setText(msg);
				TextView ok = (TextView) dialog.findViewById(R.id.dialog_ok);
				ok.setText(okText);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed before the listener runs, so the listener
						// already sees it closed.
						dialog.dismiss();
						if (l != null) {
							l.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					}
				});
				TextView cancel = (TextView) dialog.findViewById(R.id.dialog_cancel);
				if (cancelText == null) {
					// GONE rather than INVISIBLE, so the cancel button takes no space in the
					// layout.
					cancel.setVisibility(View.GONE);
				} else {
					cancel.setText(cancelText);
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							if (l != null) {
								l.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
							}
						}
					});
				}
				dialog.show();
			}
		});
	}
}

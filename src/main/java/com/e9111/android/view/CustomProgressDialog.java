/*
 * Builds a modal loading dialog with no title, from either a ready View or a layout resource id,
 * and optionally fills in its message text. It registers itself as its own show listener, so the
 * progress view's animation starts each time the dialog appears. Back-key cancelling is turned
 * off, yet the back key still closes the dialog through onBackPressed. Any error thrown while
 * showing is caught and printed.
 */
package com.e9111.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.e9111.android.R;

public class CustomProgressDialog extends Dialog implements
		android.content.DialogInterface.OnShowListener {

	private View progressView;

	private static int default_width = 200;
	private static int default_height = 150;

	public CustomProgressDialog(Context context, Object layout, String msg) {
		this(context, default_width, default_height, layout, msg);
	}

	public CustomProgressDialog(Context context, int width, int height,
			Object layout, String msg) {
		super(context, R.style.common_dialog);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// layout must be a View or an Integer resource id; any other type makes the cast throw
		// ClassCastException.
		if (layout instanceof View) {
			setContentView((View) layout);
		} else {
			setContentView(((Integer) layout).intValue());
		}

		if (msg != null) {
			// The layout needs a TextView with id_tv_loadingmsg only when msg is non-null; a null
			// msg leaves the layout's own text.
			TextView loadingmsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
			loadingmsg.setText(msg);
		}
		progressView = findViewById(R.id.progress);
		this.setCancelable(false);
		window.setAttributes(params);
		this.setOnShowListener(this);
	}

	@Override
	public void onBackPressed() {
		// setCancelable(false) blocks the normal back-key cancel, so this override is the only way
		// the back key closes the dialog.
		dismiss();
	}

	@Override
	public void show() {
		try {
			// Any Throwable from showing is printed and dropped, so callers never see a failure to
			// show.
			super.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// This runs from the listener set in the constructor, so the animation restarts on every
		// show, not only the first.
		progressView.startAnimation(AnimationUtils.loadAnimation(getContext(),
				R.anim.pull_pro_anim));

	}
}

package com.e9111.android.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.e9111.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pull-down header shared by MyListView and MyScrollView: it follows the finger while the owner
 * is at its top, and runs onRelease when let go after being pulled out past its own height.
 */
class RefreshHeader {
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离与header移动距离之比
	private static final float RATIO = 2f;

	final View view;
	private ImageView arrow;
	private ProgressBar progress;
	private TextView tips;
	private TextView time;
	private int height;
	private int slop;
	private int state = DONE;
	private float startY = -1;
	private Runnable onRelease;

	RefreshHeader(View view, int arrowId, int progressId, int tipsId, int timeId, Runnable onRelease) {
		this.view = view;
		this.onRelease = onRelease;
		arrow = (ImageView) view.findViewById(arrowId);
		progress = (ProgressBar) view.findViewById(progressId);
		tips = (TextView) view.findViewById(tipsId);
		time = (TextView) view.findViewById(timeId);
		// measure(0, 0) is UNSPECIFIED both ways and gives the header's natural height before it
		// is attached.
		view.measure(0, 0);
		height = view.getMeasuredHeight();
		slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		stamp();
		setState(DONE);
	}

	/**
	 * Feeds one touch event; atTop tells whether the owner shows its first line. Returns true
	 * for the moves of a pull and the release that ends it: the owner then cancels the gesture
	 * for itself and its children, so it neither scrolls nor counts as a click.
	 */
	boolean onTouch(MotionEvent ev, boolean atTop) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// -1 means no pull is possible: a press below the top cannot start one.
			startY = atTop ? ev.getY() : -1;
			return false;
		case MotionEvent.ACTION_MOVE:
			// While refreshing, moves pass to the owner and the header stays fully shown.
			if (state == REFRESHING) {
				return false;
			}
			if (startY < 0) {
				// A gesture that began lower starts a pull from its first move made at the top.
				startY = atTop ? ev.getY() : -1;
				return false;
			}
			// The header moves half the finger distance: a 300 px drag pulls it out 150 px.
			int dy = (int) ((ev.getY() - startY) / RATIO);
			// Touch slop applies only when leaving DONE, so a tap or a small wobble starts no
			// pull. Moving back to or above the start hides the header again.
			if (dy <= 0 || state == DONE && ev.getY() - startY < slop) {
				setState(DONE);
				return false;
			}
			// With height 120, dy 130 means the header is fully out and letting go will refresh.
			setState(dy >= height ? RELEASE : PULL);
			// Top padding runs from -height (hidden) to 0 (fully shown) and grows past 0 when
			// pulled further.
			view.setPadding(0, dy - height, 0, 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			// In DONE or REFRESHING it returns false, so a plain tap or a touch during refresh
			// reaches the owner.
			boolean pulled = state == PULL || state == RELEASE;
			if (state == RELEASE) {
				// The state is set before onRelease, so a complete() called from inside the
				// listener still ends in DONE.
				setState(REFRESHING);
				onRelease.run();
			} else if (state == PULL) {
				setState(DONE);
			}
			return pulled;
		}
		return false;
	}

	/** Puts the header back once the refresh has ended. */
	void complete() {
		if (state == REFRESHING) {
			// The time is stamped only after a real refresh, not after a pull that was given up.
			stamp();
		}
		setState(DONE);
	}

	private void stamp() {
		time.setText(view.getContext().getString(R.string.lastUpdateTime,
				new SimpleDateFormat("MM-dd HH:mm").format(new Date())));
	}

	private void setState(int state) {
		this.state = state;
		arrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		arrow.setRotation(state == RELEASE ? 180 : 0);
		progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == REFRESHING) {
			tips.setText("正在刷新...");
			// Padding 0 shows the whole header. In DONE, -height hides it above the owner's top.
			view.setPadding(0, 0, 0, 0);
		} else {
			tips.setText(state == RELEASE ? R.string.release_to_refresh : R.string.pull_to_refresh);
		}
		if (state == DONE) {
			view.setPadding(0, -height, 0, 0);
		}
	}
}

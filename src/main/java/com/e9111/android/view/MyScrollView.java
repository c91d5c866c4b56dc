/*
 * Shares RefreshHeader with MyListView. Each touch goes to the header first, and when the header
 * takes the gesture, the scroll view gets a cancel instead. The header is inserted only after
 * inflation, once the XML child exists. The view counts as at its top when its scroll offset is
 * zero.
 */
package com.e9111.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.e9111.android.R;

/**
 * ScrollView with pull-down refresh: the header scrollview_header sits above the child given in
 * XML. The owner ends a refresh with onRefreshComplete.
 */
public class MyScrollView extends ScrollView {
	private RefreshHeader header;
	private OnRefreshListener refreshListener;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new RefreshHeader(LayoutInflater.from(context).inflate(R.layout.scrollview_header, null),
				R.id.refresh_arrow, R.id.refresh_progress, R.id.refresh_text, R.id.refresh_time,
				new Runnable() {
					@Override
					public void run() {
						if (refreshListener != null) {
							refreshListener.onRefresh();
						}
					}
				});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// ScrollView只能有一个子view：header和原来的子view一起放进一个竖直的LinearLayout
		LinearLayout box = new LinearLayout(getContext());
		box.setOrientation(LinearLayout.VERTICAL);
		box.addView(header.view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Without an XML child, the box holds only the header.
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			// The child is detached first, because a view can have only one parent.
			removeView(child);
			box.addView(child);
		}
		addView(box, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A scroll offset of zero means the top of the box, where the header sits, is showing.
		if (header.onTouch(ev, getScrollY() == 0)) {
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			// The copy is recycled after use, and the original event is left for the caller.
			cancel.recycle();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onRefreshComplete() {
		header.complete();
	}

	/** A scroll view loads no further pages; this is here for owners that end both at once. */
	public void onLoadComplete() {
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}

/*
 * A ViewPager that reports a tap to an OnSingleTouchListener, where a tap is a touch released less
 * than 5 pixels from where it went down. While it holds more than one child, it asks its parent
 * not to intercept touches, so that swipes stay with the pager.
 */
package com.e9111.android.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyViewPager extends ViewPager {
	PointF downPoint = new PointF();
	OnSingleTouchListener onSingleTouchListener;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {

		switch (evt.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downPoint.x = evt.getX();
			downPoint.y = evt.getY();
			if (getChildCount() > 1)
				getParent().requestDisallowInterceptTouchEvent(true);// 通知父控件不要拦截我的事件
			break;
		case MotionEvent.ACTION_MOVE:
			if (getChildCount() > 1)
				getParent().requestDisallowInterceptTouchEvent(true);// 通知父控件不要拦截我的事件
			break;
		case MotionEvent.ACTION_UP:
			// Example: a touch down at (10,10) and up at (13,14) gives a distance of exactly 5,
			// which is not below 5, so the pager handles it as usual. An up at (12,13) gives about
			// 3.6, so it counts as a tap, and the event is consumed without reaching super.
			if (PointF.length(evt.getX() - downPoint.x, evt.getY() - downPoint.y) < 5) {
				onSingleTouch(this);
				return true;
			}
			break;
		}
		return (super.onTouchEvent(evt));
	}

	public void onSingleTouch(View v) {
		// With no listener set, a tap is still consumed and nothing happens.
		if (onSingleTouchListener != null) {
			onSingleTouchListener.onSingleTouch(v);
		}
	}

	public interface OnSingleTouchListener {
		void onSingleTouch(View v);

	}

}

// A small stand-in for the SlidingMenu library, written from this app's callers (Main, MenuFragment).
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds the content view above the menu view. Opening the menu slides the content aside so the
 * menu shows beside it, with a strip of the content, the behind offset wide, left in view; a
 * touch on that strip closes the menu again.
 */
public class SlidingMenu extends ViewGroup {
	/** Mode: the menu comes in from the right (otherwise from the left). */
	public static final int RIGHT = 1;
	/** Touch mode above: a sideways swipe anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private int mode;
	private int touchModeAbove;
	private int behindOffset;
	private View content;
	private View menu;
	private boolean open;
	private float downX;
	private float downY;
	private boolean openAtDown;
	private int slop;

	public SlidingMenu(Context context) {
		super(context);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMode(int mode) {
		this.mode = mode;
		requestLayout();
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(view);
	}

	public void setMenu(View view) {
		if (menu != null) {
			removeView(menu);
		}
		menu = view;
		view.setVisibility(open ? VISIBLE : INVISIBLE);
		addView(view, 0);
	}

	/**
	 * The menu shows or hides at once in this stub, while the library's toggle slides it with an
	 * animation.
	 */
	public void toggle() {
		open = !open;
		if (menu != null) {
			menu.setVisibility(open ? VISIBLE : INVISIBLE);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (content != null) {
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
		}
		if (menu != null) {
			menu.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY), h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int shift = open ? menuWidth() : 0;
		if (content != null) {
			int x = mode == RIGHT ? -shift : shift;
			content.layout(x, 0, x + width, b - t);
		}
		if (menu != null) {
			int x = mode == RIGHT ? width - menuWidth() : 0;
			menu.layout(x, 0, x + menuWidth(), b - t);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			openAtDown = open;
		}
		if (open) {
			// a touch on the strip of content left in view belongs to this view, which closes
			return onContent();
		}
		return swipeOpens(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			openAtDown = open;
		}
		if (openAtDown && ev.getAction() == MotionEvent.ACTION_UP && onContent()) {
			toggle();
		} else if (!open) {
			swipeOpens(ev);
		}
		return true;
	}

	private boolean onContent() {
		return content != null && downX >= content.getLeft() && downX < content.getRight();
	}

	/** In full-screen touch mode, opens the menu on a sideways swipe towards it. */
	private boolean swipeOpens(MotionEvent ev) {
		if (touchModeAbove != TOUCHMODE_FULLSCREEN || ev.getAction() != MotionEvent.ACTION_MOVE) {
			return false;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if ((mode == RIGHT ? -dx : dx) > slop && Math.abs(dx) > 2 * Math.abs(dy)) {
			toggle();
			return true;
		}
		return false;
	}

	private int menuWidth() {
		return Math.max(0, getMeasuredWidth() - behindOffset);
	}
}

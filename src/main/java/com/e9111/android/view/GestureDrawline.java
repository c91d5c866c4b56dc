/*
 * Tracks one drag across the shared node list, keeping the nodes in the order they were hit. It
 * draws lines between their centres, plus a trailing line to the finger while it is down. On
 * release it either reports the code or compares it with password. The node bounds come from the
 * owning view's layout, so hit tests and line ends follow wherever that view has placed the nodes.
 */
package com.e9111.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.e9111.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent layer over GestureContentView's nodes: it marks the nodes the finger passes,
 * joins them with lines, and on release hands the code (the nodes' numbers 1-9 in the order
 * drawn) to the callback. It takes no new gesture until clearDrawlineState has run.
 */
public class GestureDrawline extends View {
	private List<ImageView> nodes;
	private List<ImageView> drawn = new ArrayList<ImageView>();
	private boolean isVerify;
	private String password;
	private GestureCallBack callBack;
	private boolean drawEnable = true;
	private boolean wrong;
	private boolean fingerDown;
	private float fingerX;
	private float fingerY;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GestureDrawline(Context context, List<ImageView> nodes, boolean isVerify, String password,
			GestureCallBack callBack) {
		super(context);
		this.nodes = nodes;
		this.isVerify = isVerify;
		this.password = password;
		this.callBack = callBack;
		paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch is still consumed, so a gesture made while locked does not reach views
		// beneath.
		if (!drawEnable) {
			return true;
		}
		fingerX = event.getX();
		fingerY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			fingerDown = true;
			for (ImageView node : nodes) {
				// Only the current touch point is tested, so a node joins the code only when an
				// event lands inside its bounds; a node that was already hit is never added twice.
				if (!drawn.contains(node) && fingerX >= node.getLeft() && fingerX < node.getRight()
						&& fingerY >= node.getTop() && fingerY < node.getBottom()) {
					drawn.add(node);
					node.setImageResource(R.drawable.gesture_node_pressed);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			fingerDown = false;
			// A tap that hit no node reports nothing and leaves input enabled.
			if (drawn.isEmpty()) {
				break;
			}
			drawEnable = false;
			StringBuilder code = new StringBuilder();
			for (ImageView node : drawn) {
				// indexOf gives the grid position, so drawing top-left, then centre, then
				// bottom-right yields "159".
				code.append(nodes.indexOf(node) + 1);
			}
			if (!isVerify) {
				// In input mode, no node is marked wrong, and the owner decides when to call
				// clearDrawlineState.
				callBack.onGestureCodeInput(code.toString());
			} else if (code.toString().equals(password)) {
				callBack.checkedSuccess();
			} else {
				wrong = true;
				for (ImageView node : drawn) {
					node.setImageResource(R.drawable.gesture_node_wrong);
				}
				callBack.checkedFail();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			fingerDown = false;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(wrong ? 0xFFE03030 : 0xFF3070C0);
		for (int i = 1; i < drawn.size(); i++) {
			ImageView a = drawn.get(i - 1);
			ImageView b = drawn.get(i);
			canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), paint);
		}
		// The trailing segment runs from the last hit node to the finger, and only while the
		// finger is down.
		if (fingerDown && !drawn.isEmpty()) {
			ImageView last = drawn.get(drawn.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, paint);
		}
	}

	/** Clears the lines and marks after delayMs, and takes gestures again. */
	public void clearDrawlineState(long delayMs) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// This runs on the UI thread after the delay, so the red or pressed marks stay
				// visible until then.
				for (ImageView node : drawn) {
					node.setImageResource(R.drawable.gesture_node_normal);
				}
				drawn.clear();
				wrong = false;
				drawEnable = true;
				invalidate();
			}
		}, delayMs);
	}

	private static float centerX(View v) {
		return (v.getLeft() + v.getRight()) / 2f;
	}

	private static float centerY(View v) {
		return (v.getTop() + v.getBottom()) / 2f;
	}

	public interface GestureCallBack {
		void onGestureCodeInput(String inputCode);

		void checkedSuccess();

		void checkedFail();
	}
}

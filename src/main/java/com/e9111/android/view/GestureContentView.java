/*
 * Builds nine node images and one line layer, then sizes and places them: the grid is a square
 * centred in the view, each node is centred in its third of the square, and the line layer covers
 * the whole view. The node list is handed to the layer, which hit-tests and draws against the
 * positions set in onLayout here, so both classes must keep the same node order.
 */
package com.e9111.android.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.e9111.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Gesture lock: a 3×3 grid of nodes under a GestureDrawline. With isVerify the drawn code is
 * checked against password; without it, it is handed to onGestureCodeInput.
 */
public class GestureContentView extends ViewGroup {
	private List<ImageView> nodes = new ArrayList<ImageView>();
	private GestureDrawline drawline;

	public GestureContentView(Context context, boolean isVerify, String password,
			GestureDrawline.GestureCallBack callBack) {
		super(context);
		for (int i = 0; i < 9; i++) {
			ImageView node = new ImageView(context);
			node.setImageResource(R.drawable.gesture_node_normal);
			nodes.add(node);
			addView(node);
		}
		// The layer is added after the nodes, so it draws above them and is the first child
		// offered each touch.
		drawline = new GestureDrawline(context, nodes, isVerify, password, callBack);
		addView(drawline);
	}

	/** 设置手势解锁显示到哪个布局里面 */
	public void setParentView(ViewGroup parent) {
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void clearDrawlineState(long delayMs) {
		drawline.clearDrawlineState(delayMs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 九宫格取宽度和可用高度中较小的一边，为正方形
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int side = heightMode == MeasureSpec.UNSPECIFIED ? width
				: Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
		int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : side;
		setMeasuredDimension(width, height);
		// Each node is three fifths of a grid cell: a side of 900 gives cells of 300 and nodes of
		// 180.
		int nodeSpec = MeasureSpec.makeMeasureSpec(side / 3 * 3 / 5, MeasureSpec.EXACTLY);
		for (ImageView v : nodes) {
			v.measure(nodeSpec, nodeSpec);
		}
		drawline.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int side = Math.min(r - l, b - t);
		int block = side / 3;
		// Spare width or height is split evenly to centre the square; for example, 1080 by 1500
		// gives a side of 1080 and a top of 210.
		int left = (r - l - side) / 2;
		int top = (b - t - side) / 2;
		for (int i = 0; i < nodes.size(); i++) {
			ImageView v = nodes.get(i);
			// Node i sits in column i % 3 and row i / 3, so index 4 is the centre cell, and
			// GestureDrawline numbers nodes in this order.
			int cx = left + i % 3 * block + block / 2;
			int cy = top + i / 3 * block + block / 2;
			int half = v.getMeasuredWidth() / 2;
			v.layout(cx - half, cy - half, cx + half, cy + half);
		}
		drawline.layout(0, 0, r - l, b - t);
	}
}

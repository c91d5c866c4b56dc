/*
 * Draws a horizontal progress bar that counts up from 0 to the percentage given to setProgress,
 * one percent per frame, and shows the current percentage as text. Each onDraw paints a grey
 * rounded track, then the left part of a bar bitmap, then schedules the next frame until the
 * target is reached.
 */
package com.e9111.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.e9111.android.R;

public class ProgressbarView extends View {
	int percenter;
	int currp;
	Paint paint = new Paint();
	RectF rect;
	int textHeight;
	Bitmap bitmap;
	Rect srcRect;
	Rect dstRect;

	public ProgressbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(30);
		paint.setStyle(Paint.Style.FILL);
		Paint.FontMetrics fm = paint.getFontMetrics();
		textHeight = (int) Math.ceil(fm.descent - fm.ascent);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progressbar_bg);
		rect = null;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The rects are rebuilt while the count is still moving. At 40% on a view 500 pixels wide,
		// the bitmap's left 40% is stretched onto the view's left 200 pixels.
		if (rect == null || currp <= percenter) {
			rect = new RectF(getPaddingLeft(), getPaddingTop(), getWidth()
					- getPaddingRight(), getHeight() - getPaddingBottom());
			srcRect = new Rect(0, 0,
					(int) (bitmap.getWidth() * (currp / 100.0)), bitmap
							.getHeight());
			dstRect = new Rect(0, 0,
					(int) (getWidth() * (currp / 100.0)), getHeight());

		}
		// 平移
		canvas.translate(getPaddingLeft(), getPaddingTop());
		paint.setColor(0xffe0e0e0);

		canvas.drawRoundRect(rect, 5, 5, paint);
		canvas.drawBitmap(bitmap, srcRect,	dstRect,  paint);

		canvas.translate(-getPaddingLeft(), -getPaddingTop());
		paint.setColor(0xff656565);
		canvas.drawText(currp + "%", getWidth() * 0.85f, dstRect
				.centerY()
				+ 10, paint);

		super.onDraw(canvas);
		// Each frame adds one percent and asks for a redraw 8 ms later, so 100% takes about 100
		// frames.
		if (currp < percenter) {
			currp++;
			postInvalidateDelayed(8);
		}
	}

	public void setProgress(int percent) {
		currp = 0;
		this.percenter = percent;
		rect = null;
		invalidate();
	}
}

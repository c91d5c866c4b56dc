/*
 * Draws progress as a ring: a full circle in the unreached colour, then an arc in the reached
 * colour running clockwise from the top, and, when text is visible, the whole-number percentage
 * centred inside. The stroke widths, colours, paint and text flag come from fields inherited from
 * the superclass. Only the radius is read here, and both measuring and drawing use it.
 */
package com.e9111.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.e9111.android.R;

/**
 * Round progress bar: the reached part is an arc over the unreached ring, with the percentage
 * in the middle. The ring's radius comes from the radius attribute.
 */
public class RoundProgressBarWidthNumber extends HorizontalProgressBarWithNumber {
	/**
	 * Default radius, kept when the layout gives no radius attribute.
	 */
	private int radius = dp(30);

	public RoundProgressBarWidthNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBarWidthNumber);
		radius = a.getDimensionPixelSize(R.styleable.RoundProgressBarWidthNumber_radius, radius);
		a.recycle();
		// Gives both ends of the reached arc rounded caps.
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A stroke is centred on its path, so half of it sticks out on each side; adding the
		// thicker stroke's full width keeps it inside the view. For example, radius 30 px with
		// strokes 4 and 2 gives 64 px before padding.
		int diameter = radius * 2 + Math.max(reachedHeight, unreachedHeight);
		setMeasuredDimension(resolveSize(diameter + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(diameter + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(unreachedColor);
		paint.setStrokeWidth(unreachedHeight);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(reachedColor);
		paint.setStrokeWidth(reachedHeight);
		// The sweep starts at -90 degrees, which is the top, and covers progress/max of a full
		// turn. For example, 25 of 100 gives 90 degrees.
		canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90,
				getProgress() * 360f / getMax(), false, paint);
		if (textVisible) {
			// Integer division truncates, so 2 of 3 shows 66%.
			String text = getProgress() * 100 / getMax() + "%";
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			// Ascent is negative, so subtracting half of descent+ascent puts the text's visual
			// middle on cy.
			canvas.drawText(text, cx - paint.measureText(text) / 2, cy - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}
}

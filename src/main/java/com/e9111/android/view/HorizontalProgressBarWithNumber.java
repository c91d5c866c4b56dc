/*
 * Draws the whole bar itself in place of the ProgressBar drawable: a reached segment from the left
 * padding, the percent text just after it, and an unreached segment from after the text to the
 * right padding, all centred vertically. Sizes start from dp and sp defaults and colours from
 * fixed values, and the XML attributes read once in the constructor override them. The paint's
 * text size is set there, and measuring and drawing both depend on it.
 */
package com.e9111.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.e9111.android.R;

/**
 * Horizontal progress bar that writes its percentage between the reached and the unreached
 * part of the bar. Colours, heights and text come from the progress_* attributes.
 */
public class HorizontalProgressBarWithNumber extends ProgressBar {
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected int unreachedColor = 0xFFD3D6DA;
	protected int reachedColor = 0xFF2E9E4F;
	protected int reachedHeight = dp(2);
	protected int unreachedHeight = dp(2);
	protected int textSize = sp(10);
	protected int textColor = reachedColor;
	protected int textOffset = dp(10);
	protected boolean textVisible = true;

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs) {
		// The platform horizontal style is passed as the default style attribute, so the base
		// class gets horizontal progress behaviour.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalProgressBarWithNumber);
		unreachedColor = a.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_unreached_color, unreachedColor);
		reachedColor = a.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_reached_color, reachedColor);
		reachedHeight = a.getDimensionPixelSize(R.styleable.HorizontalProgressBarWithNumber_progress_reached_bar_height, reachedHeight);
		unreachedHeight = a.getDimensionPixelSize(R.styleable.HorizontalProgressBarWithNumber_progress_unreached_bar_height, unreachedHeight);
		textSize = a.getDimensionPixelSize(R.styleable.HorizontalProgressBarWithNumber_progress_text_size, textSize);
		// When no text colour is set, it follows the reached colour as read from XML, not the
		// built-in green.
		textColor = a.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_text_color, reachedColor);
		textOffset = a.getDimensionPixelSize(R.styleable.HorizontalProgressBarWithNumber_progress_text_offset, textOffset);
		// 0: visible, 1: invisible
		textVisible = a.getInt(R.styleable.HorizontalProgressBarWithNumber_progress_text_visibility, 0) == 0;
		a.recycle();
		paint.setTextSize(textSize);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is the tallest of the two bars and the text line, plus vertical padding;
		// resolveSize then applies an exact or at-most spec.
		int textHeight = (int) (paint.descent() - paint.ascent());
		int height = Math.max(Math.max(reachedHeight, unreachedHeight), textVisible ? textHeight : 0)
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		float centerY = getHeight() / 2f;
		// The percent is an integer: a progress of 37 out of a max of 200 shows 18%.
		String text = getProgress() * 100 / getMax() + "%";
		float textWidth = textVisible ? paint.measureText(text) : 0;
		// Float division places the reached end: with a track from 0 to 400 px at 50%, it ends at
		// 200.
		float reachedEnd = left + (right - left) * getProgress() / (float) getMax();
		float textEnd = reachedEnd;
		if (textVisible) {
			// 文字紧跟已完成部分，到达右端时不再右移
			reachedEnd = Math.min(reachedEnd, right - textWidth - textOffset);
			// With right at 400, text 40 wide and an offset of 20, the reached end stops at 340,
			// and the text runs from 350 to 390.
			textEnd = reachedEnd + textOffset / 2 + textWidth;
			paint.setColor(textColor);
			// The baseline is shifted by half of descent plus ascent, so the glyphs are centred on
			// centerY.
			canvas.drawText(text, reachedEnd + textOffset / 2, centerY - (paint.descent() + paint.ascent()) / 2, paint);
		}
		if (reachedEnd > left) {
			paint.setColor(reachedColor);
			canvas.drawRect(left, centerY - reachedHeight / 2f, reachedEnd, centerY + reachedHeight / 2f, paint);
		}
		// Half the offset on each side of the text keeps a gap to both segments; in the example
		// above, the unreached part would start at 400 and is skipped.
		float unreachedStart = textVisible ? textEnd + textOffset / 2 : reachedEnd;
		if (unreachedStart < right) {
			paint.setColor(unreachedColor);
			canvas.drawRect(unreachedStart, centerY - unreachedHeight / 2f, right, centerY + unreachedHeight / 2f, paint);
		}
	}

	/**
	 * dp and sp run in field initialisers after the super constructor, so getResources is already
	 * available.
	 */
	protected int dp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	protected int sp(int sp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
	}
}

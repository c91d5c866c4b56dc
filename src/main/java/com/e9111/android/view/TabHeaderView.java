/*
 * A row of two to four tabs in which one tab at a time is highlighted, with an arrow under it. The
 * constructor takes the tab labels from a string-array attribute, hides the third and fourth tabs
 * when there are too few labels, and starts with tab 1 selected. The container handles the
 * touches: a press on a tab selects it through setFocused and fires its click, which reaches the
 * listener given to setOnClickListener.
 */
package com.e9111.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.e9111.android.R;

public class TabHeaderView extends LinearLayout {

	private TextView tab1_txt;
	private TextView tab2_txt;
	private TextView tab3_txt;
	private TextView tab4_txt;
	private ImageView arrow1;
	private ImageView arrow2;
	private ImageView arrow3;
	private ImageView arrow4;
	/**
	 * The 1-based index last passed to setFocused.
	 */
	private int currFocusIndex = 1;
	
	OnClickListener clickListener;

	public TabHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.TabHeaderView);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.tab_header_layout, this);

		tab1_txt = (TextView) findViewById(R.id.tab1_txt);
		tab2_txt = (TextView) findViewById(R.id.tab2_txt);
		tab3_txt = (TextView) findViewById(R.id.tab3_txt);
		tab4_txt = (TextView) findViewById(R.id.tab4_txt);
		//iv
		arrow1 = (ImageView) findViewById(R.id.arrow1);
		arrow2 = (ImageView) findViewById(R.id.arrow2);
		arrow3 = (ImageView) findViewById(R.id.arrow3);
		arrow4 = (ImageView) findViewById(R.id.arrow4);
		int N=typedArray.getIndexCount();
		for(int i=0;i<N;i++){
			int attr=typedArray.getIndex(i);
			switch (attr) {
			// Expects a string-array resource with at least two entries. With three entries, tab 4
			// and its arrow's parent are hidden; with two, tabs 3 and 4 are both hidden.
			case R.styleable.TabHeaderView_hv_header_tabs:
				int id=typedArray.getResourceId(attr, 0);
				String[] body_txt=null;
				if(id>0){
					body_txt=context.getResources().getStringArray(id);
				}
				tab1_txt.setText(body_txt[0]);
				tab2_txt.setText(body_txt[1]);
				if(body_txt.length>=3){
					tab3_txt.setText(body_txt[2]);
					if(body_txt.length>=4){
						tab4_txt.setText(body_txt[3]);
					}else {
						tab4_txt.setVisibility(View.GONE);
						((View)arrow4.getParent()).setVisibility(View.GONE);
					}
				}else {
					tab3_txt.setVisibility(View.GONE); tab4_txt.setVisibility(View.GONE);
					((View)arrow3.getParent()).setVisibility(View.GONE);
					((View)arrow4.getParent()).setVisibility(View.GONE);
				}
				break;
			}
		}
		typedArray.recycle();
		// Applies the first highlight, so tab 1 is selected before any touch.
		setFocused(currFocusIndex);
	}

	/**
	 * On a press, the touch point is tested against each tab's hit rect, and a hit selects that
	 * tab and calls performClick. This method returns true for every event, so touches never reach
	 * the tabs themselves and their clicks come only from here.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction()==MotionEvent.ACTION_DOWN){
			Rect outRect = new Rect();
			tab1_txt.getHitRect(outRect);
			if(outRect.contains((int)ev.getX(), (int)ev.getY())){
				setFocused(1);
				tab1_txt.performClick();
			}
			tab2_txt.getHitRect(outRect);
			if(outRect.contains((int)ev.getX(), (int)ev.getY())){
				setFocused(2);
				tab2_txt.performClick();
			}
			if(tab3_txt!=null){
				tab3_txt.getHitRect(outRect);
				if(outRect.contains((int)ev.getX(), (int)ev.getY())){
					setFocused(3);
					tab3_txt.performClick();
				}
			}
			if(tab4_txt!=null){
				tab4_txt.getHitRect(outRect);
				if(outRect.contains((int)ev.getX(), (int)ev.getY())){
					setFocused(4);
					tab4_txt.performClick();
				}
			}
		}
		return true;
	}

	/**
	 * Resets every tab to white with green text, then marks the chosen tab yellow with white text
	 * and shows its arrow. An index outside 1 to 4 leaves all tabs cleared and the arrows as they
	 * were.
	 */
	public void setFocused(int index) {
		clearBg();
		currFocusIndex = index;
		switch (index) {
		case 1:
			showArrow(arrow1);
			tab1_txt.setBackgroundColor(getResources().getColor(R.color.yellow));
			tab1_txt.setTextColor(getResources().getColor(R.color.white));
			break;
		case 2:
			showArrow(arrow2);
			tab2_txt.setBackgroundColor(getResources().getColor(R.color.yellow));
			tab2_txt.setTextColor(getResources().getColor(R.color.white));
			break;
		case 3:
			showArrow(arrow3);
			tab3_txt.setBackgroundColor(getResources().getColor(R.color.yellow));
			tab3_txt.setTextColor(getResources().getColor(R.color.white));
			break;
		case 4:
			showArrow(arrow4);
			tab4_txt.setBackgroundColor(getResources().getColor(R.color.yellow));
			tab4_txt.setTextColor(getResources().getColor(R.color.white));
			break;
		}
	}

	private void clearBg() {
		tab1_txt.setBackgroundColor(getResources().getColor(R.color.white));
		tab1_txt.setTextColor(getResources().getColor(R.color.green));
		tab2_txt.setBackgroundColor(getResources().getColor(R.color.white));
		tab2_txt.setTextColor(getResources().getColor(R.color.green)); 
		if(tab3_txt!=null){
			tab3_txt.setBackgroundColor(getResources().getColor(R.color.white));
			tab3_txt.setTextColor(getResources().getColor(R.color.green)); 
		}
		if(tab4_txt!=null){
			tab4_txt.setBackgroundColor(getResources().getColor(R.color.white));
			tab4_txt.setTextColor(getResources().getColor(R.color.green)); 
		}
	}

	/**
	 * Shows the given arrow and hides the others with INVISIBLE. INVISIBLE keeps their space, so
	 * the tabs do not shift.
	 */
	private void showArrow(ImageView arrowView) {
		if (arrowView == arrow1) {
			arrow1.setVisibility(View.VISIBLE);
			arrow2.setVisibility(View.INVISIBLE);
			if(arrow3!=null)
				arrow3.setVisibility(View.INVISIBLE);
			if(arrow4!=null)
				arrow4.setVisibility(View.INVISIBLE);
		} else if (arrowView == arrow2) {
			arrow2.setVisibility(View.VISIBLE);
			arrow1.setVisibility(View.INVISIBLE);
			if(arrow3!=null)
				arrow3.setVisibility(View.INVISIBLE);
			if(arrow4!=null)
				arrow4.setVisibility(View.INVISIBLE);
		}else if (arrowView == arrow3) {
			arrow3.setVisibility(View.VISIBLE);
			arrow2.setVisibility(View.INVISIBLE);
			arrow1.setVisibility(View.INVISIBLE);
			arrow4.setVisibility(View.INVISIBLE);
		}else if (arrowView == arrow4) {
			arrow4.setVisibility(View.VISIBLE);
			arrow3.setVisibility(View.INVISIBLE);
			arrow2.setVisibility(View.INVISIBLE);
			arrow1.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Gives the listener to each tab and not to the container. The View passed to onClick is
	 * therefore the tab that was pressed.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener=l;
		tab1_txt.setOnClickListener(l);
		tab2_txt.setOnClickListener(l);
		if(tab3_txt!=null)
			tab3_txt.setOnClickListener(l);
		if(tab4_txt!=null)
			tab4_txt.setOnClickListener(l);
	}
}

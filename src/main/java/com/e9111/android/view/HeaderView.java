/*
 * A tab-like header button with an icon, a label, an underline and an optional count badge. The
 * static currFocusId holds the view id of the most recently highlighted instance. On touch down or
 * setFocused(true), the new instance switches to its pressed icon and a fixed highlight color, and
 * looks up the previous instance by id in the hosting Activity. It tells that instance to revert
 * through lostFocus, then records its own id. A touch down also calls performClick, so click
 * listeners fire on press. The pressed icon, the pressed color and the focus flag are saved in a
 * Bundle that wraps the parent's state.
 */
package com.e9111.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.e9111.android.R;

public class HeaderView extends LinearLayout{
	
	private ImageView header_icon;
	private TextView header_txt;
	OnClickListener clickListener;
	private View line;
	/**
	 * This field is static, so it is shared by every instance. Because it stores a view id,
	 * instances need distinct ids for the switch between them to work.
	 */
	private static int currFocusId;
	private int normal_icon;
	private int press_icon;
	/**
	 * -2 marks "not set"; both the constructor and the restore code compare against it before
	 * using a color.
	 */
	private int normal_color = -2;
	private int press_color = -2;

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.HeaderView);
		if(context instanceof OnClickListener){
			this.clickListener=(OnClickListener) context;
		}
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        mInflater.inflate(R.layout.header_view_layout, this); 
        header_icon = (ImageView) findViewById(R.id.header_icon);
        header_txt = (TextView) findViewById(R.id.header_txt);
        line = findViewById(R.id.topLine);
        int N = a.getIndexCount(); // 获得属性的个数  
        // A first pass finds only the orientation, so the inner layout is arranged before any
        // other attribute is applied.
        boolean isHorizontal = false;
        // 遍历我自定义属性的各个属性,首先要获得是否水平排列
        for (int i = 0; i < N; i++) {  
            int attr = a.getIndex(i);
            if (attr==R.styleable.HeaderView_hv_horizontal) {
				isHorizontal = a.getBoolean(R.styleable.HeaderView_hv_horizontal, false);
				break;
			}
        }  
        // The first child of the inflated layout must be a LinearLayout holding the icon and text.
        // In vertical mode they are stacked and centered horizontally.
        if (isHorizontal) {
			((LinearLayout) getChildAt(0)).setOrientation(HORIZONTAL);
		}else{
			((LinearLayout) getChildAt(0)).setOrientation(VERTICAL);  
			((LinearLayout) getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);  
		}
        
        for (int i = 0; i < N; i++) {  
            int attr = a.getIndex(i);  
            switch (attr)  
            {  
            case R.styleable.HeaderView_hv_header_icon:  
            	int id = a.getResourceId(R.styleable.HeaderView_hv_header_icon, 0);
            	if (id>0) {
                	normal_icon = id;
            		header_icon.setImageResource(id);
				}
                break;  
            case R.styleable.HeaderView_hv_header_txt:  
            	int id2 = a.getResourceId(R.styleable.HeaderView_hv_header_txt, 0);
            	String text;
            	if (id2>0) {
            		text = context.getResources().getString(id2);
				}else{
					text = a.getString(R.styleable.HeaderView_hv_header_txt);
				}
            	if (text!=null) {
            		header_txt.setText(text);
            	}else{
            		header_txt.setVisibility(View.GONE);
            	}
                break;  
                
            case R.styleable.HeaderView_hv_txt_color:
            	// Defaulting to -2 means a missing or unresolvable color leaves the current text
            	// color unchanged.
            	int color = a.getColor(R.styleable.HeaderView_hv_txt_color, -2);
            	if (color!=-2) {
            		normal_color=color;
            		header_txt.setTextColor(normal_color);
				}
            	break;
            case R.styleable.HeaderView_hv_txt_color_press:
            	int color2 = a.getColor(R.styleable.HeaderView_hv_txt_color_press, -2);
            	if (color2!=-2) {
            		press_color=color2;
				}
            	break;
           
            case R.styleable.HeaderView_hv_header_icon_press:  
            	int id3 = a.getResourceId(R.styleable.HeaderView_hv_header_icon_press, 0);
            	if (id3>0) {
                	press_icon = id3;
				}
                break;  
           
            }  
        }  
        a.recycle();  
        
       // Making the view focusable lets isFocused() report a real value when state is saved.
       this.setFocusable(true);
       this.setFocusableInTouchMode(true);
       
	}
	 @Override
	    protected Parcelable onSaveInstanceState() {
	        Parcelable pars = super.onSaveInstanceState();
	        Bundle bld = new Bundle();
	        // The normal icon and color are not saved, because the constructor reads them again
	        // from XML when the view is rebuilt.
	        bld.putInt("press_color", press_color);
	        bld.putInt("press_icon", press_icon);
	        bld.putBoolean("isFocused", isFocused());
	        bld.putParcelable("state", pars);
	        return bld ;
	    }
	 
	 public void showCount(int count){
		 TextView cView = (TextView)findViewById(R.id.msgCount);
		 // A count of zero or less hides the badge; any positive count is shown as plain digits.
		 if (count<=0) {
			 cView.setVisibility(GONE);
		}else {
			cView.setVisibility(VISIBLE);
			cView.setText(count+"");

		}
		
	 }
	  @Override
	    protected void onRestoreInstanceState(Parcelable state) {
	        // This assumes the state is the Bundle built by onSaveInstanceState above; the
	        // parent's own state is taken out and passed on last.
	        Bundle bld = (Bundle) state ;
	        press_color=bld.getInt("press_color");
	        press_icon=bld.getInt("press_icon");
	        boolean isFocused = bld.getBoolean("isFocused"); 
	        if(isFocused){
	        	if(press_icon>0){
	        		header_icon.setImageResource(press_icon);
				}
				if(press_color!=-2){
					header_txt.setTextColor(press_color);
				}
	        }
	        super.onRestoreInstanceState(bld.getParcelable("state"));
	    }
	
	
	public void setBodyText(String text){
		header_txt.setText(text);
	}
	public void setHeaderIcon(int iconRes){
		normal_icon = iconRes;
		header_icon.setImageResource(iconRes);
	}
	public void setHeaderPressIcon(int press){
		// Only stores the icon; it takes effect on the next touch down or setFocused(true).
		press_icon = press;
	}
	public void setHeaderTxtColor(int color){
		normal_color = color;
		header_txt.setTextColor(normal_color);
		
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN does anything, but every event is consumed. Children never receive
		// touches, and the click fires on press rather than on release.
		if (ev.getAction()==MotionEvent.ACTION_DOWN) {
			// Pressed visuals apply only when a pressed icon exists: the icon is swapped, the text
			// and underline take the fixed highlight color, and the underline grows to px4.
			if(press_icon>0){
				header_icon.setImageResource(press_icon);
				header_txt.setTextColor(0xff50af50);
				line.setBackgroundColor(0xff50af50);
				line.getLayoutParams().height=(int) getResources().getDimension(R.dimen.px4);
			}
			// The context must be an Activity, because the cast is needed to find the previously
			// highlighted view by its id.
			View hv =((Activity)getContext()).findViewById(currFocusId);
			if (hv!=null&&hv!=this&&hv instanceof HeaderView) {
				((HeaderView)hv).lostFocus();
			}
			currFocusId=this.getId();
			this.performClick();
		}
		return true;
	}
	public void setFocused(boolean focused) {
		if (focused) {
			if(press_icon>0){
				header_icon.setImageResource(press_icon);
				header_txt.setTextColor(0xff50af50);
				line.setBackgroundColor(0xff50af50);
				line.getLayoutParams().height=(int) getResources().getDimension(R.dimen.px4);

			}
			View hv =((Activity)getContext()).findViewById(currFocusId);
			if (hv!=null&&hv!=this&&hv instanceof HeaderView) {
				((HeaderView)hv).lostFocus();
			}
			currFocusId=this.getId();	
		}else{
			lostFocus();
		}
		
	}
	public void lostFocus() {
		// The revert happens only when a normal icon is set: the text and underline go back to a
		// fixed color and the underline shrinks to px2.
		if(normal_icon>0){
			header_icon.setImageResource(normal_icon);
			header_txt.setTextColor(0xff666666);
			line.setBackgroundColor(0xff666666);
			line.getLayoutParams().height=(int) getResources().getDimension(R.dimen.px2);

		}	
	}
}

/*
 * Custom title bar that inflates its layout and sets up the title, back button and a right-side
 * action from styled attributes. The right action is either a text button or, when a background
 * resource is given, an image button that takes over the right_btn id so that lookups by that id
 * reach it. Once all attributes are read, a bar with neither option hides both buttons; otherwise
 * the shown one gets a larger touch area.
 */
package com.e9111.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.util.Utils;

public class TitleBarView extends LinearLayout {

	private String mTitle;
	/**
	 * -2 marks that no right-button background was set; a positive resource id replaces it.
	 */
	private int rightBg = -2;
	private String rightBtnStr;
	private boolean canBack = true;

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBarView);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.title_view_layout, this);
		
		TextView titleView = (TextView) findViewById(R.id.titleStr);
		TextView rightBtn = (TextView) findViewById(R.id.right_btn);
		
		TextView rightImgBtn = (TextView) findViewById(R.id.right_img_btn);
		
		final int N = a.getIndexCount();
	     for (int i = 0; i < N; ++i) {
	         int attr = a.getIndex(i);
	         int id;
	         switch (attr)
	         {
	             case R.styleable.TitleBarView_tb_title:
	            	 id = a.getResourceId(attr, 0);
	            	 // A positive id means a string resource; otherwise the attribute is read as
	            	 // literal text.
	            	 if(id > 0){
	            		 mTitle = context.getResources().getString(id);
	            	 }else {
	            		 mTitle = a.getString(attr);
	            	 }
	         		 titleView.setText(mTitle);
	                 break;
	             case R.styleable.TitleBarView_tb_canBack:
	                 // The back view changes only when this attribute is present; otherwise its
	                 // layout visibility stays.
	                 canBack = a.getBoolean(attr, true);
	                 if(canBack){
	                	 findViewById(R.id.back).setVisibility(View.VISIBLE);
	                 }else {
	                	 findViewById(R.id.back).setVisibility(View.GONE);
	                 }
	                 break;
	             case R.styleable.TitleBarView_tb_rightBtnTxt:
	            	 id = a.getResourceId(attr, 0);
	            	 if(id > 0){
	            		 rightBtnStr = context.getResources().getString(id);
	            	 }else {
	            		 rightBtnStr = a.getString(attr);
	            	 }
	            	 if(rightBtnStr != null){
	            		 rightBtn.setVisibility(View.VISIBLE);
	            		 rightBtn.setText(rightBtnStr);
	            	 }
	                 break;
	             case R.styleable.TitleBarView_tb_rightBtnBg:
	            	 id = a.getResourceId(attr, 0);
	            	 if(id > 0){
	            		 rightBg = id;
	            		 rightBtn.setVisibility(View.GONE);
	            		 // Clearing the text button's id before giving right_btn to the image
	            		 // button keeps the two from sharing one id.
	            		 rightBtn.setId(View.NO_ID);
	            		 rightImgBtn.setVisibility(View.VISIBLE);
	            		 rightImgBtn.setId(R.id.right_btn);
	            		 rightImgBtn.setBackgroundResource(rightBg);
	            	 }
	                 break;
	         }
	     }
	     
	     if(rightBg == -2 && rightBtnStr == null){
	    	 // INVISIBLE still reserves the text button's space in the layout, unlike the GONE
	    	 // image button.
	    	 rightBtn.setVisibility(View.INVISIBLE);
	    	 rightImgBtn.setVisibility(View.GONE);
	     }else {
	    	 // Enlarges the touch area of the right button that shows: the image button after an id
	    	 // swap, else the text button.
	    	 Utils.expandViewTouchDelegate(rightBg != -2 ? rightImgBtn : rightBtn, 20, 20, 40, 20);
	     }
	     
	     a.recycle();
	}

}

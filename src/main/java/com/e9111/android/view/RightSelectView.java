/*
 * A row with an optional icon, a header text and a body text, all inflated from one layout. The
 * attribute constructor fills these parts from XML, while the plain constructor keeps the layout's
 * defaults. setBodyText writes into the header while the header is blank, so a row without a
 * header still shows text. setBody2Text always writes the body.
 */
package com.e9111.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.e9111.android.R;

public class RightSelectView extends LinearLayout {

	private TextView header_txt;
	private TextView body_txt;
	private ImageView headerIcon;
	
	public RightSelectView(Context context) {
		super(context);
		
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.right_select_view_layout, this);
		
		header_txt=(TextView) findViewById(R.id.header_txt);
		body_txt=(TextView) findViewById(R.id.body_txt);
		headerIcon=(ImageView) findViewById(R.id.headerIcon);
	}
	
	public RightSelectView(Context context, AttributeSet attrs) {
		super(context,attrs);
		TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.RightSelectView);
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.right_select_view_layout, this);
		
		header_txt=(TextView) findViewById(R.id.header_txt);
		body_txt=(TextView) findViewById(R.id.body_txt);
		headerIcon=(ImageView) findViewById(R.id.headerIcon);
		
		// Each text attribute may be a string resource reference, which gives a non-zero id, or a
		// literal string, which is read with getString.
		int N=typedArray.getIndexCount();
		for (int i = 0; i < N; i++) {
			int attr=typedArray.getIndex(i);
			int id=typedArray.getResourceId(attr, 0);
			String text=null;
			switch (attr) {
			case R.styleable.RightSelectView_rs_header_txt:
				if(id>0){
					text=context.getResources().getString(id);
				}else {
					text=typedArray.getString(attr);
				}
				if(text!=null)
				header_txt.setText(text);
				break;
			case R.styleable.RightSelectView_rs_body_txt:
				if(id>0){
					text=context.getResources().getString(id);
				}else {
					text=typedArray.getString(attr);
				}
				if(text!=null)
				this.body_txt.setText(text);
				break;
			// The icon is shown only when a drawable reference is given. Otherwise it keeps the
			// visibility set in the layout.
			case R.styleable.RightSelectView_rs_header_icon:
				id=typedArray.getResourceId(attr, 0);
				if(id>0){
					headerIcon.setImageResource(id);
					headerIcon.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
		typedArray.recycle();
	}
	
	/**
	 * If the header is empty or only whitespace, the text goes into the header. If the header
	 * holds "Bank", the text goes into the body.
	 */
	public void setBodyText(String txt){
		String header=header_txt.getText().toString();
		if(header.trim().length()==0){
			header_txt.setText(txt);
		}else {
			body_txt.setText(txt);
		}
	}
	
	public void setBody2Text(String txt){
		body_txt.setText(txt);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
}

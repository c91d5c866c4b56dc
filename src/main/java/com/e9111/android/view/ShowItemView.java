/*
 * A label row made of a header text, a body text and a unit text, all set from XML attributes. The
 * constructor reads its attributes in two passes. The first pass only finds the orientation, so
 * the inner layout is set before anything else; the second applies the texts, colours, sizes,
 * gravity and unit. Then a header with no text loses its right margin. getBodyText and setBodyText
 * read and replace the body later on.
 */
package com.e9111.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.e9111.android.R;

import java.lang.reflect.Field;

public class ShowItemView extends LinearLayout {

	private TextView input_header_txt;
	private TextView input_body_txt;
	private TextView input_unit_txt;
	
	View.OnClickListener clickListener;
	
	public ShowItemView(Context context, AttributeSet attrs) {
		super(context,attrs);
		TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.ShowItemView);
		
		if(context instanceof View.OnClickListener){
			clickListener=(View.OnClickListener)context;
		}
		
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.show_item_view_layout, this);
		
		input_header_txt=(TextView)findViewById(R.id.input_header_txt);
		input_body_txt=(TextView)findViewById(R.id.input_body_txt);
		input_unit_txt=(TextView)findViewById(R.id.input_unit);
		
		int N=typedArray.getIndexCount();
		
		// Without the attribute, the inner layout stays horizontal.
		boolean isHorizontal=true;
		for (int i = 0; i < N; i++) {
			int attr=typedArray.getIndex(i);
			if(attr==R.styleable.ShowItemView_sv_horizontal){
				isHorizontal =typedArray.getBoolean(attr, true);
				break;
			}
		}
		
		// getChildAt(0) is the root of the inflated layout, and the cast requires it to be a
		// LinearLayout.
		if(isHorizontal){
			((LinearLayout)getChildAt(0)).setOrientation(LinearLayout.HORIZONTAL);
		}else {
			((LinearLayout)getChildAt(0)).setOrientation(LinearLayout.VERTICAL);
			((LinearLayout)getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
		}
		
		for (int i = 0; i < N; i++) {
			int attr=typedArray.getIndex(i);
			switch (attr) {
			case R.styleable.ShowItemView_sv_header_txt:
				int id=typedArray.getResourceId(attr, 0);
				String header_txt=null;
				if(id>0){
					header_txt=context.getResources().getString(id);
				}else {
					header_txt=typedArray.getString(attr);
				}
				// A header attribute that resolves to null hides the header. Without the
				// attribute, the header stays as the layout defines it.
				if(header_txt!=null){
					input_header_txt.setText(header_txt);
				}else {
					input_header_txt.setVisibility(View.GONE);
				}
				break;
			case R.styleable.ShowItemView_sv_body_txt:
				id=typedArray.getResourceId(attr, 0);
				String body_txt=null;
				if(id>0){
					body_txt=context.getResources().getString(id);
				}else {
					body_txt=typedArray.getString(attr);
				}
				if(body_txt!=null){
					input_body_txt.setText(body_txt);
				}else {
					input_body_txt.setVisibility(View.GONE);
				}
				break;
			// -2 is the default returned when the attribute has no value, so it marks a missing
			// colour. The shared colour sets both header and body, while sv_body_color changes
			// only the body. Whichever of the two is handled last decides the body's colour.
			case R.styleable.ShowItemView_sv_txt_color:
				int color=typedArray.getColor(attr, -2);
				if(color!=-2){
					input_body_txt.setTextColor(color);
					input_header_txt.setTextColor(color);
				}
				break;
			case R.styleable.ShowItemView_sv_txt_size:
				// getDimension already returns pixels, so the size is set in px units to avoid
				// scaling it a second time.
				float size=typedArray.getDimension(attr, -2);
				if(size!=-2){
					input_body_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
					input_header_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}
				break;
			case R.styleable.ShowItemView_sv_body_color:
				color=typedArray.getColor(attr, -2);
				if(color!=-2){
					input_body_txt.setTextColor(color);
				}
				break;
			case R.styleable.ShowItemView_sv_gravity:
				id=typedArray.getResourceId(attr, 0);
				String gravity=typedArray.getString(attr);
				if(gravity!=null){
					int gt=0;
					// Parses strings such as "left|center_vertical" into Gravity constants, each
					// part trimmed and upper-cased.
					for(String g:gravity.split("\\|")){
						if(gt==0){
							gt=getGravity(g.trim().toUpperCase());
						}else {
							gt|=getGravity(g.trim().toUpperCase());
						}
					}
					((RelativeLayout) input_body_txt.getParent()).setGravity(gt);
				}
				break;
			case R.styleable.ShowItemView_sv_unit_txt:
				id=typedArray.getResourceId(attr, 0);
				String sv_unit_txt=null;
				if(id>0){
					sv_unit_txt=context.getResources().getString(id);
				}else {
					sv_unit_txt=typedArray.getString(attr);
				}
				if(sv_unit_txt!=null){
					input_unit_txt.setText(sv_unit_txt);
					input_unit_txt.setVisibility(View.VISIBLE);
				}else{
					input_unit_txt.setVisibility(View.GONE);
				}
				break;
			case R.styleable.ShowItemView_sv_unit_color:
				int unit_color=typedArray.getColor(attr, -2);
				if(unit_color!=-2){
					input_unit_txt.setTextColor(unit_color);
				}
				break;
			case R.styleable.ShowItemView_sv_unit_size:
				float unit_size=typedArray.getDimension(attr, -2);
				if(unit_size!=-2){
					input_unit_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit_size);
				}
				break;
			}
		}
		typedArray.recycle();
		
		String headerTxt=input_header_txt.getText().toString();
		if(TextUtils.isEmpty(headerTxt)){//当没有标题文字的时候  将标题右边距修改为 0
			// The cast to LinearLayout.LayoutParams requires the header's parent to be a
			// LinearLayout.
			LinearLayout.LayoutParams lp=(LayoutParams) input_header_txt.getLayoutParams();
			lp.rightMargin=0;
			input_header_txt.setLayoutParams(lp);
		}
	}
	
	
	
	/**
	 * Looks up a public static field of Gravity by its name; for example, "LEFT" gives
	 * Gravity.LEFT. An unknown name logs the exception and returns 0, which adds nothing when it
	 * is ORed into the result.
	 */
	public int getGravity(String gravity) {
		int i = 0;
		
		Field field;
		try {
			field = Gravity.class.getField(gravity.trim());
			i = field.getInt(Gravity.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return i;
	}
	
	public String getBodyText(){
		return input_body_txt.getText().toString();
	}
	
	public void setBodyText(String str){
		input_body_txt.setText(str);
	}
}

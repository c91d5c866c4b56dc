/*
 * A labeled text input inflated from field_view_layout. The constructor reads the fi_* XML
 * attributes to set the header text (or hide the header), the hint, the header text color and the
 * line count, and all the setup happens there. If the hosting context implements OnClickListener
 * it is stored, but nothing here attaches it to a view.
 */
package com.e9111.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.e9111.android.R;

public class FieldInputView extends LinearLayout {
	
	private TextView input_header_txt;
	private EditText input_body_txt;
	
	private int lines;
	private int frontcolor;
	OnClickListener clickListener;
	

	public FieldInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.FieldInputView);
		if(context instanceof OnClickListener){
			this.clickListener=(OnClickListener) context;
		}
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        mInflater.inflate(R.layout.field_view_layout, this); 
        input_header_txt = (TextView) findViewById(R.id.input_header_txt);
        input_body_txt = (EditText) findViewById(R.id.input_body_txt);
        // Only the attributes actually written in XML are visited, so the fields for the others
        // keep their defaults.
        int N = a.getIndexCount(); // 获得属性的个数  
        // 遍历我自定义属性的各个属性
        for (int i = 0; i < N; i++) {  
            int attr = a.getIndex(i);  
            switch (attr)  
            {  
            case R.styleable.FieldInputView_fi_header_txt:  
            	// A string resource reference is resolved through the resources; a literal value
            	// gives id 0 and is read directly.
            	int id = a.getResourceId(R.styleable.FieldInputView_fi_header_txt, 0);
            	String header_txt;
            	if (id>0) {
            		header_txt = context.getResources().getString(id);
				}else{
					header_txt = a.getString(R.styleable.FieldInputView_fi_header_txt);
				}
            	if (header_txt != null) {
            		input_header_txt.setText(header_txt);
    			}else {
    				// If the header attribute resolves to null, the label is removed from layout
    				// instead of showing as empty.
    				input_header_txt.setVisibility(View.GONE);
    			}
                break;  
            case R.styleable.FieldInputView_fi_body_hint:  
            	int id2 = a.getResourceId(R.styleable.FieldInputView_fi_body_hint, 0);
            	String body_hint;
            	if (id2>0) {
            		body_hint = context.getResources().getString(id2);
				}else{
					body_hint = a.getString(R.styleable.FieldInputView_fi_body_hint);
				}
            	if (body_hint!=null) {
            		input_body_txt.setHint(body_hint);
            	}
                break;  
            case R.styleable.FieldInputView_fi_frontcolor:
            	
            	// The txt_normal_color fallback applies only when the attribute is present but
            	// does not give a color, because this case runs only for attributes set in XML.
            	frontcolor=a.getColor(R.styleable.FieldInputView_fi_frontcolor, getResources().getColor(R.color.txt_normal_color));
            	input_header_txt.setTextColor(frontcolor);
            	
            	break;
           
            case R.styleable.FieldInputView_fi_lines:
            	// The count is applied as given, with no check for zero or negative values.
            	lines = a.getInt(R.styleable.FieldInputView_fi_lines, 1);
            	input_body_txt.setLines(lines);
            	break;
            }  
        }  
        a.recycle();  
        
        
       
	}
	

}

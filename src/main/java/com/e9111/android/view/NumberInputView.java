/*
 * A numeric amount field with plus and minus buttons that step the typed value up or down. The
 * constructor inflates the layout, wires both buttons to this view's own onClick and can set the
 * field's hint from an attribute. setMin fixes both the lower bound and the step size, so stepping
 * moves in multiples of the minimum.
 */
package com.e9111.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.e9111.android.R;

public class NumberInputView extends LinearLayout implements View.OnClickListener{

	private EditText input_body_txt;
	private ImageButton add;
	private ImageButton sub;
	private long step = 1;
	/**
	 * -1 means no upper limit. onClick checks this value before it adds a step.
	 */
	private long max = -1;
	private long min = 0;

	public NumberInputView(Context context, AttributeSet attrs) {
		super(context,attrs);
		TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.NumberInputView);
		
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.number_input_view_layout, this);
		
		input_body_txt=(EditText) findViewById(R.id.input_body_txt);
		add=(ImageButton)findViewById(R.id.add);
		sub=(ImageButton)findViewById(R.id.sub);
		add.setOnClickListener(this);
		sub.setOnClickListener(this);
		
		int N=typedArray.getIndexCount();
		for (int i = 0; i < N; i++) {
			int attr=typedArray.getIndex(i);
			switch (attr) {
			case R.styleable.NumberInputView_ni_body_txt:
				int id=typedArray.getResourceId(attr, 0);
				String body_txt=null;
				if(id>0){
					body_txt=context.getResources().getString(id);
				}else {
					body_txt=typedArray.getString(attr);
				}
				if(body_txt!=null){
					input_body_txt.setHint(body_txt);
				}
				break;
			}
		}
		typedArray.recycle();
		setClickable(false);
	}
	
	/**
	 * Replaces this view's stepping handler on both buttons. After this call, clicks go to l and
	 * onClick no longer changes the value.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {

		add.setOnClickListener(l);
		sub.setOnClickListener(l);
	}
	
	public long getValue(){
		String val=input_body_txt.getText().toString();
		// An empty field reads as 0.
		return TextUtils.isEmpty(val)?0:Long.parseLong(val);
	}
	
	public long getMin(){
		return min;
	}
	/**
	 * Sets the minimum and makes it the step as well. It then clears the field and puts the
	 * minimum into the hint.
	 */
	public void setMin(int min){
		this.min=min;
		step=min;
		input_body_txt.setText("");
		input_body_txt.setHint("最小投资金额："+min+"元");
	}
	
	public void reset(){
		input_body_txt.setText(String.valueOf(min));
	}

	/**
	 * Text that cannot be parsed counts as 0. A value that is not a multiple of min is first
	 * rounded down; with min and step 100 and text 250, it becomes 200, then add gives 300 and sub
	 * gives 100. Sub does nothing if the result would fall below min, and add does nothing if it
	 * would pass a set max.
	 */
	@Override
	public void onClick(View v) {
		String val=input_body_txt.getText().toString();
		long value=0;
		if(!TextUtils.isEmpty(val)){
			try {
				value=Long.parseLong(val);
			} catch (Exception e) {
			}
		}
		if(v.getId()==R.id.add){
			if(value!=0&&min!=0&&value%min!=0){
				value-=value%step;
			}
			if(max!=-1&&value+step>max){
				return;
			}
			value+=step;
		}else if(v.getId()==R.id.sub){
			if(value!=0&&min!=0&&value%min!=0){
				value-=value%step;
			}
			if(value-step<min){
				return;
			}
			value-=step;
		}
		input_body_txt.setText(String.valueOf(value));
	}
}

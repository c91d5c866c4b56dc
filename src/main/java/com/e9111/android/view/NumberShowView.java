/*
 * Shows a decimal number as a row of digit images, aligned to the bottom and centred. setNumber
 * formats the value to two decimals and rebuilds the row, with one image per digit or dot.
 */
package com.e9111.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.e9111.android.R;

import java.text.DecimalFormat;

public class NumberShowView extends LinearLayout {

	
	private String number="0.00";
	
	public NumberShowView(Context context,AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		
		scanNumber();
	}
	
	public void setNumber(String number){
		DecimalFormat df=new DecimalFormat("#0.00");
		// For example, "3.456" becomes "3.46". Text that is not a number makes parseDouble throw.
		this.number=df.format(Double.parseDouble(number));
		scanNumber();
	}
	
	private void scanNumber(){
		removeAllViews();
		for (int i = 0; i < number.length(); i++) {
			char n=number.charAt(i);
			if(n=='.'||(n>='0'&&n<='9')){
				int res=0;
				if(n=='.'){
					res=R.drawable.number_dot;
				}else {
					// Each digit maps by name to a drawable number_0 to number_9. A missing
					// drawable gives 0 and is skipped, and so is any other character.
					res=getResources().getIdentifier("number_"+n, "drawable", getContext().getPackageName());
				}
				if(res>0){
					addView(createNumberImage(res));
				}
			}
		}
	}
	private ImageView createNumberImage(int res){
		ImageView iv=new ImageView(getContext());
		iv.setImageResource(res);
		iv.setPadding(0,0,2,0);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		return iv;
	}
}

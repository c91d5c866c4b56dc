/*
 * A labeled drop-down that shows option strings in a Spinner and maps the chosen position to a
 * parallel array of values. The options and values come either from the fs_options and fs_values
 * array resources or from setOptionsAndValues. Whenever options are set, initSpinner rebuilds the
 * adapter and uses the header text as the prompt. getSelectedValue and setSelection rely on the
 * two arrays lining up by index.
 */
package com.e9111.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.e9111.android.R;

public class FieldSelectView extends LinearLayout {
	
	private TextView input_header_txt;
	OnClickListener clickListener;
	/**
	 * Holds the labels shown in the Spinner. values holds the matching result for each position,
	 * and the code never checks that the two arrays are the same length.
	 */
	private String[] options;
	private String[] values;
	private Spinner input_body_sp;
	public FieldSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.FieldSelectView);
		if(context instanceof OnClickListener){
			this.clickListener=(OnClickListener) context;
		}
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        mInflater.inflate(R.layout.field_select_view_layout, this); 
        input_header_txt = (TextView) findViewById(R.id.input_header_txt);
        input_body_sp = (Spinner) findViewById(R.id.input_body_sp);
        int N = a.getIndexCount(); // 获得属性的个数  
        // 遍历我自定义属性的各个属性
        for (int i = 0; i < N; i++) {  
            int attr = a.getIndex(i);  
            switch (attr)  
            {  
            case R.styleable.FieldSelectView_fs_header_txt:  
            	int id = a.getResourceId(R.styleable.FieldSelectView_fs_header_txt, 0);
            	String header_txt;
            	if (id>0) {
            		header_txt = context.getResources().getString(id);
				}else{
					header_txt = a.getString(R.styleable.FieldSelectView_fs_header_txt);
				}
            	if (header_txt != null) {
            		input_header_txt.setText(header_txt);
    			}
                break;  
            case R.styleable.FieldSelectView_fs_options:  
            	int id2 = a.getResourceId(R.styleable.FieldSelectView_fs_options, 0);
            	if (id2>0) {
					// The spinner is built as soon as options are read, so its prompt uses
					// whatever header text has already been applied at this point.
					options = context.getResources().getStringArray(id2);
					if (options.length > 0) {
							initSpinner();
					}
				}
                break;  
            case R.styleable.FieldSelectView_fs_values:
            	int id3 = a.getResourceId(R.styleable.FieldSelectView_fs_values, 0);
            	if (id3>0) {
					// Values are read separately from options and are not compared with them in
					// any way.
					values = context.getResources().getStringArray(id3);
				}
            	break;
           
            }  
        }  
        a.recycle();  
        
        
       
	}
	private void initSpinner(){
		// Null or empty options leave any existing adapter and selection as they are.
		if (options==null||options.length==0) {
			return;
		}
		// The closed spinner shows items with spinner_down_item_layout, and the open list uses
		// spinner_item for its rows.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_down_item_layout);      
	    //设置样式      
		adapter.setDropDownViewResource(R.layout.spinner_item);   
	    //加载适配器     
		for (int i = 0; i < options.length; i++) {
		    adapter.add(options[i]);
		}
		input_body_sp.setAdapter(adapter);
		// The prompt is the header without spaces or colons, for example "Type :" becomes "Type".
		// If nothing is left, no prompt is set.
		String title = input_header_txt.getText().toString().replaceAll(" ", "").replace(":", "");
		if (title.length()>0) {
			input_body_sp.setPrompt(title);
		}
	}
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		if (listener!=null) {
			input_body_sp.setOnItemSelectedListener(listener);
		}
	}
	/**
	 * Both arrays should have one entry per position. Passing null values makes getSelectedValue
	 * return null.
	 */
	public void setOptionsAndValues(String[] options,String[] values){
		
		this.values=values;
		this.options=options;
		
		initSpinner();
	}
	public String getSelectedValue(){
		if (values==null||values.length==0) {
			return null;
		}
		// The selected position indexes values directly, so values must be at least as long as
		// options, or this throws ArrayIndexOutOfBoundsException.
		return values[input_body_sp.getSelectedItemPosition()];
		
	}
	public void setSelection(int num){
		// Indexes at or past the end of values are ignored. The check uses the length of values,
		// not of options.
		if (values==null||values.length==0||num>=values.length) {
			return;
		}
		input_body_sp.setSelection(num);
		
	}
	
	

}

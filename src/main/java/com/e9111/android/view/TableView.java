/*
 * Custom LinearLayout that inflates a layout holding a TableLayout and fills it with a header row
 * plus one row per data item. The constructor reads styled attributes for header strings and then
 * draws once, and setRowsData swaps in a new item list and redraws. Each redraw clears the table
 * and rebuilds every row from header and rows, taking item cell text through the hosting Main
 * activity's current fragment.
 */
package com.e9111.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.activity.Main;

import java.util.List;

public class TableView extends LinearLayout {
	
	/**
	 * Header labels; while null, the header row is still added but has no cells.
	 */
	String[] header = null;
	List<?> rows = null;

	public TableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TableView);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.table_view_layout, this);
		
		final int N = a.getIndexCount();
	     for (int i = 0; i < N; ++i) {
	         int attr = a.getIndex(i);
	         switch (attr){
	         case R.styleable.TableView_tv_header_txts:
	        	 int id = a.getResourceId(attr, 0);
	        	 // Only a positive resource id fills the header, and the strings then come from
	        	 // the tabs_header_txts array.
	        	 if(id > 0){
	        		 header = context.getResources().getStringArray(R.array.tabs_header_txts);
	        	 }
	        	 break;
	         }
	     }
	     
	     a.recycle();
	     // Runs during construction; without the attribute, header stays null and the header row
	     // is left empty.
	     updateUI();
	}
	
	/**
	 * Keeps the list by reference and redraws at once; passing null removes all data rows and
	 * leaves just the header row.
	 */
	public void setRowsData(List<?> rows){
		this.rows = rows;
		updateUI();
	}
	
	private void updateUI(){
		TableLayout table = (TableLayout) findViewById(R.id.table);
		// Removing existing rows first keeps repeated calls from stacking duplicate rows.
		table.removeAllViews();
		
		TableRow tr = new TableRow(getContext());
		for (int i = 0; header != null && i < header.length; i++) {
			// Weight 1 on every cell splits the row width equally among its columns.
			TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1);
			tr.addView(createCellView(header[i]), lp);
		}
		table.addView(tr);

		for (int i = 0; rows != null && i < rows.size(); i++) {
			TableRow ri = new TableRow(getContext());
			String[] rw = getRowData(i);
			for (int j = 0; j < rw.length; j++) {
				TableRow.LayoutParams lp = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT,1);
				ri.addView(createCellView(rw[j]),lp);
			}
			table.addView(ri);
		}
	}
	
	/**
	 * Builds three cells from item i: period with due date, amount, and status. The context must
	 * be a Main, or the cast throws. For a period string of 3, cell 0 reads 第3期, a line break,
	 * then the due date.
	 */
	private String[] getRowData(int i){
		String[] rs = new String[3];
		Object obj = rows.get(i);
		rs[0] = ((Main)getContext()).getCurrentFragement().getIntStr(obj, "peroid");
		rs[0] = "第"+rs[0]+"期\n"+((Main)getContext()).getCurrentFragement().getString(obj, "dueDate");
		rs[1] = ((Main)getContext()).getCurrentFragement().getMoneyStr(obj, "amount");
		rs[2] = ((Main)getContext()).getCurrentFragement().getString(obj, "statusText");
		return rs;
	}
	
	private TextView createCellView(String value){
		TextView t = new TextView(getContext());
		t.setGravity(Gravity.CENTER);
		// getDimension returns pixels, so the pixel unit applies the size without scaling it a
		// second time.
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.middium_txt_size));
		t.setTextColor(getResources().getColor(R.color.txt_normal_color));
		t.setText(value);
		t.setPadding(1, 1, 1, 1);
		t.setBackgroundResource(R.drawable.edit_border);
		return t;
	}

}

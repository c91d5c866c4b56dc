/*
 * Adapter for a menu whose rows each show an icon and a label. The two come from parallel arrays,
 * and the row count follows the label array. The icon array must therefore be at least as long as
 * the label array.
 */
package com.e9111.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.e9111.android.R;

public class MenuListAdapter extends BaseAdapter {

	private Context mContext;
	private String[] menusTxt;
	private int[] menusIcon;
	
	public MenuListAdapter(Context ctx, int[] menuIcon, String[] menuTxt){
		mContext = ctx;
		menusTxt = menuTxt;
		menusIcon = menuIcon;
	}
	
	@Override
	public int getCount() {
		return menusTxt == null ? 0 : menusTxt.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each row is inflated anew, and the label and icon at the same index are placed in it.
		View view = View.inflate(mContext, R.layout.menu_list_item_layout, null);
		String txt = menusTxt[position];
		int icon = menusIcon[position];
		TextView menuTxt = (TextView)view.findViewById(R.id.header_txt);
		menuTxt.setText(txt);
		ImageView imageView = (ImageView)view.findViewById(R.id.headerIcon);
		imageView.setImageResource(icon);
		return view;
	}

}

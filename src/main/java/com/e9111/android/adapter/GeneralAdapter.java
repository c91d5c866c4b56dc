/*
 * List adapter that inflates one layout per row and fills it by handing the row, the view ids and
 * the data item to the current fragment of the Main context. The item is also stored as the row's
 * tag. An optional callback can then adjust each row.
 */
package com.e9111.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.e9111.android.activity.Main;

import java.util.List;

public class GeneralAdapter extends BaseAdapter {
	private List<?> dataList;
	private Context mContext;
	private int layout;
	private int[] ids;
	private ItemAlterEnable itemAlterCallback;
	
	public interface ItemAlterEnable{
		void alterItem(View item, int position, Object obj);
	}
	
	/**
	 * The context must be a Main, because getView casts it to reach the current fragment.
	 */
	public GeneralAdapter(Context ctx, List<?> data, int layout, int[] ids, ItemAlterEnable itemEnable){
		mContext = ctx;
		dataList = data;
		this.ids = ids;
		this.layout = layout;
		itemAlterCallback = itemEnable;
	}
	
	/**
	 * Leaves the callback null, so rows are not altered.
	 */
	public GeneralAdapter(Context ctx, List<?> data, int layout, int[] ids){
		mContext = ctx;
		dataList = data;
		this.ids = ids;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the data; callers read the data from the row tag instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated for each call, and convertView is not reused.
		View view = LayoutInflater.from(mContext).inflate(layout, null);
		Object item = dataList.get(position);
		((Main)mContext).getCurrentFragement().loadFromBean(view, ids, item);
		view.setTag(item);
		if(itemAlterCallback != null)
			itemAlterCallback.alterItem(view, position, item);
		return view;
	}

}

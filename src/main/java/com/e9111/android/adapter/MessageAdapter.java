/*
 * Adapter for offline messages with two row styles: type 1 shows conversation rows, and any other
 * type shows system-message rows. The caller's list is sorted in place, newest first, when the
 * adapter is built and again on each notifyDataSetChanged. Conversation rows show the peer name
 * without its domain and an unread count. Their trade title comes from a cache keyed by subject;
 * on a miss, an asynchronous TradeInfoExReq is posted and given the same cache.
 */
package com.e9111.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.domain.OfflineMessage;
import com.e9111.android.domain.TradeInfoResult;
import com.e9111.android.fragements.BaseFragment;
import com.e9111.android.logic.TradeInfoExReq;
import com.e9111.android.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

	private List<OfflineMessage> list;
	private Context context;
	private int list_type;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private HashMap<String, TradeInfoResult> tradeReqCache;
	/**
	 * The list must be non-null, because the constructor sorts it immediately.
	 */
	public MessageAdapter(Context ctx, List<OfflineMessage> messages, int type){
		list = messages;
		context = ctx;
		list_type = type;
		tradeReqCache = new HashMap<String, TradeInfoResult>();
		refreshData();
	}
	
	private void refreshData(){
		if(list.size() > 0)
			Collections.sort(list, new Comparator<OfflineMessage>() {
				@Override
				public int compare(OfflineMessage of1, OfflineMessage of2) {
					int result = 0;
					if(of1 == null || of2 == null){
						result = 0;
					}else{
						if(hasReaded(of1) && !hasReaded(of2))
							result = -1;
						else if(hasReaded(of2) && !hasReaded(of1))
							result = 1;
						else if(of2.getStartTime() != null && of1.getStartTime() != null){
							Date od1;
							try {
								od1 = sdf.parse(of1.getStartTime());
								Date od2 = sdf.parse(of2.getStartTime());
								result = od1.after(od2) ? -1 : od2.after(od1) ? 1 : 0;
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}else{
							// Larger time sorts first, the start time where one is set and the
							// send time otherwise, so that every pair is compared on one scale;
							// the sign of the difference is used so the long value need not fit in
							// an int.
							long ds = time(of2) - time(of1);
							result = ds > 0 ? 1 : ds == 0 ? 0 : -1;
						}
					}
					return result;
				}
			});
	}
	
	/**
	 * Returns the parsed start time in milliseconds, or the send time when the start time is
	 * absent or cannot be parsed.
	 */
	private long time(OfflineMessage om){
		try {
			if(om.getStartTime() != null)
				return sdf.parse(om.getStartTime()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return om.getSendtime();
	}

	private boolean hasReaded(OfflineMessage om){
		return true;
	}
	
	@Override
	public void notifyDataSetChanged() {
		refreshData();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
		OfflineMessage obj = list.get(position);
		View view;
		if(list_type == 1)
			view = LayoutInflater.from(context).inflate(R.layout.message_item_layout, null);
		else
			view = LayoutInflater.from(context).inflate(R.layout.sysmessage_item_layout, null);
		
		if(list_type == 1){
			TextView username = (TextView)view.findViewById(R.id.username);
			String with = obj.getWith();
			// For example, "user@server" is shown as "user".
			if(with.indexOf('@') != -1)
				with = with.substring(0, with.indexOf('@'));
			username.setText(with);
			TextView msgCount = (TextView)view.findViewById(R.id.msgCount);
			int unread = Utils.getMsgCount(obj.getWith(), obj.getOwner(), obj.getSubject());
			msgCount.setText(unread+"");
			// 是否显示未读消息的数量 
			msgCount.setVisibility(unread > 0 ? TextView.VISIBLE : TextView.INVISIBLE);
			TextView tradeTitle = (TextView)view.findViewById(R.id.tradeTitle);
			TradeInfoResult tr = tradeReqCache.get(obj.getSubject());
			if(tr == null){
				// A request is posted only for a real subject; empty, "0" or "null" leave the
				// title blank.
				if(!TextUtils.isEmpty(obj.getSubject()) && !"0".equals(obj.getSubject()) && !"null".equals(obj.getSubject())){
					TradeInfoExReq te = new TradeInfoExReq(context, obj.getSubject(), tradeTitle, view, tradeReqCache);
					BaseFragment.postS(te);
				}
			}else
				tradeTitle.setText(tr.tradeInfo.title);
			view.setTag(obj);
			// The peer and subject are also stored under resource-id keys alongside the message
			// tag.
			view.setTag(R.string.with, obj.getWith());
			view.setTag(R.string.subject, obj.getSubject());
		}else {
			TextView title = (TextView)view.findViewById(R.id.title);
			TextView msgDate = (TextView)view.findViewById(R.id.msgDate);
			title.setText(obj.getSubject());
			msgDate.setText(obj.getStartTime());
			TextView readFlag = (TextView)view.findViewById(R.id.readFlag);
			// A flag of 1 shows the read label, and any other value shows the unread label.
			readFlag.setText(obj.getReadFlag() == 1 ? "已读" : "未读");
			view.setTag(obj);
		}
		return view;
	}

}

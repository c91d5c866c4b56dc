/*
 * Runs one chat thread with a single peer about one subject. The peer id and subject come from
 * application tags. History pages arrive through LoadMessageRequest, are merged into rs and
 * rebuilt into allMessage, which the adapter renders. Sent messages go out over the IM connection
 * and are appended locally through recordMsg with a success or failure status. A trade info reply
 * decides whether the right button, which opens the trade screen, is shown, and allMessage is
 * locked on each change.
 */
package com.e9111.android.fragements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.e9111.android.R;
import com.e9111.android.activity.Main;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.HistoryChatResult;
import com.e9111.android.domain.OfflineMessage;
import com.e9111.android.domain.TradeInfoResult;
import com.e9111.android.imlogic.ChatImRequest;
import com.e9111.android.imlogic.ImRequest;
import com.e9111.android.imlogic.ImResponseHandler;
import com.e9111.android.imlogic.LoginImRequest;
import com.e9111.android.logic.LoadMessageRequest;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TradeInfoReq;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.util.Utils;
import com.e9111.android.view.MyListView;
import com.google.gson.internal.StringMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TantanFragment extends BaseFragment implements View.OnClickListener,ImResponseHandler,MyListView.OnLoadListener,MyListView.OnRefreshListener{
	private List<OfflineMessage> allMessage;
	private MyAdapter adapter;
	private String uid;
	/**
	 * Accumulated history from all loaded pages; each reply is merged into it and the visible list
	 * is rebuilt from its entities.
	 */
	private HistoryChatResult rs;
	private String subject;
	private MyListView myList;
	@Override  
	public int getLayoutRes() {
		return R.layout.tantan_frag_layout;
	}
	
	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.send).setOnClickListener(this);
		layout.findViewById(R.id.right_btn).setOnClickListener(this);
		layout.findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
		allMessage = new ArrayList<OfflineMessage>();
		uid = (String) WolddApplication.getInstance().getTag("uid");
		// Peer ids may carry a server part, as in user@server; only the part before the @ is kept
		// and shown as the title.
		if (uid.indexOf("@")!=-1){
			uid = uid.substring(0,uid.indexOf("@"));
		}
		((TextView) layout.findViewById(R.id.titleStr)).setText(uid);
		subject = (String) WolddApplication.getInstance().getTag("subject");
		// Opening the thread lowers the unread count for this peer and subject by one.
		Utils.count(uid, subject, -1);
		super.initView(layout);
	}
	
	@Override
	public void onResume() {
		// The list and adapter are rebuilt on every resume, and the list is cleared before a first
		// page of 20 messages (page 0) is requested together with the trade info.
		myList = (MyListView) layout.findViewById(R.id.chat_list);
		myList.setOnRefreshListener(this);
		myList.setOnLoadListener(this);
		adapter = new MyAdapter(allMessage);
		myList.setAdapter(adapter);
		
		allMessage.clear();
		String uname = (String) WolddApplication.getInstance().getTag("accessKey");
		post(new LoadMessageRequest(this, getActivity(),uname,uid,subject,20,0));
		post(new TradeInfoReq(this, getActivity(), subject));
		super.onResume();
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId()==R.id.right_btn){
			WolddApplication.getInstance().setTag("curr_trade", subject);
			loadFragment(TradeNowFragment.class);
		}else if (view.getId()==R.id.send){
			// The input box is emptied before sending, so after a failed send the text survives
			// only in the locally recorded failed message.
			String msg = ((TextView)layout.findViewById(R.id.msgcontent)).getText().toString();
			((EditText)layout.findViewById(R.id.msgcontent)).setText("");
			if (uid!=null){
				if (LoginImRequest.loginOk){
					String owner = uid;
					
					// uid was stripped of its server part in initView, so the IM server name is
					// appended here to form the full address.
					if (uid.indexOf("@")==-1){
						owner = owner + "@" + ImRequest.imServer;
					}
					post(new ChatImRequest(this, getActivity(),owner,msg,subject));
				}else{
					// Without an IM login the message is still shown, but marked as failed with
					// status 1.
					recordMsg(msg, subject, false);
					Toast.makeText(Main.getInstance(), "发送失败，IM服务暂时不可用.", Toast.LENGTH_LONG).show();
				}
			}else{
				recordMsg(msg, subject, false);
				Toast.makeText(Main.getInstance(), "发送失败，对方用户可能已经不存在", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Takes an incoming message: if its sender, minus any server part, is this thread's peer, it
	 * is appended on the UI thread; otherwise that sender's unread count for its subject rises by
	 * one.
	 */
	public void reloadByAdd(final OfflineMessage om){
		String owner = om.getOwner();
		if (owner.indexOf("@")!=-1){
			owner = owner.substring(0,owner.indexOf("@"));
		}
		if (owner.equals(this.uid)){
			postOnUi(new Runnable(){

				@Override
				public void run() {
					synchronized (allMessage){
						allMessage.add(om);
						adapter.notifyDataSetChanged();
					}
				}});
		}else{
			Utils.count(om.getOwner(), om.getSubject(), 1);
		}
		
	}
	/**
	 * Builds a message from the current user to the peer, already marked read, with status 0 on
	 * success and 1 on failure, then appends it on the UI thread and scrolls to the last row.
	 */
	public OfflineMessage recordMsg(String content,String subject,boolean success){
		String uname = (String) WolddApplication.getInstance().getTag("accessKey");
		final OfflineMessage om = new OfflineMessage();
		om.setBody(content);
		om.setOwner(uname);
		om.setWith(uid);
		om.setReadFlag(1);
		om.setMsgsource(0);
		om.setSubject(subject);
		om.setSendtime(System.currentTimeMillis());
		om.setStatus(success?0:1);
		postOnUi(new Runnable(){

				@Override
				public void run() {
					synchronized (allMessage){
						allMessage.add(om);
						adapter.notifyDataSetChanged();
						myList.setSelection(adapter.getCount()-1);
					}
				}});
		
		return om;
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		// Each history reply is merged into rs, then the whole list is rebuilt from rs.entities on
		// the UI thread, and both the refresh and the load-more indicators are closed.
		if (req instanceof LoadMessageRequest){
			if (code==0){
				HistoryChatResult page = (HistoryChatResult) parseResp((JSONObject) obj,HistoryChatResult.class);
				// A page that starts at 0 replaces the stored history instead of adding to it.
				if (page.start==0&&rs!=null&&rs.entities!=null)rs.entities.clear();
				if (rs==null){
					rs = page;
				}else{
					rs = mergeHistoryChatResult(page, rs);
				}
				postOnUi(new Runnable(){
					@Override
					public void run() {
						if (rs!=null&&rs.entities!=null){
							synchronized (allMessage){
								allMessage.clear();
								for(StringMap<String> o:rs.entities){
									
									allMessage.add(wrap(o)); 
								}
							}
						}
						refresh();
						myList.onRefreshComplete();
						myList.onLoadComplete();
					}
				});
			}
		}else if (req instanceof TradeInfoReq){
			if (code==0){
				postOnUi(new Runnable(){

					@Override
					public void run() {
						TradeInfoResult tradeInfoResult = (TradeInfoResult) parseResp((JSONObject) obj, TradeInfoResult.class);
						loadFromBean(new int[]{R.id.period,R.id.rate,R.id.amount}, tradeInfoResult.investInfo);
						loadFromBean(new int[]{R.id.tradeAmount}, tradeInfoResult.tradeInfo);
						// The right button stays invisible unless the trade status is 0 or some
						// amount has already been traded.
						if (tradeInfoResult.tradeInfo.status==0||tradeInfoResult.tradeInfo.tradeAmount>0)
							layout.findViewById(R.id.right_btn).setVisibility(View.VISIBLE);

						
					}
					
				});
				
			}
		}
		// A Throwable reply shows an error toast with its text, and the progress dialog is
		// dismissed after every reply of any kind.
		if (obj instanceof Throwable){
			
			showToast("服务器繁忙，请稍后再试!"+obj);
		}
		DialogUtils.dismissProgressDialog();
	}
	
	
	@Override
	protected Object dataAddition(Object obj, String key) {
		Object o = null;
		// The titleStr view is filled from the bean's title field; other keys use the base
		// mapping.
		if ("titleStr".equals(key)){
			o = getString(obj, "title");
		}else{
			o = super.dataAddition(obj, key);
		}
		return o;
	}

	private void refresh() {
		adapter.notifyDataSetChanged();
		// The scroll to the last row runs 200 ms after the change notice rather than at once.
		postOnUiDelay(new Runnable(){

			@Override
			public void run() {
				myList.setSelection(adapter.getCount()-1);
			}
			
		}, 200);
	}
	@SuppressWarnings("unchecked")
	private OfflineMessage wrap(StringMap<String> sm){
		OfflineMessage om = new OfflineMessage();
		om.setBody(sm.get("body"));
		String uname = (String) WolddApplication.getInstance().getTag("accessKey");
		om.setWith(uname);
		om.setOwner(sm.get("talker"));
		om.setReadFlag(1);
		
		om.setSubject(sm.get("subject"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			om.setSendtime(sdf.parse(sm.get("time")).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return om;
	}
	
	@Override
	public void handleResponse(ImRequest req, Object obj) {
		if (req instanceof ChatImRequest){
			// Only a Boolean.TRUE reply counts as sent; anything else records the message as
			// failed and shows a toast.
			if (Boolean.TRUE.equals(obj)){
				recordMsg(((ChatImRequest) req).getContent(),subject,true);
			}else{
				recordMsg(((ChatImRequest) req).getContent(),subject,false);
				Toast.makeText(Main.getInstance(), "发送失败，网络不可用，请稍候重试", Toast.LENGTH_LONG).show();
			}
			
		}
	}

	@Override
	public void onRefresh() {
		
		String uname = (String) WolddApplication.getInstance().getTag("accessKey");
		int page = 0;
		if (rs!=null&&rs.entities!=null){
			// The page index is the number of loaded entries divided by 20, rounded down; for
			// example 45 loaded entries ask for page 2.
			page = rs.entities.size()/20;
		}
		post(new LoadMessageRequest(this, getActivity(),uname,uid,subject,20,page));
	}

	@Override
	public void onLoad() {
		String uname = (String) WolddApplication.getInstance().getTag("accessKey");
		// Load-more asks for page 0 with a size equal to the rows now shown, so the reply covers
		// every loaded row again.
		post(new LoadMessageRequest(this, getActivity(),uname,uid,subject,adapter.getCount(),0));
		
	}
	
	/**
	 * Renders each message as an incoming or outgoing bubble, chosen by whether its sender, minus
	 * any server part, equals the current user's accessKey; a fresh row view is inflated for every
	 * position.
	 */
	class MyAdapter extends BaseAdapter{
		private SimpleDateFormat sdf;
		private String current_uname;
		private List<OfflineMessage> listMsg;
		
		public MyAdapter(List<OfflineMessage> lst){
			sdf = new SimpleDateFormat("MM/dd HH:mm");
			this.listMsg = lst;
			current_uname = (String) WolddApplication.getInstance().getTag("accessKey");
		}
		@Override
		public int getCount() {
			return listMsg.size();
		}

		@Override
		public Object getItem(int position) {
			return listMsg.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			OfflineMessage om = listMsg.get(position);
			String owner = om.getOwner();
			if (owner.indexOf("@")!=-1){
				owner = owner.substring(0,owner.indexOf("@"));
			}
			
			View view = null;
			if (!current_uname.equals(owner)){
				view = LayoutInflater.from(getActivity()).inflate(R.layout.formclient_chat_in, null);
			}else{
				view = LayoutInflater.from(getActivity()).inflate(R.layout.formclient_chat_out, null);
			}
			TextView dateView = (TextView) view.findViewById(R.id.formclient_row_date);
			// Row 0 has no previous message, so its date view keeps the visibility the layout
			// gives it.
			if (position>0){
				OfflineMessage previous = listMsg.get(position-1);
				String powner = previous.getOwner();
				if (powner.indexOf("@")!=-1){
					powner = powner.substring(0,powner.indexOf("@"));
				}
				// consecutive messages from the same sender hide the date
				if (powner.equals(owner)){
					dateView.setVisibility(View.GONE);
				}else{
					dateView.setVisibility(View.VISIBLE);
				}
			}
			
			TextView msgView = (TextView) view.findViewById(R.id.formclient_row_msg);
			dateView.setText(sdf.format(new Date(om.getSendtime())));
			msgView.setText(om.getBody());
			return view;
		}
		
	}
}

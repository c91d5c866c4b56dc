/*
 * Shows a paged list of the user's trade records, filtered by a type chosen from tabs or by an
 * advanced search on title, date range and trade code. Tab clicks, the search button, resume,
 * pull-to-refresh and load-more all post a TradeQueryReq. handleResponse either replaces or merges
 * the rows, adds a display amount to each row, and then rebuilds the list adapter on the UI
 * thread. The static currentType carries the selected type between requests and between instances,
 * and is reset on back.
 */
package com.e9111.android.fragements;

import android.app.DatePickerDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;

import com.e9111.android.R;
import com.e9111.android.adapter.GeneralAdapter;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TradeQueryReq;
import com.e9111.android.util.Utils;
import com.e9111.android.view.EditInputView;
import com.e9111.android.view.MyListView;
import com.google.gson.internal.StringMap;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class TradeQueryFragment extends BaseFragment implements
		View.OnClickListener, MyListView.OnLoadListener, MyListView.OnRefreshListener {

	/**
	 * Static, so it is shared by every instance and outlives the fragment; onResume reuses it, so
	 * the chosen tab survives leaving and returning until onBack sets it to 0.
	 */
	public static int currentType = 0;

	private MyListView mListView;
	private GeneralAdapter adapter;
	private CollectionResult collectionResult;

	@Override
	public int getLayoutRes() {
		return R.layout.tradingquery_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		mListView = (MyListView) layout.findViewById(R.id.data_list);

		layout.findViewById(R.id.tabHeader).setOnClickListener(this);
		layout.findViewById(R.id.query).setOnClickListener(this);

		Date now = new Date();
		// Both date fields start at today's date in the same yyyy-MM-dd form that the pickers
		// produce.
		String nowStr = new SimpleDateFormat("yyyy-MM-dd").format(now);

		((EditInputView) layout.findViewById(R.id.startTime))
				.setBodyText(nowStr);
		((EditInputView) layout.findViewById(R.id.endTime)).setBodyText(nowStr);

		((EditInputView) layout.findViewById(R.id.startTime))
				.setReadOnly(true, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Utils.showDatePickerDialog(getActivity(),
								new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view,
											int year, int month, int day) {
										// The picker's month is zero-based, so 1 is added, and
										// month and day are zero-padded: month index 2 and day 7
										// become "03" and "07".
										String date = year
												+ "-"
												+ (month + 1 > 9 ? (month + 1)
														: ("0" + (month + 1)))
												+ "-"
												+ (day > 9 ? day : ("0" + day));
										((EditInputView) layout
												.findViewById(R.id.startTime))
												.setReadOnly(true, date);
									}
								});
					}
				});

		((EditInputView) layout.findViewById(R.id.endTime)).setReadOnly(true,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.showDatePickerDialog(getActivity(),
								new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view,
											int year, int month, int day) {
										String date = year
												+ "-"
												+ (month + 1 > 9 ? (month + 1)
														: ("0" + (month + 1)))
												+ "-"
												+ (day > 9 ? day : ("0" + day));
										((EditInputView) layout
												.findViewById(R.id.endTime))
												.setReadOnly(true, date);
									}
								});
					}
				});
		super.initView(layout);
	}

	@Override
	public void onResume() {
		// Each resume reloads the first 20 rows of the current type, replacing whatever was loaded
		// before.
		post(new TradeQueryReq(this, getActivity(), currentType, 1, 20));
		super.onResume();
	}

	private void refresh() {
		// A new adapter is built over the current rows on every successful response; amountb is
		// the field computed in handleResponse, not a server field.
		adapter = new GeneralAdapter(getActivity(), collectionResult.rows,
				R.layout.trade_item_layout, new int[] { R.id.transTime,
						R.id.transCodeText, R.id.amountb, R.id.balance });
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if (code == 0 && isSuccess(obj)) {
			// The "start" parameter of the answered request decides whether the rows replace the
			// list (missing or "1") or are merged into it.
			String page = req.getParameters("start");

			CollectionResult rs = (CollectionResult) parseResp((JSONObject) obj,
					CollectionResult.class);
			if (page == null || "1".equals(page)) {
				collectionResult = rs;
			} else {
				collectionResult = mergeCollectionResult(collectionResult, rs);
			}

			// This runs over all rows, including earlier rows that were merged in; it reads amount
			// rather than amountb, so recomputing a row gives the same text.
			for (int i=0;collectionResult.rows!=null&&i < collectionResult.rows.size(); i++) {
				StringMap<Object> data = collectionResult.rows.get(i);
				Object type = data.get("amountType");
				if(type==null){
					type="";
				}
				// The amount is divided by 100 and prefixed with amountType, or with nothing when
				// that is absent: amountType "+" and amount 12345.0 give "+123.45".
				data.put("amountb", "" + type + ((Double)data.get("amount"))/100);
			}
			
			postOnUi(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
		// Runs on success and failure alike, so the list's refresh and load indicators always
		// stop.
		postOnUi(new Runnable() {
			@Override
			public void run() {
				mListView.onRefreshComplete();
				mListView.onLoadComplete();
			}
		});
		super.handleResponse(req, code, obj);
	}

	@Override
	public void onRefresh() {
		// Reloads from the first page as many rows as the list now shows, so a refresh keeps the
		// depth reached by earlier loads.
		post(new TradeQueryReq(this, getActivity(), currentType, 1, adapter
				.getCount()));
	}
	
	@Override
	public boolean onBack() {
		// An open advanced-search panel is closed first and the back press is consumed; only
		// otherwise is the type reset and back passed on.
		if(layout.findViewById(R.id.advSearch).getVisibility()==View.VISIBLE){
			layout.findViewById(R.id.advSearch).setVisibility(View.GONE);    
			return true;
		}
		currentType = 0;
		return super.onBack();
	}
	

	@Override
	public void onLoad() {
		// Requests the next block of 20 beyond the loaded rows, e.g. 25 rows gives (1 + 2) *
		// 20 = 60. With no data it asks for 20.
		int pageCount = (collectionResult == null || collectionResult.rows == null) ? 1 : (collectionResult.rows.size() / 20 + 2);
		post(new TradeQueryReq(this, getActivity(), currentType, 1, pageCount * 20));
	}

	@Override
	public void onClick(View v) {
		// Every click hides the advanced-search panel before its own action runs.
		layout.findViewById(R.id.advSearch).setVisibility(View.GONE);
		
		switch (v.getId()) {
		case R.id.tab1_txt:
			currentType = 0;
			// Unlike the other tabs, the first tab uses the constructor that takes only the row
			// count.
			post(new TradeQueryReq(this, getActivity(), 20));
			break;
		case R.id.tab2_txt:
			currentType = 1;
			post(new TradeQueryReq(this, getActivity(), currentType, 1, 20));
			break;
		case R.id.tab3_txt:
			currentType = 2;
			post(new TradeQueryReq(this, getActivity(), currentType, 1, 20));
			break;
		case R.id.tab4_txt:
			if(layout.findViewById(R.id.advSearch).getVisibility()==View.VISIBLE){
				layout.findViewById(R.id.advSearch).setVisibility(View.GONE);
			}else{
				layout.findViewById(R.id.advSearch).setVisibility(View.VISIBLE);	
			}
			break;
		case R.id.query:
			// Takes title, both times and trade code from their input views; empty times are
			// filled in below.
			TradeQueryReq tq = new TradeQueryReq(this,getActivity());
			tq.loadValueFromView(R.id.tenderTitle,R.id.startTime,R.id.endTime,R.id.transCode);
			if(TextUtils.isEmpty(tq.getParameters("startTime"))){
				// An empty start time falls back to the epoch start, so the range is open at the
				// bottom.
				tq.setParameter("startTime", "1970-01-01 00:00:00");
			}
			if(TextUtils.isEmpty(tq.getParameters("endTime"))){
				// An empty end time becomes the current moment, including hours, minutes and
				// seconds.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String date = df.format(new Date());
				tq.setParameter("endTime", date);
			}
			post(tq);
			break;
		default:
			break;
		}
	}
}

/*
 * Lists tenders filtered by the selected tab and opens the detail screen for a tapped row.
 * onResume first posts a GetCustomerReq. Only its successful response stores the customer under
 * the "customer" tag and then posts the first list query, so the list loads after the customer
 * does. List responses either replace collectionResult or merge into it; the result is also
 * published as the "investment" tag, and refresh rebuilds the adapter from it. The filter lives in
 * the static currentType, which is shared by every instance and kept across screens until onBack
 * resets it to 0.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.widget.AdapterView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.adapter.GeneralAdapter;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.logic.GetCustomerReq;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TenderListQueryTenderReq;
import com.e9111.android.view.MyListView;
import com.e9111.android.view.TabHeaderView;

import org.json.JSONObject;

/**
 * 理财投资
 * 
 * @path com.e9111.android.fragements
 */
public class InvestmentFragment extends BaseFragment implements
		View.OnClickListener, MyListView.OnLoadListener, MyListView.OnRefreshListener {
	private MyListView mListView;
	public static int currentType = 0; // 当前选中的标的状态，默认 0
	private GeneralAdapter adapter;
	private CollectionResult collectionResult;

	@Override
	public int getLayoutRes() {
		return R.layout.investment_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		mListView = (MyListView) layout.findViewById(R.id.data_list);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// InvestmentDetailFragment reads this row tag back from "curr_investment" in its
				// onResume.
				WolddApplication.getInstance().setTag("curr_investment",
						view.getTag());
				loadFragment(InvestmentDetailFragment.class);
			}
		});
		layout.findViewById(R.id.tabHeader).setOnClickListener(this);
		super.initView(layout);
	}
	
	@Override
	public boolean onBack() {
		// Clears the static filter so the next visit starts on the first tab.
		currentType = 0;
		return super.onBack();
	}

	@Override
	protected Object dataAddition(Object obj, String key) {
		Object o;
		if ("sy".equals(key)) {
			double actualAmount = getDouble(obj, "actualAmount", 0);
			double amount = getDouble(obj, "amount", 0);
			o = (amount - actualAmount);
		}else if ("syp".equals(key)) {
			double actualAmount = getDouble(obj, "actualAmount", 0);
			double amount = getDouble(obj, "amount", 0);
			// For example, actualAmount 250,000 of amount 1,000,000 gives 25, cast down to an int
			// percent.
			o = (int)((100 * actualAmount) / amount);
		} else {
			o = super.dataAddition(obj, key);
		}
		return o;
	}

	@Override
	public void onResume() {
		// The list query is not posted here but from this request's successful response.
		post(new GetCustomerReq(this, getActivity()));

		TabHeaderView tv = (TabHeaderView) layout.findViewById(R.id.tabHeader);
		// Tab positions start at 1: 0 maps to 1, 30 to 2, 34 to 3, and any other value, such as
		// 40, to 4.
		if (currentType == 0) {
			tv.setFocused(1);
		} else if (currentType == 30) {
			tv.setFocused(2);
		} else if (currentType == 34) {
			tv.setFocused(3);
		} else {
			tv.setFocused(4);
		}
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		// An id that matches no case leaves currentType unchanged, but page 1 with 20 rows is
		// still requested.
		switch (view.getId()) {
		case R.id.tab1_txt:
			currentType = 0;
			break;
		case R.id.tab2_txt:
			currentType = 30;
			break;
		case R.id.tab3_txt:
			currentType = 34;
			break;

		case R.id.tab4_txt:
			currentType = 40;
			break;
		}
		TenderListQueryTenderReq qt = new TenderListQueryTenderReq(this,
				getActivity(), false, 1, 20, currentType);
		post(qt);
	}

	private void refresh() {
		// Types 0 and 30 use the layout with the "syp" view and alterCallback; the others use the
		// second layout with no callback. Each call replaces the adapter.
		if (currentType == 0 || currentType == 30) {
			int ids[] = new int[] {
				R.id.title, R.id.amount,R.id.sy,
				R.id.syp,R.id.statusText,
				R.id.rate,R.id.period,R.id.carrierName
			};
			adapter = new GeneralAdapter(getActivity(), collectionResult.rows,
					R.layout.investment_item_layout, ids,alterCallback);
		} else {
			adapter = new GeneralAdapter(getActivity(), collectionResult.rows,
					R.layout.investment_item_layout2, new int[] { R.id.title,
							R.id.amount,R.id.sy, R.id.period, R.id.rate,
							R.id.statusText ,R.id.carrierName});
		}
		mListView.setAdapter(adapter);
	}
	private GeneralAdapter.ItemAlterEnable alterCallback = new GeneralAdapter.ItemAlterEnable(){
		public void alterItem(View item, int pos, final Object obj) {
			// Rows with status 30 show the percentage in place of the status text, and other rows
			// the reverse.
			if(getInt(obj, "status", 0) == 30L){
				item.findViewById(R.id.statusText).setVisibility(View.GONE);
				item.findViewById(R.id.syp).setVisibility(View.VISIBLE);
			}else{
				item.findViewById(R.id.syp).setVisibility(View.GONE);
				item.findViewById(R.id.statusText).setVisibility(View.VISIBLE);
			}
		};
	};
	@Override
	public void handleResponse(Request req, int code, Object obj) {
		// A failed response skips both branches, so a failed customer request leaves the list
		// unloaded.
		if (code == 0 && isSuccess(obj)) {
			if (req instanceof GetCustomerReq) {
				CustomerInfo ci = (CustomerInfo) parseResp((JSONObject) obj,
						CustomerInfo.class);
				WolddApplication.getInstance().setTag("customer", ci);

				TenderListQueryTenderReq qt = new TenderListQueryTenderReq(this,
						getActivity(), false, 1, 20, currentType);
				post(qt);

			} else {
				String page = req.getParameters("start");

				CollectionResult rs = (CollectionResult) parseResp(
						(JSONObject) obj, CollectionResult.class);

				// A missing or "1" start replaces the collected rows; any other start merges the
				// new rows into them.
				if (null == page || "1".equals(page)) {
					collectionResult = rs;
				} else {
					collectionResult = mergeCollectionResult(collectionResult, rs);
				}

				WolddApplication.getInstance().setTag("investment", collectionResult);

				postOnUi(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}
		}
		// Posted for every response, success or failure, so both the refresh and load-more
		// indicators stop.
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
		// Reloads from start 1 with the current row count as the size, so the list keeps its
		// length. With no adapter yet, 20 rows are requested, and an empty adapter requests 0.
		TenderListQueryTenderReq qt = new TenderListQueryTenderReq(this,
				getActivity(), false, 1, adapter == null ? 20 : adapter.getCount(), currentType);
		post(qt);
	}

	@Override
	public void onLoad() {
		// This always reloads from start 1 with a larger size rather than fetching the next page.
		// With 40 rows, pageCount = 40/20 + 2 = 4, so 80 rows are requested; with no data, the size is 0.
		int pageCount = (collectionResult != null && collectionResult.rows != null) ? collectionResult.rows.size() / 20 + 2 : 0;
		post(new TenderListQueryTenderReq(this, getActivity(), false, 1,
				pageCount * 20, currentType));
	}
}

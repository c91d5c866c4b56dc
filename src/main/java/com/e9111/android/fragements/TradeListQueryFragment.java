/*
 * Lists trades in a list that supports pull-to-refresh and load-more. onResume posts
 * DemandTradeReq, and handleResponse replaces or merges collectionResult, then rebuilds the
 * adapter on the UI thread. onRefresh and onLoad post the request again with sizes taken from the
 * current rows.
 */
package com.e9111.android.fragements;

import android.view.View;

import com.e9111.android.R;
import com.e9111.android.adapter.GeneralAdapter;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.logic.DemandTradeReq;
import com.e9111.android.logic.Request;
import com.e9111.android.view.MyListView;

import org.json.JSONObject;

public class TradeListQueryFragment extends BaseFragment implements
		MyListView.OnLoadListener, MyListView.OnRefreshListener {
	private MyListView mListView;
	private CollectionResult collectionResult;
	private GeneralAdapter adapter;

	@Override
	public int getLayoutRes() {
		return R.layout.tradelistquery_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		mListView = (MyListView) layout.findViewById(R.id.data_list);
		super.initView(layout);
	}

	@Override
	public void onResume() {
		// Posted on every resume, so coming back to this screen reloads the list.
		post(new DemandTradeReq(this, getActivity()));
		super.onResume();
	}

	/**
	 * Builds a new adapter over the current rows each time. The refresh and load listeners are
	 * registered only here, so neither gesture works until the first successful response.
	 */
	private void refresh() {
		adapter = new GeneralAdapter(getActivity(), collectionResult.rows,
				R.layout.tradelist_item_layout, new int[] { R.id.createTime,
						R.id.typeText, R.id.statusText, R.id.amount,
						R.id.validBalance });
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if (code == 0 && isSuccess(obj)) {
			String page = req.getParameters("start");
			CollectionResult rs = (CollectionResult) parseResp((JSONObject) obj, CollectionResult.class);
			// When start is absent or "1" the list is replaced; any other start is merged through
			// mergeCollectionResult.
			if (page != null && !"1".equals(page)) {
				collectionResult = mergeCollectionResult(collectionResult, rs);
			} else {
				collectionResult = rs;
			}
			postOnUi(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
		// Runs for every response, successful or not, so the list's refresh and load indicators
		// always stop.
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
		// Refreshes from 1 using the adapter's current count, so the same number of rows is
		// fetched again.
		post(new DemandTradeReq(this, getActivity(), 1, adapter.getCount()));
	}

	@Override
	public void onLoad() {
		// Examples of the size asked for: 20 rows give 20/20+2 = 3, so 60; 45 rows give 4, so 80;
		// with no result yet the size is 20.
		int pageNo = (collectionResult != null && collectionResult.rows != null) ? collectionResult.rows
				.size() / 20 + 2 : 1;
		post(new DemandTradeReq(this, getActivity(), 1, pageNo * 20));
	}
}

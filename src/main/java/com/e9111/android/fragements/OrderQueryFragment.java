/*
 * Shows the user's demand applications in one list with no tabs or filters. DemandApplyReq is
 * posted on every resume, and handleResponse stores the CollectionResult and rebuilds the adapter
 * on the UI thread. Pull-to-refresh and load-more post the same request again with 1 and a row
 * count.
 */
package com.e9111.android.fragements;

import android.view.View;

import com.e9111.android.R;
import com.e9111.android.adapter.GeneralAdapter;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.logic.DemandApplyReq;
import com.e9111.android.logic.Request;
import com.e9111.android.view.MyListView;

import org.json.JSONObject;

public class OrderQueryFragment extends BaseFragment implements MyListView.OnLoadListener,
		MyListView.OnRefreshListener {
	private MyListView mListView;
	private GeneralAdapter adapter;
	private CollectionResult collectionResult;

	@Override
	public int getLayoutRes() {
		return R.layout.orderquery_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		// Rows have no click listener, so this list is display-only.
		mListView = (MyListView) layout.findViewById(R.id.data_list);
		super.initView(layout);
	}

	@Override
	public void onResume() {
		Request tq = new DemandApplyReq(this, getActivity());
		post(tq);
		super.onResume();
	}

	/**
	 * Each row binds four fields by view id: create time, status text, total amount and handled
	 * amount.
	 */
	private void refresh() {
		adapter = new GeneralAdapter(getActivity(), collectionResult.rows,
				R.layout.order_item_layout, new int[] { R.id.createTime,
						R.id.statusText, R.id.totalAmount, R.id.handleAmount });
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	@Override
	public void handleResponse(Request req, int reqCode, Object response) {
		// A failed response keeps the old rows and only stops the spinners below.
		if (reqCode != 0 || !isSuccess(response)) {
		} else {
			String startStr = req.getParameters("start");
			CollectionResult rs = (CollectionResult) parseResp(
					(JSONObject) response, CollectionResult.class);
			if (startStr == null || "1".equals(startStr)) {
				collectionResult = rs;
			} else {
				collectionResult = mergeCollectionResult(collectionResult, rs);
			}
			postOnUi(new Runnable() {

				@Override
				public void run() {
					refresh();
				}

			});
		}
		postOnUi(new Runnable() {
			@Override
			public void run() {
				mListView.onRefreshComplete();
				mListView.onLoadComplete();
			}
		});
		super.handleResponse(req, reqCode, response);
	}

	@Override
	public void onRefresh() {
		// Asks for as many rows as are shown now, so the list keeps its length.
		Request tq = new DemandApplyReq(this, getActivity(), 1,
				adapter.getCount());
		post(tq);
	}

	@Override
	public void onLoad() {

		// The fallback here is 1 and not 0, so with no result yet load-more asks for 20 rows. With
		// 20 rows held it asks for 20/20+2 = 3 pages, so 60 rows.
		int pageCount = collectionResult != null && collectionResult.rows != null ? (collectionResult.rows
				.size() / 20) + 2 : 1;
		Request tq = new DemandApplyReq(this, getActivity(), 1, pageCount * 20);
		post(tq);
	}

}

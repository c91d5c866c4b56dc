/*
 * Lists the user's financing tenders in a list with pull-to-refresh and load-more. initView posts
 * the first QueryTenderReq. Each successful answer either replaces or is merged into
 * collectionResult, which is also published under the "financing" tag, and refresh rebuilds the
 * adapter on the UI thread. Tapping a row stores that row view's tag under the same "financing"
 * key and opens MyFinancingDetailFragment.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.adapter.GeneralAdapter;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.logic.QueryTenderReq;
import com.e9111.android.logic.Request;
import com.e9111.android.view.MyListView;
import com.e9111.android.view.MyListView.OnLoadListener;
import com.e9111.android.view.MyListView.OnRefreshListener;

import org.json.JSONObject;

public class MyFinancingFragment extends BaseFragment implements
		OnLoadListener, OnRefreshListener {

	private MyListView mListView;
	private CollectionResult collectionResult;
	private GeneralAdapter adapter;

	@Override
	public int getLayoutRes() {
		return R.layout.myfinancing_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		mListView = (MyListView) layout.findViewById(R.id.data_list);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				WolddApplication.getInstance().setTag("financing", view.getTag());
				loadFragment(MyFinancingDetailFragment.class);

			}
		});
		// Posted once, when the view is built, not on every resume.
		post(new QueryTenderReq(this, getActivity(), true));
		super.initView(layout);
	}

	private void refresh() {
		adapter = new GeneralAdapter(getActivity(),
				this.collectionResult.rows, R.layout.myfinancing_item_layout,
				new int[] { R.id.title, R.id.amount, R.id.rate, R.id.period,
						R.id.statusText });
		mListView.setAdapter(adapter);
		// The refresh and load listeners are attached only here, after the first successful
		// response, so onRefresh and onLoad never run while adapter is still null.
		mListView.setOnRefreshListener(MyFinancingFragment.this);
		mListView.setOnLoadListener(MyFinancingFragment.this);
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if (code == 0) {
			if (isSuccess(obj)) {
				String start = req.getParameters("start");
				CollectionResult tmpresult = (CollectionResult) parseResp((JSONObject) obj,
						CollectionResult.class);
				// A start of "1", or no start parameter, means a first page, which replaces the
				// list; any other start merges the new rows in.
				if (start != null && !"1".equals(start)) {
					collectionResult = mergeCollectionResult(collectionResult, tmpresult);
				} else
					collectionResult = tmpresult;
				WolddApplication.getInstance().setTag("financing", collectionResult);
				postOnUi(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}
		}
		// Posted for every response, success or not, so the list's refreshing and loading
		// indicators always finish.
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
		// Passes 0 and the adapter's current row count, so the re-query is sized to the rows now
		// shown.
		QueryTenderReq queryReq = new QueryTenderReq(this, getActivity(), true, 0, this.adapter.getCount());
		post(queryReq);
	}

	@Override
	public void onLoad() {
		// The page comes from the rows already loaded: 40 rows gives 40/20+2 = 4. With no result
		// or no rows it is 0.
		int startPage = this.collectionResult!=null&&this.collectionResult.rows!=null?(this.collectionResult.rows.size()/20+2):0;
		post(new QueryTenderReq(this, getActivity(), true, startPage));
	}
}

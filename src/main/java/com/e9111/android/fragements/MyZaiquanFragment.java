/*
 * Lists the user's trades for one of two tabs, fetched with TradeListQueryReq and drawn by
 * GeneralAdapter. Data flows the same way as in the tender list: a request is posted,
 * handleResponse replaces or merges the stored CollectionResult, and the adapter is rebuilt on the
 * UI thread. The tab type is kept in the static currentType and goes back to "2" in onBack.
 * Tapping a row stores its view tag under "my_zaiquan_info" for ZaiquanDetailFragment, and the
 * right button opens PublishTradeFragment for a new trade.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.widget.AdapterView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.adapter.GeneralAdapter;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TradeListQueryReq;
import com.e9111.android.view.MyListView;
import com.e9111.android.view.TabHeaderView;

import org.json.JSONObject;

public class MyZaiquanFragment extends BaseFragment implements
		View.OnClickListener, MyListView.OnLoadListener, MyListView.OnRefreshListener {
	/**
	 * "2" is tab 1 and "1" is tab 2. Because the field is static, the last chosen tab is still
	 * selected when the fragment is shown again.
	 */
	public static String currentType = "2";
	private MyListView mListView;
	private GeneralAdapter adapter;
	private CollectionResult collectionResult;

	@Override
	public int getLayoutRes() {
		return R.layout.myzaiquan_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		mListView = (MyListView)layout.findViewById(R.id.data_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				 WolddApplication.getInstance().setTag("my_zaiquan_info",view.getTag());
				 loadFragment(ZaiquanDetailFragment.class);
			}
			
		});
		layout.findViewById(R.id.tabHeader).setOnClickListener(this);
		layout.findViewById(R.id.right_btn).setOnClickListener(this);
		super.initView(layout);
	}

	/**
	 * Any type other than "2" puts focus on the second tab. The request below passes no paging
	 * arguments.
	 */
	@Override
	public void onResume() {
		((TabHeaderView)layout.findViewById(R.id.tabHeader)).setFocused("2".equals(currentType)? 1:2);

		Request tq = new TradeListQueryReq(
				this, getActivity(), currentType, true);
		post(tq);
		super.onResume();
	}

	@Override
	public boolean onBack() {
		currentType = "2";
		return super.onBack();
	}
	
	private void refresh() {
		adapter = new GeneralAdapter(
				getActivity(), collectionResult.rows, R.layout.zaiquan_item_layout,
				new int[] { R.id.title, R.id.statusText,R.id.tradeAmount, R.id.amount,R.id.receiveTime,R.id.expirationIncome });
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	@Override
	public void handleResponse(Request req, int reqCode, Object response) {
		// On failure nothing is stored or redrawn, but the spinners are still stopped below.
		if (reqCode != 0 || !isSuccess(response)) {
		} else {
			String startStr = req.getParameters("start");
			CollectionResult rs = (CollectionResult) parseResp(
					(JSONObject) response, CollectionResult.class);
			// A first-page answer, meaning start "1" or no start, replaces the stored rows, and
			// any other answer is merged into them.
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
		// Keeps the current length by asking for adapter.getCount() rows from 1. adapter is set
		// before this listener is registered in refresh().
		Request tq = new TradeListQueryReq(
				this, getActivity(), currentType, true, 1, adapter.getCount());
		post(tq);
	}

	@Override
	public void onLoad() {

		// 30 rows held give 30/20+2 = 3 pages, so 60 rows are asked for. With no result yet, 0
		// rows are asked for.
		int pageCount = collectionResult != null && collectionResult.rows != null ? (collectionResult.rows
				.size() / 20) + 2 : 0;
		Request tq = new TradeListQueryReq(
				this, getActivity(), currentType, true, 1, pageCount*20);
		post(tq);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab1_txt:
			currentType = "2";
			// The other tab's first page: a refresh would ask for as many rows as this tab shows.
			post(new TradeListQueryReq(this, getActivity(), currentType, true));
			break;
		case R.id.tab2_txt:
			currentType = "1";
			post(new TradeListQueryReq(this, getActivity(), currentType, true));
			break;
		case R.id.right_btn:
			// Clears the edited trade before opening the publish page for a new trade.
			WolddApplication.getInstance().removeTag("curr_zaiquan_info");
			loadFragment(PublishTradeFragment.class);
			break;
		default:
			break;
		}
	}

}

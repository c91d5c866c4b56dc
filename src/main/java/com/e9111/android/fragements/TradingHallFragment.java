/*
 * Lists trades in the trading hall as a paged list, always queried with the type "2" that is set
 * in initView. Resume, pull-to-refresh and load-more post TradeListQueryReq requests. The response
 * is replaced or merged on the UI thread before the adapter is rebuilt. Tapping a row hands the
 * row view's tag to TradeDetailFragment through the application's tag store.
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

import org.json.JSONObject;

public class TradingHallFragment extends BaseFragment implements
		MyListView.OnLoadListener, MyListView.OnRefreshListener {

	private MyListView mListView;
	private GeneralAdapter adapter;
	private CollectionResult collectionResult;
	/**
	 * Set to "2" in initView and passed unchanged to every request this fragment posts.
	 */
	private String currentType;

	@Override
	public int getLayoutRes() {
		return R.layout.tradinghall_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		mListView = (MyListView) layout.findViewById(R.id.data_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Stores the tapped row view's tag under "curr_trade" before opening
				// TradeDetailFragment.
				WolddApplication.getInstance().setTag("curr_trade",
						view.getTag());
				loadFragment(TradeDetailFragment.class);
			}
		});
		currentType = "2";
		super.initView(layout);
	}

	@Override
	public void onResume() {
		post(new TradeListQueryReq(this, getActivity(), currentType, false));
		super.onResume();
	}

	private void refresh() {
		int[] ids = new int[] { R.id.title, R.id.tradeAmount, R.id.amount,
				R.id.statusText, R.id.receiveTime, R.id.expirationIncome };
		adapter = new GeneralAdapter(getActivity(), collectionResult.rows,
				R.layout.tradehall_item_layout, ids,
				new GeneralAdapter.ItemAlterEnable() {

					@Override
					public void alterItem(View item, int pos, Object obj) {
						// Rows with status 5 get the btn_bg background on their status label; a
						// missing status counts as 0 and keeps the default look.
						if (getInt(obj, "status", 0) == 5) {
							item.findViewById(R.id.statusText)
									.setBackgroundResource(R.drawable.btn_bg);
						}
					}
				});
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if (code == 0 && isSuccess(obj)) {
			final String page = req.getParameters("start");

			final CollectionResult rs = (CollectionResult) parseResp((JSONObject) obj,
					CollectionResult.class);
			postOnUi(new Runnable() {
				@Override
				public void run() {
					// A missing "start" or "1" replaces the data; any other value is merged into
					// the existing rows, here on the UI thread, as the shown list holds them.
					if (page == null || "1".equals(page)) {
						collectionResult = rs;
					} else {
						collectionResult = mergeCollectionResult(collectionResult, rs);
					}
					refresh();
				}
			});
		}
		// Runs whatever the outcome, so the refresh and load-more indicators are always cleared.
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
		// Reloads page 1 with as many rows as are now shown, keeping the depth reached by
		// load-more.
		post(new TradeListQueryReq(this, getActivity(), currentType, false, 1,
				adapter.getCount()));
	}
	
	@Override
	public void onLoad() {
		// nextPage is the next page of 20 rows, e.g. 20 rows held gives 2. With no data it is 0.
		int nextPage = (collectionResult == null || collectionResult.rows == null) ? 0
				: (collectionResult.rows.size() / 20 + 1);
		post(new TradeListQueryReq(this, getActivity(), currentType, false, nextPage));
	}

}

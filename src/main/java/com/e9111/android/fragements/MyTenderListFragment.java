/*
 * Shows a paged list of the user's tenders under one of four tab filters, fetched with
 * TenderListQueryTenderReq and drawn by GeneralAdapter. The filter code is kept in the static
 * currentType, so it outlives this fragment instance and goes back to 0 only in onBack. onResume
 * and tab clicks ask for the list with arguments 1 and 20. Pull-to-refresh and load-more ask again
 * from 1 with a larger count. handleResponse replaces or merges the stored result and rebuilds the
 * adapter on the UI thread. Tapping a row stores that row view's tag under "my_tender_info" and
 * opens MyFinancingDetailFragment.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.widget.AdapterView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.adapter.GeneralAdapter;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TenderListQueryTenderReq;
import com.e9111.android.view.MyListView;
import com.e9111.android.view.TabHeaderView;

import org.json.JSONObject;

public class MyTenderListFragment extends BaseFragment implements
		View.OnClickListener, MyListView.OnLoadListener, MyListView.OnRefreshListener {
	/**
	 * Filter code sent with every request: 0, 100, 30 and 110 match tabs 1 to 4 in onClick, and
	 * onResume maps them back to the focused tab.
	 */
	public static int currentType = 0;
	private MyListView mListView;
	private GeneralAdapter adapter;
	private CollectionResult collectionResult;

	@Override
	public int getLayoutRes() {
		return R.layout.mytender_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		mListView = (MyListView)layout.findViewById(R.id.data_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				 WolddApplication.getInstance().setTag("my_tender_info",view.getTag());
				 loadFragment(MyFinancingDetailFragment.class);
			}
			
		});
		layout.findViewById(R.id.tabHeader).setOnClickListener(this);
		super.initView(layout);
	}

	@Override
	public void onResume() {
		TabHeaderView tv = (TabHeaderView)layout.findViewById(R.id.tabHeader);
		// A code outside the four known ones leaves the tab focus unchanged but is still sent in
		// the request below.
		if (currentType == 0) {
			tv.setFocused(1);
		} else if (currentType == 100) {
			tv.setFocused(2);
		} else if (currentType == 30) {
			tv.setFocused(3);
		} else if (currentType == 110) {
			tv.setFocused(4);
		}
		Request tq = new TenderListQueryTenderReq(
				this, getActivity(), true, 1, 20,currentType);
		post(tq);
		super.onResume();
	}

	@Override
	protected Object dataAddition(Object obj, String field) {
		Object ret = null;
		
		// "rateandperiod" is built from two fields rather than read from one: rate 8 and period 12
		// give "12/8%".
		if("rateandperiod".equals(field)){
			String rate = getIntStr(obj, "rate"); 
			String period = getIntStr(obj ,"period");
			ret = period+"/"+rate+"%";
		}else{
			ret = super.dataAddition(obj, field);
		}

		return ret;
	}

	@Override
	public boolean onBack() {
		currentType = 0;
		return super.onBack();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab1_txt:
			currentType = 0;
            break;
		case R.id.tab2_txt:
			currentType = 100;
            break;
		case R.id.tab3_txt:
			currentType = 30;
            break;
		case R.id.tab4_txt:
			currentType = 110;
            break;
		default:
			break;
		}
		Request tq = new TenderListQueryTenderReq(
				this, getActivity(), true, 1, 20,currentType);
		post(tq);
	}
	
	private void refresh() {
		adapter = new GeneralAdapter(
				getActivity(), collectionResult.rows, R.layout.mytender_item_layout,
				new int[] { R.id.title, R.id.statusText,R.id.repaymentTime,R.id.amount,R.id.rateandperiod});
		
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	@Override
	public void handleResponse(Request req, int reqCode, Object response) {
		// The failure branch is empty, so the old result stays on screen, but the block below
		// still ends both the refresh and load-more spinners.
		if (reqCode != 0 || !isSuccess(response)) {
		} else {
			String startStr = req.getParameters("start");
			CollectionResult rs = (CollectionResult) parseResp(
					(JSONObject) response, CollectionResult.class);
			// A start of "1" or none marks a first-page answer that replaces the stored rows, and
			// any other start merges into them.
			if (startStr == null || "1".equals(startStr)) {
				collectionResult = rs;
			} else {
				collectionResult = mergeCollectionResult(collectionResult, rs);
			}
			// refresh creates views, so it is posted to the UI thread and not run here.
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
		Request tq = new TenderListQueryTenderReq(
				this, getActivity(), true, 1, adapter.getCount(),currentType);
		post(tq);
	}

	@Override
	public void onLoad() {

		// Asks for one page more than the rows already held: 45 rows give 45/20+2 = 4 pages, so 80
		// rows. With no result yet the count is 0.
		int pageCount = collectionResult != null && collectionResult.rows != null ? (collectionResult.rows
				.size() / 20) + 2 : 0;
		Request tq = new TenderListQueryTenderReq(
				this, getActivity(), true, 1, pageCount*20,currentType);
		post(tq);
	}
	
}

/*
 * Lists the user's investments under four status tabs, filtered by the static currentType.
 * onResume highlights the tab for currentType and posts the first page, and tab clicks change
 * currentType and post again. handleResponse replaces or merges collectionResult and rebuilds the
 * adapter on the UI thread, and tapping a row passes its view tag to MyInvestmentDetailFragment
 * under "my_invest_info".
 */
package com.e9111.android.fragements;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.adapter.GeneralAdapter;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.logic.MyInvestListReq;
import com.e9111.android.logic.Request;
import com.e9111.android.view.MyListView;
import com.e9111.android.view.MyListView.OnLoadListener;
import com.e9111.android.view.MyListView.OnRefreshListener;
import com.e9111.android.view.TabHeaderView;

import org.json.JSONObject;

public class MyInvestListFragment extends BaseFragment implements OnClickListener,OnRefreshListener,OnLoadListener{

	/**
	 * Static, so the chosen filter outlives this instance and is reused by a new list; onBack
	 * resets it to 0.
	 */
	public static int currentType=0;
	private CollectionResult collectionResult;
	private MyListView mListView;
	private GeneralAdapter adapter;
	
	
	@Override
	public int getLayoutRes() {
		return R.layout.myinvestment_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		mListView=(MyListView)layout.findViewById(R.id.data_list);
		mListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				WolddApplication.getInstance().setTag("my_invest_info", view.getTag());
				loadFragment(MyInvestmentDetailFragment.class);
				
			}
			
		});
		layout.findViewById(R.id.tabHeader).setOnClickListener(this);
		super.initView(layout);
	}
	@Override
	public boolean onBack() {
		currentType=0;
		return super.onBack();
	}
	@Override
	public void onResume() {
		TabHeaderView tabHeaderView=(TabHeaderView)layout.findViewById(R.id.tabHeader);
		// Maps filter value to tab position: 0 to 1, 10 to 2, 2 to 3, 3 to 4. Any other value
		// leaves the focus unchanged.
		if(currentType==0)
			tabHeaderView.setFocused(1);
		else if(currentType==10)
			tabHeaderView.setFocused(2);
		else if(currentType==2)
			tabHeaderView.setFocused(3);
		else if(currentType==3)
			tabHeaderView.setFocused(4);
		// Runs on each resume, so returning from a detail screen reloads the first 20 rows for the
		// current filter.
		post(new MyInvestListReq(this, getActivity(), currentType, 1, 20));
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.tab1_txt:
			currentType=0;
			break;
		case R.id.tab2_txt:
			currentType=10;
			break;
		case R.id.tab3_txt:
			currentType=2;
			break;
		case R.id.tab4_txt:
			currentType=3;
			break;
		}
		// Posted even when the clicked id matches no tab, which re-queries with the unchanged
		// filter.
		MyInvestListReq queryReq = new MyInvestListReq(this, getActivity(), currentType);
		post(queryReq);
	}

	private void refresh()
	{
		adapter = new GeneralAdapter(getActivity(),this.collectionResult.rows,R.layout.myinvest_item_layout,
				new int[]{R.id.tenderTitle,R.id.period,R.id.amount,R.id.statusText,R.id.rate});
		mListView.setAdapter(adapter);
		// The listeners are attached only once a response has built the adapter, so adapter is set
		// before onRefresh reads its count.
		mListView.setOnRefreshListener(MyInvestListFragment.this);
		mListView.setOnLoadListener(MyInvestListFragment.this);
		
	}
	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if(code==0)
		{
			if(isSuccess(obj))
			{
				String start = req.getParameters("start");
				CollectionResult tmpresult = (CollectionResult) parseResp((JSONObject)obj, CollectionResult.class);
				// A start of "1", or none, replaces the list; any other start merges the new rows
				// in.
				if(start!=null&&!"1".equals(start))
				{
					collectionResult = mergeCollectionResult(collectionResult, tmpresult);
				}else{
					collectionResult = tmpresult;
				}
				this.postOnUi(new Runnable(){
					public void run(){
						refresh();
					}
				});
			}
		}
		// Always posted, so the refreshing and loading indicators end even after a failure.
		postOnUi(new Runnable(){
			public void run(){
				mListView.onRefreshComplete();
				mListView.onLoadComplete();
			}
		});
		super.handleResponse(req, code, obj);
	}

	@Override
	public void onRefresh() {
		// Re-queries from 1 with the current row count as the size, so 35 shown rows are fetched
		// again as one batch of 35.
		post(new MyInvestListReq(this, getActivity(), currentType,1,adapter.getCount()));
	}

	@Override
	public void onLoad() {
		// With 40 rows loaded, pageCount is 40/20+2 = 4, so 80 rows are requested starting from 1.
		int pageCount = this.collectionResult!=null&&this.collectionResult.rows!=null?(this.collectionResult.rows.size()/20+2):0;
		post(new MyInvestListReq(this, getActivity(), currentType,1,pageCount*20));
	}
}

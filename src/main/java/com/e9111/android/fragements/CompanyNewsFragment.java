/*
 * Shows the "News" content list in a list view with pull-to-refresh and load-more. Tapping an item
 * stores its id under the application tag "curr_content_code" and opens ContentFragment. Each
 * successful response replaces the list when the request's "start" is null or "1", or else is
 * merged onto the current result, and the adapter is rebuilt. Both list indicators are cleared
 * after every response.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.widget.AdapterView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.adapter.GeneralAdapter;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.logic.ContentListReq;
import com.e9111.android.logic.Request;
import com.e9111.android.view.MyListView;

import org.json.JSONObject;

public class CompanyNewsFragment extends BaseFragment implements
		MyListView.OnLoadListener, MyListView.OnRefreshListener {
	private CollectionResult collectionResult;
	private GeneralAdapter adapter;
	private MyListView mListView;

	@Override
	public int getLayoutRes() {
		return R.layout.companynews_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		mListView = (MyListView) layout.findViewById(R.id.data_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The item view's tag carries the row object whose "id" field names the content to
				// open.
				String code = getString(view.getTag(), "id");
				WolddApplication.getInstance().setTag("curr_content_code", code);
				loadFragment(ContentFragment.class);
			}
		});
		super.initView(layout);
	}

	@Override
	public void onResume() {
		post(new ContentListReq(this, getActivity(), "News",1,20));
		super.onResume();
	}

	/**
	 * Builds a fresh adapter over collectionResult.rows each time; only called after a successful
	 * response has assigned collectionResult.
	 */
	private void refresh() {
		adapter = new GeneralAdapter(getActivity(), collectionResult.rows,
				R.layout.news_item_layout, new int[] { R.id.title, R.id.pubDate });
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	@Override
	public void handleResponse(Request request, int code, Object result) {
		if (code == 0) {
			if (isSuccess(result)) {
				
				String page = request.getParameters("start");
				CollectionResult rs = (CollectionResult) parseResp(
						(JSONObject) result, CollectionResult.class);
				if(page==null || "1".equals(page)){
					collectionResult = rs;
				}else{
					collectionResult = mergeCollectionResult(collectionResult, rs);
				}
				
				postOnUi(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}
		}
		// Runs whether or not the request succeeded, so the refresh and load indicators stop on
		// failure too.
		postOnUi(new Runnable() {
			@Override
			public void run() {
				mListView.onRefreshComplete();
				mListView.onLoadComplete();			
			}			
		});
		super.handleResponse(request, code, result);
	}

	@Override
	public void onRefresh() {
		post(new ContentListReq(this, getActivity(), "News",1,20));
	}

	@Override
	public void onLoad() {
		int page = 0;
		if (collectionResult!=null && collectionResult.rows!=null) {
			// With 20 rows loaded, page is 3 and 60 goes as the last argument; with no result yet
			// page stays 0 and 0 is passed.
			page = (collectionResult.rows.size() / 20) + 2;
		}
		post(new ContentListReq(this, getActivity(), "News", 1, page*20));
	}
}

/*
 * Shows the investors in the tender stored under the application tag "curr_investment", together
 * with the sum of their amounts. onResume reads that tender's id and posts a list request.
 * handleResponse either replaces or merges the stored CollectionResult, publishes it under the
 * "investment" tag, and schedules refresh on the UI thread. refresh rebuilds the adapter and fills
 * the summary views. Pull-to-refresh and load-more post further requests with the same tenderId,
 * so they rely on onResume having found a tender first.
 */
package com.e9111.android.fragements;

import android.view.View;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.adapter.GeneralAdapter;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TenderInvestListTenderReq;
import com.e9111.android.view.MyListView;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class InvestmentPersonListFragment extends BaseFragment implements
        MyListView.OnLoadListener, MyListView.OnRefreshListener {
    private CollectionResult collectionResult;
    private MyListView mListView;
    private GeneralAdapter adapter;
    private String tenderId;

    @Override
    public int getLayoutRes() {
        return R.layout.investment_person_frag_layout;
    }

    @Override
    protected void initView(View layout) {
        mListView = (MyListView) layout.findViewById(R.id.data_list);
        super.initView(layout);
    }

    @Override
    public void onResume() {
        Object investment = WolddApplication.getInstance().getTag("curr_investment");
        if (investment != null) {
            // Strips ".0" so that an id formatted as a double, such as "57.0", is sent as "57".
            tenderId = getString(investment, "id").replace(".0", "");
            post(new TenderInvestListTenderReq(this, getActivity(), tenderId));
        }
        super.onResume();
    }

    /**
     * Runs on the UI thread through postOnUi. A new adapter is built over every accumulated row
     * each time, so merged pages appear as one list, and both list listeners are set again.
     */
    private void refresh() {
        adapter = new GeneralAdapter(getActivity(), collectionResult.rows,
                R.layout.person_list_item_layout, new int[] { R.id.title,
                        R.id.amount, R.id.createTime, R.id.userName });
        mListView.setAdapter(adapter);
        mListView.setOnRefreshListener(this);
        mListView.setOnLoadListener(this);

        loadFromBean(new int[] { R.id.totalRows }, collectionResult);

        if (collectionResult == null || collectionResult.rows == null
                || collectionResult.rows.size() == 0) {
            return;
        }
        // Sums the "amount" of every row (a missing amount counts as 0) and divides the sum by 100
        // for display. For example, 12345 + 655 = 13000 is shown as "130.00元", and 123456789 is
        // shown as "1,234,567.89元".
        double total = 0;
        for (int i = 0; i < collectionResult.rows.size(); i++) {
            total = total + getDouble(collectionResult.rows.get(i), "amount", 0);
        }

        DecimalFormat df = new DecimalFormat("#,##0.00");
        assignView(layout.findViewById(R.id.amount),
                df.format(total / 100) + "元");
    }

    @Override
    public void handleResponse(Request req, int code, Object result) {
        // A missing or "1" value for the request's "start" parameter replaces the stored result;
        // any other value merges the new rows into it.
        if (code == 0 && isSuccess(result)) {
            String page = req.getParameters("start");
            CollectionResult rs = (CollectionResult) parseResp(
                    (JSONObject) result, CollectionResult.class);

            if (page == null || "1".equals(page)) {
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

        // Runs for every response, successful or not, so the list's refresh and load indicators
        // are always cleared.
        postOnUi(new Runnable() {

            @Override
            public void run() {
                mListView.onRefreshComplete();
                mListView.onLoadComplete();
            }
        });

        super.handleResponse(req, code, result);
    }

    @Override
    public void onRefresh() {
        // Asks again with the adapter's current row count, so a refresh covers as many rows as are
        // on screen.
        TenderInvestListTenderReq request = new TenderInvestListTenderReq(this,
                getActivity(), tenderId, 1, adapter.getCount());
        post(request);
    }

    @Override
    public void onLoad() {
        int pageIdx = 0;
        if (collectionResult != null && collectionResult.rows != null) {
            // For example, 35 loaded rows give 35 / 20 = 1, plus 2 = 3, so 60 is requested. With
            // no result yet, pageIdx stays 0 and 0 is requested.
            pageIdx = (collectionResult.rows.size() / 20) + 2;
        }

        TenderInvestListTenderReq request = new TenderInvestListTenderReq(this,
                getActivity(), tenderId, 1, pageIdx * 20);
        post(request);

    }
}

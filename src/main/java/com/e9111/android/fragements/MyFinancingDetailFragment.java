/*
 * Shows one financing tender's details. onResume reads the "my_tender_info" tag and posts a
 * TenderFinanceInfoReq. handleResponse parses the answer into tenderFinanceResult and runs refresh
 * on the UI thread. refresh fills the labels, progress bar, period table and repayment controls,
 * and the give-back button hands the result to RepaymentNowFragment through another tag.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.TenderFinanceResult;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TenderFinanceInfoReq;
import com.e9111.android.view.ProgressbarView;
import com.e9111.android.view.TableView;

import org.json.JSONObject;

public class MyFinancingDetailFragment extends BaseFragment implements OnClickListener {

	private Object tenderInfo;
	ProgressbarView progressBar;
	private TenderFinanceResult tenderFinanceResult;
	private Button giveback;
	private View detailTable;
	@Override
	public int getLayoutRes() {
		return R.layout.myfinancing_detail_layout;
	}

	@Override
	protected void initView(View layout) {
		detailTable = layout.findViewById(R.id.detailTable);
		giveback = (Button) layout.findViewById(R.id.giveback);
		giveback.setOnClickListener(this);
		progressBar = (ProgressbarView) layout.findViewById(R.id.progress);
		super.initView(layout);
	}

	private String tenderId;

	@Override
	public void onResume() {
		// Hidden on each resume, so it stays hidden while the new request is pending and also when
		// the new result has no periods.
		detailTable.setVisibility(View.GONE);
		tenderInfo = WolddApplication.getInstance().getTag(
				"my_tender_info");
		if (tenderInfo != null) {
			// Strips ".0" so an id that reads "12.0" is sent as "12". Without the tag nothing is
			// requested and the views stay as they are.
			tenderId = getString(tenderInfo, "id").replace(".0","");
			post(new TenderFinanceInfoReq(this, getActivity(), tenderId));
		}
		super.onResume();
	}

	@Override
	protected Object dataAddition(Object obj, String key) {
		// The derived "sy" value is amount minus actualAmount, e.g. 10000 - 6000 = 4000, with
		// missing fields counted as 0.
		if("sy".equals(key))
		{
			double amount_actual=getDouble(obj, "actualAmount", 0);
			double amount=getDouble(obj, "amount", 0);
			return amount-amount_actual;
		}else
			return super.dataAddition(obj, key);
	}

	public void refresh() {
		if (this.tenderFinanceResult.TenderBase != null)
			loadFromBean(
					new int[] { R.id.title, R.id.statusText,
							R.id.applyTime, R.id.rate, R.id.interestTime,
							R.id.period, R.id.amount, R.id.sy },
					tenderFinanceResult.TenderBase);
		int status = (int) getInt(tenderFinanceResult.TenderBase, "status", 0);
		// The give-back button shows for status 34 or 36, or for status 1 with at least one
		// period. Status 1 with no periods hides it.
		if (status == 34
				|| status == 36
				|| (status == 1 && tenderFinanceResult.periods != null 
				&& tenderFinanceResult.periods.size() >0)) {
			giveback.setVisibility(View.VISIBLE);
		} else {
			giveback.setVisibility(View.GONE);
		}
		double amount_actual = getDouble(tenderFinanceResult.TenderBase, "actualAmount", 0);
		double amount = getDouble(tenderFinanceResult.TenderBase, "amount", 0);
		// Percentage of the amount actually raised, truncated: 6000 of 10000 gives 60, and 6666 of
		// 10000 gives 66.
		int percenter = (int)(100 * amount_actual / amount);
		progressBar.setProgress(percenter);
		if (this.tenderFinanceResult.periods != null
				&& tenderFinanceResult.periods.size() > 0) {
			TableView tableView = (TableView) this.layout
					.findViewById(R.id.detailTable);
			tableView.setVisibility(View.VISIBLE);
			tableView.setRowsData(this.tenderFinanceResult.periods);
		}
		// The nogiveback hint is hidden for status 34 and above and shown below that. This is
		// separate from the button rule, so status 1 with periods shows both.
		if(status>=34)
		{
			layout.findViewById(R.id.nogiveback).setVisibility(View.GONE);
		}else
		{
			layout.findViewById(R.id.nogiveback).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		// A non-zero code or an unsuccessful response leaves the previous result and views
		// untouched but still reaches the base handler.
		if (code == 0) {
			if (isSuccess(obj)) {
				tenderFinanceResult = (TenderFinanceResult) parseResp(
						(JSONObject) obj, TenderFinanceResult.class);
				this.postOnUi(new Runnable() {

					@Override
					public void run() {
						refresh();
					}
				});
			}
		}
		super.handleResponse(req, code, obj);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.giveback
				&& this.tenderFinanceResult.periods != null && this.tenderFinanceResult.periods.size() > 0)
		{
			// Scans the periods in order and opens the repayment screen for the first one whose
			// status is 0 or 1. A missing status counts as -1 and is skipped, and if no period
			// matches, the click does nothing.
			for(int i=0;i<this.tenderFinanceResult.periods.size();i++)
			{
				int status = (int)getInt(this.tenderFinanceResult.periods.get(i), "status", -1);
				if(status==0||status==1)
				{
					// The whole result is handed over, not only the matching period.
					WolddApplication.getInstance().setTag("current_tendernow_info", this.tenderFinanceResult);
					loadFragment(RepaymentNowFragment.class);
					return;
				}
			}
					
			
		}
	}
}

/*
 * Shows one investment's details. onResume reads "my_invest_info", strips ".0" from its id and
 * posts a TenderInvestInfoReq. handleResponse parses the answer into myTenderInvestResult and runs
 * refresh on the UI thread, which fills the labels from the invest record and shows the period
 * table when periods exist. The right button passes the record's tenderId to
 * InvestmentDetailFragment via the "curr_investment" tag.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.view.View.OnClickListener;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.MyTenderInvestResult;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TenderInvestInfoReq;
import com.e9111.android.view.TableView;

import org.json.JSONObject;

public class MyInvestmentDetailFragment extends BaseFragment implements
		OnClickListener {

	private Object investInfo;
	private View detailTable;
	private MyTenderInvestResult myTenderInvestResult;
	private String investId;
	
	@Override
	public int getLayoutRes() {
		return R.layout.myinvestment_detail_layout;
	}

	@Override
	protected void initView(View layout) {
		detailTable = layout.findViewById(R.id.detailTable);
		layout.findViewById(R.id.right_btn).setOnClickListener(this);
		super.initView(layout);
	}

	@Override
	public void onResume() {
		// Hidden on each resume; only refresh makes it visible again, and only when periods exist.
		detailTable.setVisibility(View.GONE);
		investInfo = WolddApplication.getInstance().getTag(
				"my_invest_info");
		if (investInfo != null) {
			// An id that reads "7.0" is sent as "7". Without the tag nothing is requested.
			investId = getString(investInfo, "id").replace(".0","");
			post(new TenderInvestInfoReq(this, getActivity(), investId));
		}
		super.onResume();
	}

	@Override
	protected Object dataAddition(Object obj, String key) {
		if("sy".equals(key))
		{
			// The "sy" value is amount minus actualAmount, e.g. 10000 - 6000 = 4000.
			double amount_actual=getDouble(obj, "actualAmount", 0);
			double amount=getDouble(obj, "amount", 0);
			return amount-amount_actual;
		}else if("amount".equals(key))
		{
			// For "amount" the shown value is principal plus interest, e.g. 10000 + 350 = 10350,
			// with missing fields counted as 0.
			double principal = getDouble(obj, "principal", 0);
			double interest = getDouble(obj, "interest", 0);
			return principal+interest;
		}
		else
			return super.dataAddition(obj, key);
	}

	public void refresh() {
		if (this.myTenderInvestResult.invest != null){
			loadFromBean(
					new int[] { R.id.tenderTitle, R.id.statusText,
							R.id.applyTime, R.id.rate, R.id.borrowTime,
							R.id.period, R.id.amount,R.id.interest },
							myTenderInvestResult.invest);
		}

		if (this.myTenderInvestResult.periods != null
				&& myTenderInvestResult.periods.size() > 0) {
			TableView tableView = (TableView) this.layout
					.findViewById(R.id.detailTable);
			tableView.setVisibility(View.VISIBLE);
			tableView.setRowsData(this.myTenderInvestResult.periods);
		}
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		// A non-zero code or an unsuccessful response keeps the previous result and views.
		if (code == 0) {
			if (isSuccess(obj)) {
				myTenderInvestResult = (MyTenderInvestResult) parseResp(
						(JSONObject) obj, MyTenderInvestResult.class);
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
		// Does nothing until a response has arrived, since myTenderInvestResult is set only in
		// handleResponse.
		if (v.getId() == R.id.right_btn && myTenderInvestResult != null)
		{
			// Passes the tender's id from the invest record, not the investment id used for this
			// screen's request.
			WolddApplication.getInstance().setTag("curr_investment", getString(myTenderInvestResult.invest,"tenderId"));
			loadFragment(InvestmentDetailFragment.class);
		}
	}
}

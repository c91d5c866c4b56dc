/*
 * Screen for repaying one period of a financed tender. It reads the TenderFinanceResult stored
 * under "current_tendernow_info" and picks as current the first period whose status is 0 or 1. It
 * shows that period and the tender title. The captcha button and the repay button both send that
 * period's id. A successful repayment shows a toast and goes back.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.TenderFinanceResult;
import com.e9111.android.logic.RepaymentCaptchaReq;
import com.e9111.android.logic.RepaymentReq;
import com.e9111.android.logic.Request;
import com.e9111.android.view.ShowItemView;

public class RepaymentNowFragment extends BaseFragment implements
		View.OnClickListener {
	TenderFinanceResult tenderFinanceResult;
	/**
	 * The period picked in onResume. Both buttons read its id, so the layout's values come from
	 * this object.
	 */
	Object curPeriod = null;
	@Override
	public int getLayoutRes() {
		return R.layout.repayment_now_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.repayment).setOnClickListener(this);
		layout.findViewById(R.id.getVerifCode).setOnClickListener(this);
		super.initView(layout);
	}

	@Override
	public void onResume() {
		tenderFinanceResult= (TenderFinanceResult)WolddApplication.getInstance().getTag("current_tendernow_info");
		// Takes the first period, in list order, with status 0 or 1. A missing status reads as -1
		// and is skipped.
		if(tenderFinanceResult.periods!=null&&tenderFinanceResult.periods.size()>0){
			for (int i = 0; i < tenderFinanceResult.periods.size(); i++) {
				int status = (int)getInt(tenderFinanceResult.periods.get(i),"status",-1);
				if(status==0||status==1){
					curPeriod = tenderFinanceResult.periods.get(i);
					break;
				}
			}
		}
		if(curPeriod!=null){
			loadFromBean(new int[] { R.id.statusText,R.id.amount, R.id.principal,
					R.id.interest },curPeriod);
			ShowItemView si= (ShowItemView)layout.findViewById(R.id.peroid);
			// Body text is the period number between "第" and "期", then two spaces, then the due
			// date: period 3 gives "第3期" followed by the date.
			si.setBodyText("第"+getIntStr(curPeriod, "peroid")+"期  "+getString(curPeriod,"dueDate"));
		}
		if(tenderFinanceResult.TenderBase!=null){
			loadFromBean(new int[] { R.id.title },tenderFinanceResult.TenderBase);
		}
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.repayment) {
			// The id loses any ".0", so "12.0" is sent as "12". Nothing is posted if the captcha
			// field fails loadValueFromView.
			RepaymentReq rp = new RepaymentReq(this, getActivity(),getString(curPeriod,"id").replace(".0", ""));
			if (rp.loadValueFromView(new int[] { R.id.captcha })) {
				post(rp);
			}
				
		} else if (view.getId() == R.id.getVerifCode) {
			RepaymentCaptchaReq tc = new RepaymentCaptchaReq(
					this, getActivity(),getString(curPeriod,"id").replace(".0", ""));
			post(tc);
		}
	}

	@Override
	public void handleResponse(Request req, int reqCode, Object response) {
		// Only success cases act: a captcha success updates the code button, and a repay success
		// goes back on the UI thread.
		if (req instanceof RepaymentCaptchaReq) {
			if (reqCode != 0 || !isSuccess(response)) {

			} else {
				showToast("短信发送成功");
				count((TextView) layout.findViewById(R.id.getVerifCode));
			}
		} else if (req instanceof RepaymentReq) {
			if (reqCode != 0 || !isSuccess(response)) {
			} else {
				showToast("还款成功");
				postOnUi(new Runnable() {
					
					@Override
					public void run() {
						onBack();
					}
				});
			}
		}
		super.handleResponse(req, reqCode, response);
	}
}

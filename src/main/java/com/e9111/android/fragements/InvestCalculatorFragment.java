/*
 * Investment calculator. The button loads amount, repayment type, rate, period and service rate
 * into InvestCalculatorReq, sends the amount in hundredths and posts it. A successful response is
 * shown on the UI thread as total interest, service fee and a derived shouyi value.
 */
package com.e9111.android.fragements;

import android.view.View;

import com.e9111.android.R;
import com.e9111.android.logic.InvestCalculatorReq;
import com.e9111.android.logic.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class InvestCalculatorFragment extends BaseFragment implements
		View.OnClickListener {

	@Override
	public int getLayoutRes() {
		return R.layout.invest_calculator_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.calculat).setOnClickListener(this);
		super.initView(layout);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.calculat) {
			InvestCalculatorReq calculatorReq = new InvestCalculatorReq(this,
					getActivity());
			if (calculatorReq.loadValueFromView(new int[] { R.id.amount,
					R.id.repaymentType, R.id.rate, R.id.period ,R.id.serviceRate})) {
				String sam = calculatorReq.getParameters("amount");
				long lsam;
				try {
					// "2500" is sent as 250000; non-integer input shows a toast and is not posted.
					lsam = Long.parseLong(sam) * 100;
				} catch (NumberFormatException e) {
					showToast("请输入整数金额");
					return;
				}
				calculatorReq.setParameter("amount", lsam + "");
				post(calculatorReq);
			}
		}
	}

	@Override
	public void handleResponse(Request req, int reqType, final Object result) {
		if (reqType == 0 && isSuccess(result)) {
			postOnUi(new Runnable() {
				public void run() {
					// shouyi is written into the response JSON so loadFromBean can bind it like a
					// server field: totalInterest 120.5 minus serviceFee 10.0 gives 110.5, and a
					// missing field counts as 0.0.
					try {
						((JSONObject) result).put("shouyi",
								getDouble(result, "totalInterest", 0.0)
										- getDouble(result, "serviceFee", 0.0));
						loadFromBean(new int[] { R.id.totalInterest,
								R.id.serviceFee,R.id.shouyi }, result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				};
			});
		}
		super.handleResponse(req, reqType, result);
	}
}

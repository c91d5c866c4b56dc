/*
 * Runs a bond-transfer yield calculation: the button reads income amount, trade amount and period
 * into a ZaiquanCalculatorReq. A successful response fills the rate field on the UI thread.
 */
package com.e9111.android.fragements;

import android.view.View;

import com.e9111.android.R;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.ZaiquanCalculatorReq;

public class ZaiquanCalculatorFragment extends BaseFragment implements
		View.OnClickListener {

	@Override
	public int getLayoutRes() {
		return R.layout.zaiquan_calculator_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.calculat).setOnClickListener(this);
		super.initView(layout);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.calculat) {
			ZaiquanCalculatorReq zr = new ZaiquanCalculatorReq(this,
					getActivity());
			// The request is posted only when loadValueFromView returns true.
			if (zr.loadValueFromView(R.id.incomeAmount, R.id.tradeAmount,
					R.id.period)) {
				post(zr);
			}
		}
	}

	@Override
	public void handleResponse(Request req, int code, final Object obj) {
		if (code == 0 && isSuccess(obj)) {
			postOnUi(new Runnable() {
				@Override
				public void run() {
					// Only the rate view is filled from the response object.
					loadFromBean(new int[] { R.id.rate }, obj);
				}
			});
		}
		super.handleResponse(req, code, obj);
	}

}

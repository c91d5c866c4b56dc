/*
 * Financing application form. The button loads the form fields into TenderApplyReq, converts the
 * amount from whole units into hundredths and posts it. Any successful response shows a
 * confirmation toast and opens MyTenderListFragment.
 */
package com.e9111.android.fragements;

import android.view.View;

import com.e9111.android.R;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TenderApplyReq;

public class FinancingFragment extends BaseFragment implements View.OnClickListener{

	@Override
	public int getLayoutRes() {
		return R.layout.financing_frag_layout;
	}
	
	@Override
	protected void initView(View layout) {
		super.initView(layout);
		layout.findViewById(R.id.financeNow).setOnClickListener(this);
	}
	
	@Override
	public void handleResponse(Request req, int code, Object result) {
		if (code == 0 && isSuccess(result)) {
			showToast("你的融资申请提交成功");
			postOnUi(new Runnable() {				
				@Override
				public void run() {
					loadFragment(MyTenderListFragment.class);					
				}
			});
		}
		super.handleResponse(req, code, result);
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.financeNow) {
			TenderApplyReq tenderApply = new TenderApplyReq(this,getActivity());
			if (tenderApply.loadValueFromView(new int[]{R.id.title,R.id.amount,R.id.type,R.id.type,R.id.repaymentType,R.id.period,R.id.contactNumber})) {
				String sam = tenderApply.getParameters("amount");
				long lsam;
				try {
					// "100" is sent as 10000; non-integer input shows a toast and posts nothing.
					// Zero is not checked here and is posted as 0.
					lsam = Long.parseLong(sam)*100;
				} catch (NumberFormatException e) {
					showToast("请输入整数金额");
					return;
				}
				tenderApply.setParameter("amount",lsam+"");
				post(tenderApply);
			}
		}		
	}
}

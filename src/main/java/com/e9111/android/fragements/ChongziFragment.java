/*
 * Lets the user top up from a bound bank card. On view creation it requests the bound-card list.
 * refresh masks the first card's real name and number, shows them, then requests the
 * supported-bank list so that card's daily and single limits can be shown. Two buttons post a
 * captcha request and a deduct request, each with the amount turned from whole units into
 * hundredths. bindBank is set in refresh before the supported-bank request is posted, so that
 * response can always match against it.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.logic.BankSupportListReq;
import com.e9111.android.logic.BankcardBindListReq;
import com.e9111.android.logic.DeductApplyReq;
import com.e9111.android.logic.DeductCaptchaReq;
import com.e9111.android.logic.Request;
import com.google.gson.internal.StringMap;

import org.json.JSONObject;

public class ChongziFragment extends BaseFragment implements
		View.OnClickListener {
	CollectionResult collectionResult;

	@Override
	public int getLayoutRes() {
		return R.layout.chongzi_frag_layout;
	}
	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.chongzhi).setOnClickListener(this);
		layout.findViewById(R.id.getVerifCode).setOnClickListener(this);
		post(new BankcardBindListReq(this, getActivity()));
		super.initView(layout);
	}
	
	@Override
	public void handleResponse(Request req, int reqType, Object result) {
		// Every branch needs reqType 0 and a successful result; anything else goes straight to
		// super.handleResponse.
		if (reqType == 0 && isSuccess(result)) {
			if(req instanceof DeductApplyReq){
				showToast(getString(result, "resultMessage"));
				postOnUi(new Runnable() {
					@Override
					public void run() {
						loadFragment(AccountInfoFragment.class);			
					}
				});
			}else if(req instanceof DeductCaptchaReq){
				if (reqType == 0 && isSuccess(result)) {
					showToast("短信发送成功");
					count((TextView) layout.findViewById(R.id.getVerifCode));
				}
			}else if(req instanceof BankcardBindListReq){
				if (reqType == 0 && isSuccess(result)) {
					collectionResult = (CollectionResult) parseResp(
							(JSONObject) result, CollectionResult.class);
					postOnUi(new Runnable() {
						public void run() {
							refresh();
						};
					});
				}
			}else if(req instanceof BankSupportListReq){
				CollectionResult supportBanks = (CollectionResult) parseResp(
						(JSONObject) result, CollectionResult.class);
				Object bank = null;
				// Linear scan where the first row whose bankCode equals the bound card's wins;
				// with no match the limit views are left unfilled.
				for (int i = 0; i < supportBanks.rows.size(); i++) {
					String code = (String) supportBanks.rows.get(i).get(
							"bankCode");
					if (code.equals(getString(bindBank, "bankCode"))) {
						bank = supportBanks.rows.get(i);
						break;
					}
				}
				if (bank != null) {
					// The anonymous Runnable can only capture a final local, hence the copy.
					final Object bank2 = bank;
					postOnUi(new Runnable() {
						public void run() {
							loadFromBean(new int[] {
									R.id.dayLimit, R.id.singleLimit },bank2);
						};
					});
				}
			}
		}
		super.handleResponse(req, reqType, result);
	}
	
	@Override
	public Object dataAddition(Object obj, String key) {
		// Keeps only the last four digits, e.g. a 16-digit number becomes 12 stars plus its last
		// four; strings of four or fewer characters stay unchanged.
		if("bankCardNo".equals(key)){
			String bankNo = (String) getObject(obj, key);
			StringBuffer sb = new StringBuffer(bankNo);
			for (int i = 0; i < bankNo.length()-4; i++) {
				sb.setCharAt(i, '*');
			}
			return sb.toString();
		}else if("realName".equals(key)){
			// Keeps the first character only, e.g. a three-character name becomes that character
			// plus two stars.
			String realName = (String) getObject(obj, key);
			StringBuffer sb = new StringBuffer(realName);
			for (int i = 1; i < realName.length(); i++) {
				sb.setCharAt(i, '*');
			}
			return sb.toString();
		}
		return super.dataAddition(obj, key);
	}

	Object bindBank;
	public void refresh() {
		if(collectionResult==null || collectionResult.rows.size()<=0){
			return;
		}
		// Only the first bound card is used, and it is masked in place in its map, so later reads
		// of bindBank see masked values; masking again gives the same string.
		bindBank = collectionResult.rows.get(0);
		String bn = (String) ((StringMap)bindBank).get("realName");
		StringBuffer sb = new StringBuffer(bn);
		for (int i = 1; i < bn.length(); i++) {
			sb.setCharAt(i, '*');
		}
		((StringMap) bindBank).put("realName", sb.toString());
		
		bn = (String) ((StringMap)bindBank).get("bankCardNo");
		sb = new StringBuffer(bn);
		for (int i = 0; i < bn.length()-4; i++) {
			sb.setCharAt(i, '*');
		}
		((StringMap) bindBank).put("bankCardNo", sb.toString());
		// Posted after bindBank is assigned so the supported-bank response has a card to match.
		post(new BankSupportListReq(this, getActivity()));
				
		loadFromBean(new int[] {
			R.id.userName, R.id.realName, R.id.bankName, R.id.bankCardNo},bindBank);
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.chongzhi) {
			DeductApplyReq deductApply = new DeductApplyReq(this,getActivity());
			if(deductApply.loadValueFromView(new int[]{R.id.amount,R.id.captcha})){
				String amount = deductApply.getParameters("amount");
				long lamount;
				try {
					// Amount is taken in whole units and sent in hundredths: "50" becomes 5000;
					// "50.5" or an empty field throws and shows the integer-only toast.
					lamount = Long.parseLong(amount)*100;
				} catch (NumberFormatException e) {
					showToast("请输入整数金额");
					return;
				}
				// A zero amount is refused locally and nothing is posted.
				if(lamount==0){
					showToast("请输入充值金额");
				}else{
					deductApply.setParameter("amount", lamount+"");
					post(deductApply);
				}
			}
		} else if (v.getId()==R.id.getVerifCode) {
			DeductCaptchaReq deductCaptcha = new DeductCaptchaReq(this,getActivity());
			// The captcha request only needs the amount, which gets the same integer and zero
			// checks as the top-up.
			if(deductCaptcha.loadValueFromView(new int[]{R.id.amount})){
				String amount = deductCaptcha.getParameters("amount");
				long lamount;
				try {
					lamount = Long.parseLong(amount)*100;
				} catch (NumberFormatException e) {
					showToast("请输入整数金额");
					return;
				}
				if(lamount==0){
					showToast("请输入充值金额");
				}else{
					deductCaptcha.setParameter("amount", lamount+"");
					post(deductCaptcha);
				}
			}
		}
	}
}

/*
 * Handles a withdrawal to the user's bound bank card. Setup fetches the bound card list and shows
 * the first card with the name and card number masked. Typing an amount triggers a commission
 * calculation, and the code button and withdraw button each post a request with the amount scaled
 * by 100. Replies are dispatched by request type, and a successful withdrawal moves on to the
 * account info screen.
 */
package com.e9111.android.fragements;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.logic.BankcardBindListReq;
import com.e9111.android.logic.CommissionCalculateRequest;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.WithdrawApplyReq;
import com.e9111.android.logic.WithdrawCaptchReq;
import com.e9111.android.view.EditInputView;
import com.google.gson.internal.StringMap;

import org.json.JSONObject;

public class TixianFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Bound card list from the card list reply; only its first row is shown.
	 */
	CollectionResult cr;
	Object bindBank;

	@Override
	public int getLayoutRes() {
		return R.layout.tixian_frag_layout;
	}
	
	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.tixian).setOnClickListener(this);
		layout.findViewById(R.id.getVerifCode).setOnClickListener(this);
		((EditInputView)layout.findViewById(R.id.commission)).setReadOnly(true,"0.00元");
		((EditInputView)layout.findViewById(R.id.amount)).setTextWatcher(watcher);
		
		// The card list is requested once when the view is built; refresh runs when its reply
		// arrives.
		post(new BankcardBindListReq(this, getActivity()));
		super.initView(layout);
	}
	
	TextWatcher watcher = new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try{
				// Every keystroke reparses the whole field: a positive whole amount such as 25
				// posts a commission request for 2500 together with the delay field, while zero, a
				// negative, empty or non-numeric value resets the commission to 0.00元.
				long amount = Long.parseLong(s.toString());
				if (amount>0){
					CommissionCalculateRequest cc = new CommissionCalculateRequest(TixianFragment.this,getActivity());
					cc.loadValueFromView(new int[]{R.id.delay});
					cc.setParameter("amount",String.valueOf(100*amount));
					post(cc);
				}else{
					((EditInputView)layout.findViewById(R.id.commission)).setReadOnly(true,"0.00元");
				}
			}catch (Exception e){
				((EditInputView)layout.findViewById(R.id.commission)).setReadOnly(true,"0.00元");
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
		
	};

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if (code==0&&isSuccess(obj)){
			if (req instanceof WithdrawApplyReq){
				showToast("申请提现成功");
				postOnUi(new Runnable(){

					@Override
					public void run() {
						loadFragment(AccountInfoFragment.class);
						
					}});
			}else if (req instanceof WithdrawCaptchReq){
				if (code==0&&isSuccess(obj)){
					showToast("短信发送成功");
					count((TextView)layout.findViewById(R.id.getVerifCode));
				}
			}else if (req instanceof BankcardBindListReq){
				if (code==0&&isSuccess(obj)){
					cr = (CollectionResult) parseResp((JSONObject) obj,CollectionResult.class);
					postOnUi(new Runnable(){

						@Override
						public void run() {
							refresh();
						}});
				}
			}else if (req instanceof CommissionCalculateRequest){
				postOnUi(new Runnable(){

					@Override
					public void run() {
						// The commission reply object itself is the bean for the commission view.
						loadFromBean(new int[]{R.id.commission}, obj);
					}
					
				});
			}
		}
		super.handleResponse(req, code, obj);
	}

	@Override
	protected Object dataAddition(Object obj, String key) {
		// ktTotal is not taken from the card row; it shows the available balance of the customer
		// held in the application tags.
		if ("ktTotal".equals(key)){
			CustomerInfo ci = (CustomerInfo) WolddApplication.getInstance().getTag("customer");
			long kyYe = ci.available;	
			obj = kyYe;
		}else{
			obj = super.dataAddition(obj, key);
		}
		return obj;
	}
	
	public void refresh(){
		if (cr!=null&&cr.rows.size()>0){
			// For example a three-letter name ABC becomes A** and a 16-digit card number becomes
			// 12 stars followed by its last four digits; the masked strings replace the originals
			// in the row map held by cr.
			bindBank = cr.rows.get(0);
			// mask all but the first character of the name
			String unmasked = (String) ((StringMap)bindBank).get("realName");
			StringBuffer sb = new StringBuffer(unmasked);
			for (int i=1;i<unmasked.length();i++){
				sb.setCharAt(i, '*');
			}
			((StringMap)bindBank).put("realName",sb.toString());
			
			// mask all but the last four digits of the card number
			unmasked = (String) ((StringMap)bindBank).get("bankCardNo");
			sb = new StringBuffer(unmasked);
			// A card number of four digits or fewer is left unmasked, since the loop bound is then
			// zero or negative.
			for (int i=0;i<unmasked.length()-4;i++){
				sb.setCharAt(i, '*');
			}
			((StringMap)bindBank).put("bankCardNo",sb.toString());
			
			loadFromBean(new int[]{R.id.realName,R.id.bankName,R.id.ktTotal,R.id.bankCardNo}, bindBank);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId()==R.id.tixian){
			WithdrawApplyReq ta = new WithdrawApplyReq(this,getActivity());
			// The amount, captcha and delay fields are all read; nothing is posted when
			// loadValueFromView returns false.
			if (ta.loadValueFromView(new int[]{R.id.amount,R.id.captcha,R.id.delay})){
				// The entered amount is converted to units × 100 before posting; for example, 100
				// is sent as 10000. An amount that is not a whole number is refused.
				try {
					ta.setParameter("amount", String.valueOf(Long.parseLong(ta.getParameters("amount"))*100));
				} catch (NumberFormatException e) {
					showToast("请输入整数金额");
					return;
				}
				post(ta);
			}
		}else if (view.getId()==R.id.getVerifCode){
			WithdrawCaptchReq dc = new WithdrawCaptchReq(this,getActivity());
			// Only the amount field is read for the code request.
			if (dc.loadValueFromView(new int[]{R.id.amount})){
				// The captcha request sends the same scaled amount.
				try {
					dc.setParameter("amount", String.valueOf(Long.parseLong(dc.getParameters("amount"))*100));
				} catch (NumberFormatException e) {
					showToast("请输入整数金额");
					return;
				}
				post(dc);
			}
		}
	}
}

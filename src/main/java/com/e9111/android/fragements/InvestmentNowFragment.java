/*
 * Confirms an investment in the tender chosen on the detail screen. initView reads
 * "curr_investment", "curr_mininvest_amount" and "curr_invest_amount" from the application tags,
 * prefills the amount and posts a TenderInfoReq, whose response sets tenderDto and fills the
 * views. The code button posts an InvestCaptchaReq and the submit button an InvestTenderReq. Both
 * send the typed whole amount times 100 as "amount", and submit first repeats the detail screen's
 * checks. Typing in the amount field recalculates the expected income through calcIncome, and a
 * successful investment opens MyInvestListFragment.
 */
package com.e9111.android.fragements;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.logic.InvestCaptchaReq;
import com.e9111.android.logic.InvestTenderReq;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TenderInfoReq;
import com.e9111.android.view.EditInputView;
import com.e9111.android.view.ShowItemView;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前投资
 * @path com.e9111.android.fragements
 */
public class InvestmentNowFragment extends BaseFragment implements View.OnClickListener{

	@Override
	public int getLayoutRes() {
		return R.layout.investment_now_layout;
	}
	String tenderId;
	/**
	 * Set by the TenderInfoReq response. calcIncome shows 0.00 until it is set.
	 */
	Object tenderDto = null;
	/**
	 * Minimum in input units, taken from the detail screen. A value of 0 turns off the multiple
	 * check in onClick.
	 */
	long minInvest = 0;
	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.right_btn).setOnClickListener(this);
		layout.findViewById(R.id.cancel).setOnClickListener(this);
		layout.findViewById(R.id.toubiao).setOnClickListener(this);
		layout.findViewById(R.id.getVerifCode).setOnClickListener(this);
		link(R.id.aggree, "Service_Agreement");
		
		Object investment = WolddApplication.getInstance().getTag("curr_investment");
		if (investment != null) {
			// As on the detail screen, every ".0" substring is removed from the id.
			tenderId = getString(investment, "id").replace(".0", "");
			post(new TenderInfoReq(this, getActivity(), getString(investment, "id").replace(".0", "")));
        }
		// The cast unboxes to long, so this tag must be set before this screen opens, as the
		// detail screen does. The amount on the next line stays boxed and is shown as text.
		minInvest  = (Long)WolddApplication.getInstance().getTag("curr_mininvest_amount");
		Long amount  = (Long)WolddApplication.getInstance().getTag("curr_invest_amount");
		((EditInputView)layout.findViewById(R.id.tamount)).setTextWatcher(watcher);
		((EditInputView)layout.findViewById(R.id.tamount)).setReadOnly(false,""+amount);
		super.initView(layout);
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.cancel){
			onBack();
		}else if(view.getId() == R.id.toubiao){
			CheckBox cb = (CheckBox)layout.findViewById(R.id.aggree);
			// Nothing is sent unless the agreement box is checked.
			if(cb.isChecked()){
				//开始投资
				InvestTenderReq it = new InvestTenderReq(this, getActivity(), getString(tenderDto, "id"));
				// When loadValueFromView returns false, the click ends with no further checks.
				if(it.loadValueFromView(new int[]{R.id.tamount,R.id.captcha})){
					
					if(TextUtils.isEmpty(it.getParameters("captcha"))){
						showToast("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
					}else {
			    		//数据验证
			    		long tamount;
			    		try {
			    			// Only whole numbers parse, so "12.5" or an empty field ends the click
			    			// with a toast.
			    			tamount = Long.parseLong(it.getParameters("tamount"));
			    		} catch (NumberFormatException e) {
			    			showToast("\u8bf7\u8f93\u5165\u6574\u6570\u91d1\u989d");
			    			return;
			    		}
			    		double actualAmount = getDouble(tenderDto, "actualAmount", 0);
			            double amount = getDouble(tenderDto, "amount", 0);
			            long available = (long)(amount - actualAmount);
			            
			            // This is the same check as on the detail screen. With amount 1,000,000
			            // and actualAmount 400,000, a tamount of 6,000 (600,000) passes and 7,000
			            // is refused.
			            if(available<(100*tamount)){
			            	showToast("\u53ef\u6295\u91d1\u989d\u5c0f\u4e8e\u5f53\u524d\u6295\u8d44\u91d1\u989d");
			            }else{
			            	CustomerInfo ci = (CustomerInfo)WolddApplication.getInstance().getTag("customer");
			            	// Without the customer yet, the balance is left to the server to check.
			            	if(ci != null && ci.available < (100*tamount)){
			            		showToast("\u5f53\u524d\u4f59\u989d\u4e0d\u8db3");
			            	}else if(minInvest > 0 && (tamount == 0 || tamount%minInvest !=0)){
			            		showToast("\u8bf7\u8f93\u5165\u6700\u5c0f\u6295\u8d44\u91d1\u989d:" + minInvest + "\u7684\u6574\u6570\u500d");
			            	}else{
			            		// For example, 500 typed is sent as "50000", and the typed
			            		// "tamount" parameter is removed before posting.
			            		it.setParameter("amount", (100*tamount)+"");
			            		it.removeParameter("tamount");
			            		post(it);
			            	}
			            }
					}
				}
			}else{
				showToast("\u8bf7\u9009\u62e9\u540c\u610f\u4e66\uff0c\u8868\u793a\u4f60\u540c\u610f\u8be5\u534f\u8bae");
			}
		}else if(view.getId() == R.id.getVerifCode){
			InvestCaptchaReq tc = new InvestCaptchaReq(this, getActivity(), getString(tenderDto, "id").replace(".0", ""));
			if(!tc.loadValueFromView(new int[]{R.id.tamount}))
				return;
			// The SMS code request sends the same cents amount as the investment does.
			try {
				// For example, 500 typed is sent as "50000".
				tc.setParameter("amount", (Long.parseLong(tc.getParameters("tamount"))*100)+"");
			} catch (NumberFormatException e) {
				showToast("\u8bf7\u8f93\u5165\u6574\u6570\u91d1\u989d");
				return;
			}
			tc.removeParameter("tamount");
			post(tc);
		}
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if(req instanceof TenderInfoReq){
			if (code == 0 && isSuccess(obj)) {
                try {
                    tenderDto = ((JSONObject) obj).getJSONObject("tenderDto");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                postOnUi(new Runnable() {
                    @Override
                    public void run() {
                    	CustomerInfo ci = (CustomerInfo) WolddApplication.getInstance().getTag("customer");
                    	// The available balance comes from the stored customer, not from
                    	// tenderDto.
                    	loadFromBean(new int[]{R.id.available}, ci);
                        int ids[] = new int[] { 
                        		R.id.statusText,R.id.title,R.id.amount,
                                R.id.rate, R.id.period, R.id.sy
                        };
                        loadFromBean(ids, tenderDto);
                        
                        // Income is first shown for the amount passed from the detail screen;
                        // later edits go through the watcher.
                        long amount  = (Long)WolddApplication.getInstance().getTag("curr_invest_amount");
                        calcIncome(amount);
                        // minLentAmount is in cents and the input in whole units, as on the detail
                        // screen; if it is missing, 10000 cents are used.
                        long minLentAmount = (long)getDouble(tenderDto, "minLentAmount", 10000) / 100; 
                        ((EditInputView)layout.findViewById(R.id.tamount)).setMin(minLentAmount);
                    }
                });
            }
		}else if(req instanceof InvestCaptchaReq){ //短信验证
			if(code == 0 && isSuccess(obj)){
				showToast("\u77ed\u4fe1\u53d1\u9001\u6210\u529f");
				// Only a successful code response shows the toast and passes the code button to
				// count.
				count((TextView)layout.findViewById(R.id.getVerifCode));
			}
		}else if(req instanceof InvestTenderReq){ //投标
			if(code == 0 && isSuccess(obj)){
				showToast("\u6295\u8d44\u6210\u529f");
				
				postOnUi(new Runnable() {
                    @Override
                    public void run() {
                    	// Only a successful investment moves on to MyInvestListFragment.
                    	loadFragment(MyInvestListFragment.class);
                    }
                });
			}
		}
		super.handleResponse(req, code, obj);
	}
	
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			long amount = 0;
			try{
				// Any parse failure, such as an empty field, letters or a number too large for a
				// long, leaves the amount at 0, so the income shows 0.00.
				amount = Long.parseLong(s.toString()) ;
			}catch(Exception e){}
			
			calcIncome(amount);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Income is simple daily interest in input units. For example, 10,000 at rate 12 for period 30
	 * gives 10,000 × 12 / 100 / 365 × 30 ≈ 98.63.
	 */
	private void calcIncome(long amount){
		ShowItemView expirationIncome = ((ShowItemView) layout.findViewById(R.id.expirationIncome));
		if (tenderDto != null) {
            int periodC = (int)getInt(tenderDto, "period", 0);
            // Formats with two decimals and thousands grouping, so 1234.5 shows as "1,234.50".
            DecimalFormat df = new DecimalFormat("#,##0.00");
            // 按日计息：金额 * 年利率 / 365 * 天数（rate 为百分数）
            double total = amount * getDouble(tenderDto, "rate", 0) / 100 / 365.0 * periodC;
            expirationIncome.setBodyText(df.format(getRound(total)) + "\u5143");
        } else {
        	expirationIncome.setBodyText("0.00 \u5143");
        }
	}
	

	/**
	 * Answers computed keys for loading. "protocalName" gives the title, "sy" the remaining amount
	 * as a double, and "tamount" the tender's "amount" field rather than the typed value. Other
	 * keys go to the base class.
	 */
	@Override
    protected Object dataAddition(Object obj, String key) {
    	Object o;
    	if("protocalName".equals(key)){
    		o = getString(obj, "title");
    	}else if("sy".equals(key)){
    		double actualAmount = getDouble(obj, "actualAmount", 0);
            double amount = getDouble(obj, "amount", 0);
            o = (amount - actualAmount);
    	}else if("tamount".equals(key)){
    		o = getString(obj, "amount");
    	}else {
    		o = super.dataAddition(obj, key);
    	}
    	return o;
    }
}

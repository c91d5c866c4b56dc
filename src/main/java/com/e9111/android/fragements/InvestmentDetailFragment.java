/*
 * Shows one tender chosen on the list screen and checks a typed amount before passing it to the
 * confirmation screen. onResume reads the tender id from the application-wide "curr_investment"
 * tag and posts a TenderInfoReq. handleResponse keeps the returned tenderDto and, in a posted
 * runnable, fills the views, the progress bar, the minimum amount and one row per material.
 * onClick reads that same tenderDto for its checks, so the invest button depends on an earlier
 * successful response. Values reach other screens only through application tags:
 * "curr_tendermater_info" for a material, and "curr_invest_amount" and "curr_mininvest_amount" for
 * the confirmation screen.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TenderInfoReq;
import com.e9111.android.logic.TenderMaterialInfoReq;
import com.e9111.android.view.NumberInputView;
import com.e9111.android.view.ProgressbarView;
import com.e9111.android.view.RightSelectView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 理财详情
 * @path com.e9111.android.fragements
 */
public class InvestmentDetailFragment extends BaseFragment implements
        View.OnClickListener {
    /**
     * Set from the "tenderDto" object of the last successful TenderInfoReq response, then read by
     * onClick, by the posted runnable and by dataAddition during loading.
     */
    Object tenderDto = null;
    /**
     * Tender id sent with TenderInfoReq, with any ".0" substring already removed.
     */
    String tenderId;
    ProgressbarView pv;

    @Override
    public int getLayoutRes() {
        return R.layout.investment_detail_layout;
    }

    @Override
    protected void initView(View layout) {
        layout.findViewById(R.id.right_btn).setOnClickListener(this);
        layout.findViewById(R.id.investList).setOnClickListener(this);
        layout.findViewById(R.id.invest).setOnClickListener(this);
        pv = (ProgressbarView) layout.findViewById(R.id.progress);
        super.initView(layout);
    }

    @Override
    public void onResume() {
        // The list screen stores the tapped row's tag here. It may be a plain id string or an
        // object whose "id" field is read.
        Object investment = WolddApplication.getInstance().getTag("curr_investment");
        if (investment != null) {
        	if(investment instanceof String){
        		tenderId = (String)investment;
        	}else{
        		// String.replace removes every ".0" substring, so an id read as "12.0" is sent as
        		// "12".
        		tenderId = getString(investment, "id").replace(".0", "");
        	}
            // A new request is posted on every resume, so returning from a sub-screen reloads the
            // tender and rebuilds the material rows.
            post(new TenderInfoReq(this, getActivity(), tenderId));
        }
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Only RightSelectView clicks enter this branch. Material rows built in handleResponse
        // carry the material id as their tag, and that id is handed over in
        // "curr_tendermater_info".
        if (view instanceof RightSelectView) {
            if (view.getTag() != null) {
                WolddApplication.getInstance().setTag("curr_tendermater_info",
                        view.getTag());
                loadFragment(TenderMaterialInfoFragment.class);
            }else {
            	// Views of this type that have no tag are told apart by their id.
            	if(view.getId() == R.id.financing){
            		post(new TenderMaterialInfoReq(this, getActivity(),""));
            	}else if(view.getId() == R.id.investList){
            		loadFragment(InvestmentPersonListFragment.class);
            	}
			}
        }

        if (view.getId() == R.id.invest) {
            NumberInputView ni = (NumberInputView) layout
                    .findViewById(R.id.minInvest);
            // 计算剩余可投资金额
            double actualAmount = getDouble(tenderDto, "actualAmount", 0);
            double amount = getDouble(tenderDto, "amount", 0);
            // The tender's amounts are compared against the input times 100. For example, amount
            // 1,000,000 and actualAmount 400,000 leave 600,000, so an input of 7,000 (700,000) is
            // refused while 6,000 passes.
            long available = (long) (amount - actualAmount);

            if (available < ni.getValue() * 100) {
                showToast("\u53ef\u6295\u91d1\u989d\u5c0f\u4e8e\u5f53\u524d\u6295\u8d44\u91d1\u989d");
                ni.reset();
            } else {
                CustomerInfo ci = (CustomerInfo) WolddApplication.getInstance()
                        .getTag("customer");
                // The "customer" tag is set after a GetCustomerReq; until one has been stored, ci
                // is null and the balance is left to the server to check.
                if (ci != null && ci.available < ni.getValue() * 100) {
                    showToast("\u5f53\u524d\u4f59\u989d\u4e0d\u8db3");
                    ni.reset();
                } else if (ni.getMin() > 0
                        && (ni.getValue() == 0 || ni.getValue() % ni.getMin() != 0)) {
                    // With a minimum of 100, an input of 250 leaves 250 % 100 = 50 and is refused,
                    // and so is 0. A minimum of 0 skips this check.
                    showToast("\u8bf7\u8f93\u5165\u6700\u5c0f\u6295\u8d44\u91d1\u989d:" + ni.getMin() + "\u7684\u6574\u6570\u500d");
                    ni.reset();
                } else {
                    // InvestmentNowFragment reads both tags back as Long and repeats these checks
                    // before sending.
                    WolddApplication.getInstance().setTag("curr_invest_amount",
                            ni.getValue());
                    WolddApplication.getInstance().setTag(
                            "curr_mininvest_amount", ni.getMin());
                    loadFragment(InvestmentNowFragment.class);
                }
            }
        }
    }

    @Override
    public void handleResponse(Request req, int code, Object obj) {
        // Responses to other request types go only to the base handler.
        if (req instanceof TenderInfoReq) {
            if (code == 0 && isSuccess(obj)) {
                try {
                    // If the "tenderDto" key is missing, the method returns before the base
                    // handler runs and leaves the previous tenderDto in place.
                    tenderDto = ((JSONObject) obj).getJSONObject("tenderDto");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                postOnUi(new Runnable() {
                    @Override
                    public void run() {
                        CustomerInfo ci = (CustomerInfo) WolddApplication
                                .getInstance().getTag("customer");
                        String userName = getString(tenderDto, "userName");
                        // The investment panel opens only for status 30, and only when no customer
                        // is stored or the stored one's userName differs from the tender's.
                        // Otherwise the button shows the tender's statusText and is disabled.
                        if (getInt(tenderDto, "status", 0) == 30
                                && (ci == null || !ci.userName.equals(userName))) {
                            layout.findViewById(R.id.hidden).setVisibility(
                                    View.VISIBLE);
                            // 计算已投资进度
                            double actualAmount = getDouble(tenderDto,
                                    "actualAmount", 0);
                            double amount = getDouble(tenderDto, "amount", 0);
                            // For example, actualAmount 250,000 of amount 1,000,000 gives 25.
                            int percenter = (int) ((100 * actualAmount) / amount);
                            pv.setProgress(percenter);
                            
                            NumberInputView ni = (NumberInputView) layout
                                    .findViewById(R.id.minInvest);
                            // The minimum is converted to input units by integer division, so
                            // 10,000 becomes 100 and 15,050 becomes 150.
                            ni.setMin((int) getInt(tenderDto, "minLentAmount", 0) / 100);
                        } else {
                            Button invest = (Button) layout
                                    .findViewById(R.id.invest);
                            invest.setText(getString(tenderDto, "statusText"));
                            invest.setEnabled(false);
                            invest.setAlpha(0.6f);
                            layout.findViewById(R.id.hidden).setVisibility(
                                    View.GONE);
                        }
                        int ids[] = new int[] { R.id.amount, R.id.title,
                                R.id.statusText, R.id.rate, R.id.interestTime,
                                R.id.period, R.id.expireTime,
                                R.id.repaymentTypeText,
                                R.id.guaranteeTypeText, R.id.purposeText,
                                R.id.sy };
                        // The "sy" id among these is answered by dataAddition below, not by a
                        // stored field.
                        loadFromBean(ids, tenderDto);
                        {
                        	ViewGroup vg = (ViewGroup)layout.findViewById(R.id.usage);
                        	// Each successful response, one per onResume, lists the rows anew.
                        	vg.removeAllViews();
                        	try {
								if(((JSONObject)tenderDto).has("materials")){
									JSONArray arr = ((JSONObject)tenderDto).getJSONArray("materials");
									// Each material adds a RightSelectView tagged with its id,
									// whose clicks go to onClick, followed by a separator line.
									// Only the first row gets top padding, and only the last
									// separator has no bottom margin.
									for (int i = 0; i < arr.length(); i++) {
										RightSelectView rc = new RightSelectView(getActivity());
										rc.setOnClickListener(InvestmentDetailFragment.this);
										LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getDimension(R.dimen.px80));
										lp.topMargin = (int)getDimension(R.dimen.px20);
										if(i == 0){
											rc.setPadding(0, (int)getDimension(R.dimen.px20), 0, 0);
										}
										lp.bottomMargin = (int)getDimension(R.dimen.px20);
										
										rc.setTag(arr.getJSONObject(i).getString("id"));
										rc.setBodyText(arr.getJSONObject(i).getString("title"));
										vg.addView(rc);
										
										View line = new View(getActivity());
										line.setBackgroundColor(getResources().getColor(R.color.input_hint_color));
										LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getDimension(R.dimen.line_wh));
										lp1.topMargin = (int)getDimension(R.dimen.px20);
										if(i< arr.length() -1){
											lp1.bottomMargin = (int)getDimension(R.dimen.px20);
										}
										line.setLayoutParams(lp1);
										vg.addView(line);
									}
								}
							} catch (JSONException e) {
								// A JSONException stops adding rows partway, and the rows already
								// added stay.
								e.printStackTrace();
							}
                        }
                    }
                });
            }
        }
        // Called for every response, including failures and other request types.
        super.handleResponse(req, code, obj);
    }
    
    
    /**
     * Answers computed keys for loading. "protocalName" gives the title and "sy" the remaining
     * amount as a double, for example 1,000,000 − 400,000 = 600,000. Any other key goes to the
     * base class.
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
    	}else{
    		o = super.dataAddition(obj, key);
    	}
    	return o;
    }
}

/*
 * Runs the screen for taking money out of the demand product: it shows the account's total, frozen
 * and usable amounts and the redeem period, requests an SMS captcha and submits a redemption.
 * onResume sends DemandReq, and also DemandAccountReq when a demand is already cached. Each reply
 * stores its object in a field and calls refresh on the UI thread. refresh reads only the account
 * object, empties the inputs and stops the captcha countdown. The user types whole units, which
 * are sent multiplied by 100.
 */
package com.e9111.android.fragements;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.logic.DemandAccountReq;
import com.e9111.android.logic.DemandCaptchaReq;
import com.e9111.android.logic.DemandRedeemReq;
import com.e9111.android.logic.DemandReq;
import com.e9111.android.logic.Request;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.view.EditInputView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *申购转出页面
 */
public class ShzcFragment extends BaseFragment implements android.view.View.OnClickListener {

	/**
	 * Current demand offer, kept the same as the application "demand" tag. Its id goes into the
	 * account and redeem requests.
	 */
	Object demand;
	/**
	 * Last DemandAccountReq reply, stored as received; refresh reads amount and freezeAmount from
	 * it.
	 */
	Object account;

	@Override
	public int getLayoutRes() {
		return R.layout.sgzc_frag_layout;
	}


	@Override
	protected void initView(View layout) {
		super.initView(layout);
		layout.findViewById(R.id.zhuanchu).setOnClickListener(this);
		layout.findViewById(R.id.getVerifCode).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		// The account request below needs the cached demand id, so it is sent here only when a
		// demand is already cached; otherwise it follows the demand's reply.
		demand = WolddApplication.getInstance().getTag("demand");
		
		if (demand != null) {
			// 申请账户信息
			post(new DemandAccountReq(this, getActivity(), getString(demand, "id")));
			
			// The redeem period is shown only from the demand cached at onResume; refresh does not
			// redraw it.
			String redeemStartTime = getString(demand, "redeemStartTime");
			String redeemEndTime = getString(demand, "redeemEndTime");
			((EditInputView) layout.findViewById(R.id.redeemTime))
					.setReadOnly(true,
							redeemStartTime + " -- " + redeemEndTime);
		}
		// 异步数据获取
		post(new DemandReq(ShzcFragment.this, getActivity()));
		super.onResume();
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.zhuanchu) {
			// Needs both the redeem amount and the captcha. The demand id comes from the demand
			// field.
			DemandRedeemReq dr = new DemandRedeemReq(ShzcFragment.this,
					getActivity(),  getString(demand, "id"));
			if (dr.loadValueFromView(new int[] { R.id.redeemAmount,
					R.id.captcha })) {
				try {
					dr.setParameter("amount",String.valueOf(Long.parseLong(dr
								.getParameters("redeemAmount")) * 100));
				} catch (NumberFormatException e) {
					showToast("请输入整数金额");
					return;
				}
				dr.removeParameter("redeemAmount");
				post(dr);
			}
		} else if (view.getId() == R.id.getVerifCode) {
			DemandCaptchaReq dr = new DemandCaptchaReq(this, getActivity());
			if (dr.loadValueFromView(new int[] { R.id.redeemAmount })) {
				try {
					dr.setParameter("amount",String.valueOf(Long.parseLong(dr
								.getParameters("redeemAmount")) * 100));
				} catch (NumberFormatException e) {
					showToast("请输入整数金额");
					return;
				}
				// The captcha type is DEMAND_REDEEM here, while the purchase screen sends
				// DEMAND_PURCHASE.
				dr.setParameter("captchaType", "DEMAND_REDEEM");
				dr.removeParameter("redeemAmount");
				post(dr);
			}
		}
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if (code == 0 && isSuccess(obj)) {
			if(req instanceof DemandRedeemReq){
				// The amount in hundredths is divided by 100 with integer division. "Continue"
				// sends DemandReq again, whose reply refreshes and empties the form.
				DialogUtils.ShowDialog(getActivity(), "赎回成功", "成功转出玖富活期资金：" +
						Long.parseLong(req.getParameters("amount"))/100 + "元。", "玫富活期账户", "继续赎回", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_POSITIVE){
									// 活期账户
									postOnUi(new Runnable() {
										
										@Override
										public void run() {
											loadFragment(JfAccountFragment.class);
										}
									});
								}else{
									// 继续赎回
									post(new DemandReq(ShzcFragment.this, getActivity()));
								}
							}
						});
			}else if (req instanceof DemandCaptchaReq) {
				showToast("短信发送成功");
				count((TextView) layout.findViewById(R.id.getVerifCode));
			} else if(req instanceof DemandAccountReq){
				// 申请账户
				account = obj;
				postOnUi(new Runnable() {
					
					@Override
					public void run() {
						refresh();
					}
				});
				
			} else if (req instanceof DemandReq) {
				try {
					JSONArray lst = ((JSONObject) obj).getJSONArray("DemandDto");
					if (lst == null || lst.length() == 0)
						return;
					// Without a demand cached at onResume, the account request waits for this one.
					if (demand == null)
						post(new DemandAccountReq(this, getActivity(), getString(lst.get(0), "id")));
					// Only the first entry is used; it replaces both the field and the cached
					// "demand" tag.
					demand = lst.get(0);
					WolddApplication.getInstance().setTag("demand", demand);
					postOnUi(new Runnable() {
						
						@Override
						public void run() {
							refresh();
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		super.handleResponse(req, code, obj);
	}
	
	protected void refresh(){
		// The usable amount is amount minus freezeAmount: 1000.0 and 200.0 give 800.0. The doubles
		// are joined to "" to make strings such as "800.0" for getMoneyStr. A missing key counts
		// as 0.0.
		double totalAmount = getDouble(account, "amount", 0.0);
		// 重置输入值
		((EditInputView) layout.findViewById(R.id.redeemAmount)).setBodyText("");
		((EditInputView) layout.findViewById(R.id.captcha)).setBodyText("");
		// Stops the captcha countdown started after a captcha reply, so the form starts over.
		cancelCount();
		double freezeAmount = getDouble(account, "freezeAmount", 0.0);
		((EditInputView) layout.findViewById(R.id.totalAmount))
				.setReadOnly(true, getMoneyStr(""+totalAmount));
		((EditInputView) layout.findViewById(R.id.freezeAmount))
				.setReadOnly(true,getMoneyStr(""+freezeAmount));
		((EditInputView) layout.findViewById(R.id.validAmount))
				.setReadOnly(true,getMoneyStr(""+(totalAmount-freezeAmount)));
	}

}

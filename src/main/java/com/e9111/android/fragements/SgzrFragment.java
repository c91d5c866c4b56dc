/*
 * Runs the screen for moving money into the demand product: it shows the cached demand offer and
 * the customer's balance in read-only fields, requests an SMS captcha and submits a purchase.
 * onResume fills the fields from the application-level "demand" and "customer" tags, then sends
 * DemandReq. That reply replaces the "demand" tag, and refresh redraws on the UI thread, also
 * clearing the inputs and stopping the captcha countdown. The user types whole units, which are
 * sent multiplied by 100, and the success dialog divides them back. The purchase request takes its
 * id from demandDto, which onResume or the DemandReq reply fills.
 */
package com.e9111.android.fragements;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.logic.DemandCaptchaReq;
import com.e9111.android.logic.DemandPurchaseReq;
import com.e9111.android.logic.DemandReq;
import com.e9111.android.logic.Request;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.view.EditInputView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *申购转入页面
 */
public class SgzrFragment extends BaseFragment implements android.view.View.OnClickListener {

	/**
	 * Current demand offer. It is read through getString, getInt and getMoneyStr and kept the same
	 * as the application "demand" tag.
	 */
	Object demandDto;
	/**
	 * Customer taken from the application "customer" tag; only its "available" value is shown
	 * here.
	 */
	CustomerInfo ci ;
	@Override
	public int getLayoutRes() {
		return R.layout.sgzr_frag_layout;
	}


	@Override
	protected void initView(View layout) {
		super.initView(layout);
		layout.findViewById(R.id.zhuanru).setOnClickListener(this);
		layout.findViewById(R.id.getVerifCode).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		// Reads the cached values so the fields show something before the DemandReq reply arrives.
		demandDto = WolddApplication.getInstance().getTag("demand");
		 ci = (CustomerInfo)  WolddApplication.getInstance().getTag("customer");
		if (demandDto != null) {
			String totalAmount = getMoneyStr(demandDto, "totalAmount", "");
			((EditInputView) layout.findViewById(R.id.totalAmount))
					.setReadOnly(true, totalAmount);
			
			((EditInputView) layout.findViewById(R.id.available)).setReadOnly(
					true,
					getMoneyStr(ci, "available",
							""));
			// The open amount is the total minus what is already taken: totalAmount 10000 and
			// actualAmount 2500 give 7500, which is passed as a string to getMoneyStr.
			long totalAmountL = getInt(demandDto, "totalAmount", 0);
			long actualAmountL = getInt(demandDto, "actualAmount", 0);
			((EditInputView) layout.findViewById(R.id.openAmount))
					.setReadOnly(
							true,
							getMoneyStr(String.valueOf(totalAmountL
									- actualAmountL)));
			
			String purchaseStartTime = getString(demandDto, "purchaseStartTime");
			String purchaseEndTime = getString(demandDto, "purchaseEndTime");
			((EditInputView) layout.findViewById(R.id.purchaseTime))
					.setReadOnly(true,
							purchaseStartTime + " -- " + purchaseEndTime);
		}
		// 异步数据获取
		post(new DemandReq(SgzrFragment.this, getActivity()));
		super.onResume();
	}
	
	@Override
	public void onClick(View view) {
		// The request is scaled and posted only when loadValueFromView returns true for both the
		// amount field and the captcha field.
		if (view.getId() == R.id.zhuanru) {
			DemandPurchaseReq dr = new DemandPurchaseReq(this, getActivity(),
					getString(demandDto, "id"));
			if (dr.loadValueFromView(new int[] { R.id.purchaseAmount,
					R.id.captcha })) {
				// The entered amount is multiplied by 100 before sending, e.g. 25 becomes 2500;
				// Long.parseLong accepts whole numbers only, so "25.5" is refused.
				try {
					dr.setParameter("amount",
						String.valueOf(Long.parseLong(dr.getParameters(
								"purchaseAmount")) * 100));
				} catch (NumberFormatException e) {
					showToast("请输入整数金额");
					return;
				}
				// Only the scaled "amount" is sent; the raw purchaseAmount entry is removed after
				// it has been copied.
				dr.removeParameter("purchaseAmount");
				post(dr);
			}
		} else if (view.getId() == R.id.getVerifCode) {
			// Same scaled amount as the purchase, with captchaType DEMAND_PURCHASE; the
			// transfer-out screen sends DEMAND_REDEEM instead.
			DemandCaptchaReq dr = new DemandCaptchaReq(this, getActivity());
			if (dr.loadValueFromView(new int[] { R.id.purchaseAmount })) {
				try {
					dr.setParameter("amount",
						String.valueOf(Long.parseLong(dr
								.getParameters("purchaseAmount")) * 100));
				} catch (NumberFormatException e) {
					showToast("请输入整数金额");
					return;
				}
				dr.setParameter("captchaType", "DEMAND_PURCHASE");
				dr.removeParameter("purchaseAmount");
				post(dr);
			}
		}
	}

	/**
	 * Re-reads both tags, empties the amount and captcha inputs and stops the countdown, then
	 * redraws the same read-only fields as onResume. handleResponse calls it through postOnUi
	 * because it changes views.
	 */
	private void refresh() {
		demandDto = WolddApplication.getInstance().getTag("demand");
		 ci = (CustomerInfo)  WolddApplication.getInstance().getTag("customer");
		((EditInputView) layout.findViewById(R.id.purchaseAmount)).setBodyText("");
		((EditInputView) layout.findViewById(R.id.captcha)).setBodyText("");
		// Stops the countdown that count starts on the captcha button after a captcha reply.
		cancelCount();
		if (demandDto != null) {
			String totalAmount = getMoneyStr(demandDto, "totalAmount", "");
			((EditInputView) layout.findViewById(R.id.totalAmount))
					.setReadOnly(true, totalAmount);
			
			((EditInputView) layout.findViewById(R.id.available)).setReadOnly(
					true,
					getMoneyStr(ci, "available",
							""));
			long totalAmountL = getInt(demandDto, "totalAmount", 0);
			long actualAmountL = getInt(demandDto, "actualAmount", 0);
			((EditInputView) layout.findViewById(R.id.openAmount))
					.setReadOnly(
							true,
							getMoneyStr(String.valueOf(totalAmountL
									- actualAmountL)));
			
			String purchaseStartTime = getString(demandDto, "purchaseStartTime");
			String purchaseEndTime = getString(demandDto, "purchaseEndTime");
			((EditInputView) layout.findViewById(R.id.purchaseTime))
					.setReadOnly(true,
							purchaseStartTime + " -- " + purchaseEndTime);
		}
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		// Only replies with code 0 that pass isSuccess reach these branches; super.handleResponse
		// runs afterwards for every reply.
		if (code == 0 && isSuccess(obj)) {
			if(req instanceof DemandPurchaseReq){
				// The "amount" parameter is in hundredths and is divided by 100 with integer
				// division, so 2500 shows as 25. The positive button opens JfAccountFragment; the
				// other button sends DemandReq again, and its reply refreshes and clears the form.
				DialogUtils.ShowDialog(getActivity(), "转入成功", "成功转入玖富活期资金:" +
						Long.parseLong(req.getParameters("amount"))/100 + "元。", "玫富活期账户", "继续申购", new DialogInterface.OnClickListener() {
							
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
									// 继续申购
									post(new DemandReq(SgzrFragment.this, getActivity()));
								}
							}
						});
			}else if (req instanceof DemandCaptchaReq) {
				showToast("短信发送成功");
				// Starts the countdown on the captcha button; refresh cancels it.
				count((TextView) layout.findViewById(R.id.getVerifCode));
			} else if (req instanceof DemandReq) {
				try {
					JSONArray lst = ((JSONObject) obj).getJSONArray("DemandDto");
					if (lst == null && lst.length() == 0)
						return;
					// Only the first DemandDto entry is used. It replaces the cached "demand" tag,
					// so later reads from the tag see this offer.
					demandDto = lst.get(0);
					WolddApplication.getInstance().setTag("demand", demandDto);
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

}

/*
 * Shows one trade with its linked investment and tender. It offers actions whose labels depend on
 * the trade status and on whether the logged-in user is buyer or seller. onResume reads the trade
 * id from the application tag store and posts TradeInfoReq. Its response fills the views and
 * chains a TenderInfoReq. The edit and close buttons dispatch on their current label, and
 * successful confirm, pay or cancel responses navigate to MyZaiquanFragment. Most click paths read
 * tradeInfoResult, which is only set after a TradeInfoReq succeeds.
 */
package com.e9111.android.fragements;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.domain.TradeInfoResult;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TenderInfoReq;
import com.e9111.android.logic.TradeCancelReq;
import com.e9111.android.logic.TradeCloseReq;
import com.e9111.android.logic.TradeConfirmReq;
import com.e9111.android.logic.TradeInfoReq;
import com.e9111.android.logic.TradePaymentCaptchaReq;
import com.e9111.android.logic.TradePaymentReq;
import com.e9111.android.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail of one trade. The buttons' labels decide what they do, and setButtonVisibility sets those
 * labels from status and the user's role.
 */
public class ZaiquanDetailFragment extends BaseFragment implements
		View.OnClickListener {

	private String tradeId;
	private Button close;
	private Button edit;
	private TradeInfoResult tradeInfoResult;
	private Object tradeTag;

	@Override
	public int getLayoutRes() {
		return R.layout.zaiquan_detail_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.investdetail).setOnClickListener(this);
		layout.findViewById(R.id.getVerifCode).setOnClickListener(this);
		edit = ((Button) layout.findViewById(R.id.edit));
		edit.setOnClickListener(this);
		close = ((Button) layout.findViewById(R.id.close));
		close.setOnClickListener(this);
		super.initView(layout);
	}

	@Override
	public void onResume() {
		// The tag is either the trade id as a String or an object whose "id" field holds it; with
		// no tag, nothing is loaded.
		tradeTag = WolddApplication.getInstance().getTag("my_zaiquan_info");
		if (tradeTag != null) {
			if (tradeTag instanceof String) {
				tradeId = (String) tradeTag;
			} else {
				// The number's ".0" is stripped so a value such as 42.0 is sent as "42".
				tradeId = getIntStr(tradeTag, "id").replace(".0", "");
			}
			post(new TradeInfoReq(this, getActivity(), tradeId));
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.getVerifCode) {
			// The captcha request carries the trade amount with ".0" stripped; it needs
			// tradeInfoResult, so it only works after trade info has loaded.
			post(new TradePaymentCaptchaReq(this, getActivity(), tradeId,
					getString(tradeInfoResult.tradeInfo, "amount").replace(
							".0", "")));
		} else if (v.getId() == R.id.edit) {
			String txt = ((Button) v).getText().toString();
			// The action is chosen by the button's text, which setButtonVisibility sets from
			// status and role.
			if ("取消".equals(txt)) {
				post(new TradeCancelReq(this, getActivity(), tradeId));
			} else if ("买家确认".equals(txt)) {
				post(new TradeConfirmReq(this, getActivity(), tradeId));
			} else if ("卖家确认".equals(txt)) {
				post(new TradeConfirmReq(this, getActivity(), tradeId));
			} else if ("交易支付".equals(txt)) {
				// Payment requires the agreement box to be checked, loadValueFromView to return
				// true and a non-empty captcha; only then is tradeId added and the request posted.
				CheckBox cb = (CheckBox) layout.findViewById(R.id.agreen);
				if (cb.isChecked()) {
					TradePaymentReq tp = new TradePaymentReq(this, getActivity());
					if (tp.loadValueFromView(R.id.captcha)) {
						if(TextUtils.isEmpty(tp.getParameters("captcha"))){
							showToast("请输入短信验证码");
						}else{
							tp.setParameter("tradeId", tradeId);
							post(tp);
						}
					}
				} else {
					showToast("请选择同意服务协议");
				}
			} else {
				// Any other label, such as the edit label shown to a seller at status 0, passes
				// the trade info under "curr_zaiquan_info" to PublishTradeFragment.
				WolddApplication.getInstance().setTag("curr_zaiquan_info",
						tradeInfoResult.tradeInfo);
				loadFragment(PublishTradeFragment.class);
			}
		} else if (v.getId() == R.id.close) {
			String txt = ((Button) v).getText().toString();
			if ("关闭".equals(txt)) {
				// Closing asks for confirmation, and TradeCloseReq is posted only for the positive
				// button.
				DialogUtils.ShowDialog(getActivity(), "关闭交易", "你确定要关闭该交易吗？",
						"关闭", "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									post(new TradeCloseReq(
											ZaiquanDetailFragment.this,
											getActivity(), tradeId));
								}
							}
						});
			} else if ("取消交易".equals(txt)) {
				post(new TradeCancelReq(this, getActivity(), tradeId));
			} else if ("卖家确认".equals(txt)) {
				post(new TradeConfirmReq(this, getActivity(), tradeId));
			}
		} else if (v.getId() == R.id.investdetail) {
			// Opens the investment detail with the tenderId of the linked investment.
			WolddApplication.getInstance().setTag("curr_investment",
					getString(tradeInfoResult.investInfo, "tenderId"));
			loadFragment(InvestmentDetailFragment.class);
		}
	}

	public void refresh() {
		loadFromBean(new int[] { R.id.title, R.id.statusText, R.id.expireTime,
				R.id.comments, R.id.receiveDays, R.id.tradeAmount,
				R.id.expirationIncome, R.id.amount, R.id.isConfert },
				tradeInfoResult.tradeInfo);

		loadFromBean(new int[] {R.id.tamount, R.id.period, R.id.rate, R.id.userName,
				R.id.borrowTime }, tradeInfoResult.investInfo);

		// A missing status gives -2, which falls to the final branch of setButtonVisibility and
		// hides both buttons.
		int status = (int) getInt(tradeInfoResult.tradeInfo, "status", -2);

		setButtonVisibility(status);
	}

	private void setButtonVisibility(int status) {
		// Roles are found by comparing the stored customer's userName with the trade's sellerName
		// and buyerName.
		CustomerInfo ci = (CustomerInfo) WolddApplication.getInstance().getTag(
				"customer");

		// Status 0 gives the seller edit and close, and status 1 gives the buyer confirm, or gives
		// the seller confirm and cancel. Status 3 gives the buyer pay together with the
		// verification-code row, and status 2 or any other value hides both buttons. Cases with no
		// match leave the buttons as they were.
		if (status == 0) {
			if (ci.userName.equals(tradeInfoResult.tradeInfo.sellerName)) {
				edit.setVisibility(View.VISIBLE);
				close.setVisibility(View.VISIBLE);
				edit.setText("修改");
				close.setText("关闭");
			}
		} else if (status == 1) {
			if (ci.userName.equals(tradeInfoResult.tradeInfo.buyerName)) {
				edit.setVisibility(View.VISIBLE);
				close.setVisibility(View.GONE);
				edit.setText("买家确认");
			} else if (ci.userName.equals(tradeInfoResult.tradeInfo.sellerName)) {
				edit.setVisibility(View.VISIBLE);
				close.setVisibility(View.VISIBLE);
				edit.setText("卖家确认");
				close.setText("取消交易");
			}
		} else if (status == 2) {
			edit.setVisibility(View.GONE);
			close.setVisibility(View.GONE);
		} else if (status == 3) {
			if (ci.userName.equals(tradeInfoResult.tradeInfo.buyerName)) {
				edit.setVisibility(View.VISIBLE);
				close.setVisibility(View.GONE);
				edit.setText("交易支付");
				layout.findViewById(R.id.verfiCode)
						.setVisibility(View.VISIBLE);
			}
		} else {
			edit.setVisibility(View.GONE);
			close.setVisibility(View.GONE);
		}
	}

	@Override
	protected Object dataAddition(Object obj, String key) {
		Object value = null;
		// tamount shows the investment's "amount", and isConfert maps "isConfer" of "1" to yes and
		// anything else to no. Other keys use the base behaviour.
		if ("tamount".equals(key)) {
			value = getString(obj, "amount");
		} else if ("isConfert".equals(key)) {
			String val = getString(obj, "isConfer");
			value = "1".equals(val) ? "是" : "否";
		} else {
			value = super.dataAddition(obj, key);
		}
		return value;
	}

	@Override
	public void handleResponse(Request req, int code, final Object obj) {
		if (code == 0 && isSuccess(obj)) {
			if (req instanceof TradeInfoReq) {
				tradeInfoResult = (TradeInfoResult) parseResp((JSONObject) obj,
						TradeInfoResult.class);
				// Trade info is chained to a tender request for the linked investment's tenderId,
				// whose answer fills the repayment type.
				post(new TenderInfoReq(ZaiquanDetailFragment.this,
						getActivity(), tradeInfoResult.investInfo.tenderId));

				postOnUi(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			} else if (req instanceof TradeCloseReq) {
				showToast("交易已经关闭");
				// After a close, the id is derived from the stored tag again and the trade
				// reloaded, so status and buttons update.
				if (tradeTag != null) {
					tradeId = tradeTag instanceof String ? (String) tradeTag : getIntStr(tradeTag, "id").replace(".0", "");
					post(new TradeInfoReq(this, getActivity(), tradeId));
				}
			} else if (req instanceof TenderInfoReq) {
				postOnUi(new Runnable() {
					@Override
					public void run() {
						try {
							// Only the nested "tenderDto" object is used; if it is missing, the
							// exception is printed and the repayment type stays unfilled.
							JSONObject dat = ((JSONObject) obj)
									.getJSONObject("tenderDto");

							loadFromBean(
									new int[] { R.id.repaymentTypeText },
									dat);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} else if (req instanceof TradeConfirmReq) {
				showToast("交易确认成功");
				// Confirm, payment and cancel all show a toast and then return to
				// MyZaiquanFragment.
				postOnUi(new Runnable() {
					@Override
					public void run() {
						loadFragment(MyZaiquanFragment.class);		
					}
				});
			} else if (req instanceof TradePaymentReq) {
				showToast("交易支付成功");
				postOnUi(new Runnable() {
					@Override
					public void run() {
						loadFragment(MyZaiquanFragment.class);
					}
				});
			} else if (req instanceof TradeCancelReq) {
				showToast("交易取消成功");
				postOnUi(new Runnable() {
					@Override
					public void run() {
						loadFragment(MyZaiquanFragment.class);
					}
				});
			} else if (req instanceof TradePaymentCaptchaReq) {
				if(code==0&&isSuccess(obj)){
					showToast("短信发送成功");
					// After the code is sent, count is applied to the button that requested it.
					count((TextView)layout.findViewById(R.id.getVerifCode));
				}
			}
		}
		super.handleResponse(req, code, obj);
	}
}

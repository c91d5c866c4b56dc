/*
 * Shows one trade and lets the current user act on it, depending on their role and the trade's
 * status. initView reads the trade from the application tag "curr_trade" and posts TradeInfoReq.
 * handleResponse stores tradeInfo and investInfo, then on the UI thread initByState sets up the
 * buttons and loadFromBean fills the fields, chaining a TenderInfoReq for the repayment type.
 * onClick picks a request from the label that initByState gave each button, so the two methods
 * must agree on those texts. A successful cancel, payment, close or confirm moves on to
 * MyZaiquanFragment.
 */
package com.e9111.android.fragements;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.domain.TradeInfo;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TenderInfoReq;
import com.e9111.android.logic.TradeCancelReq;
import com.e9111.android.logic.TradeCloseReq;
import com.e9111.android.logic.TradeConfirmReq;
import com.e9111.android.logic.TradeInfoReq;
import com.e9111.android.logic.TradePaymentCaptchaReq;
import com.e9111.android.logic.TradePaymentReq;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeDetailFragment extends BaseFragment implements
		View.OnClickListener {
	private View sprator;
	private Button yijia;
	private Button buyNow;
	/**
	 * Parsed from the "tradeInfo" object of the TradeInfoReq response; it stays null until that
	 * response arrives.
	 */
	private TradeInfo tradeInfo;
	/**
	 * The raw "investInfo" object from the same response; it may be absent or lack an "id", and
	 * then its section is hidden.
	 */
	private JSONObject investInfo;
	/**
	 * The trade id sent with every trade request; initView sets it from the "curr_trade" tag.
	 */
	private String tradeId;
	private View verfiCode;
	private Object tradeTag;

	@Override
	public int getLayoutRes() {
		return R.layout.trade_detail_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.right_btn).setOnClickListener(this);
		layout.findViewById(R.id.getVerifCode).setOnClickListener(this);
		layout.findViewById(R.id.tradeDetail).setOnClickListener(this);
		yijia = (Button) layout.findViewById(R.id.yijia);
		yijia.setOnClickListener(this);
		buyNow = (Button) layout.findViewById(R.id.buyNow);
		buyNow.setOnClickListener(this);
		verfiCode = layout.findViewById(R.id.verfiCode);
		sprator = layout.findViewById(R.id.sprator);
		link(R.id.agreen, "Risk_Warning_Agreement");
		tradeTag = WolddApplication.getInstance().getTag("curr_trade");
		if (tradeTag != null) {
			if (tradeTag instanceof String) {
				tradeId = (String) tradeTag;
			} else {
				// For a tag that is not a String, its "id" is read and ".0" is removed, so a
				// numeric id shown as "123.0" becomes "123".
				tradeId = getString(tradeTag, "id").replace(".0", "");
			}
			// Posted only when the tag exists; without it no trade loads and initByState never
			// runs.
			post(new TradeInfoReq(this, getActivity(), tradeId));
		}

		super.initView(layout);
	}

	/**
	 * Sets button visibility, labels and enabled state for one of three roles: buyer (userName
	 * equals buyerName), seller (equals sellerName) or anyone else. It must run after tradeInfo is
	 * set and a "customer" tag is stored. onClick matches the labels written here, such as "关闭",
	 * "卖家确认", "取消" and "交易支付", to choose which request to send.
	 */
	private void initByState() {
		CustomerInfo customerInfo = (CustomerInfo) WolddApplication
				.getInstance().getTag("customer");
		if (customerInfo.userName.equals(tradeInfo.buyerName)) {
			if (tradeInfo.status == 0) {
				// yijia is offered only when isConfer is non-zero.
				yijia.setVisibility(tradeInfo.isConfer == 0 ? View.GONE
						: View.VISIBLE);
				buyNow.setVisibility(View.VISIBLE);
				verfiCode.setVisibility(View.VISIBLE);
			} else if (tradeInfo.status == 3) {
				yijia.setVisibility(View.GONE);
				buyNow.setText("交易支付");
				buyNow.setVisibility(View.VISIBLE);
				verfiCode.setVisibility(View.VISIBLE);
			} else {
				yijia.setVisibility(View.GONE);
				buyNow.setVisibility(View.VISIBLE);
				verfiCode.setVisibility(View.GONE);
				// For a buyer, any status other than 0 or 3 turns buyNow into a disabled button,
				// dimmed to 0.6 alpha, that shows statusText.
				buyNow.setEnabled(false);
				buyNow.setAlpha(0.6f);
				buyNow.setText(tradeInfo.statusText);
			}

		} else if (customerInfo.userName.equals(tradeInfo.sellerName)) {
			if (tradeInfo.status == 0) {
				buyNow.setVisibility(View.VISIBLE);
				buyNow.setText("关闭");
				yijia.setVisibility(View.GONE);
				verfiCode.setVisibility(View.GONE);
			} else if (tradeInfo.status == 1) {
				buyNow.setVisibility(View.VISIBLE);
				buyNow.setText("卖家确认");
				yijia.setVisibility(View.VISIBLE);
				yijia.setText("取消");
				verfiCode.setVisibility(View.GONE);
			} else {
				buyNow.setVisibility(View.VISIBLE);
				buyNow.setEnabled(false);
				buyNow.setAlpha(0.6f);
				buyNow.setText(tradeInfo.statusText);
				yijia.setVisibility(View.GONE);
				verfiCode.setVisibility(View.GONE);
			}
		} else {
			if (tradeInfo.status == 0) {
				buyNow.setVisibility(View.VISIBLE);
				verfiCode.setVisibility(View.VISIBLE);
				yijia.setVisibility(tradeInfo.isConfer == 0 ? View.GONE
						: View.VISIBLE);
			} else {
				buyNow.setVisibility(View.VISIBLE);
				buyNow.setEnabled(false);
				buyNow.setAlpha(0.6f);
				buyNow.setText(tradeInfo.statusText);
				yijia.setVisibility(View.GONE);
				verfiCode.setVisibility(View.GONE);
			}
		}
		// The separator shows only when both buttons are visible, e.g. for a buyer at status 0
		// with isConfer 1.
		if (buyNow.getVisibility() == View.VISIBLE
				&& yijia.getVisibility() == View.VISIBLE) {
			sprator.setVisibility(View.VISIBLE);
		} else {
			sprator.setVisibility(View.GONE);
		}
	}

	/**
	 * Each clickable view is handled by its id. The two buttons then dispatch on their current
	 * label, not on role or status.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.getVerifCode) {
			// Reads amount from the loaded trade, as the tag may be a bare id string; the code row
			// shows only once the trade is loaded.
			String amount = getIntStr(tradeInfo, "amount");
			post(new TradePaymentCaptchaReq(this, getActivity(), tradeId,
					amount));
		}
		if (v.getId() == R.id.yijia) {
			String txt = ((Button) v).getText().toString();
			// Only a seller at status 1 sees this label. Any other visible yijia opens
			// TantanFragment, passing the investor's fullUserName as "uid" and the trade id as
			// "subject".
			if ("取消".equals(txt)) {
				post(new TradeCancelReq(this, getActivity(), tradeInfo.id));
			} else {
				String uname = getString(investInfo, "fullUserName");
				WolddApplication.getInstance().setTag("uid", uname);
				WolddApplication.getInstance().setTag("subject", tradeId);
				loadFragment(TantanFragment.class);
			}
		}
		if (v.getId() == R.id.buyNow) {
			String txt = ((Button) v).getText().toString();
			if ("关闭".equals(txt)) {
				post(new TradeCloseReq(this, getActivity(), tradeId));
			} else if ("卖家确认".equals(txt)) {
				post(new TradeConfirmReq(this, getActivity(), tradeId));
			} else {
				// This fallback covers the buyer and other-user cases. Payment needs the agreen
				// box ticked and a non-empty captcha, and nothing is posted if loadValueFromView
				// returns false.
				CheckBox cb = (CheckBox) layout.findViewById(R.id.agreen);
				if (cb.isChecked()) {
					TradePaymentReq tp = new TradePaymentReq(this,
							getActivity());
					if (tp.loadValueFromView(new int[] { R.id.captcha })) {
						if (TextUtils.isEmpty(tp.getParameters("captcha"))) {
							showToast("请输入短信验证码");
							return;
						}
						tp.setParameter("tradeId", tradeId);
						post(tp);
					}
				} else {
					showToast("请选择同意服务协议");
				}
			}
		}
		if (v.getId() == R.id.tradeDetail) {
			// Opens the investment detail for this trade's tenderId, passed through the
			// "curr_investment" tag.
			WolddApplication.getInstance().setTag("curr_investment",
					getString(investInfo, "tenderId"));
			loadFragment(InvestmentDetailFragment.class);
		}
	}

	/**
	 * Supplies derived values for view keys that are not read straight from the data. For example,
	 * amount 1000 and actualAmount 950 give "sy" 50.0, and rate 8.5 gives "rates" "8.50%". Missing
	 * numbers default to 0, and other keys go to the base class.
	 */
	@Override
	protected Object dataAddition(Object obj, String key) {
		Object result;
		if ("protocalName".equals(key)) {
			result = getString(obj, "title");
		} else if ("sy".equals(key)) {
			double actualAmount = getDouble(obj, "actualAmount", 0);
			double amount = getDouble(obj, "amount", 0);
			result = amount - actualAmount;
		} else if ("tamount".equals(key)) {
			result = getString(obj, "amount");
		} else if ("rates".equals(key)) {
			double rate = getDouble(obj, "rate", 0);
			DecimalFormat df = new DecimalFormat("#0.00");
			result = df.format(rate) + "%";
		} else {
			result = super.dataAddition(obj, key);
		}
		return result;
	}

	/**
	 * Dispatches on the request type, and each branch acts only when code is 0 and isSuccess
	 * holds. Every path except a failed TradeInfoReq parse ends in super.handleResponse.
	 */
	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if (req instanceof TradeInfoReq) {
			if (code == 0 && isSuccess(obj)) {
				try {
					tradeInfo = (TradeInfo) parseResp(
							((JSONObject) obj).getJSONObject("tradeInfo"),
							TradeInfo.class);
					investInfo = ((JSONObject) obj).getJSONObject("investInfo");
				} catch (JSONException e) {
					e.printStackTrace();
					// On a parse failure it returns here, so super.handleResponse is skipped and
					// the screen is not filled.
					return;
				}
				postOnUi(new Runnable() {
					@Override
					public void run() {
						initByState();
						int[] ids = { R.id.title, R.id.statusText,
								R.id.expireTime, R.id.receiveDays,
								R.id.tradeAmount, R.id.expirationIncome,
								R.id.amount };
						loadFromBean(ids, tradeInfo);
						// When investInfo is missing or its "id" is null, the investment section
						// is hidden and the tender lookup is skipped.
						if (investInfo == null || investInfo.isNull("id")) {
							layout.findViewById(R.id.investInfo).setVisibility(
									View.GONE);
						} else {
							layout.findViewById(R.id.investInfo).setVisibility(
									View.VISIBLE);
							int[] ids1 = { R.id.userName, R.id.createTime,
									R.id.tamount, R.id.period, R.id.rates };
							loadFromBean(ids1, investInfo);
							try {
								// The tender request is chained only after investInfo loads, with
								// ".0" stripped from its tenderId just as for the trade id.
								post(new TenderInfoReq(TradeDetailFragment.this,
										getActivity(), investInfo
												.getString("tenderId").replace(
														".0", "")));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		} else if (req instanceof TradePaymentCaptchaReq) {
			if (code == 0 && isSuccess(obj)) {
				showToast("短信发送成功");
				// Once the SMS is sent, the code button is passed to count.
				count((TextView) layout.findViewById(R.id.getVerifCode));
			}
		} else if (req instanceof TenderInfoReq) {
			if (code == 0 && isSuccess(obj)) {
				try {
					final JSONObject tenderDto = ((JSONObject) obj)
							.getJSONObject("tenderDto");
					postOnUi(new Runnable() {
						@Override
						public void run() {
							int[] ids = { R.id.repaymentTypeText };
							loadFromBean(ids, tenderDto);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					// On a parse failure the exception replaces obj before obj reaches
					// super.handleResponse.
					obj = e;
				}
			}
		} else if (req instanceof TradeCancelReq) {
			if (code == 0 && isSuccess(obj)) {
				showToast("交易取消成功");
				// Each successful action leaves this screen for MyZaiquanFragment on the UI
				// thread.
				postOnUi(new Runnable() {
					@Override
					public void run() {
						loadFragment(MyZaiquanFragment.class);
					}
				});
			}
		}

		else if (req instanceof TradePaymentReq) {
			if (code == 0 && isSuccess(obj)) {
				showToast("交易支付成功");
				postOnUi(new Runnable() {
					@Override
					public void run() {
						loadFragment(MyZaiquanFragment.class);
					}
				});
			}
		}

		else if (req instanceof TradeCloseReq) {
			if (code == 0 && isSuccess(obj)) {
				showToast("交易关闭成功");
				postOnUi(new Runnable() {
					@Override
					public void run() {
						loadFragment(MyZaiquanFragment.class);
					}
				});
			}
		}

		else if (req instanceof TradeConfirmReq) {
			if (code == 0 && isSuccess(obj)) {
				showToast("卖家确认成功");
				postOnUi(new Runnable() {
					@Override
					public void run() {
						loadFragment(MyZaiquanFragment.class);
					}
				});
			}
		}

		super.handleResponse(req, code, obj);
	}
}

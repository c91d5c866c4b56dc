/*
 * Form to publish a new trade or edit an existing one, chosen by the application tag
 * "curr_zaiquan_info": when the tag is set, the form is filled from it and the request carries its
 * id as tradeId. Money is held in hundredths, shown in whole units and multiplied back on submit.
 * On every resume, MyInvestListReq fills the investment selector with rows whose status is 2. A
 * captcha request must succeed before the save request carries a code. A successful save shows a
 * toast and goes back.
 */
package com.e9111.android.fragements;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.logic.MyInvestListReq;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TradeSaveCaptchaReq;
import com.e9111.android.logic.TradeSaveReq;
import com.e9111.android.util.Utils;
import com.e9111.android.view.EditInputView;
import com.e9111.android.view.FieldSelectView;

import java.util.Arrays;

import org.json.JSONObject;

public class PublishTradeFragment extends BaseFragment implements
		View.OnClickListener {

	@Override
	public int getLayoutRes() {
		return R.layout.publishtrade_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		super.initView(layout);
		layout.findViewById(R.id.publish).setOnClickListener(this);
		layout.findViewById(R.id.getVerifCode).setOnClickListener(this);

		((EditInputView) layout.findViewById(R.id.expireTime))
				.setReadOnly(true, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Utils.showDatePickerDialog(getActivity(),
								new DatePickerDialog.OnDateSetListener() {

									@Override
									public void onDateSet(DatePicker dp,
											int year, int month, int day) {
										// DatePicker months start at 0, so 1 is added, and month
										// and day are zero-padded: month 0 and day 5 become "01"
										// and "05" in a year-MM-dd string.
										String date = year
												+ "-"
												+ ((month+1) > 9 ? String
														.valueOf(month+1)
														: "0" + (month+1))
												+ "-"
												+ (day > 9 ? String.valueOf(day)
														: "0" + day);
										((EditInputView) layout
												.findViewById(R.id.expireTime))
												.setReadOnly(true, date);

									}
								});
					}
				});
	}

	/**
	 * null means a new trade. It is read again on each resume.
	 */
	Object editedTrade;

	@Override
	public void onResume() {
		editedTrade = WolddApplication.getInstance().getTag("curr_zaiquan_info");

		if (editedTrade != null) {
			((Button) layout.findViewById(R.id.publish)).setText("修改");
			((TextView) layout.findViewById(R.id.titleStr)).setText("修改交易");
			loadFromBean(new int[] { R.id.title, R.id.investId, R.id.comments,
					R.id.expireTime, R.id.isConfer }, editedTrade);
			// Stored amounts are in hundredths and are cut to whole units for the form: 150050
			// shows as "1500".
			long amount = (long)getDouble(editedTrade,"amount",0);
			long tradeAmount = (long)getDouble(editedTrade,"tradeAmount",0);
			loadFromBean(new int[] { R.id.amount},amount/100L+"");
			loadFromBean(new int[] { R.id.tradeAmount},tradeAmount/100L+"");
		}

		// Fetched again on every resume. handleResponse then uses it to fill the investment
		// selector.
		post(new MyInvestListReq(this, getActivity(), 2));
		super.onResume();
	}

	@Override
	public void handleResponse(final Request req, final int reqCode,
			Object response) {
		// Requests are told apart by their class, and each one handles only its own success case.
		if (req instanceof TradeSaveReq) {
			if (reqCode != 0 || !isSuccess(response)) {

			} else {
				showToast("交易发布成功");
				postOnUi(new Runnable() {
					public void run() {
						onBack();
					}
				});
			}
		} else if (req instanceof TradeSaveCaptchaReq) {
			if (reqCode != 0 || !isSuccess(response)) {

			} else {
				showToast("短信发送成功");
				count((TextView) layout.findViewById(R.id.getVerifCode));
			}
		} else if (req instanceof MyInvestListReq) {
			if (reqCode == 0 && isSuccess(response)) {
				CollectionResult rs = (CollectionResult) parseResp(
						(JSONObject) response, CollectionResult.class);
				// Both arrays are sized to all rows, but only the first j slots are filled.
				if (rs.rows != null && rs.rows.size() > 0) {
					final String[] options = new String[rs.rows.size()];
					final String[] value = new String[rs.rows.size()];
					int j = 0;
					for (int i = 0; i < rs.rows.size(); i++) {
						if ((int) getInt(rs.rows.get(i), "status", -1) == 2) {
							options[j] = getString(rs.rows.get(i), "tenderTitle");
							options[j]+="-"+getMoneyStr(rs.rows.get(i), "amount");
							options[j]+="-"+getPercentStr(rs.rows.get(i), "rate");
							// Ids may arrive as float text, and removing ".0" turns "37.0" into
							// "37" so the id matches the form value.
							value[j]  = getString(rs.rows.get(i), "id").replace(".0", "");
							j++;
						}

					}

					// The selector is left untouched when no row had status 2, and gets only the
					// filled slots otherwise.
					if (j > 0) {
						final String[] filledOptions = Arrays.copyOf(options, j), filledValues = Arrays.copyOf(value, j);
						postOnUi(new Runnable() {
							public void run() {
								FieldSelectView fs = (FieldSelectView) layout
										.findViewById(R.id.investId);
								fs.setOptionsAndValues(filledOptions,filledValues);
								// In edit mode the edited trade's investment is selected by its id.
								if (editedTrade != null) {
									fs.setSelection(Arrays.asList(filledValues).indexOf(getString(editedTrade, "investId")));
								}
							}
						});
					}
				}
			}
		}
		super.handleResponse(req, reqCode, response);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.publish) {
			TradeSaveReq ta = new TradeSaveReq(this, getActivity());
			if(editedTrade!=null){
				// tradeId is set only when editing, and is the edited trade's id without ".0".
				ta.setParameter("tradeId", getString(editedTrade,"id").replace(".0", ""));
			}
			// Nothing is posted when the form values fail loadValueFromView.
			if (ta.loadValueFromView(new int[] { R.id.title, R.id.investId,
					R.id.amount, R.id.tradeAmount, R.id.expireTime,
					R.id.isConfer, R.id.comments, R.id.captcha })) {
				// Converts whole units back to hundredths; an amount that is not a whole number is
				// refused.
				try {
					// Turns whole units into hundredths: "1500" is sent as "150000".
					ta.setParameter("tradeAmount", Long.parseLong(ta.getParameters("tradeAmount"))*100L+"");
					ta.setParameter("amount", Long.parseLong(ta.getParameters("amount"))*100L+"");
				} catch (NumberFormatException e) {
					showToast("请输入整数金额");
					return;
				}
				post(ta);
			}

		} else if (view.getId() == R.id.getVerifCode) {
			TradeSaveCaptchaReq tc = new TradeSaveCaptchaReq(this,
					getActivity());
			post(tc);
		}
	}

}

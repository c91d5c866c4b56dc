/*
 * Lets the user apply for a trade. initView posts TradeInfoReq for the id in the "curr_trade" tag,
 * and its response fills the investment and trade fields and then triggers TradeCalculateReq,
 * whose response fills expectIncome. The confirm button posts TradeApplyReq once the agreement box
 * is ticked and the trade info has loaded. A successful apply returns to the previous screen.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.widget.CheckBox;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.TradeInfoResult;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TradeApplyReq;
import com.e9111.android.logic.TradeCalculateReq;
import com.e9111.android.logic.TradeInfoReq;
import com.e9111.android.view.EditInputView;

import org.json.JSONObject;

public class TradeNowFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Parsed on the UI thread from the TradeInfoReq response; onClick reads its tradeAmount.
	 */
	TradeInfoResult tradeInfoResult;

	@Override
	public int getLayoutRes() {
		return R.layout.tradenow_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.confirm).setOnClickListener(this);
		((EditInputView)layout.findViewById(R.id.expectIncome)).setReadOnly(true, "");
		((EditInputView)layout.findViewById(R.id.receiveTime)).setReadOnly(true, "");
		((EditInputView)layout.findViewById(R.id.ttradeAmount)).setReadOnly(true, "");
		link(R.id.agreen,"Risk_Warning_Agreement");
		// The tag is cast to String, so this screen expects the plain id form and does not handle
		// an object tag.
		String tradeId = (String) WolddApplication.getInstance().getTag("curr_trade");
		post(new TradeInfoReq(this, getActivity(), tradeId));
		
		super.initView(layout);
	}
	
	@Override
	protected Object dataAddition(Object obj, String key) {
		// titleStr and ttradeAmount are extra view keys taken from title and tradeAmount, which
		// lets tradeAmount fill two views.
		if("titleStr".equals(key)){
			return getString(obj, "title");
		}else if("ttradeAmount".equals(key)){
			return getTypedString(obj,"tradeAmount");
		}else{
			return super.dataAddition(obj, key);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.confirm){
			CheckBox cb = (CheckBox) layout.findViewById(R.id.agreen);
			if(cb.isChecked()){
				String tradeId = (String) WolddApplication.getInstance().getTag("curr_trade");
				TradeApplyReq ta = new TradeApplyReq(this, getActivity(), tradeId);
				// Waits for the trade info response; before it tradeInfoResult is null and a tap
				// does nothing.
				if(tradeInfoResult != null && ta.loadValueFromView(new int[] {
						R.id.tamount
				})){
					// The amount entered is multiplied by 100, e.g. 12 becomes "1200"; an amount
					// that is not a whole number is refused.
					try {
						ta.setParameter("amount", Long.parseLong(ta.getParameters("tamount")) * 100 + "");
					} catch (NumberFormatException e) {
						showToast("请输入整数金额");
						return;
					}
					// tradeAmount comes from the loaded trade, not from the form, and tamount is
					// removed so that only amount is sent.
					ta.setParameter("tradeAmount", tradeInfoResult.tradeInfo.tradeAmount + "");
					ta.removeParameter("tamount");
					post(ta);
				}
			}else{
				showToast("请先选择同意服务协议");
			}
		}
	}
	
	@Override
	public void handleResponse(Request req, int code, final Object obj) {
		if(code == 0 && isSuccess(obj)){
			if(req instanceof TradeInfoReq){
				postOnUi(new Runnable() {
					@Override
					public void run() {
						tradeInfoResult = (TradeInfoResult) parseResp((JSONObject) obj, TradeInfoResult.class);
						loadFromBean(new int[]{R.id.period,R.id.rate, R.id.amount}, tradeInfoResult.investInfo);
						loadFromBean(new int[]{R.id.titleStr,R.id.tradeAmount,R.id.receiveTime,R.id.ttradeAmount},tradeInfoResult.tradeInfo);
						// The income calculation waits for the trade so it can use the trade's id
						// and tradeAmount.
						post(new TradeCalculateReq(TradeNowFragment.this, getActivity(), tradeInfoResult.tradeInfo.id , tradeInfoResult.tradeInfo.tradeAmount));
					}
				});
			}else if(req instanceof TradeApplyReq){
				showToast("交易申请成功");
				// Stores the apply request's tradeId parameter under "curr_trade" before leaving
				// with onBack.
				WolddApplication.getInstance().setTag("curr_trade", ((TradeApplyReq) req).getParameters("tradeId"));
				postOnUi(new Runnable() {
					@Override
					public void run() {
						onBack();
					}
				});
			} else if(req instanceof TradeCalculateReq){
				postOnUi(new Runnable() {
					@Override
					public void run() {
						loadFromBean(new int[]{R.id.expectIncome},obj);
					}
				});
			}
		}
		super.handleResponse(req, code, obj);
	}
}

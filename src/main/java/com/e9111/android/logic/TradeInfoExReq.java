/*
 * Fetches one trade and handles its own reply. On a successful reply it parses a TradeInfoResult,
 * stores it in the caller's cache under the trade id, and shows the trade title in the given
 * TextView.
 */
package com.e9111.android.logic;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.e9111.android.domain.TradeInfoResult;
import com.e9111.android.fragements.BaseFragment;
import com.e9111.android.util.DialogUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class TradeInfoExReq extends BaseYijiRequest implements IResponseHandler {
	private TextView showView;
	private View container;
	private HashMap<String, TradeInfoResult> cache;

	public TradeInfoExReq(Context ctx,String tradeId, TextView showView, View container,HashMap<String,TradeInfoResult> cache) {
		super(null, ctx);
		service = "tradeInfo";
		setParameter("id", tradeId);
		this.showView = showView;
		this.container = container;
		// The request is its own handler, so run sends the reply back into handleResponse.
		this.respHandler = this;
		this.cache=cache;
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		// The progress dialog is dismissed on every reply, whether it succeeded or failed.
		DialogUtils.dismissProgressDialog();
		if (code == 0 && BaseFragment.isSuccess(obj)) {
			final TradeInfoResult result = (TradeInfoResult) BaseFragment.parseResp(
					(JSONObject) obj, TradeInfoResult.class);
			cache.put(result.tradeInfo.id, result);
			// The text update is posted to the view, so it runs on the UI thread whichever thread
			// delivered the reply.
			showView.post(new Runnable() {
				@Override
				public void run() {
					showView.setText(result.tradeInfo.title);
					showView.invalidate();
				}
			});
		}
	}
}

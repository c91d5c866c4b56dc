/*
 * Shows the bound bank card's details. The list request is posted from getLayoutRes, and a good
 * reply fills the user name, real name, card number, bindId and bank name views from the first row
 * only, on the UI thread.
 */
package com.e9111.android.fragements;

import com.e9111.android.R;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.logic.BankcardBindListReq;
import com.e9111.android.logic.Request;

import org.json.JSONObject;

public class BankcardInfoFragment extends BaseFragment {

	CollectionResult cr;
	
	@Override
	public int getLayoutRes() {
		post(new BankcardBindListReq(this, getActivity()));
		return R.layout.bindcardinfo_frag_layout;
	}
	
	@Override
	public void handleResponse(Request req, int code, Object obj) {
		// Replies that are not a JSONObject skip parsing but still reach the base class.
		if(obj instanceof JSONObject) {
			if(isSuccess(obj)) {
				if(req instanceof BankcardBindListReq) {
					cr = (CollectionResult) parseResp((JSONObject)obj, CollectionResult.class);
					
					if(cr!=null && cr.rows.size()>0) {
						final Object first = cr.rows.get(0);
						
						postOnUi(new Runnable() {
							@Override
							public void run() {
								loadFromBean(new int[]{R.id.userName, R.id.realName, R.id.bankCardNo, R.id.bindId, R.id.bankName}, first);
							}
						});
					}
				}
			}
		}
		super.handleResponse(req, code, obj);
	}

}

/*
 * Shows one content item, its title and body, fetched with ContentGetReq. The item comes from
 * application tags: "curr_content_code" gives an id, otherwise "curr_content_type" gives a content
 * type, and the tag used is removed. The response is parsed into ContentInfo and bound to the
 * titleStr and content views on the UI thread.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.ContentInfo;
import com.e9111.android.logic.ContentGetReq;
import com.e9111.android.logic.Request;

import org.json.JSONObject;

public class ContentFragment extends BaseFragment{
	private ContentInfo contentInfo;

	@Override
	public int getLayoutRes() {
		return R.layout.content_frag_layout;
	}
	
	@Override
	protected void initView(View layout) {
		ContentGetReq contentGetReq = new ContentGetReq(this, getActivity());
		String aid = (String) WolddApplication.getInstance().getTag("curr_content_code");
		String ct = (String) WolddApplication.getInstance().getTag("curr_content_type");
		if(aid!=null){
			// Removes ".0" from the id text, e.g. "12.0" is sent as "12".
			contentGetReq.setParameter("id", aid.replace(".0", ""));
			WolddApplication.getInstance().removeTag("curr_content_code");
		}else if(ct!=null){
			contentGetReq.setParameter("contentInfoType", ct);
			WolddApplication.getInstance().removeTag("curr_content_type");
		}		
		post(contentGetReq);
		
		// ct is read before the branch, so this check uses the type tag even when an id was used;
		// the WebView settings apply to every type except "Service_Agreement".
		if(!"Service_Agreement".equals(ct)){
			WebView web = (WebView)layout.findViewById(R.id.content);
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setSupportZoom(true);
			web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			web.getSettings().setLoadWithOverviewMode(true);
		}
		super.initView(layout);
	}
	
	public void refresh() {
		loadFromBean(new int[] { R.id.titleStr, R.id.content },contentInfo);
	}
	
	@Override
	protected Object dataAddition(Object obj, String key) {
		if("titleStr".equals(key)){
			return getString(obj, "title");
		}
		return super.dataAddition(obj, key);
	}
	
	@Override
	public boolean onBack() {
		WebView webView = (WebView) layout.findViewById(R.id.content);
		// Stops any page still loading in the content WebView before the normal back handling.
		webView.stopLoading();
		return super.onBack();
	}

	@Override
	public void handleResponse(Request request, int code, Object result) {
		if (code == 0 && isSuccess(result)) {
			 contentInfo = (ContentInfo) parseResp((JSONObject) result, ContentInfo.class);
			 postOnUi(new Runnable() {
				public void run() {
					refresh();
				};
			});
		}
		super.handleResponse(request, code, result);
	}
}

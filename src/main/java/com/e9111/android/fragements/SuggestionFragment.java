/*
 * Sends a user suggestion: a click on submit reads the title and content fields into a feedback
 * request, refuses to post while either is empty, and after a successful reply shows a toast and
 * leaves the screen.
 */
package com.e9111.android.fragements;

import android.text.TextUtils;
import android.view.View;

import com.e9111.android.R;
import com.e9111.android.logic.FeedbackApplyReq;
import com.e9111.android.logic.Request;

public class SuggestionFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public int getLayoutRes() {
		return R.layout.suggestion_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.submit).setOnClickListener(this);
		
		super.initView(layout);
	}

	@Override
	public void onClick(View view) {
		FeedbackApplyReq fr = new FeedbackApplyReq(this, getActivity(),"suggest");
		// Nothing is posted when loadValueFromView returns false; the title is checked before the
		// content, so each click shows at most one prompt.
		if (fr.loadValueFromView(new int[]{R.id.title,R.id.content})){
			if (TextUtils.isEmpty(fr.getParameters("title"))){
				showToast("请填写标题");
			}else if (TextUtils.isEmpty(fr.getParameters("content"))){
				showToast("请填写内容");
			}else{
				post(fr);
				
			}
		}
	}
	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if (code==0&&isSuccess(obj)){
			showToast("提交成功");
			postOnUi(new Runnable(){

				@Override
				public void run() {
					SuggestionFragment.this.onBack();
				}
				
			});
		}
		super.handleResponse(req, code, obj);
	}
}

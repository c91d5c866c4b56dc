/*
 * Shows one system message taken from the application tag store, and on every resume marks it read
 * if needed and requests its details.
 */
package com.e9111.android.fragements;

import android.view.View;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.activity.Main;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.OfflineMessage;
import com.e9111.android.logic.SystemMessageInfoReq;
import com.e9111.android.util.Utils;

public class SystemMessageFragment extends BaseFragment {
	private OfflineMessage content;
	@Override
	public int getLayoutRes() {
		return R.layout.systemmsg_frag_layout;
	}
	

	@Override
	public void onResume() {
		// Only while the message is still unread does a resume mark it read, lower the unread
		// count for its owner and subject by one and refresh the total on the main screen; content
		// must already have been set by initView.
		if (!Utils.isReaded(content.getId())){
			Utils.markReadFlag(content.getId(), true);
			Utils.count(content.getOwner(), content.getSubject(), -1);
			Main.getInstance().updateMsgCount(Utils.getMsgTotal());
		}
		post(new SystemMessageInfoReq(this,getActivity(),content.getId()));
		super.onResume();
	}


	@Override
	protected void initView(View layout) {
		super.initView(layout);
		content = (OfflineMessage) WolddApplication.getInstance().getTag("curr_syscontent");
		TextView title = (TextView) layout.findViewById(R.id.titleStr);
		title.setText(content.getSubject());
		TextView ct = (TextView) layout.findViewById(R.id.body);
		ct.setText(content.getBody());
	}

}

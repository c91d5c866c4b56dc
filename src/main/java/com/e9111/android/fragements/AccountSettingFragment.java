/*
 * Shows the account settings menu with the real-name and bank-card status, and sends each tap to
 * the matching screen. The labels are set in onResume from the CustomerInfo that
 * AccountInfoFragment last stored under the "customer" tag, so that tag must be set before this
 * fragment resumes.
 */
package com.e9111.android.fragements;

import android.view.View;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.view.RightSelectView;

public class AccountSettingFragment extends BaseFragment implements View.OnClickListener {

	CustomerInfo ci;
	
	@Override
	public int getLayoutRes() {
		return R.layout.account_setting_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.shiming).setOnClickListener(this);
		layout.findViewById(R.id.modifyPwd).setOnClickListener(this);
		layout.findViewById(R.id.bindCard).setOnClickListener(this);
		super.initView(layout);
	}

	@Override
	public void onResume() {
		// Uses the cached copy only; nothing is requested from the server here.
		ci = (CustomerInfo)WolddApplication.getInstance().getTag("customer");
		
		String statusTxt = "";
        // A value outside 0 to 3 leaves the label empty.
        switch(ci.realNameAuth) {
            case 0:
            	statusTxt = "未认证";
            	break;
            case 1:
            	statusTxt = "审核中";
            	break;
            case 2:
            	statusTxt = "已认证";
            	break;
            case 3:
            	statusTxt = "认证驳回";
            	break;
        }
		((RightSelectView) layout.findViewById(R.id.shiming)).setBody2Text(statusTxt);
		((RightSelectView) layout.findViewById(R.id.bindCard)).setBody2Text(ci.bindCard==1?"已绑定":"未绑定");
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.shiming) {
			// Any started verification (1 pending, 2 done, 3 rejected) opens the info screen; only
			// 0 opens the form.
			if(ci.realNameAuth==1 || ci.realNameAuth==2 || ci.realNameAuth==3) {
				loadFragment(ShimingInfoFragment.class);
			}else
				loadFragment(ShimingFragment.class);
		}else if(v.getId()==R.id.bindCard) {
			// Status 3 counts as unverified here, so binding needs 1 or 2; bindCard 1 opens the
			// card details, and any other value starts the bind flow.
			if(ci.realNameAuth==0 || ci.realNameAuth==3) {
				showToast("你还未实名，请先实名");
				loadFragment(ShimingFragment.class);
			}else if(ci.bindCard==1)
				loadFragment(BankcardInfoFragment.class);
			else
				loadFragment(BankcardBindListFragment.class);
		}else if(v.getId()==R.id.modifyPwd) {
			loadFragment(ChangePwdFragment.class);
		}
	}
}

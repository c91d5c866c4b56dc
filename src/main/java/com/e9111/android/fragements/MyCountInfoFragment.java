/*
 * Shows the account figures: on each resume it reads the "customer" application tag and fills the
 * balance, freeze and available views from it.
 */
package com.e9111.android.fragements;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;

public class MyCountInfoFragment extends BaseFragment{

	@Override
	public int getLayoutRes() {
		return R.layout.myacountinfo_frag_layout;
	}

	@Override
	public void onResume() {
		Object user = WolddApplication.getInstance().getTag("customer");
		this.loadFromBean(new int[]{R.id.balance,R.id.freeze,R.id.available}, user);
		super.onResume();
	}
}

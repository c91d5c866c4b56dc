/*
 * A hub screen with three tappable entries, p2ptz, jflc and tradeHall. Each one opens its own
 * fragment through loadFragment: InvestmentFragment, JfLicaiFragment and TradingHallFragment in
 * that order. The click listeners are set before super.initView runs.
 */
package com.e9111.android.fragements;

import android.view.View;

import com.e9111.android.R;

public class TourongziFragment extends BaseFragment implements View.OnClickListener{
	@Override
	public int getLayoutRes() {
		return R.layout.tourouzi_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.p2ptz).setOnClickListener(this);
		layout.findViewById(R.id.jflc).setOnClickListener(this);
		layout.findViewById(R.id.tradeHall).setOnClickListener(this);
		super.initView(layout);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.p2ptz:
			loadFragment(InvestmentFragment.class);
			break;
		case R.id.jflc:
			loadFragment(JfLicaiFragment.class);
			break;
		case R.id.tradeHall:
			loadFragment(TradingHallFragment.class);
			break;
		}
	}

	
}

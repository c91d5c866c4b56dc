/*
 * Fragment that only inflates empty_frag_layout and adds no behaviour of its own.
 */
package com.e9111.android.fragements;

import com.e9111.android.R;

public class EmptyFragment extends BaseFragment {
	@Override
	public int getLayoutRes() {
		return R.layout.empty_frag_layout;
	}
}

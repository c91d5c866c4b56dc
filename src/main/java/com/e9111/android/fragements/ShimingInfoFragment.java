/*
 * Shows the stored identity verification record. Each onResume sends CertifyInfoReq, and the reply
 * fills the listed views through loadFromBean on the UI thread, showing a failure panel when
 * status is 0 or 3. The submit button opens ShimingFragment so the form can be filled in again.
 */
package com.e9111.android.fragements;

import android.view.View;

import com.e9111.android.R;
import com.e9111.android.logic.CertifyInfoReq;
import com.e9111.android.logic.Request;

public class ShimingInfoFragment extends BaseFragment implements
		android.view.View.OnClickListener {

	@Override
	public int getLayoutRes() {
		return R.layout.shiminginfo_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.submit).setOnClickListener(this);
		super.initView(layout);
	}

	@Override
	public void onResume() {
		post(new CertifyInfoReq(this, getActivity()));
		super.onResume();
	}

	@Override
	protected Object dataAddition(Object obj, String key) {
		// cardValidity2 is not a field of the reply; it is derived from cardValidity. The "0" that
		// ShimingFragment sends for permanent validity is shown as 永久有效.
		if ("cardValidity2".equals(key)) {
			String value = (String) getObject(obj, "cardValidity");
			return value.equals("0") ? "永久有效" : value;
		} else {
			return super.dataAddition(obj, key);
		}
	}
	
	@Override
	public void handleResponse(Request req, int code, final Object obj) {
		if (code == 0 && isSuccess(obj)) {
			if (req instanceof CertifyInfoReq) {
				postOnUi(new Runnable() {

					@Override
					public void run() {
						// A missing status defaults to -1, which hides the failure panel.
						int status = (int) getInt(obj, "status", -1);
						if (status == 0 || status == 3) {
							layout.findViewById(R.id.failPanel).setVisibility(
									View.VISIBLE);
						} else {
							layout.findViewById(R.id.failPanel).setVisibility(
									View.GONE);
						}
						loadFromBean(
								new int[] { R.id.userName, R.id.statusText,
										R.id.realName, R.id.cardId,
										R.id.cardValidity2, R.id.address,
										R.id.notPassReasons }, obj);
					}
				});
			}
		}
		super.handleResponse(req, code, obj);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.submit) {
			loadFragment(ShimingFragment.class);
		}
	}
}

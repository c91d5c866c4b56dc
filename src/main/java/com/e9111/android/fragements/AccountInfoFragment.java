/*
 * Shows the signed-in customer's account summary and sends each tap to the related screen. Every
 * resume and every pull-to-refresh posts a GetCustomerReq. handleResponse parses a good reply into
 * ci, stores it under the application tag "customer" for other fragments, and redraws on the UI
 * thread. Top-up and withdrawal taps first check ci's real-name and bank-card status and send the
 * user to the missing step instead. The exit button asks for confirmation before finishing the
 * Main activity.
 */
package com.e9111.android.fragements;

import android.content.DialogInterface;
import android.view.View;

import com.e9111.android.R;
import com.e9111.android.activity.Main;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.logic.GetCustomerReq;
import com.e9111.android.logic.Request;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.view.MyScrollView;
import com.e9111.android.view.ShowItemView;

import org.json.JSONObject;

public class AccountInfoFragment extends BaseFragment implements View.OnClickListener,  MyScrollView.OnRefreshListener {
	MyScrollView mScrollView;
	/**
	 * Last customer parsed from a good GetCustomerReq reply; refresh reads it without a null
	 * check, which holds because refresh is only posted right after ci is assigned.
	 */
	CustomerInfo ci;
	@Override
	public int getLayoutRes() {
		return R.layout.accountinfo_frag_layout;
	}

	@Override
	protected void initView(View layout) {

		layout.findViewById(R.id.tradeQuery).setOnClickListener(this);
		layout.findViewById(R.id.accountSetting).setOnClickListener(this);
		layout.findViewById(R.id.myOut).setOnClickListener(this);
		layout.findViewById(R.id.myIn).setOnClickListener(this);
		layout.findViewById(R.id.zaiquanTrade).setOnClickListener(this);
		layout.findViewById(R.id.exit).setOnClickListener(this);
		
		layout.findViewById(R.id.chongzhi).setOnClickListener(this);
		layout.findViewById(R.id.tixian).setOnClickListener(this);
		layout.findViewById(R.id.available).setOnClickListener(this);
		layout.findViewById(R.id.jfhqItem).setOnClickListener(this);
		
		mScrollView = (MyScrollView) layout.findViewById(R.id.data_list);
		mScrollView.setOnRefreshListener(this);
		super.initView(layout);
	}

	@Override
	public void onResume() {
		// Refetches on every resume, so returning from a sub-screen shows current account data.
		post(new GetCustomerReq(this, getActivity()));
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tradeQuery) {
			loadFragment(TradeQueryFragment.class);
		} else if (v.getId() == R.id.accountSetting) {
			loadFragment(AccountSettingFragment.class);
		} else if (v.getId() == R.id.myOut) {
			loadFragment(MyInvestListFragment.class);
		} else if (v.getId() == R.id.myIn) {
			loadFragment(MyTenderListFragment.class);
		} else if (v.getId() == R.id.zaiquanTrade) {
			loadFragment(MyZaiquanFragment.class);
		} else if (v.getId() == R.id.exit) {
			DialogUtils.ShowDialog(getActivity(), "退出", "你确定需要退出吗？",
					"退出", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// Closes the hosting Main activity, not just this fragment; other
								// buttons do nothing here.
								Main.getInstance().finish();
							}
						}
					});
		}else if (v.getId() == R.id.chongzhi && ci != null) {
			// ci stays null until the first customer response arrives; until then a tap here or on
			// tixian does nothing.
			if(ci.realNameAuth==0){
				// Only status 0 is blocked, so a pending or rejected verification (1 or 3) falls
				// through to the card check. Real-name comes before the card, so a user lacking
				// both is sent to ShimingFragment first.
				showToast("你还未实名，请先实名");
				loadFragment(ShimingFragment.class);
			}else if(ci.bindCard==0){
				showToast("你还未绑卡，请先绑卡");
				loadFragment(BankcardBindListFragment.class);
			}else
				loadFragment(ChongziFragment.class);
		}else if (v.getId() == R.id.tixian && ci != null) {
			// Same gate as top-up, ending at TixianFragment instead of ChongziFragment.
			if(ci.realNameAuth==0){
				showToast("你还未实名，请先实名");
				loadFragment(ShimingFragment.class);
			}else if(ci.bindCard==0){
				showToast("你还未绑卡，请先绑卡");
				loadFragment(BankcardBindListFragment.class);
			}else
				loadFragment(TixianFragment.class);
		}else if (v.getId() == R.id.available) {
			loadFragment(MyCountInfoFragment.class);
		}else if (v.getId() == R.id.jfhqItem) {
			loadFragment(JfAccountFragment.class);
		}
	}

	/**
	 * Fills the four listed views from ci through loadFromBean, labels grade 1 as ordinary and any
	 * other value as VIP (grade 2 shows VIP), then stops both the refresh and the load indicators.
	 * It touches views, so it runs through postOnUi.
	 */
	private void refresh() {
		loadFromBean(new  int[]{R.id.userName, R.id.available, R.id.mobileNo, R.id.carrierName}, ci);
		
		ShowItemView grade = (ShowItemView) layout.findViewById(R.id.grade);
		grade.setBodyText(ci.grade==1?"普通":"VIP");
		
		mScrollView.onRefreshComplete();
		mScrollView.onLoadComplete();
	}
	
	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if(code==0) {
			// A version-not-found reply is treated like success, so it is still parsed into a
			// CustomerInfo.
			if((isSuccess(obj) || isVersionNotFound(obj))) {
				if(req instanceof GetCustomerReq) {
					ci = (CustomerInfo) parseResp((JSONObject)obj, CustomerInfo.class);
					// AccountSettingFragment and BankcardBindListFragment read this tag without a
					// null check, so they depend on this screen having loaded the customer first.
					WolddApplication.getInstance().setTag("customer", ci);
					// View work is handed to postOnUi rather than done inside handleResponse.
					postOnUi(new Runnable() {
						@Override
						public void run() {
							refresh();
						}
					});
				}
			}
		}
		// A failed fetch still ends the pull gesture's indicator.
		if(req instanceof GetCustomerReq && !(code==0 && (isSuccess(obj) || isVersionNotFound(obj)))) {
			postOnUi(new Runnable() {
				@Override
				public void run() {
					mScrollView.onRefreshComplete();
				}
			});
		}
		// The base class still receives every response, successful or not.
		super.handleResponse(req, code, obj);
	}

	@Override
	public void onRefresh() {
		// Repeats the resume fetch; the indicator is cleared either in refresh or in the failure
		// branch of handleResponse.
		post(new GetCustomerReq(this, getActivity()));
	}
}

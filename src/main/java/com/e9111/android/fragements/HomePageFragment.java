/*
 * Home screen. On creation it requests banners and, while Main.updateChecked is false, the latest
 * app version. Each resume requests the demand product and the customer info. Responses are routed
 * by request type: the first demand entry goes into demandDto and the tag "demand" and is shown as
 * rate, total and open amount; banners feed an auto-advancing ViewPager with dots and tap-to-open
 * links; customer info is stored under "customer"; a different version code opens an upgrade
 * dialog that can post DownloadApkReq.
 */
package com.e9111.android.fragements;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.e9111.android.R;
import com.e9111.android.activity.Main;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.adapter.BannersAdapter;
import com.e9111.android.domain.Banner;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.domain.VersionInfo;
import com.e9111.android.logic.AppLatestVersionReq;
import com.e9111.android.logic.BannerListReq;
import com.e9111.android.logic.DemandReq;
import com.e9111.android.logic.DownloadApkReq;
import com.e9111.android.logic.GetCustomerReq;
import com.e9111.android.logic.Request;
import com.e9111.android.util.DialogUtils;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageFragment extends BaseFragment implements View.OnClickListener {
	private Object demandDto;
	private CustomerInfo customerInfo;
	private List<Banner> banners;

	private ViewPager mPageList;

	private int current;

	@Override
	public int getLayoutRes() {
		return R.layout.homepage_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		mPageList = (ViewPager) layout.findViewById(R.id.bannerImg);
		layout.findViewById(R.id.buyNow).setOnClickListener(this);
		layout.findViewById(R.id.details).setOnClickListener(this);
		post(new BannerListReq(this, getActivity()));
		if (!Main.updateChecked) {
			post(new AppLatestVersionReq(this, getActivity()));
			// The flag is set when the request is posted, not when it succeeds, so a failed check
			// is not repeated while the flag stays set.
			Main.updateChecked = true;
		}
		super.initView(layout);
	}

	@Override
	public void onResume() {
		post(new DemandReq(this, getActivity()));
		post(new GetCustomerReq(this, getActivity()));
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Stores demandDto before either button opens a screen; before the demand response it is
		// null.
		WolddApplication.getInstance().setTag(
				"curr_huoqi", demandDto);
		if (v.getId() == R.id.buyNow) {
			loadFragment(SgzrFragment.class);
		} else if (v.getId() == R.id.details) {
			loadFragment(JfLicaiFragment.class);
		}
	}

	private void refresh() {
		String yearRate = getDoubleStr(demandDto, "yearRate");
		String totalAmount = getMoneyStr(demandDto, "totalAmount", "");
		// Open amount is total minus actual, e.g. 100000 - 35000 gives 65000 before money
		// formatting; a missing field counts as 0.
		long totalAmountL = getInt(demandDto,  "totalAmount", 0);
		long actualAmountL = getInt(demandDto,  "actualAmount", 0);

		View view = layout.findViewById(R.id.yearRate);
		assignView(view, yearRate);
		
		view = layout.findViewById(R.id.totalAmount);
		assignView(view, totalAmount);
		
		view = layout.findViewById(R.id.openAmount);
		assignView(view,getMoneyStr(String.valueOf(totalAmountL - actualAmountL)));
	}

	private void refreshBanners() {
		mPageList.setAdapter(new BannersAdapter(getActivity(), banners));
		
		mPageList.setOnTouchListener(new View.OnTouchListener() {
			// Horizontal position of the last finger-down, kept per listener and compared on lift
			// to tell a tap from a swipe.
			float downX;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
					downX = event.getX();
				// A lift that ends a swipe turns the page and opens no link.
				if(event.getAction()==MotionEvent.ACTION_UP
						&& Math.abs(event.getX() - downX) < ViewConfiguration.get(getActivity()).getScaledTouchSlop()){
					int index = mPageList.getCurrentItem();
					// The page showing when the tap lifts picks the banner; it is stored under
					// "showBanner" even when it has no link.
					Banner banner = banners.get(index);
					WolddApplication.getInstance().setTag("showBanner", banner);
					if(!TextUtils.isEmpty(banner.link)){
						try {
							Uri uri = Uri.parse(banner.link);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							// Any exception from parsing the link or starting the view intent is
							// swallowed, so a bad link does nothing.
							startActivity(intent);
						} catch (Exception e) {}						
					}
				}
				// Returning false leaves the event to the ViewPager, so swiping keeps working.
				return false;
			}
		});
		
		mPageList.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				postOnUi(new Runnable() {
					@Override
					public void run() {
						focusOnDots(position);
					}
				});
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		postOnUiDelay(new Runnable() {
			public void run() {
				// current grows on every tick and wraps by banner count: with 3 banners the ticks
				// show 0, 1, 2, 0 and so on, each 3000 ms apart.
				int idx = current++ % banners.size();				
				mPageList.setCurrentItem(idx);
				// The loop reschedules itself only while the pager is shown, so it ends once the
				// pager is hidden.
				if(mPageList.isShown()){
					postOnUiDelay(this, 3000);
				}
			};		
		}, 3000);
		
		ViewGroup vg = (ViewGroup) layout.findViewById(R.id.dots);
		for (int i = 0; i < banners.size(); i++) {
			Button btn = new Button(getActivity());
			if(i==0){
				btn.setBackgroundResource(R.drawable.dot_green);
			}else{
				btn.setBackgroundResource(R.drawable.dot_grey);				
			}
			// Each dot is a square of px22 with a px28 gap on its right.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.px22),(int)getResources().getDimension(R.dimen.px22));
			lp.rightMargin=(int)getResources().getDimension(R.dimen.px28);
			btn.setLayoutParams(lp);
			// The dot's index is kept in its tag and read back on click to jump to that page.
			btn.setTag(i);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					mPageList.setCurrentItem(pos);
					focusOnDots(pos);
				}
			});
			vg.addView(btn);
		}
	}
	
	/**
	 * Paints the dot at pos green and all others grey; a pos past the last dot leaves every dot
	 * grey.
	 */
	private void focusOnDots(int pos){
		ViewGroup vg = (ViewGroup) layout.findViewById(R.id.dots);
		for (int i = 0; i < vg.getChildCount(); i++) {
			View item = vg.getChildAt(i);
			if(i==pos){
				item.setBackgroundResource(R.drawable.dot_green);
			}else{
				item.setBackgroundResource(R.drawable.dot_grey);
			}		
		}
	}

	@Override
	public void handleResponse(Request req, int code, Object result) {
		if (code == 0 && isSuccess(result)) {
			if(req instanceof AppLatestVersionReq){
				final VersionInfo versionInfo = (VersionInfo) parseResp(
						(JSONObject) result, VersionInfo.class);
				String pkgName = WolddApplication.getInstance().getPackageName();
				int currVer = getVerCode(pkgName, getActivity());
				// A currVer of 0 skips the prompt. If the package lookup fails, getVerCode gives
				// Integer.MAX_VALUE, which passes this check whenever a url is present.
				if(currVer!=0 && currVer!=versionInfo.versionCode && versionInfo.url!=null){
					final String msg = "发现新版本："+versionInfo.versionName+"\n"
							+"发布时间："+versionInfo.pubTime+"\n"
							+"更新如下：\n"+versionInfo.subject;
					postOnUi(new Runnable() {
						public void run() {
							// The cancel button text is given only when forceUpdate is 0;
							// otherwise null is passed for it.
							DialogUtils.ShowDialog(getActivity(), "版本升级", msg, "升级",versionInfo.forceUpdate==0?"取消":null,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which==DialogInterface.BUTTON_POSITIVE) {
										showToast("新版本已经转到后台下载...");
										post(new DownloadApkReq(getActivity(), versionInfo));									
									}
								}
							});
						};						
					});					 
				}
			}else if (req instanceof DemandReq) {
				try {
					JSONArray lst = ((JSONObject) result).getJSONArray("DemandDto");
					if(lst==null || lst.length()==0){
						// This return also skips the super.handleResponse call at the end.
						return;
					}
					demandDto = lst.get(0);
					WolddApplication.getInstance().setTag(
							"demand", demandDto);
					postOnUi(new Runnable() {
						@Override
						public void run() {
							refresh();
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (req instanceof BannerListReq) {
				try {
					// The "banners" array is parsed into a list of Banner through a Gson
					// TypeToken; an empty list returns early and skips super.handleResponse as
					// well.
					banners = (List<Banner>)parseResp(((JSONObject) result).getJSONArray("banners"), new TypeToken<List<Banner>>(){}.getType());
					if(banners==null || banners.size()==0){
						return;
					}
					postOnUi(new Runnable() {
						@Override
						public void run() {
							refreshBanners();
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (req instanceof GetCustomerReq) {
				customerInfo = (CustomerInfo) parseResp(
						(JSONObject) result, CustomerInfo.class);
				WolddApplication.getInstance().setTag("customer", customerInfo);
			}		
		}
		// Version-check responses are never passed to the base handler; all others are.
		if(!(req instanceof AppLatestVersionReq)){super.handleResponse(req, code, result);}
	}
	
	private int getVerCode(String packageName, Context ctx) {
		// Integer.MAX_VALUE stays as the result when the package info cannot be read.
		int verCode = Integer.MAX_VALUE;
		try {
			verCode = ctx.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (Exception e) {}
		return verCode;
	}
}

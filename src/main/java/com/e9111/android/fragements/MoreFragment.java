/*
 * Builds the "more" menu screen, where each row's click opens another fragment, asks to confirm a
 * service call, or posts a latest-version request. The content rows all open ContentFragment and
 * pick its content by setting an application tag before loading it. The version request's answer
 * comes back through handleResponse. That method compares the server's version code with the
 * installed one and either offers an upgrade, which posts a download request, or shows an
 * up-to-date toast.
 */
package com.e9111.android.fragements;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.View.OnClickListener;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.VersionInfo;
import com.e9111.android.logic.AppLatestVersionReq;
import com.e9111.android.logic.DownloadApkReq;
import com.e9111.android.logic.Request;
import com.e9111.android.util.AndroidUtil;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.view.RightSelectView;

import org.json.JSONObject;

public class MoreFragment extends BaseFragment implements OnClickListener{

	@Override
	public int getLayoutRes() {
		return R.layout.more_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.financing).setOnClickListener(this);
		layout.findViewById(R.id.serviceprotocal).setOnClickListener(this);
		layout.findViewById(R.id.aboutUs).setOnClickListener(this);
		layout.findViewById(R.id.contactUs).setOnClickListener(this);
		layout.findViewById(R.id.companynews).setOnClickListener(this);
		layout.findViewById(R.id.invesCalculator).setOnClickListener(this);
		layout.findViewById(R.id.zaiquanCalculator).setOnClickListener(this);
		layout.findViewById(R.id.callService).setOnClickListener(this);
		layout.findViewById(R.id.suggestion).setOnClickListener(this);
		layout.findViewById(R.id.checkUpdate).setOnClickListener(this);
		// The checkUpdate row also shows the installed version name. getVerName returns null if
		// the package lookup fails, and that null goes to setBodyText.
		String packageName = WolddApplication.getInstance().getPackageName();
		 String vername = getVerName(packageName, getActivity());
		((RightSelectView)layout.findViewById(R.id.checkUpdate)).setBodyText(vername);
		super.initView(layout);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.financing:
			loadFragment(FinancingFragment.class);
			break;
		case R.id.serviceprotocal:
			// The tag must be set before loadFragment so ContentFragment finds the chosen content
			// type. The three content rows differ only in this value.
			WolddApplication.getInstance().setTag("curr_content_type", "Service_Agreement");
			loadFragment(ContentFragment.class);
			break;
		case R.id.aboutUs:
			WolddApplication.getInstance().setTag("curr_content_type", "About");
			loadFragment(ContentFragment.class);
			break;
		case R.id.contactUs:
			WolddApplication.getInstance().setTag("curr_content_type", "Contact");
			loadFragment(ContentFragment.class);
			break;
		case R.id.companynews:
			// Company news sets a different tag key, "Content_Type", from the other content rows.
			WolddApplication.getInstance().setTag("Content_Type", "companyNews");
			loadFragment(CompanyNewsFragment.class);
			break;
		case R.id.invesCalculator:
			loadFragment(InvestCalculatorFragment.class);
			break;
		case R.id.zaiquanCalculator:
			loadFragment(ZaiquanCalculatorFragment.class);
			break;
		case R.id.callService:
			DialogUtils.ShowDialog(getActivity(), "联系客服", "你确定拨打客服电话吗？", "拨打", "取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button places the call; any other button does nothing
					// here.
					if(which==DialogInterface.BUTTON_POSITIVE)
					{
						AndroidUtil.call(getActivity(), "4000000000");
					}
				}
			});
			break;
		case R.id.suggestion:
			loadFragment(SuggestionFragment.class);
			break;
		case R.id.checkUpdate:
			// No dialog or toast is shown here; the result arrives later in handleResponse.
			post(new AppLatestVersionReq(this, getActivity()));
			break;
		}
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		// Responses to other request types skip the version check but still reach the
		// progress-dialog dismissal and the base handler.
		if(req instanceof AppLatestVersionReq)
		{
			if(isSuccess(obj))
			{
				final VersionInfo versionInfo=(VersionInfo)parseResp((JSONObject)obj, VersionInfo.class);
				final String packageName = WolddApplication.getInstance().getPackageName();
				int verCode = this.getVerCode(packageName, getActivity());
				// An upgrade is offered whenever the codes differ, not only when the server's is
				// higher. With installed 5, a server code of 6 or 4 opens the dialog, while 5
				// shows the toast. A failed lookup gives verCode 0, which also falls to the toast,
				// as does a null url.
				if(verCode!=0&&verCode!=versionInfo.versionCode&&versionInfo.url!=null)
				{
					String msg="发现新版本："+versionInfo.versionName+"\n发布时间："+versionInfo.pubTime+"\n更新如下：\n";
					msg+=versionInfo.subject;
					// A negative label is passed only when forceUpdate is 0; for any other value
					// null is passed in its place.
					DialogUtils.ShowDialog(getActivity(), "版本升级", msg, "升级", versionInfo.forceUpdate==0?"取消":null, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which==DialogInterface.BUTTON_POSITIVE)
							{
								MoreFragment.showToast("新版本已经转到后台下载...");
								// versionInfo is final so this listener can hand it to
								// DownloadApkReq after the dialog is answered.
								post(new DownloadApkReq(getActivity(), versionInfo));
							}
						}
					});
				}else{
					showToast("当前已经是最新版本!");
				}
			}
		}
		// Runs for every response, whatever its type or outcome.
		DialogUtils.dismissProgressDialog();
		super.handleResponse(req, code, obj);
	}
	

	 /**
	  * Returns 0 when the package is not found; handleResponse treats 0 as unknown and shows no
	  * upgrade dialog.
	  */
	 private int getVerCode(String packageName,Context mContext) {
	        int verCode = 0;
	        try {
	            verCode = mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
	        } catch (PackageManager.NameNotFoundException e) {
	            System.out.println("no");
	        }
	        return verCode;
	    }
	    
	     /**
	      * Returns null when the package is not found.
	      */
	     private String getVerName(String packageName,Context mContext) {
	        String verName = null;
	        try {
	            verName = mContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	            System.out.println("no");
	        }
			return verName;
	       }	
}

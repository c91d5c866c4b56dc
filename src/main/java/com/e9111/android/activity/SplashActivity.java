/*
 * Shows a welcome screen, asks the server for guide pages, and after two seconds either moves on
 * to login or shows those guides. The guides appear only when the installed version name differs
 * from the one stored under "lastVersion". handleResponse fills the guides list from the JSON
 * reply, and refresh builds the pager adapter and one dot per page. The page listener and the dot
 * click listener keep the two in step, both relying on dot index equalling page index. Releasing a
 * touch on the last page stores the current version and opens login, so the guide is not shown
 * again for that version.
 */
package com.e9111.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.e9111.android.R;
import com.e9111.android.adapter.GuidePageAdapter;
import com.e9111.android.logic.GetWelcomeInfoReq;
import com.e9111.android.logic.IResponseHandler;
import com.e9111.android.logic.Request;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.util.FileUtil;
import com.e9111.android.util.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity  implements IResponseHandler{
	ViewPager mPageList;
	List<String> guides;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android only accepts window features before content is set, so this must stay ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity_layout);
		// Resources and directories are prepared first so that later steps, including the request,
		// can rely on them.
		ResourcesUtil.init(getResources());
		// 初始化目录
		FileUtil.prepareDir(this);
		mPageList = (ViewPager) findViewById(R.id.guidePages);
		// The request is queued on the pager's UI message queue, and its reply comes back to
		// handleResponse because this activity is passed as the handler.
		mPageList.post(new GetWelcomeInfoReq(this, this));
				
		// Runs 2000 ms after creation, independent of whether the welcome reply has arrived yet.
		mPageList.postDelayed(new Runnable() {
			@Override
			public void run(){
				if(!showGuid()){
					// With a gesture kept, the lock screen logs in with the kept name and password.
					Intent it = new Intent(SplashActivity.this, WolddApplication.getInstance().getTag("gesture_pwd") == null ? LoginActivity.class : GestureVerifyActivity.class);
					startActivity(it);
					finish();
				}else{
					findViewById(R.id.welcome).setVisibility(View.GONE);
					findViewById(R.id.guide).setVisibility(View.VISIBLE);
				}
			}
		}, 2000);	
		
		mPageList.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Child i of the dots container belongs to page i: the selected page's dot turns
				// green and all others grey.
				ViewGroup vg = (ViewGroup)SplashActivity.this.findViewById(R.id.dots);
				for(int i=0; i<vg.getChildCount(); i++){
					if(i != position){
						vg.getChildAt(i).setBackgroundResource(R.drawable.dot_grey);
					}else{
						vg.getChildAt(i).setBackgroundResource(R.drawable.dot_green);
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	/**
	 * Returns null when the package lookup throws, since the exception is swallowed.
	 */
	private String getVerName(String packageName, Context context) {
		String verName = null;
		try {
			verName = context.getPackageManager().getPackageInfo(packageName,
					0).versionName;
		} catch (Exception e) {
		}
		return verName;
	}
	
	/**
	 * True when the stored version differs from the running one; on first launch nothing is
	 * stored, so the guide shows. For example, stored "1.2" against running "1.3" gives true.
	 */
	private boolean showGuid(){
		String lastVersion = (String)WolddApplication.getInstance().getTag("lastVersion");
		String curVName = getVerName(getPackageName(), this);
		return !curVName.equals(lastVersion);
	}

	@Override
	public void handleResponse(Request request, int errcode, Object obj) {
		// Replies to other requests skip parsing and reach only the shared Throwable check below.
		if(request instanceof GetWelcomeInfoReq){
			if(errcode == 0){
				JSONObject dat = (JSONObject)obj;
				try {
					// A false "success" shows the server's resultMessage instead of building
					// guides.
					if(dat.getBoolean("success")){
						// Each successful reply replaces the list; blank entries are dropped.
						guides = new ArrayList<String>();
						if(dat.has("guides")){
							JSONArray guidesj = dat.getJSONArray("guides");
							for(int i=0; i<guidesj.length(); i++){
								String item = guidesj.get(i).toString();
								if(!TextUtils.isEmpty(item))
									guides.add(item);
							}
						}
						// refresh runs only when the reply has a "welcome" key, and it goes
						// through runOnUiThread because it changes views.
						if(dat.has("welcome")){
							dat.getString("welcome");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refresh();
								}
							});
						}
					}else{
						Toast.makeText(this, dat.getString("resultMessage"), Toast.LENGTH_LONG).show();
					}
					DialogUtils.dismissProgressDialog();
				} catch (JSONException e) {
					e.printStackTrace();
					// Replacing obj with the exception routes parse failures into the error toast
					// below.
					obj = e;
				}
			}else{
				DialogUtils.dismissProgressDialog();
			}
		}
		// Shows the busy message with the error text for any Throwable result, then closes the
		// progress dialog.
		if(obj instanceof Throwable){
			Toast.makeText(this, "服务器繁忙，请稍后再试!"+((Throwable)obj).getMessage(), Toast.LENGTH_LONG).show();
			DialogUtils.dismissProgressDialog();
		}
		
	}
	
	private void refresh(){
		// Pages and dots are built only when the guide is due and at least one guide exists.
		if(showGuid()){
			if(guides != null && guides.size() > 0){
				if(guides.size() > 0){
					mPageList.setAdapter(new GuidePageAdapter(this, guides));
					// When viewpager reach the end 
					mPageList.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_UP){
								int index = mPageList.getCurrentItem();
								// With 3 guides, releasing a touch on page index 2 saves the
								// version and opens login.
								if(index == guides.size()-1){
									String curVName = getVerName(getPackageName(), SplashActivity.this);
									WolddApplication.getInstance().setTag("lastVersion", curVName);
									Intent it = new Intent(SplashActivity.this, LoginActivity.class);
									startActivity(it);
									finish();
								}
							}
							// Returning false leaves the event to the pager so swiping still
							// works.
							return false;
						}
					});
				}
				
				ViewGroup vg = (ViewGroup)findViewById(R.id.dots);
				// One dot per guide; the first starts green to match page 0, and each is px22
				// square with a px18 right margin.
				for (int i = 0; i < guides.size(); i++) {
					Button btn = new Button(this);
					if(i == 0){
						btn.setBackgroundResource(R.drawable.dot_green);
					}else {
						btn.setBackgroundResource(R.drawable.dot_grey);
					}
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.px22), (int)getResources().getDimension(R.dimen.px22));
					lp.rightMargin = (int)getResources().getDimension(R.dimen.px18);
					btn.setLayoutParams(lp);
					btn.setOnClickListener(dotOnClickListener);
					vg.addView(btn);
				}
			}
		}
	}
	
	/**
	 * Turns the clicked dot green and the others grey, then moves the pager to the page with the
	 * same index.
	 */
	private OnClickListener dotOnClickListener = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			ViewGroup vg = (ViewGroup)findViewById(R.id.dots);
			int index = vg.indexOfChild(v);
			for(int i=0; i<vg.getChildCount(); i++){
				if(i != index){
					vg.getChildAt(i).setBackgroundResource(R.drawable.dot_grey);
				}else{
					vg.getChildAt(i).setBackgroundResource(R.drawable.dot_green);
				}
			}
			mPageList.setCurrentItem(index);
		}
	};
}

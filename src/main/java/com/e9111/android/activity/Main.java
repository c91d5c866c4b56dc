/*
 * Hosts the app's main screen: a ViewPager whose pages follow FRAGMENT_CLZS, a row of tab buttons
 * in a TabWidget that jump to the even-numbered root pages, and a sliding menu on the right that
 * holds MenuFragment. Other code switches pages through the static instance with loadFragment,
 * which looks up a fragment class's index in FRAGMENT_CLZS. Each page selection is pushed onto
 * selectTabs, which is cleared whenever a root tab page is chosen, so the stack holds the path
 * from the latest root tab. Back presses walk this stack backwards and offer to quit when nothing
 * earlier is left. Incoming offline messages arrive through onNewIntent and update the badge on
 * the third tab button.
 */
package com.e9111.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.e9111.android.R;
import com.e9111.android.adapter.FragmentPagerAdapter;
import com.e9111.android.domain.OfflineMessage;
import com.e9111.android.fragements.AccountInfoFragment;
import com.e9111.android.fragements.AccountSettingFragment;
import com.e9111.android.fragements.BankcardBindListFragment;
import com.e9111.android.fragements.BankcardInfoFragment;
import com.e9111.android.fragements.BaseFragment;
import com.e9111.android.fragements.ChangePwdFragment;
import com.e9111.android.fragements.ChongziFragment;
import com.e9111.android.fragements.CompanyNewsFragment;
import com.e9111.android.fragements.ContentFragment;
import com.e9111.android.fragements.EmptyFragment;
import com.e9111.android.fragements.FinancingFragment;
import com.e9111.android.fragements.HomePageFragment;
import com.e9111.android.fragements.InvestCalculatorFragment;
import com.e9111.android.fragements.InvestmentDetailFragment;
import com.e9111.android.fragements.InvestmentFragment;
import com.e9111.android.fragements.InvestmentNowFragment;
import com.e9111.android.fragements.InvestmentPersonListFragment;
import com.e9111.android.fragements.JfAccountFragment;
import com.e9111.android.fragements.JfLicaiFragment;
import com.e9111.android.fragements.MenuFragment;
import com.e9111.android.fragements.MessageFragment;
import com.e9111.android.fragements.MoreFragment;
import com.e9111.android.fragements.MyCountInfoFragment;
import com.e9111.android.fragements.MyFinancingDetailFragment;
import com.e9111.android.fragements.MyFinancingFragment;
import com.e9111.android.fragements.MyInvestListFragment;
import com.e9111.android.fragements.MyInvestmentDetailFragment;
import com.e9111.android.fragements.MyTenderListFragment;
import com.e9111.android.fragements.MyZaiquanFragment;
import com.e9111.android.fragements.OrderQueryFragment;
import com.e9111.android.fragements.PublishTradeFragment;
import com.e9111.android.fragements.RepaymentNowFragment;
import com.e9111.android.fragements.SgzrFragment;
import com.e9111.android.fragements.ShimingFragment;
import com.e9111.android.fragements.ShimingInfoFragment;
import com.e9111.android.fragements.ShzcFragment;
import com.e9111.android.fragements.SuggestionFragment;
import com.e9111.android.fragements.SystemMessageFragment;
import com.e9111.android.fragements.TantanFragment;
import com.e9111.android.fragements.TenderMaterialInfoFragment;
import com.e9111.android.fragements.TixianFragment;
import com.e9111.android.fragements.TourongziFragment;
import com.e9111.android.fragements.TradeDetailFragment;
import com.e9111.android.fragements.TradeListQueryFragment;
import com.e9111.android.fragements.TradeNowFragment;
import com.e9111.android.fragements.TradeQueryFragment;
import com.e9111.android.fragements.TradingHallFragment;
import com.e9111.android.fragements.ZaiquanCalculatorFragment;
import com.e9111.android.fragements.ZaiquanDetailFragment;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.util.Utils;
import com.e9111.android.view.HeaderView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.Stack;

public class Main extends SlidingFragmentActivity {
	private Bitmap header_icon;
	private TabWidget mTabWidget;
	private ViewPager mViewPager;
	private HeaderView[] mBtnTabs;
	private FragmentPagerAdapter mPagerAdapter;
	/**
	 * History of selected pager positions, newest on top; onPageSelected pushes every selection
	 * and empties the stack first when the page is a root tab.
	 */
	private Stack<Integer> selectTabs;
	/**
	 * Set in onCreate and read through getInstance, which this class's own dialog callbacks also
	 * use to reach the activity.
	 */
	private static Main instance;
	
	/**
	 * Tab labels from R.array.tab_txts; their count decides how many tab buttons initView creates.
	 */
	public static String[] mTabTxt;
	
	/**
	 * Finds the clicked button by identity, resets the fragments' static selector fields, then
	 * jumps to that tab's page without animation; the third button (i = 2), for example, opens
	 * page 4, MessageFragment.
	 */
	private View.OnClickListener mTabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			for (int i = 0; i < mBtnTabs.length; i++) {
				if (v == mBtnTabs[i]) {
					clearStatus();
					mViewPager.setCurrentItem(i * 2, false);
					break;
				}
			}
		}
	};
	
	public static boolean updateChecked;
	// Pages are separated by EmptyFragment; tab i maps to page i * 2
	public static Class<?>[] FRAGMENT_CLZS = { 
		HomePageFragment.class,
		EmptyFragment.class,
		TourongziFragment.class,
		EmptyFragment.class,
		MessageFragment.class,
		EmptyFragment.class,
		AccountInfoFragment.class,
		EmptyFragment.class,
		MoreFragment.class,
		EmptyFragment.class,
		AccountSettingFragment.class,
		EmptyFragment.class,
		InvestmentFragment.class,
		EmptyFragment.class,
		InvestmentDetailFragment.class,
		EmptyFragment.class,
		ZaiquanDetailFragment.class,
		EmptyFragment.class,
		TradeQueryFragment.class,
		EmptyFragment.class,
		TantanFragment.class,
		EmptyFragment.class,
		TradeNowFragment.class,
		EmptyFragment.class,
		MyInvestmentDetailFragment.class,
		EmptyFragment.class,
		MyFinancingFragment.class,
		EmptyFragment.class,
		MyFinancingDetailFragment.class,
		EmptyFragment.class,
		MyZaiquanFragment.class,
		EmptyFragment.class,
		ContentFragment.class,
		EmptyFragment.class,
		CompanyNewsFragment.class,
		EmptyFragment.class,
		TradingHallFragment.class,
		EmptyFragment.class,
		ZaiquanCalculatorFragment.class,
		EmptyFragment.class,
		InvestCalculatorFragment.class,
		EmptyFragment.class,
		SuggestionFragment.class,
		EmptyFragment.class,
		TradeDetailFragment.class,
		EmptyFragment.class,
		FinancingFragment.class,
		EmptyFragment.class,
		TenderMaterialInfoFragment.class,
		EmptyFragment.class,
		InvestmentPersonListFragment.class,
		EmptyFragment.class,
		SystemMessageFragment.class,
		EmptyFragment.class,
		InvestmentNowFragment.class,
		EmptyFragment.class,
		MyInvestListFragment.class,
		EmptyFragment.class,
		MyTenderListFragment.class,
		EmptyFragment.class,
		PublishTradeFragment.class, // 发布债权
		EmptyFragment.class,
		ChongziFragment.class, // 充值
		EmptyFragment.class,
		TixianFragment.class, // 提现
		EmptyFragment.class,
		BankcardBindListFragment.class, // 银行卡绑定列表
		EmptyFragment.class,
		ShimingFragment.class, // 实名认证
		EmptyFragment.class,
		ChangePwdFragment.class,
		EmptyFragment.class,
		RepaymentNowFragment.class, // 立即还款
		EmptyFragment.class,
		ShimingInfoFragment.class,
		EmptyFragment.class,
		MyCountInfoFragment.class,
		EmptyFragment.class,
		BankcardInfoFragment.class,
		EmptyFragment.class,
		SgzrFragment.class,
		EmptyFragment.class,
		JfAccountFragment.class,
		EmptyFragment.class,
		ShzcFragment.class,
		EmptyFragment.class,
		JfLicaiFragment.class,
		EmptyFragment.class,
		OrderQueryFragment.class,
		EmptyFragment.class,
		TradeListQueryFragment.class
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, and initSlidingMenu calls
		// setContentView, so this comes first; initView then needs that layout for its
		// findViewById calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initSlidingMenu();
		instance = this;
		initView();
	}
	
	
	public static Main getInstance(){
		return instance;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A "msg" extra carries an OfflineMessage. System messages count on the badge and raise a
		// dialog; any other message goes to TantanFragment.
		if(intent.hasExtra("msg")){
			OfflineMessage om = (OfflineMessage)intent.getSerializableExtra("msg");
			if(Utils.isSystemMessage(om)){
				Utils.count(om.getOwner(), om.getSubject(), 1);
				updateMsgCount(Utils.getMsgTotal());
				String msg = om.getBody();
				DialogUtils.ShowDialog(Main.getInstance(), "系统消息", msg, "立即处理", "稍后处理", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// curr_type is set to 2 just before the switch, whereas a tab click sets
						// it to 1 through clearStatus.
						if(which == DialogInterface.BUTTON_POSITIVE){
							MessageFragment.curr_type = 2;
							Main.getInstance().loadFragment(MessageFragment.class);
						}
					}
				});
			}else{
				BaseFragment current = Main.getInstance().getCurrentFragement();
				// When the chat page is already showing, the message goes straight to it and is
				// not counted; otherwise owner and subject are stored as application tags "uid"
				// and "subject", counted, and TantanFragment is opened.
				if(current instanceof TantanFragment){
					((TantanFragment)current).reloadByAdd(om);
				}else{
					String uid = om.getOwner();
					
					WolddApplication.getInstance().setTag("uid", uid);
					String subject = om.getSubject();
					WolddApplication.getInstance().setTag("subject", subject);
					Utils.count(uid, subject, 1);
					loadFragment(TantanFragment.class);
					
				}
			}
		}
		super.onNewIntent(intent);
	}
	
	
	private void initView() {
		
		selectTabs = new Stack<Integer>();
		mTabTxt = getResources().getStringArray(R.array.tab_txts);
		mBtnTabs = new HeaderView[mTabTxt.length];
		mTabWidget = (TabWidget) findViewById(R.id.tabWidget1);
		mTabWidget.setStripEnabled(false);
		// Both icon arrays are indexed by tab and hold five entries, so R.array.tab_txts must not
		// have more than five.
		int[] icons = new int[]{R.drawable.tabbar_toinvest,R.drawable.tabbar_hall,R.drawable.tabbar_message,R.drawable.tabbar_myaccount,R.drawable.tabbar_more};
		int[] pressicons = new int[]{R.drawable.tabbar_toinvest_sel,R.drawable.tabbar_hall_sel,R.drawable.tabbar_message_sel,R.drawable.tabbar_myaccount_sel,R.drawable.tabbar_more_sel};
		LayoutInflater flater = LayoutInflater.from(this);
		for (int i = 0; i < mTabTxt.length; i++) {
			mBtnTabs[i] = (HeaderView)(flater.inflate(R.layout.tabbutton_view_layout,null));
			// Ids start at 999, giving five tabs the ids 999 to 1003.
			mBtnTabs[i].setId(999+i);
			mBtnTabs[i].setFocusable(true);
			mBtnTabs[i].setHeaderTxtColor(Color.GRAY);
			mBtnTabs[i].setClickable(true);
			mBtnTabs[i].setHeaderIcon(icons[i]);
			mBtnTabs[i].setHeaderPressIcon(pressicons[i]);
			mBtnTabs[i].setBodyText(mTabTxt[i]);
			// Width 0 with weight 1 splits the widget's width equally among the buttons.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.weight=1;
			lp.gravity=Gravity.CENTER_VERTICAL;
			
			mTabWidget.addView(mBtnTabs[i], lp);
			mBtnTabs[i].setOnClickListener(mTabClickListener);
		}
		mViewPager = (ViewPager) findViewById(R.id.viewPager1);
		
		// Keeps one page on each side of the current one alive, the lowest limit ViewPager
		// accepts.
		mViewPager.setOffscreenPageLimit(1);
		
		mPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager());
		
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		mTabWidget.setCurrentTab(0);
		// The history is seeded with the home page by hand, so the stack starts from a root tab
		// before any page change is reported.
		selectTabs.push(0);
		mViewPager.setCurrentItem(0, false);
		mBtnTabs[0].setFocused(true);
	}
	
	private void initSlidingMenu(){
		// The menu slides in from the right and can be dragged open from anywhere on the content.
		getSlidingMenu().setMode(SlidingMenu.RIGHT);
		
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
		getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
		
		// Sets the layout that initView later searches for tabWidget1 and viewPager1.
		setContentView(R.layout.main_activity_layout);
		//设置要使用的菜单界面
		setBehindContentView(R.layout.tab_left_frame);
		
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.right_frame,
				new MenuFragment()).commit();
	}
	
	/**
	 * Restores fixed starting values in static fields of several list fragments before a tab
	 * switch; MyZaiquanFragment's value is the string "2".
	 */
	private void clearStatus() {
		InvestmentFragment.currentType = 0;
		MessageFragment.curr_type = 1;
		TradeQueryFragment.currentType = 0;
		MyZaiquanFragment.currentType = "2";
		MyTenderListFragment.currentType = 0;
		MyInvestListFragment.currentType = 0;
	}
	
	/**
	 * Posted with runOnUiThread so callers on other threads can update the badge; the null check
	 * skips calls made before initView builds the buttons. Button 2 is the third tab, whose page
	 * is MessageFragment.
	 */
	public void updateMsgCount(final int count){
		if(mBtnTabs != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mBtnTabs[2].showCount(count);
				}
			});
		}
	}
	
	public void hiddenTabpanel(boolean hidden){
		if(hidden)
		mTabWidget.setVisibility(View.GONE);
		else
			mTabWidget.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void finish()
	{
		super.finish();
		//强制释放资源
		releaseBits();
	}
	
	private void releaseBits(){
		if(header_icon != null){
			header_icon.recycle();
			header_icon = null;
			System.gc();
		}
	}
	
	/**
	 * Moves to the first index holding the given class; nothing happens when the class is absent
	 * or already showing. A real change is reported to mPageChangeListener, which records it in
	 * selectTabs.
	 */
	public void loadFragment(Class<?> baseFragmentClz){
		for (int i = 0; i < FRAGMENT_CLZS.length; i++) {
			if (FRAGMENT_CLZS[i] == baseFragmentClz && i != mViewPager.getCurrentItem()) {
				mViewPager.setCurrentItem(i, false);
				break;
			}
		}
	}
	
	/**
	 * Same lookup as loadFragment; onBack uses it to return to an earlier page.
	 */
	public void loadFragmentNoResume(Class<?> baseFragmentClz){
		
		for (int i = 0; i < FRAGMENT_CLZS.length; i++) {
			if (FRAGMENT_CLZS[i] == baseFragmentClz && i != mViewPager.getCurrentItem()) {
				mViewPager.setCurrentItem(i, false);
				
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// With more than one entry, the page on top of the history gets the first chance to handle
		// back; when its onBack returns true, nothing more happens.
		if(selectTabs.size() > 1){
			int cur = selectTabs.peek();
			BaseFragment frag = mPagerAdapter.getFragement(cur);
			if(frag != null)
			if(frag.onBack()){
				return;
			}
		}
		
		onBack();
		
	}
	
	/**
	 * Pops entries until one differs from the top, skipping repeated selections of one page. With
	 * history [0, 12, 14], 14 is popped, then 12; page 12 (InvestmentFragment) is loaded and its
	 * selection pushes 12 again, leaving [0, 12]. When only copies of the top remain, the stack
	 * empties and the exit dialog appears.
	 */
	public void onBack(){
		if(selectTabs.size() > 1){
			int cur = selectTabs.peek(),next = selectTabs.pop();
			while(cur == next && selectTabs.size() > 0){ // 切换到相同的tab也不算
				next = selectTabs.pop();
			}
			if(next != cur){
				loadFragmentNoResume(FRAGMENT_CLZS[next]);
				return;
			}
		}
		DialogUtils.ShowDialog(this, "退出", "你确定需要退出吗？", "退出", "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					// Confirming finishes the activity and then ends the whole process.
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		// Refreshes the badge from the stored total each time the screen comes back.
		updateMsgCount(Utils.getMsgTotal());
		super.onResume();
	}
	
	public BaseFragment getCurrentFragement(){
		int current = mViewPager.getCurrentItem();
		return mPagerAdapter.getFragement(current);
	}
	
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			
		}

		// A root tab page starts a new history and highlights its button: position 6,
		// AccountInfoFragment, selects tab 3. Other pages are pushed on top and leave the tab bar
		// as it was.
		@Override
		public void onPageSelected(int pos) {
			if(isMainTab(pos)){
				selectTabs.clear();
			}
			selectTabs.push(pos);
			if(isMainTab(pos))
				mTabWidget.setCurrentTab(pos / 2);
		}
		
	};
	
	/**
	 * True for the five tab root pages, at positions 0, 2, 4, 6 and 8.
	 */
	private boolean isMainTab(int pos){
		return 
			FRAGMENT_CLZS[pos] == AccountInfoFragment.class ||
			FRAGMENT_CLZS[pos] == HomePageFragment.class ||
			FRAGMENT_CLZS[pos] == MessageFragment.class ||
			FRAGMENT_CLZS[pos] == TourongziFragment.class ||
			FRAGMENT_CLZS[pos] == MoreFragment.class;
	}
	
}

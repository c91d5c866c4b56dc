/*
 * Pager adapter that builds one fragment per class in Main.FRAGMENT_CLZS, so the page count equals
 * that array's length. Each fragment is created by reflection on first request and cached by
 * position. Later getItem and getFragement calls therefore return the same instance. getFragement
 * returns null for positions not yet created.
 */
package com.e9111.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.e9111.android.activity.Constant;
import com.e9111.android.activity.Main;
import com.e9111.android.fragements.BaseFragment;
import com.e9111.android.fragements.EmptyFragment;

public class FragmentPagerAdapter extends FragmentStatePagerAdapter {

	private SparseArray<BaseFragment> fragements = new SparseArray<BaseFragment>();
	
	public FragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		BaseFragment fragment = fragements.get(position);
		if(fragment == null){
			fragment = create(position);
			fragements.put(position, fragment);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return Main.FRAGMENT_CLZS.length;
	}
	
	public BaseFragment getFragement(int i){
		return fragements.get(i);
	}
	
	/**
	 * The class needs an accessible no-argument constructor; if instantiation fails, null is
	 * returned. Fragments other than EmptyFragment are also registered with the SMS receiver.
	 */
	private BaseFragment create(int position){
		BaseFragment bf = null;
		Class<?> clz = Main.FRAGMENT_CLZS[position];
		try {
			bf = (BaseFragment)clz.newInstance();
			if(!(bf instanceof EmptyFragment))
				Constant.mSMSBroadcastReceiver.setOnReceivedMessageListener(bf);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return bf;
	}
}

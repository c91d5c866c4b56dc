/*
 * Feeds a ViewPager one ImageView per Banner, in list order, loading each banner's image URL
 * asynchronously through the shared ImageLoader singleton; the adapter holds the caller's list
 * itself, so its size and order decide the pages.
 */
package com.e9111.android.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.e9111.android.domain.Banner;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One page per banner, showing its image; HomePageFragment handles clicks and paging.
 */
public class BannersAdapter extends PagerAdapter {
	private Context mContext;
	private List<Banner> banners;

	public BannersAdapter(Context ctx, List<Banner> banners) {
		mContext = ctx;
		this.banners = banners;
	}

	@Override
	public int getCount() {
		return banners.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv = new ImageView(mContext);
		// CENTER_CROP fills the whole page and cuts off the overflow, so pictures of any
		// proportions cover it without empty bands.
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage(banners.get(position).image, iv);
		container.addView(iv);
		// The view itself is the page key, which is why isViewFromObject compares by identity and
		// destroyItem can cast it back to remove it.
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}

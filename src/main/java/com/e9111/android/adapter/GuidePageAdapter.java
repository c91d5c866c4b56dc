/*
 * Supplies a ViewPager with one guide page per image URL, inflating guide_view1 for each position
 * and loading the URL into its imageView1 through the shared ImageLoader.
 */
package com.e9111.android.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.e9111.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One guide page per image URL.
 */
public class GuidePageAdapter extends PagerAdapter {
	private Context mContext;
	private List<String> guides;

	public GuidePageAdapter(Context ctx, List<String> guides) {
		mContext = ctx;
		this.guides = guides;
	}

	@Override
	public int getCount() {
		return guides.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// attachToRoot is false because instantiateItem adds the page itself just below; passing
		// the container still gives the inflated root its layout params.
		View page = LayoutInflater.from(mContext).inflate(R.layout.guide_view1, container, false);
		ImageLoader.getInstance().displayImage(guides.get(position), (ImageView) page.findViewById(R.id.imageView1));
		container.addView(page);
		// The inflated root is the page key, matched by identity in isViewFromObject and removed
		// again in destroyItem.
		return page;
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

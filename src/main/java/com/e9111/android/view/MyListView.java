/*
 * Each touch goes to a RefreshHeader before the list sees it, and the scroll listener starts a
 * load when scrolling stops on the last position. showFooter picks the footer's state from
 * isLoading, loadEnable and whether the adapter holds rows beyond the header and footer. The state
 * is recomputed on data changes, load start, load end, refresh end and setLoadEnable. isLoading
 * blocks a second load until the owner calls onLoadComplete.
 */
package com.e9111.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.e9111.android.R;

/**
 * ListView with pull-down refresh (header lv_header) and load-more at the end of the list
 * (footer listview_footer). The owner ends each with onRefreshComplete and onLoadComplete.
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {
	private RefreshHeader header;
	private View footer;
	private boolean loadEnable = true;
	private boolean isLoading;
	private OnRefreshListener refreshListener;
	private OnLoadListener loadListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		header = new RefreshHeader(inflater.inflate(R.layout.lv_header, null), R.id.lvHeaderArrowIv,
				R.id.lvHeaderProgressBar, R.id.lvHeaderTipsTv, R.id.lvHeaderLastUpdatedTv,
				new Runnable() {
					@Override
					public void run() {
						if (refreshListener != null) {
							refreshListener.onRefresh();
						}
					}
				});
		// The header and footer are added as not selectable, so taps on them are not treated as
		// row clicks.
		addHeaderView(header.view, null, false);
		footer = inflater.inflate(R.layout.listview_footer, null);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	/** Keeps the footer's state with the adapter's rows. */
	private final DataSetObserver footerObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			showFooter();
		}
	};

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer moves from the old adapter to the new one, so changes in a replaced adapter
		// stop driving the footer.
		if (getAdapter() != null) {
			getAdapter().unregisterDataSetObserver(footerObserver);
		}
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(footerObserver);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The list counts as at its top when it is empty, or when the first position shows with
		// its top edge not scrolled off.
		boolean atTop = getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
		if (header.onTouch(ev, atTop)) {
			// A copy marked as a cancel goes to the list, so it stops scrolling and drops any
			// pending press; the original event is left as it was, and the copy is recycled.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动停在列表底部（footer可见）时加载下一页
		if (scrollState == SCROLL_STATE_IDLE && loadEnable && !isLoading && loadListener != null
				&& getLastVisiblePosition() == getCount() - 1) {
			isLoading = true;
			// The loading state is shown before onLoad, so it is visible while the owner fetches.
			showFooter();
			loadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setOnLoadListener(OnLoadListener loadListener) {
		this.loadListener = loadListener;
	}

	public void setLoadEnable(boolean loadEnable) {
		this.loadEnable = loadEnable;
		showFooter();
	}

	public void onRefreshComplete() {
		header.complete();
		showFooter();
	}

	public void onLoadComplete() {
		isLoading = false;
		showFooter();
	}

	private void showFooter() {
		boolean empty = getAdapter() == null
				|| getAdapter().getCount() == getHeaderViewsCount() + getFooterViewsCount();
		footer.findViewById(R.id.loading).setVisibility(isLoading ? VISIBLE : GONE);
		footer.findViewById(R.id.more).setVisibility(!isLoading && !empty && loadEnable ? VISIBLE : GONE);
		footer.findViewById(R.id.loadFull).setVisibility(!isLoading && !empty && !loadEnable ? VISIBLE : GONE);
		footer.findViewById(R.id.noData).setVisibility(!isLoading && empty ? VISIBLE : GONE);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}
}

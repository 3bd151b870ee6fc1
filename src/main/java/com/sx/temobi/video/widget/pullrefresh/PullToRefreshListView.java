package com.sx.temobi.video.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView. With scroll-load enabled a footer view is added to the list, and
 * stopping the scroll at the last item loads more (once, until onPullUpRefreshComplete).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private LoadingLayout loadMoreLayout;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The attributes (id, background) belong to this layout, not to the inner list.
		ListView listView = new ListView(context);
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (loadMoreLayout != null && scrollState != SCROLL_STATE_TOUCH_SCROLL
						&& isLastItemVisible()) {
					startLoading();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
		return listView;
	}

	@Override
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		super.setScrollLoadEnabled(scrollLoadEnabled);
		ListView listView = getRefreshableView();
		if (scrollLoadEnabled && loadMoreLayout == null) {
			loadMoreLayout = new LoadingLayout(getContext(), false, true);
			listView.addFooterView(loadMoreLayout, null, false);
		} else if (!scrollLoadEnabled && loadMoreLayout != null) {
			listView.removeFooterView(loadMoreLayout);
			loadMoreLayout = null;
		}
	}

	@Override
	LoadingLayout getFooterLoadingLayout() {
		return loadMoreLayout != null ? loadMoreLayout : super.getFooterLoadingLayout();
	}

	private boolean isLastItemVisible() {
		ListView listView = getRefreshableView();
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return false;
		}
		int footers = listView.getFooterViewsCount();
		int dataCount = adapter.getCount() - listView.getHeaderViewsCount() - footers;
		return dataCount > 0 && listView.getLastVisiblePosition() >= adapter.getCount() - 1 - footers;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		if (listView.getChildCount() == 0) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		int count = listView.getChildCount();
		if (count == 0) {
			return true;
		}
		View last = listView.getChildAt(count - 1);
		return listView.getLastVisiblePosition() == listView.getCount() - 1
				&& last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}

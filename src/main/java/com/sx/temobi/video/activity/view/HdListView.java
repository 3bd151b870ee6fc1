/*
 * Shows a pull-to-refresh list of topics from a TopicRequest through a TopicAdapter. initControls
 * inflates and configures the list. The constructor then creates the request and either syncs it
 * or shows its cached data. Each reply or error ends the refresh state; a pull-down syncs again.
 * Pull-up does nothing, and scroll loading is off.
 */
package com.sx.temobi.video.activity.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.R;
import com.sx.temobi.video.activity.adapter.TopicAdapter;
import com.sx.temobi.video.net.TopicRequest;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.pullrefresh.PullToRefreshBase;
import com.sx.temobi.video.widget.pullrefresh.PullToRefreshListView;

import java.util.Date;

public class HdListView extends  RelativeLayout {
	private PullToRefreshListView pullListView;
	private View main;
	private TopicAdapter adapter=null;
	private RequestQueue requestQueue;
	private final TopicRequest topicRequest;

	/**
	 * initControls runs before topicRequest is assigned. That works because its refresh listener
	 * only reads topicRequest when a pull happens.
	 */
	public HdListView(Context context,RequestQueue requestQueue) {
		super(context);
		this.requestQueue=requestQueue;
		initControls();
		topicRequest = new TopicRequest(context, requestQueue,
				PrefUtils.getUserKey(context)) {
			@Override
			protected void onReady() {
				setListViewAdapter();
				pullListView.setLastUpdatedLabel(DateUtils
						.toBeauty(topicRequest.getLastUpdateTime()));
				refreshComplete();
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(HdListView.this.getContext(), R.string.network_tip1,
						Toast.LENGTH_SHORT).show();
				refreshComplete();
			}

		};
		// reload unless a cached list younger than one day exists
		if (!topicRequest.isCached()
				|| topicRequest.getLastUpdateTime().getTime()
						+ 86400000L <= (new Date().getTime())) {
			topicRequest.sync();
		}else {
			setListViewAdapter();
			pullListView.setLastUpdatedLabel(DateUtils
					.toBeauty(topicRequest.getLastUpdateTime()));
		}
	
	}

	private void initControls() {
		main = LayoutInflater.from(getContext()).inflate(R.layout.hd_list,
				this);
		pullListView = (PullToRefreshListView) main
				.findViewById(R.id.hd_scrollview);
		pullListView.setPullLoadEnabled(false);
		// Pull-up and scroll loading are both disabled, which matches the empty onPullUpToRefresh.
		pullListView.setScrollLoadEnabled(false);
		pullListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						topicRequest.sync();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}
				});
		pullListView.getRefreshableView().setVerticalScrollBarEnabled(false);
		pullListView.getRefreshableView().setDividerHeight(0);
		pullListView.getRefreshableView().setFadingEdgeLength(0);
		
	}

	private void setListViewAdapter() {
		// The adapter is built once around the list from getActivities(). Later loads only notify
		// it, so it keeps showing that first list object.
		if (adapter == null) {
			adapter = new TopicAdapter(getContext(), requestQueue,
					topicRequest.getActivities());
			pullListView.getRefreshableView().setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Ends both the pull-down and pull-up states, since either may be active when a reply arrives.
	 */
	void refreshComplete(){
		pullListView.onPullDownRefreshComplete();
		pullListView.onPullUpRefreshComplete();
	}

}

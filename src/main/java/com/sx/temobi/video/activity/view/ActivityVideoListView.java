/*
 * Shows the videos of one activity in a pull-to-refresh list, under a header holding the
 * activity's poster and a details button. A TopicVideoRequest owns the video list that the adapter
 * displays. Cached data less than 24 hours old is shown at once; otherwise the list is loaded.
 * Pulling down reloads, scrolling to the end loads more, and a RefreshActivityVideo broadcast
 * starts a refresh. The receiver is registered when the view is attached and unregistered on
 * detach or release().
 */
package com.sx.temobi.video.activity.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.R;
import com.sx.temobi.video.activity.ThridActivity;
import com.sx.temobi.video.activity.adapter.TopicVideoAdapter;
import com.sx.temobi.video.net.TopicVideoRequest;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.pullrefresh.PullToRefreshBase;
import com.sx.temobi.video.widget.pullrefresh.PullToRefreshListView;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityVideoListView extends RelativeLayout
{	
	private TopicVideoAdapter adapter;	
	/**
	 * Owns the list that the adapter shows, so load, loadMore and remove change what appears after
	 * the adapter is notified.
	 */
	private final TopicVideoRequest topicVideoRequest;
	private Context context;
	private RequestQueue requestQueue;
	private PullToRefreshListView pullListView;
	private View main;
	
	private String activityId;
	private String content;
	private String image_url;
	private String title;
	

	public ActivityVideoListView(Context context, RequestQueue requestQueue,  
			String activityId, String content, String image, String title)
	{
		super(context);
		this.context = context;
		this.requestQueue = requestQueue;
		this.activityId = activityId;
		this.content = content;
		// image_url must be set before initControls, because the header loads the poster from it.
		this.image_url = image;
		this.title = title;
		initControls();		
		// The request is created after initControls. The refresh listeners read this field only
		// when a pull happens, by which time it is set.
		topicVideoRequest = new TopicVideoRequest(context, requestQueue, 
			PrefUtils.getUserKey(context), activityId)
		{
			@Override
			protected void onReady()
			{
				// The first successful load creates the adapter; later loads only notify it.
				setListViewAdapter();
				
				pullListView.setLastUpdatedLabel(DateUtils.toBeauty(topicVideoRequest.getLastUpdateTime()));
				refreshComplete();
				
			}
			
			@Override
			protected void onError(String message)
			{
				Toast.makeText(getContext(), R.string.network_tip1, Toast.LENGTH_SHORT).show();
				// Both indicators are stopped on error as well, so the spinner does not stay on
				// screen.
				refreshComplete();
			}
		};
		
		
		// Fresh means last update plus 86,400,000 ms (24 h) is still after now. Updated 23 h ago,
		// the list is shown from cache with no request; updated 25 h ago, it is loaded.
		if (topicVideoRequest.isCached() && (topicVideoRequest.getLastUpdateTime().getTime() 
				+ 1000 * 60 * 60 * 24 > new Date().getTime()))
		{
			setListViewAdapter();
			pullListView.setLastUpdatedLabel(DateUtils.toBeauty(topicVideoRequest.getLastUpdateTime()));

		}
	  else
	  {
		  
		  topicVideoRequest.load();
		  
	  }
	}
	
	public void initControls() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Since a root is passed, inflate attaches the layout to this view and returns this view,
		// so main is this layout.
		main = inflater.inflate(R.layout.hd_detail_list, this);
		
		pullListView = (PullToRefreshListView) main.findViewById(R.id.hd_detail_listview);
		
		// Pull-up loading is off and scroll-to-end loading is on; both lead to onPullUpToRefresh
		// and loadMore.
		pullListView.setPullLoadEnabled(false);
		pullListView.setScrollLoadEnabled(true);
		pullListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				topicVideoRequest.load();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				topicVideoRequest.loadMore();
			}

		});
		
		ListView videoListView = pullListView.getRefreshableView();

		videoListView.setVerticalScrollBarEnabled(false);
		videoListView.setDividerHeight(0);
		videoListView.setFadingEdgeLength(0);
		
		View header = inflater.inflate(R.layout.hd_detail_header, null);
		
		// The header is added before setAdapter, which ListView requires on platform versions
		// before KitKat.
		videoListView.addHeaderView(header);
		
		ImageView img = (ImageView) header.findViewById(R.id.hd_image_url);
		PicUtils.loadPoster(context, image_url, img);
		
		ImageView img_detail = (ImageView) header.findViewById(R.id.hd_content);
		img_detail.setOnClickListener(onDetailClickListener);
	}
	
	View.OnClickListener onDetailClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Opens the details screen with the activity content passed as "url" and isData "1".
			Intent hd_intent = new Intent(context, ThridActivity.class);
			hd_intent.putExtra("title", title);
			hd_intent.putExtra("url", content);
			hd_intent.putExtra("isData", "1");
			context.startActivity(hd_intent);
		}
	};
	
	private void setListViewAdapter()
	{
		if(adapter==null)
		{
			adapter = new TopicVideoAdapter(getContext(), requestQueue, topicVideoRequest.getVideos())
			{
				@Override
				protected void onRemove(int position)
				{
					// The item is dropped from the request's list first, then the adapter redraws
					// from that same list.
					topicVideoRequest.remove(position);
					adapter.notifyDataSetChanged();
				}
			};
			
			pullListView.getRefreshableView().setAdapter(adapter);
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	void refreshComplete()
	{
		pullListView.onPullDownRefreshComplete();
		pullListView.onPullUpRefreshComplete();
		
		// hasMore decides whether scrolling to the end keeps loading further pages.
		if(topicVideoRequest.hasMore())
		{
			pullListView.setHasMoreData(true);
		}
		else
		{
			pullListView.setHasMoreData(false);
		}
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {				
				// Messages with any other MsgId are ignored; a msg that does not parse as JSON is
				// logged and dropped.
				String notifyMessage = intent.getStringExtra("msg");
				JSONObject msgBody = new JSONObject(notifyMessage);

				String msgId = msgBody.getString("MsgId");
				
				if ("RefreshActivityVideo".equals(msgId)) {
					pullListView.doPullRefreshing(true, 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerNotifyReceiver();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		release();
	}
	
	public void release() {
		unRegisterNotifyReceiver();
	}
	
	private void registerNotifyReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.NOTIFY_BROADCAST");
		context.registerReceiver(mBroadcastReceiver, filter);
	}

	private void unRegisterNotifyReceiver() {
		try {
			// release() followed by detach unregisters twice; the platform throws on the second
			// call, and the exception is caught and logged here.
			context.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}

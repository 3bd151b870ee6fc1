/*
 * Shows one friend's header (name, avatar, a rotating portal image) above a pull-to-refresh list
 * of that friend's videos, plus a button that sends the friend a nudge notification. The
 * constructor builds two requests first: one fills the video list the adapter reads, the other
 * fills friendSpaceList with the friend's spaces. It then inflates the layout and wires the list.
 * While the view is attached to a window, a handler runnable shows the next space's portal every
 * 15 seconds. A pull-down re-syncs both requests and a scroll to the end loads more videos.
 */
package com.sx.temobi.video.activity.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.R;
import com.sx.temobi.video.activity.BaseActivity;
import com.sx.temobi.video.activity.adapter.FriendVideoAdapter;
import com.sx.temobi.video.model.Space;
import com.sx.temobi.video.net.AuthorizedSpaceRequest;
import com.sx.temobi.video.net.MyFriendVideoRequest;
import com.sx.temobi.video.net.NotifyRequest;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.pullrefresh.PullToRefreshBase;
import com.sx.temobi.video.widget.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FriendPortalView extends LinearLayout {
	private static final String TAG = "FRIEND-VIEW";
	private static final String TOUCH_TA = "touch_ta";
	private Context context;
	private ViewGroup main;

	private int mId = -1;
	private LayoutInflater inflater;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private ImageView iv_friend_portal;
	private ImageView iv_loading;
	private ImageView iv_friend_avatar;
	private TextView btn_touchTa;
	private TextView tv_friend_name;
	private String currentFriendId;
	private String currentFriendName;
	private FriendVideoAdapter friendVideoListAdapter;
	private RequestQueue requestQueue = null;
	Handler handler = new Handler();
	static final int update_portal_image_time = 1000 * 15; // 15seconds
	/**
	 * Cycles through friendSpaceList one entry per run and re-posts itself, so it keeps going
	 * until onDetachedFromWindow removes it. With three spaces and index 2 it shows space 2 and
	 * wraps the index to 0.
	 */
	Runnable updatePortalImage = new Runnable() {
		@Override
		public void run() {
			Space space = null;
			// Takes the same lock as the space request's onReady, which clears and refills this
			// list.
			synchronized (friendSpaceList) {
				if (friendSpaceList.size() > 0) {
					// the list may have shrunk since the last refresh
					if (portalShowIndex >= friendSpaceList.size()) {
						portalShowIndex = 0;
					}
					space = friendSpaceList.get(portalShowIndex);
					portalShowIndex = (++portalShowIndex)
							% friendSpaceList.size();
				} else {
					portalShowIndex = 0;
				}
			}

			Log.i(TAG, "更新Portal Image");
			if (space != null && iv_friend_portal != null) {
				Log.i(TAG, "Space ID: " + space.getId());
				PicUtils.loadPortal(getContext(), space.getId(),
						iv_friend_portal);
			}
			handler.postDelayed(updatePortalImage, update_portal_image_time);
		}
	};
	int portalShowIndex = 0;
	List<Space> friendSpaceList = new ArrayList<Space>();
	MyFriendVideoRequest myFriendVideoRequest;
	private final AuthorizedSpaceRequest authorizedSpaceRequest;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing before posting keeps a single chain of the self-reposting runnable, even after
		// repeated attaches.
		handler.removeCallbacks(updatePortalImage);
		handler.post(updatePortalImage);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(updatePortalImage);
	}

	/**
	 * Filled by isNeedTouch from the preference written by sendNotify.
	 */
	private long lastTouchTa;
	OnClickListener onTouchTaListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendNotify();
		}
	};

	private static final int cId = 2;

	public FriendPortalView(Context context, String friendId, String friendName) {
		super(context);
		if (getContext() instanceof BaseActivity) {
			requestQueue = ((BaseActivity) getContext()).getRequestQueue();
		}
		myFriendVideoRequest = new MyFriendVideoRequest(context, requestQueue,
				PrefUtils.getUserKey(getContext()), friendId) {
			// Runs when videos arrive. The adapter already holds the list returned by getVideos(),
			// so notifying it is enough to show them. It ends both refresh states and enables
			// further loading only when hasMore() says so.
			@Override
			protected void onReady() {
				friendVideoListAdapter.notifyDataSetChanged();
				pullToRefreshListView.onPullDownRefreshComplete();
				pullToRefreshListView.onPullUpRefreshComplete();
				pullToRefreshListView.setHasMoreData(hasMore());
				pullToRefreshListView.setLastUpdatedLabel(DateUtils
						.toBeauty((myFriendVideoRequest.getLastUpdateTime())));
				Log.i(TAG, "从服务端读取好友列表: "
						+ myFriendVideoRequest.getVideos().size());
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(FriendPortalView.this.getContext(), message, Toast.LENGTH_SHORT)
						.show();
				// After an error, more data stays enabled so a later scroll can retry loadMore.
				pullToRefreshListView.onPullDownRefreshComplete();
				pullToRefreshListView.onPullUpRefreshComplete();
				pullToRefreshListView.setHasMoreData(true);
			}
		};
		authorizedSpaceRequest = new AuthorizedSpaceRequest(context,
				requestQueue, PrefUtils.getUserKey(getContext())) {
			// Replaces the shared space list with the spaces for currentFriendId. The list stays
			// empty when there are none, and the rotation then shows nothing. currentFriendId is
			// read when the reply is handled, so it must already be set by then.
			protected void onReady() {
				synchronized (friendSpaceList) {
					friendSpaceList.clear();
					List<Space> spaces = getFriendSpaces(currentFriendId);
					if (spaces != null && spaces.size() > 0) {
						friendSpaceList.addAll(spaces);
					}
				}
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(FriendPortalView.this.getContext(), R.string.network_tip1,
						Toast.LENGTH_SHORT).show();
			}
		};
		// Only syncs spaces that are not ready yet; later refreshes come from pull-down.
		if (!authorizedSpaceRequest.isReady()) {
			authorizedSpaceRequest.sync();
		}
		// init() reads context, currentFriendId and currentFriendName and needs both requests, so
		// these assignments and the request setup must precede it.
		this.context = context;
		setCurrentFriendId(friendId);
		setCurrentFriendName(friendName);
		inflater = LayoutInflater.from(context);
		main = (ViewGroup) inflater.inflate(R.layout.friend_main, null);
		addView(main);
		init();
	}

	private void init() {
		pullToRefreshListView = (PullToRefreshListView) main
				.findViewById(R.id.xListView);
		pullToRefreshListView.setPullLoadEnabled(false);
		pullToRefreshListView.setScrollLoadEnabled(true);
		listView = pullToRefreshListView.getRefreshableView();
		listView.setVerticalScrollBarEnabled(false);
		listView.setDividerHeight(0);
		listView.setFadingEdgeLength(0);
		initHeadView();
		// Wraps the request's own video list, so whatever sync or loadMore put into it appears
		// after notifyDataSetChanged.
		friendVideoListAdapter = new FriendVideoAdapter(
				myFriendVideoRequest.getVideos(), context, currentFriendId,
				currentFriendName);
		listView.setAdapter(friendVideoListAdapter);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						authorizedSpaceRequest.sync();
						myFriendVideoRequest.sync();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						myFriendVideoRequest.loadMore();
					}
				});
		Date d = myFriendVideoRequest.getLastUpdateTime();
		pullToRefreshListView.setLastUpdatedLabel(DateUtils.toBeauty(d));

		// use the cached list if it is younger than one day
		if (d.getTime() + 86400000L > new Date().getTime()
				&& myFriendVideoRequest.isReady()) {
			Log.i(TAG, "从Cache读取好友列表: " + myFriendVideoRequest.getVideos().size());
			friendVideoListAdapter.notifyDataSetChanged();
			pullToRefreshListView.onPullDownRefreshComplete();
			pullToRefreshListView.onPullUpRefreshComplete();
			pullToRefreshListView.setHasMoreData(myFriendVideoRequest.hasMore());
		} else {
			pullToRefreshListView.doPullRefreshing(true, 10);
		}
	}

	private void initHeadView() {
		// Added as a list header, so it scrolls with the videos. The fields it fills are used
		// later by the portal runnable and the click listener.
		View headerView = inflater.inflate(R.layout.friend_header, null);
		listView.addHeaderView(headerView);

		tv_friend_name = (TextView) headerView.findViewById(R.id.myBoxName);
		iv_friend_portal = (ImageView) headerView.findViewById(R.id.guidImg);
		iv_friend_avatar = (ImageView) headerView.findViewById(R.id.headerImg);
		iv_loading = (ImageView) headerView.findViewById(R.id.circleprogress);
		btn_touchTa = (TextView) headerView.findViewById(R.id.touchta);

		tv_friend_name.setText(currentFriendName);
		tv_friend_name.setTypeface(null, Typeface.BOLD);

		PicUtils.loadAvatar(getContext(), currentFriendId, iv_friend_avatar);
		btn_touchTa.setOnClickListener(onTouchTaListener);
	}

	/**
	 * Due when at least one hour (3,600,000 ms) has passed since the last nudge to this friend, or
	 * when the stored value is -1. Example: last nudge 30 minutes ago gives false; 61 minutes
	 * gives true.
	 */
	public boolean isNeedTouch() {
		lastTouchTa = PrefUtils.getLong(getContext(), "friend::touch::"
				+ currentFriendId);
		long current = System.currentTimeMillis();
		if (current - lastTouchTa >= 3600 * 1000 || lastTouchTa == -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends the nudge to currentFriendId as a JSON payload with Message, MsgId, FriendId and
	 * FriendName. It then stores the send time under "friend::touch::" plus the id, the key
	 * isNeedTouch reads. Any exception, including one from building the JSON, is logged and the
	 * time is not stored.
	 */
	public void sendNotify() {
		try {
			JSONObject j = new JSONObject()
					.put("Message",
							String.format("你的朋友%s动了动你,盼着你录视频呢!",
									PrefUtils.getUserName(context)))
					.put("MsgId", "Touche").put("FriendId", currentFriendId)
					.put("FriendName", currentFriendName);
			new NotifyRequest(getContext(), requestQueue, PrefUtils
					.getUserKey(getContext()), currentFriendId, j.toString())
					.sync();
			PrefUtils.setLong(getContext(), "friend::touch::"
					+ currentFriendId, System.currentTimeMillis());
			Toast.makeText(getContext(), "ta扭了扭身子，睡醒了就来传内容了", Toast.LENGTH_SHORT)
					.show();

		} catch (Exception e) {
			Log.i(TAG, e.getMessage());
		}
	}

	private void setCurrentFriendId(String currentFriendId) {
		this.currentFriendId = currentFriendId;
	}
	private void setCurrentFriendName(String currentFriendName) {
		this.currentFriendName = currentFriendName;
	}

}

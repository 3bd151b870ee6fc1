/*
 * Shows a video's comments in a pull-to-refresh list that lives in a host view, and turns a tap on
 * a comment's text into a reply set up in the shared comment entry view. A CommentRequest subclass
 * fetches the video's comments. When the data is ready it creates or updates the adapter, and on
 * both success and error it stops the refresh indicator. A pull-down or a broadcast whose JSON
 * MsgId is "RefreshComments" starts a new sync. The broadcast receiver is registered only while
 * the view is attached to a window, and touching the list drops any pending reply.
 */
package com.sx.temobi.video.activity.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.R;
import com.sx.temobi.video.model.Comment;
import com.sx.temobi.video.net.CommentRequest;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.pullrefresh.PullToRefreshBase;
import com.sx.temobi.video.widget.pullrefresh.PullToRefreshListView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class CommentsWithUserImg extends RelativeLayout implements View.OnTouchListener {
	private PullToRefreshListView pullListView;
	private ListView listView;
	private LayoutInflater inflater;
	private CommentAdapter adapter;

	private Context context;

	private String videoId;

	private View selfMain;

	private CommentRequest commentRequest;

	private ActivityCommentEnterView enterView;

	/**
	 * initControls must run before the request is built, because the request's callbacks use
	 * listView and pullListView. If the request already holds data, the adapter is set at once
	 * with no network call; otherwise sync() fetches the comments and onReady fills the list.
	 */
	public CommentsWithUserImg(Context context, RequestQueue requestQueue, String videoId, View selfMain,
			ActivityCommentEnterView enterView) {
		super(context);
		this.context = context;
		this.videoId = videoId;
		this.selfMain = selfMain;
		this.enterView = enterView;
		initControls();
		commentRequest = new CommentRequest(context, requestQueue, PrefUtils.getUserKey(context), this.videoId) {
			@Override
			protected void onReady() {
				setListViewAdapter();
				refreshEnd();
			}

			@Override
			protected void onError(String message) {
				refreshEnd();
			}

		};
		if (this.commentRequest.isReady()) {
			setListViewAdapter();
		} else {
			this.commentRequest.sync();
		}

	}

	/**
	 * The first call wraps the list from getComments() in a new adapter. Later calls only call
	 * notifyDataSetChanged and keep the list captured on the first call.
	 */
	void setListViewAdapter() {
		if (adapter == null) {
			adapter = new CommentAdapter(this.commentRequest.getComments());
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	public void initControls() {
		this.inflater = LayoutInflater.from(this.context);
		// The list is looked up in selfMain rather than inflated into this layout, so selfMain
		// must already contain R.id.xListView when the constructor runs.
		pullListView = (PullToRefreshListView) selfMain.findViewById(R.id.xListView);

		// Pull-up and scroll loading are turned off, so only a pull-down ever starts a refresh.
		pullListView.setPullLoadEnabled(false);
		pullListView.setScrollLoadEnabled(false);
		listView = pullListView.getRefreshableView();
		// 设置滚动条
		listView.setVerticalScrollBarEnabled(false);
		// 设置列项之间的间隔
		listView.setDividerHeight(0);
		// 设置界面拉到顶端或底端时候的阴影
		listView.setFadingEdgeLength(0);
		// Touching the list calls onTouch, which cancels any reply being composed.
		listView.setOnTouchListener(this);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

		});
	}

	public void refresh() {
		this.commentRequest.sync();
	}

	/**
	 * Both completions are called, so the indicator stops whichever direction started the refresh.
	 */
	public void refreshEnd() {
		this.pullListView.onPullDownRefreshComplete();
		this.pullListView.onPullUpRefreshComplete();
	}

	class ViewHolder {
		ImageView userHeadImg;
		TextView userName; // 用户名
		TextView content; // 评论内容
		TextView pubDate; // 评论日期

		public ViewHolder(View convertView) {
			userHeadImg = (ImageView) convertView.findViewById(R.id.userHeadImg);
			userName = (TextView) convertView.findViewById(R.id.userName);
			content = (TextView) convertView.findViewById(R.id.content);
			pubDate = (TextView) convertView.findViewById(R.id.pubDate);
		}
	}

	class CommentAdapter extends BaseAdapter implements OnClickListener {

		private List<Comment> list = null;

		CommentAdapter(List<Comment> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Comment comment = (Comment) this.getItem(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.comment_item, null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.userName.setText(comment.UserName);
			// A non-empty ParentId marks a reply. The text gets an orange "@name" prefix, and the
			// referenced name is HTML-encoded so markup in it shows as plain text, while Content
			// itself is parsed as HTML.
			if (comment.ParentId != null && !"".equals(comment.ParentId)) {
				viewHolder.content.setText(Html.fromHtml("<font color=\"#ff8c00\">@"
						+ (comment.RefUserName == null ? null : TextUtils.htmlEncode(comment.RefUserName)) + "</font> "
						+ comment.Content));
			} else {
				viewHolder.content.setText(Html.fromHtml(comment.Content));
			}
			viewHolder.pubDate.setText(DateUtils.toBeauty(comment.Publish));
			PicUtils.loadAvatar(CommentsWithUserImg.this.getContext(), comment.UserId, viewHolder.userHeadImg);

			// Rows are recycled, so the tag is reset on every bind, which lets the shared click
			// listener know which comment was tapped.
			viewHolder.content.setTag(comment);
			viewHolder.content.setOnClickListener(this);
			return convertView;
		}

		/**
		 * A tap on a comment's text prepares a reply in the entry view. It clears the text, sets
		 * the hint to "回复" plus the author's name, and passes on the tapped comment's RefId, its
		 * Id as the parent and its author as the referenced user.
		 */
		@Override
		public void onClick(View v) {
			Comment cn = (Comment) v.getTag();
			int viewId = v.getId();
			switch (viewId) {
			case R.id.content:
				EditText t = (EditText) enterView.getTextField();
				t.requestFocus();
				t.setText(null);
				t.setHint("回复" + cn.UserName);
				enterView.setRefId(cn.RefId);
				enterView.setParentId(cn.Id);
				enterView.setRefUserId(cn.UserId);

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Any touch on the list cancels a pending reply: focus, parent id, referenced user and typed
	 * text are cleared, while refId is left as it is. Returning false lets the ListView still
	 * scroll and handle clicks.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		this.enterView.clearFocus();
		this.enterView.setRefUserId(null);
		this.enterView.setParentId(null);
		((TextView) this.enterView.getTextField()).setText(null);
		return false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerNotifyReceiver();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.release();
	}

	public void release() {
		unRegisterNotifyReceiver();
	}

	/**
	 * The receiver expects a "msg" extra holding a JSON object with a MsgId key. Malformed JSON is
	 * printed and ignored, and any other MsgId does nothing.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String notifyMessage;
			try {
				notifyMessage = intent.getStringExtra("msg");
				JSONObject jo = new JSONObject(notifyMessage);
				String msgId = jo.getString("MsgId");
				if ("RefreshComments".equals(msgId)) {
					pullListView.doPullRefreshing(true, 0);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * The receiver is registered on the context passed to the constructor, so it must be
	 * unregistered before that context goes away, which onDetachedFromWindow does through release.
	 */
	private void registerNotifyReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.NOTIFY_BROADCAST");
		this.context.registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException. The catch
	 * allows release() to be called both directly and again on detach.
	 */
	private void unRegisterNotifyReceiver() {
		try {
			this.context.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Shows a video's comments in a ListView backed by the list held by one CommentRequest. The
 * constructor uses already-loaded data when the request is ready and otherwise syncs it; the
 * onReady callback creates the adapter once and afterwards only asks it to redraw. refresh
 * re-syncs, and a receiver that is registered only while the view is attached calls refresh on the
 * "RefreshComments" broadcast from CommentEnterView. Tapping a row aims the shared
 * CommentEnterView at that comment; the owner's long-press deletes it both locally and on the
 * server.
 */
package com.sx.temobi.video.activity.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.R;
import com.sx.temobi.video.model.Comment;
import com.sx.temobi.video.net.CommentRemoveRequest;
import com.sx.temobi.video.net.CommentRequest;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.DisplayUtil;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AlertDialog.THEME_HOLO_LIGHT, used in the retry dialog, exists from API 11 (Honeycomb).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CommentsView extends ListView {

	private final String videoId;
	private final RequestQueue requestQueue;
	private final float scale;
	private final LayoutInflater inflater;
	private CommentAdapter adapter = null;
	/**
	 * One request is shared by the constructor, refresh and removeComment, so every reload feeds
	 * the same adapter.
	 */
	private final CommentRequest commentRequest;
	private final CommentEnterView enterView;
	private final boolean isMySelf;
	private Dialog select_dialog;

	public CommentsView(Context context, RequestQueue requestQueue,
			final String videoId, boolean isMySelf, CommentEnterView ce) {
		super(context);
		this.videoId = videoId;
		this.enterView = ce;
		this.isMySelf = isMySelf;
		this.requestQueue = requestQueue;

		scale = getContext().getResources().getDisplayMetrics().density;

		inflater = LayoutInflater.from(getContext());

		this.setVerticalScrollBarEnabled(false);

		this.setDividerHeight(1);

		this.setFadingEdgeLength(0);

		commentRequest = new CommentRequest(getContext(), requestQueue,
				PrefUtils.getUserKey(getContext()), videoId) {
			@Override
			protected void onReady() {
				setListViewAdapter();
			}

			@Override
			protected void onError(String message) {

			}
		};
		// A request that already holds results fills the list at once with no network call;
		// otherwise onReady fills it when the sync finishes.
		if (commentRequest.isReady()) {
			setListViewAdapter();
		} else {
			commentRequest.sync();
		}
	}

	/**
	 * The adapter wraps the list returned on the first call; later calls only tell the ListView to
	 * redraw that same list object.
	 */
	private void setListViewAdapter() {
		if (adapter == null) {
			adapter = new CommentAdapter(commentRequest.getComments());
			this.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	public void refresh() {
		commentRequest.sync();
	}

	public void refreshEnd() {

	}

	/**
	 * On failure a dialog offers a retry that calls removeComment again with the same id, so this
	 * can repeat until the delete succeeds or the user declines.
	 */
	public void removeComment(final String commentId) {
		new CommentRemoveRequest(getContext(), requestQueue,
				PrefUtils.getUserKey(getContext()), commentId) {
			@Override
			protected void onReady() {
				commentRequest.sync();
			}

			@Override
			protected void onError(String message) {
				new AlertDialog.Builder(CommentsView.this.getContext(), AlertDialog.THEME_HOLO_LIGHT)
						.setTitle("重试")
						.setMessage(R.string.network_tip1)
						.setNegativeButton(R.string.no_text, null)
						.setPositiveButton(R.string.yes_text,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										removeComment(commentId);
									}
								}).show();
			}
		}.sync();

	}

	/**
	 * The adapter also acts as the click and long-click listener for each row's commentView,
	 * reading the Comment from that view's tag.
	 */
	final class CommentAdapter extends BaseAdapter implements
			View.OnClickListener, View.OnLongClickListener {
		private final List<Comment> list;

		public CommentAdapter(List<Comment> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The list position doubles as the id, so ids change when items are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Comment comment = (Comment) getItem(position);
			ViewHolder viewHolder = null;

			Log.e("234", "position:" + position);
			// New rows inflate the layout and cache their child views in a ViewHolder tag;
			// recycled rows reuse that holder, so every field below must be set again.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.comment_item, null);
				viewHolder.userHeadImg = (ImageView) convertView
						.findViewById(R.id.userHeadImg);
				viewHolder.userName = (TextView) convertView
						.findViewById(R.id.userName);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.content);
				viewHolder.pubDate = (TextView) convertView
						.findViewById(R.id.pubDate);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			PicUtils.loadAvatar(getContext(), comment.UserId,
					viewHolder.userHeadImg);
			viewHolder.userName.setText(list.get(position).UserName);
			// A reply is prefixed with "@RefUserName" in orange. Both parts pass through htmlText
			// first, so markup typed by users is shown as plain text instead of being parsed by
			// Html.fromHtml.
			if (list.get(position).ParentId != null && !"".equals(list.get(position).ParentId)) {
				viewHolder.content
						.setText(Html.fromHtml("<font color=\"#ff8c00\">@"
								+ htmlText(list.get(position).RefUserName) + "</font> "
								+ htmlText(list.get(position).Content)));
			} else {
				viewHolder.content.setText(Html
						.fromHtml(htmlText(list.get(position).Content)));
			}
			// If Publish fails to parse, pubDate is cleared, so a recycled row shows no other date.
			try {
				viewHolder.pubDate.setText(DateUtils.toDate(list.get(position).Publish)
						+ " "
						+ DateUtils.toTime(list.get(position).Publish));
			} catch (ParseException e) {
				e.printStackTrace();
				viewHolder.pubDate.setText("");
			}

			View commentView = convertView.findViewById(R.id.commentView);
			commentView.setTag(list.get(position));
			commentView.setOnClickListener(this);
			commentView.setOnLongClickListener(this);
			return convertView;
		}

		/**
		 * A null value is shown as the literal text "null"; anything else is escaped with
		 * TextUtils.htmlEncode.
		 */
		private String htmlText(String value) {
			return value == null ? "null" : TextUtils.htmlEncode(value);
		}

		@Override
		public void onClick(View v) {
			Comment cn = (Comment) v.getTag();
			final int viewId = v.getId();
			// A tap sets the reply target from the tapped comment, with the parent set to that
			// comment's own Id, and puts the hint "回复" plus the author's name.
			switch (viewId) {
			case (R.id.commentView): {
				EditText t = (EditText) enterView.getTextField();
				t.requestFocus();
				t.setText(null);
				t.setHint("回复" + cn.UserName);
				enterView.setRefId(cn.RefId);
				enterView.setParentId(cn.Id);
				enterView.setRefUserId(cn.UserId);
				break;
			}
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (isMySelf) {
				// Deleting removes the comment from the adapter's list and redraws at once, before
				// the server answers; on success removeComment reloads, and on failure its retry
				// dialog appears.
				final Comment comment = (Comment) v.getTag();
				select_dialog = new Dialog(getContext(),
						R.style.MyDialog);
				select_dialog.setContentView(R.layout.select_dialog);
				select_dialog.setCanceledOnTouchOutside(true);
				select_dialog.show();
				((TextView) select_dialog.findViewById(R.id.select_title))
						.setVisibility(View.GONE);
				int height_48 = DisplayUtil.dip2px(48);
				LinearLayout btnList = (LinearLayout) select_dialog
						.findViewById(R.id.select_BtnList);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height_48);
				TextView remove = new TextView(getContext());
				remove.setText("删除");
				remove.setBackgroundResource(R.drawable.noborder_bg);
				remove.setGravity(Gravity.CENTER_VERTICAL);
				remove.setPadding(30, 0, 0, 0);
				remove.setTextColor(Color.BLACK);
				remove.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				remove.setTag(comment);
				remove.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Comment mComment = (Comment) v.getTag();
						removeComment(mComment.Id);
						list.remove(mComment);
						adapter.notifyDataSetChanged();
						select_dialog.dismiss();
					}
				});
				btnList.addView(remove, lp);
			}
			// The long-press is always consumed, even when the user is not the owner, so no tap
			// follows it.
			return true;
		}
	}

	/**
	 * Cached child views of one row layout, so getView skips repeated findViewById calls when a
	 * row is recycled.
	 */
	static final class ViewHolder {
		ImageView userHeadImg;
		TextView userName;
		TextView content;
		TextView pubDate;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration on attach is matched by unregistration on detach, so the receiver only
		// refreshes a list that is on screen.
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

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String notifyMessage = intent.getStringExtra("msg");
				JSONObject notifyJson = new JSONObject(notifyMessage);
				// A message without MsgId makes getString throw a JSONException; it is caught and
				// the message is ignored.
				String msgId = notifyJson.getString("MsgId");
				if ("RefreshComments".equals(msgId)) {
					refresh();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	};
	private void registerNotifyReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.NOTIFY_BROADCAST");
		getContext().registerReceiver(mBroadcastReceiver, filter);
	}

	private void unRegisterNotifyReceiver() {
		// Unregistering a receiver that is not registered throws; catching it lets release run
		// both explicitly and again on detach.
		try {
			getContext().unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}

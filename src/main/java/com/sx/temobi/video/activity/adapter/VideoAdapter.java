/*
 * Feeds a list with three sections of video rows in a fixed order: videos waiting or being
 * uploaded, the user's own videos, then recommended videos. Each section has its own builder, and
 * all three use the same row layout. Handlers attached to a row's children climb the view tree to
 * the row's Holder tag and read the item at that holder's current position. Long presses and the
 * more button open dialogs whose choices start network requests to move, delete or share; results
 * come back through protected hooks and share helpers. Upload progress arrives as JSON broadcast
 * text through dispatchBroadcast and is written into the upload rows recorded during binding.
 */
package com.sx.temobi.video.activity.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.MyApplication;
import com.sx.temobi.video.R;
import com.sx.temobi.video.activity.PlayerWithCommentActivity;
import com.sx.temobi.video.activity.view.CommentEnterView;
import com.sx.temobi.video.activity.view.CommentListView;
import com.sx.temobi.video.activity.view.LovedView;
import com.sx.temobi.video.db.Const;
import com.sx.temobi.video.db.VideoService;
import com.sx.temobi.video.dialog.SmsContentDialog;
import com.sx.temobi.video.model.RecommendVideo;
import com.sx.temobi.video.model.Space;
import com.sx.temobi.video.model.Video;
import com.sx.temobi.video.net.SpaceRequest;
import com.sx.temobi.video.net.SpaceResMoveRequest;
import com.sx.temobi.video.net.SpaceResRemoveRequest;
import com.sx.temobi.video.net.VideoMessageFromVideoRequest;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.DisplayUtil;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.RoundProgressBar;
import com.sx.temobi.video.widget.SystemShareSetting;
import com.sx.temobi.video.wxapi.ShareQQUtils;
import com.sx.temobi.video.wxapi.ShareWXUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation covers the AlertDialog.Builder(Context, int) theme constructor that every dialog
 * here uses, which needs API level 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VideoAdapter extends BaseAdapter {
	private static final String TAG = VideoAdapter.class.getSimpleName();
	private ShareQQUtils qqshare;
	private int selectedItemIndex;// 0 微信好友 1 朋友圈 2 QQ好友 3 QQ空间 4 短信
	private ShareWXUtils wxshare;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Queue for the move, remove and space-list requests; the like views, comment lists and
	 * share-link requests use MyApplication's queue instead.
	 */
	private RequestQueue requestQueue=null;

	private List<Video> myUploadQueue;// 准备上传和正在上传的队列
	private List<Video> myVideoList;// 我的视频列表
	private List<RecommendVideo> recommendVideoList;// 推荐视频列表
	/**
	 * Source space for moves and removals, and the one entry left out of the move-target list.
	 */
	private String currentSpaceId; //当前空间ID

	/**
	 * The three lists are stored as given, not copied, so later changes to them show up in
	 * getCount and getItem once the list is notified; the density is read once here.
	 */
	public VideoAdapter(Context context, RequestQueue requestQueue,
			List<Video> myUploadQueue, List<Video> myVideoList,
			List<RecommendVideo> recommendVideoList, String currentSpaceId) {
		super();
		this.context = context;
		this.requestQueue = requestQueue;
		this.myUploadQueue = myUploadQueue;
		this.myVideoList = myVideoList;
		this.recommendVideoList = recommendVideoList;
		this.currentSpaceId = currentSpaceId;

		layoutInflater = LayoutInflater.from(context);
		scale = this.context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Expiry sent with the share-link request; the share paths set it before getShareUrl reads it.
	 */
	private Date validDate;
	/**
	 * Text sent to the share targets; replaced by whatever the user sends from the share-text
	 * dialog and kept for later shares.
	 */
	private String shareText = "我拍的视频，赶紧看看吧！";
	/**
	 * While true, the recommended section is left out of getCount, so recommended rows are never
	 * requested.
	 */
	private boolean moreData = true;
    /**
     * Screen density from the display metrics, read in the constructor.
     */
    public float scale;

	private CommentEnterView commentEnterView;

	/**
	 * The host's comment bar, which the rows' comment lists and comment entries use.
	 */
	public void setCommentEnterView(CommentEnterView commentEnterView) {
		this.commentEnterView = commentEnterView;
	}

	/**
	 * Aims the comment bar at the row's video, as a new comment rather than a reply.
	 */
	View.OnClickListener onCommentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Video item = (Video) getItem(v);
			if (item != null && commentEnterView != null) {
				((TextView) commentEnterView.getTextField()).setHint("发表评论");
				commentEnterView.setRefId(item.VideoId);
				commentEnterView.setParentId(null);
				commentEnterView.setRefUserId(null);
				commentEnterView.show();
			}
		}
	};

	/**
	 * Only sets the flag; it does not notify the list, so the count changes on the next redraw.
	 */
	public void moreData(boolean more) {
		moreData = more;
	}

	/**
	 * Answers a long press on a recommended poster with a notice, since recommended rows have no
	 * operations; returning true consumes the press, so no click follows.
	 */
	View.OnLongClickListener onRecommendVideoLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View arg0) {
			Toast.makeText(context, "这是推荐的视频，不能分享", Toast.LENGTH_SHORT).show();
			return true;
		}
	};

	@Override
	public int getCount() {
		// Example: 2 queued, 5 own and 3 recommended videos give 7 rows while moreData is true and
		// 10 once it is false.
		return myUploadQueue.size() + (this.moreData ? myVideoList.size() : myVideoList.size()
				+ recommendVideoList.size());
	}

	@Override
	public Object getItem(int position) {
		// Positions map onto the sections in order: with 2 queued and 5 own videos, position 1 is
		// the second queued video, position 6 is own video 4, and position 8 is recommended video
		// 8 - 5 - 2 = 1.
		return position < myUploadQueue.size() ? myUploadQueue.get(position)
				: (position < myVideoList.size() + myUploadQueue.size() ? myVideoList
						.get(position - myUploadQueue.size())
						: recommendVideoList.get(position - myVideoList.size()
								- myUploadQueue.size()));
	}

	@Override
	public int getItemViewType(int position) {
		// Uses the same boundaries as getItem: 0 for queued rows, 1 for own videos and 2 for
		// recommendations.
		return position < myUploadQueue.size() ? 0 : (position < myVideoList
				.size() + myUploadQueue.size() ? 1 : 2);
	}

	@Override
	public int getViewTypeCount() {
		// Three types stop the list from handing a row built for one section to another section's
		// builder; only own-video rows carry the like, comment and label views added at inflation.
		return 3;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id is not tied to a particular video.
		return position;
	}

	View.OnClickListener onVideoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Plays a posted video from its remote URL; the extras passed match those of the other
			// two play listeners.
			Video item = VideoAdapter.this.getVideoFromTag(v);
			if (item != null) {
				Intent intent = new Intent(context,
						PlayerWithCommentActivity.class);
				intent.putExtra("url", item.VideoURL);
				intent.putExtra("videoId", item.VideoId);
				intent.putExtra("isShare", "0");
				intent.putExtra("share_msg", "我拍的视频，赶紧看看吧！");
				intent.putExtra("date", item.CreateTime);
				intent.putExtra("address", item.Location);
				context.startActivity(intent);
			} else {
				Log.e(TAG, "getVideoFromTag is null");
			}
		}
	};

	// for queue upload
	View.OnClickListener onUploadQueueVideoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A queued video is played from its local file; if the item, its path or the file is
			// missing, the user only gets a notice.
			Video item = VideoAdapter.this.getVideoFromTag(v);
			if (item == null || item.FileName == null
					|| !new File(item.FileName).exists()) {
				Toast.makeText(context, "视频已被删除，无法播放", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			Intent intent = new Intent(context,
					PlayerWithCommentActivity.class);
			intent.putExtra("url", item.FileName);
			intent.putExtra("videoId", item.VideoId);
			intent.putExtra("isShare", "0");
			intent.putExtra("share_msg", "我拍的视频，赶紧看看吧！");
			intent.putExtra("date", item.CreateTime);
			intent.putExtra("address", item.Location);
			context.startActivity(intent);
		}
	};

	View.OnClickListener recommendVideoClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Recommended items carry no location, so an empty address is passed and the date
			// comes from the published field.
			RecommendVideo item = VideoAdapter.this.getRecommendVideoFromTag(v);
			Intent intent = new Intent(context,
					PlayerWithCommentActivity.class);
			intent.putExtra("url", item.videoUrl);
			intent.putExtra("videoId", item.id);
			intent.putExtra("isShare", "0");
			intent.putExtra("share_msg", "我拍的视频，赶紧看看吧！");
			intent.putExtra("date", item.published);
			intent.putExtra("address", "");
			context.startActivity(intent);
		}
	};

	/**
	 * Holder remembered when an operation dialog opens; dialog buttons read its position only when
	 * pressed, and the holder object is reused as rows recycle.
	 */
	Holder selectedHolder = null;

	View.OnLongClickListener onVideoLongClickListener = new View.OnLongClickListener() {

		// A long press and the more button both open the same operation dialog for an own-video
		// row.
		@Override
		public boolean onLongClick(View v) {
			showOperateDialog(v);
			return true;
		}
	};

	View.OnClickListener onClickOperateListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showOperateDialog(v);
		}
	};

	// for upload queue
	View.OnLongClickListener onUploadQueueVideoLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Offers only upload cancel; after a second confirmation, the item at the remembered
			// holder's position is removed from the local store.
			selectedHolder = getHolder(v); // 记住选的对象
			String[] selectItems = { "上传取消" };

			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("请选择").setItems(selectItems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int which) {
							switch (which) {
							case 0:
								new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.tip)
										.setMessage("上传取消")
										.setNegativeButton(R.string.upload_cacel, null)
										.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												Video v = (Video) VideoAdapter.this.getItem(selectedHolder.position);
												doRemoveUploadQueueVideo(v);
											}
										}).show();
								break;
							default:
								break;
							}
						}
					}).show();
			return true;
		}
	};

	/**
	 * Records the last tapped index of a single-choice dialog. One shared instance serves every
	 * move dialog, so the value starts at 0 and carries over from earlier dialogs until the user
	 * taps again.
	 */
	class ChoiceOnClickListener implements DialogInterface.OnClickListener {
		private int which = 0;

		public void onClick(DialogInterface dialogInterface, int which) {
			this.which = which;
		}

		public int getWhich() {
			return which;
		}
	}

	final ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();

	/**
	 * Parallel arrays filled by selectMoveToSpace; an index into them is also the choice index in
	 * the move dialog.
	 */
	String[] spaceIds, spaceNames;

	DialogInterface.OnClickListener onMoveClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int which) {
			// Runs only for the save button: the target id is looked up by the choice listener's
			// index, the video is named by its LocalId, and after success the request's own from
			// and to ids go to onVideoMoved.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Video v = (Video) getItem(selectedHolder.position);
				final String moveToSpaceId = spaceIds[choiceListener
						.getWhich()];

				new SpaceResMoveRequest(context, requestQueue,
						PrefUtils.getUserKey(context), v.LocalId,
						currentSpaceId, moveToSpaceId) {

					@Override
					protected void onReady() {
						Toast.makeText(context, "移动视频成功", Toast.LENGTH_SHORT)
								.show();

						VideoAdapter.this.onVideoMoved(v, getFromSpaceId(),
								getToSpaceId());
					}

					@Override
					protected void onError(String message) {
						Toast.makeText(context, R.string.network_tip1,
								Toast.LENGTH_SHORT).show();
					}
				}.sync();
			}
		}
	};

	/**
	 * Maps LocalId to row view for upload rows bound since the last data change; dispatchBroadcast
	 * updates progress through it.
	 */
	HashMap<String, View> uploadingList = new HashMap<String, View>();

	@Override
	public void notifyDataSetChanged() {
		// Clearing first drops views recorded for old positions; upload rows add themselves back
		// as they are bound again.
		uploadingList.clear();
		super.notifyDataSetChanged();
	}

	/**
	 * Walks up from a clicked child, such as the poster, the more button or the comment label, to
	 * the first view tagged with a Holder, which is the row root; returns null if none is found
	 * before the top.
	 */
	Holder getHolder(View v) {
		while (v != null) {
			if (v.getTag() instanceof Holder) {
				return (Holder) v.getTag();
			}
			v = (View) v.getParent();
		}
		return null;
	}

	Object getItem(View v) {
		Holder h = getHolder(v);
		// Gives the item of the row that contains the view, or null outside any row; the position
		// comes from the holder, which every bind updates.
		return h != null ? getItem(h.position) : null;
	}

	/**
	 * Caches a row's child views after one lookup. The position is rewritten on each bind, so
	 * listeners shared by all rows can tell which item they belong to; the like and comment views
	 * stay null outside own-video rows.
	 */
	class Holder {
		int position;
		LovedView lovedView = null;
		CommentListView commentListView = null;
		TextView tv_date;
		TextView tv_time;
		ImageView iv_poster;
		TextView tv_location;
		ImageView iv_location;
		RoundProgressBar pb_upload;
		ImageView btn_play;
		View btn_more;

		public Holder(View convertView) {
			this.tv_date = ((TextView) convertView
					.findViewById(R.id.month_day));
			this.tv_time = ((TextView) convertView
					.findViewById(R.id.hh_time));
			this.iv_poster = ((ImageView) convertView.findViewById(R.id.poster));
			this.tv_location = ((TextView) convertView
					.findViewById(R.id.position));
			this.iv_location = ((ImageView) convertView
					.findViewById(R.id.positionImg));
			this.pb_upload = ((RoundProgressBar) convertView
					.findViewById(R.id.roundProgressBar));
			this.btn_play = ((ImageView) convertView
					.findViewById(R.id.playVideo));
			this.btn_more = ((View) convertView
					.findViewById(R.id.more_op));
		}
	}

	// 上传队列中视频对应的View
	private View getUploadQueueVideoView(int position, View convertView,
			ViewGroup parent) {
		// Upload rows hide the like and comment area and the play button, and show the round
		// progress bar at the item's last stored percentage.
		Holder holder;
		View view;
		if (convertView == null) {
			view = this.layoutInflater.inflate(R.layout.video_item, null);
			holder = new Holder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder) convertView.getTag();
		}

		view.findViewById(R.id.loved_and_comment).setVisibility(View.GONE);
		holder.position = position;
		holder.iv_poster.setOnClickListener(onUploadQueueVideoClickListener);
		holder.iv_poster.setOnLongClickListener(onUploadQueueVideoLongClickListener);

		Video v = (Video) getItem(position);
		holder.tv_date.setText(DateUtils.toBeautyDate(v.CreateTime));
		holder.tv_time.setText(DateUtils.toBeautyTime(v.CreateTime));
		String location = v.Location;
		// A location that is empty, null or the text "null" hides both the pin icon and the text.
		if (!StringUtils.isEmpty(location) && !"null".equals(location)) {
			holder.iv_location.setVisibility(View.VISIBLE);
			holder.tv_location.setText(location);
			holder.tv_location.setVisibility(View.VISIBLE);
		} else {
			holder.iv_location.setVisibility(View.GONE);
			holder.tv_location.setVisibility(View.GONE);
		}
		holder.btn_play.setVisibility(View.GONE);
		holder.pb_upload.setVisibility(View.VISIBLE);
		holder.pb_upload.setMax(100);
		holder.pb_upload.setProgress(v.uploadProgress);
		// Registers this view for progress broadcasts under the video's LocalId.
		uploadingList.put(v.LocalId, view);

		// The poster is looked for next to the video file with the extension changed to .jpg, so
		// /a/b.mp4 gives /a/b.jpg; a name without a dot, or a missing file, gets the no-picture
		// image.
		String posterFile = null;
		if (v.FileName != null) {
			int idx = v.FileName.lastIndexOf('.');
			if (idx >= 0) {
				posterFile = v.FileName.substring(0, idx) + ".jpg";
			}
		}
		if (posterFile != null && new File(posterFile).exists()) {
			// The poster is decoded from the file on every bind, on the calling thread.
			holder.iv_poster.setImageBitmap(BitmapFactory
					.decodeFile(posterFile));
		} else {
			holder.iv_poster.setImageResource(R.drawable.nopic);
		}
		return view;
	}

	// 我的视频对应的View
	private View getMyVideoView(int position, View convertView, ViewGroup parent) {
		View view;
		final Video dataItem = (Video) this.getItem(position);
		Holder holder;
		// The like view, comment list and comment label are built only when a row is first
		// inflated; a recycled row of this type already has them, which the separate view type
		// ensures.
		if (convertView == null) {
			view = this.layoutInflater.inflate(R.layout.video_item, null);
			holder = new Holder(view);
			holder.lovedView = new LovedView(context,
					MyApplication.getRequestQueue(context));
			((ViewGroup) view.findViewById(R.id.loved_and_comment))
					.addView(holder.lovedView, ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			// Below the likes: the comments, and the entry that comments on this video.
			holder.commentListView = new CommentListView(context,
					MyApplication.getRequestQueue(context), true);
			((ViewGroup) view.findViewById(R.id.loved_and_comment))
					.addView(holder.commentListView, ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			// Tapping this label aims the comment bar at this row's video through
			// onCommentClickListener.
			TextView comment = new TextView(context);
			comment.setText(R.string.label_comment);
			comment.setTextColor(context.getResources().getColor(R.color.comment_user_color));
			comment.setPadding(0, DisplayUtil.dip2px(4), 0, DisplayUtil.dip2px(4));
			comment.setOnClickListener(onCommentClickListener);
			((ViewGroup) view.findViewById(R.id.loved_and_comment)).addView(comment);
			holder.btn_more.setVisibility(View.VISIBLE);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder) convertView.getTag();
		}

		holder.position = position;
		holder.iv_poster.setOnClickListener(onVideoClickListener);
		holder.iv_poster.setOnLongClickListener(onVideoLongClickListener);
		holder.btn_more.setOnClickListener(onClickOperateListener);
		holder.tv_date.setText(DateUtils.toBeautyDate(dataItem.CreateTime));
		holder.tv_time.setText(DateUtils.toBeautyTime(dataItem.CreateTime));
		// Likes and comments are reloaded on every bind, because a recycled row may have shown
		// another video before.
		holder.lovedView.load(dataItem.VideoId, PrefUtils.getUserId(context));
		// Without a comment bar from setCommentEnterView, the comment list is not loaded for this
		// video.
		if (commentEnterView != null) {
			holder.commentListView.load(dataItem.VideoId, commentEnterView);
			holder.commentListView.refreshComment();
		}

		String location = dataItem.Location;
		if (!StringUtils.isEmpty(location) && !"null".equals(location)) {
			holder.iv_location.setVisibility(View.VISIBLE);
			holder.tv_location.setText(location);
			holder.tv_location.setVisibility(View.VISIBLE);
		} else {
			holder.iv_location.setVisibility(View.GONE);
			holder.tv_location.setVisibility(View.GONE);
		}
		holder.btn_play.setVisibility(View.VISIBLE);
		holder.pb_upload.setVisibility(View.GONE);
		PicUtils.loadPoster(context, dataItem.PosterURL, holder.iv_poster);
		return view;
	}

	// for recommend video
	private View getRecommendVideoView(int position, View convertView,
			ViewGroup parent) {
		View view;
		final RecommendVideo dataItem = (RecommendVideo) this.getItem(position);
		Holder holder;
		if (convertView == null) {
			view = this.layoutInflater.inflate(R.layout.video_item, null);
			holder = new Holder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder) convertView.getTag();
		}
		// Recommended rows show only the poster, date and time; the location and the like and
		// comment area are hidden.
		view.findViewById(R.id.loved_and_comment).setVisibility(View.GONE);

		holder.position = position;
		holder.iv_poster.setOnClickListener(recommendVideoClick);
		holder.iv_poster.setOnLongClickListener(onRecommendVideoLongClick);
		holder.tv_location.setVisibility(View.GONE);
		holder.iv_location.setVisibility(View.GONE);
		holder.tv_date.setText(DateUtils.toBeautyDate(dataItem.published));
		holder.tv_time.setText(DateUtils.toBeautyTime(dataItem.published));
		PicUtils.loadPoster(context, dataItem.posterUrl, holder.iv_poster);
		return view;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Each builder reuses convertView only for its own type; no other type values are produced
		// by getItemViewType.
		switch (getItemViewType(position)) {
		case 0:// 上传队列
			view = getUploadQueueVideoView(position, convertView, parent);
			break;
		case 1:// 我的视频
			view = getMyVideoView(position, convertView, parent);
			break;
		case 2:// 推荐视频
			view = getRecommendVideoView(position, convertView, parent);
			break;
		default:
			view = null;
		}
		return view;
	}

	/**
	 * Sends the text as the msg extra of a NOTIFY_BROADCAST intent through the context.
	 */
	public void postMessage(String msg) {
		Intent intent = new Intent();
		intent.putExtra("msg", msg);
		intent.setAction("android.intent.action.NOTIFY_BROADCAST");
		context.sendBroadcast(intent);// 发送广播给UI程序
	}

	private void postMessageCancelUpload(String id) {
		// Builds a JSON object with MsgId VideoRemoved and Id set to the local id; a JSON failure
		// is only printed.
		JSONObject msg = new JSONObject();
		try {
			msg.put("MsgId", "VideoRemoved");
			msg.put("Id", id);
			postMessage(msg.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * These hooks run after a successful move, remote removal or upload-queue removal; they do
	 * nothing in this class and are protected so a subclass can react.
	 */
	protected void onVideoMoved(Video v, String fromSpaceId, String toSpaceId) {
	}

	protected void onVideoRemoved(Video v) {
	}

	protected void onUploadQueueVideoRemoved(Video v) {
	}

	/**
	 * Handles only UploadProgress messages for LocalIds registered in uploadingList. Percent is a
	 * fraction clamped below at 0 and scaled by 100, so 0.42 sets the bar to 42; exactly 1 also
	 * unregisters the row. Malformed JSON or a missing Percent throws JSONException to the caller.
	 */
	public void dispatchBroadcast(String notifyMessage) throws JSONException {
		JSONObject obj = new JSONObject(notifyMessage);
		String msgId = (obj.isNull("MsgId") ? null : obj.getString("MsgId"));
		Log.i("BroadcastReceiver", notifyMessage);
		if ("UploadProgress".equals(msgId)) {
			String localId = obj.isNull("LocalId") ? null : obj
					.getString("LocalId");
			if (uploadingList.containsKey(localId)) {
				Log.i("BroadcastReceiver", "Found");
				View view = uploadingList.get(localId);

				float progress = (float) Math.max(
						obj.getDouble("Percent"), 0);
				RoundProgressBar uploadProgressBar = (RoundProgressBar) view
						.findViewById(R.id.roundProgressBar);
				uploadProgressBar.setProgress(progress * 100);

				Video v = (Video) getItem(view);
				// The percentage is also stored on the item, so the next bind of this row restores
				// the bar.
				v.uploadProgress = (int) (progress * 100);
				if (progress == 1)
					uploadingList.remove(localId);
			}
		}
	}

	private void editShareText(final Video video) {
		// Prefills the default message; sending stores the edited text in shareText and moves on
		// to the choice of share target.
		new SmsContentDialog(context, "我拍的视频，赶紧看看吧！") {
			@Override
			protected void onSend() {
				shareText = getContent();
				videoShare(video);
			}
		}.setTitle(R.string.share_text_title).show();
	}

	/**
	 * Icons in the same order as selectItems below; the share list adapter indexes both by
	 * position.
	 */
	int[] icons = {
			R.drawable.logo_wechat,
			R.drawable.logo_wechatmoments,
			R.drawable.logo_qq,
			R.drawable.logo_qzone,
			R.drawable.logo_shortmessage
	};

	String[] selectItems = {"分享到微信好友","分享到微信朋友圈","分享到QQ好友","分享到QQ空间", "短信分享"};

	/**
	 * Share helpers are created fresh on each call. Both WeChat targets first check that WeChat is
	 * installed; the four web targets request a link valid for 365 days, while SMS first goes
	 * through the validity dialog.
	 */
	protected void videoShare(final Video video) {
		qqshare = new ShareQQUtils();
		qqshare.init(context);
		wxshare = new ShareWXUtils();

        // Each row pairs a label with its icon; the holder field is shared by all rows but is
        // reassigned before use in every call.
        ListAdapter adapter = new ArrayAdapter<String>(context,R.layout.share_dialog_item,selectItems) {
            class ViewHolder {
                ImageView icon;
                TextView title;
            }
            ViewHolder holder;
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                LayoutInflater inflater = (LayoutInflater) VideoAdapter.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.share_dialog_item,null);
                    holder = new ViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.logo_image);
                    holder.title = (TextView)convertView.findViewById(R.id.logo_title);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.title.setText(selectItems[position]);
                holder.icon.setImageResource(icons[position]);
                return convertView;
            }
        };
		new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle("分享")
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int which) {
						switch (which) {
						case 0:
							if (wxshare.isWXAppInstalled(context)) {
								selectedItemIndex = 0;
								validDate = getValidDate(365);
								getShareUrl(video);
							} else {
								Toast.makeText(context, R.string.no_weixin,Toast.LENGTH_LONG).show();
							}
							break;
						case 1:// 分享朋友圈
							if (wxshare.isWXAppInstalled(context)) {
								selectedItemIndex = 1;
								validDate = getValidDate(365);
								getShareUrl(video);
							} else {
								Toast.makeText(context, R.string.no_weixin,Toast.LENGTH_LONG).show();
							}
							break;
						case 2:
							selectedItemIndex = 2;
							validDate = getValidDate(365);
							getShareUrl(video);
							break;
						case 3:// qq空间
							selectedItemIndex = 3;
							validDate = getValidDate(365);
							getShareUrl(video);
							break;
						case 4:
							selectedItemIndex = 4;
							videoMessageCopy(video);
							break;
						}
					}
				}).show();
	}

	/**
	 * validDate is first set from the stored choice (0 gives 1 day, 1 gives 7, 2 gives 7000), so
	 * pressing OK without tapping still uses it; a stored value outside 0 to 2 leaves validDate
	 * unchanged. Tapping an option updates both validDate and the stored index.
	 */
	protected void videoMessageCopy(final Video video) {
		String[] items = { context.getString(R.string.valid_1),
				context.getString(R.string.valid_7),
				context.getString(R.string.valid_long) };

		switch (PrefUtils.getInt(context, "ValidDateSelectedIndex")) {
		case 0:
			validDate = getValidDate(1);
			break;
		case 1:
			validDate = getValidDate(7);
			break;
		case 2:
			validDate = getValidDate(7000);
			break;
		}

		new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(R.string.valid_text)
				.setSingleChoiceItems(items,
						PrefUtils.getInt(context, "ValidDateSelectedIndex"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int which) {
								switch (which) {
								case 0:
									validDate = getValidDate(1);
									break;
								case 1:
									validDate = getValidDate(7);
									break;
								case 2:
									validDate = getValidDate(7000);
									break;
								}
								PrefUtils.setInt(context,
										"ValidDateSelectedIndex", which);
							}
						})
				.setNegativeButton(R.string.upload_cacel, null)
				.setPositiveButton(R.string.sure, onShareClickListener).show();
	}

	DialogInterface.OnClickListener onShareClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Video item = (Video) getItem(selectedHolder.position);
			if (StringUtils.isNotEmpty(item.VideoId)) {
				getShareUrl(item);
			} else {
				Toast.makeText(context, R.string.error_share, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	/**
	 * Adds days to today's date through the default lenient Calendar, which carries overflow into
	 * later months and years: on the 30th of a 30-day month, adding 7 gives the 7th of the next
	 * month. The time of day is kept.
	 */
	private Date getValidDate(int valid) {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DATE);
		c.set(Calendar.DATE, day + valid);
		return c.getTime();
	}

	private Video getVideoFromTag(View v) {
		return (Video) getItem(v);
	}

	/**
	 * The cast holds only for views inside recommended rows.
	 */
	private RecommendVideo getRecommendVideoFromTag(View v) {
		return (RecommendVideo) getItem(v);
	}

	/**
	 * Offers every space except the current one. The arrays are one shorter than the list, so the
	 * list is expected to hold the current space exactly once: spaces A, B and C with B current
	 * give the choices A and C. With one space or none, only a notice appears.
	 */
	private void selectMoveToSpace(List<Space> space_list) {
		if (space_list.size() > 1) {
			int putCount = 0;
			spaceIds = new String[space_list.size() - 1];
			spaceNames = new String[space_list.size() - 1];
			for (int i = 0; i < space_list.size(); i++) {
				Space s = space_list.get(i);
				if (!currentSpaceId.equals(s.getId())) {
					spaceIds[putCount] = s.getId();
					spaceNames[putCount] = s.getName();
					putCount++;
				}
			}

			// No option starts checked; saving without a tap uses whatever choiceListener last
			// recorded.
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("请选择")
					.setSingleChoiceItems(spaceNames, -1, choiceListener)
					.setPositiveButton("保存", onMoveClickListener)
					.setNegativeButton("取消", null).show();
		} else {
			Toast.makeText(context, "没有其他分类了", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes the video from the current space on the server by VideoId; onVideoRemoved runs only
	 * after success.
	 */
	void doRemoveVideo(final Video v) {
		new SpaceResRemoveRequest(context, requestQueue,
				PrefUtils.getUserKey(context), currentSpaceId, "video",
				v.VideoId) {

			@Override
			protected void onReady() {
				onVideoRemoved(v);
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(context, R.string.network_tip1,
						Toast.LENGTH_LONG).show();
			}
		}.sync();
	}

	void doRemoveUploadQueueVideo(Video v) {
		// Deletes the local record by LocalId, then broadcasts VideoRemoved with that id and calls
		// the hook; nothing is broadcast if the delete fails.
		boolean result = new VideoService(context).deleteByLocalId(v.LocalId);// 删除表记录
		if (result) {
			postMessageCancelUpload(v.LocalId);
			onUploadQueueVideoRemoved(v);
		} else {
			Toast.makeText(context, "删除视频失败!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the server for a share message with validDate as expiry. On success, the new message id
	 * is formatted into Const.URL_SMS_SHARE and sent to the target in selectedItemIndex. Nothing
	 * is shared when the context is not an Activity, and shareText and selectedItemIndex are read
	 * when the reply arrives.
	 */
	private void getShareUrl(final Video item) {
		new VideoMessageFromVideoRequest(
				context,
				MyApplication.getRequestQueue(context),
				PrefUtils.getUserKey(context),
				item.VideoId,
				validDate){
			@Override
			protected void onReady() {
				if (context instanceof Activity) {
					Activity act = (Activity) context;
					String url = String.format(Const.URL_SMS_SHARE,getNewMessageId());
                    switch (selectedItemIndex){
                        case 0:
                            // WeChat friends get the app name as the title; moments (case 1) get
                            // the share text as both title and body.
                            wxshare.sendToWeb(context, false,
                                    context.getString((R.string.app_name)), shareText, url,
                                    item.PosterURL);
                            break;
                        case 1:
                            wxshare.sendToWeb(context, true, shareText,
                                    shareText, url, item.PosterURL);
                            break;
                        case 2:
                            qqshare.doShareToQQ(act, context
                                    .getResources()
                                    .getText(R.string.app_name)
                                    .toString(), shareText, url,
                                    item.PosterURL);
                            break;
                        case 3:
                            qqshare.doShareQzone(act, context
                                    .getResources()
                                    .getText(R.string.app_name)
                                    .toString(), shareText, url,
                                    item.PosterURL);
                            break;
                        case 4:
                            // SMS passes the message id and the video's own URL instead of the
                            // formatted link, with the date shown as month and day.
                            SystemShareSetting.shareVideoMessage(
                                    PrefUtils.getUserName(context),
                                    getNewMessageId(),
                                    item.VideoURL,
                                    new SimpleDateFormat("M月d日")
                                            .format(item.CreateTime),
                                    item.Location, shareText, context);
                            break;
                    }
				}
			}
			@Override
			protected void onError(String message) {
				Toast.makeText(context, R.string.error_reset, Toast.LENGTH_SHORT).show();
			}
		}.sync();
	}

	void showOperateDialog(View v) {
		// Remembers the row holder, then offers move, share and delete for an own video.
		selectedHolder = getHolder(v); // 记住选的对象
		String[] selectItems = { "移动到其他分类", "分享", "删除" };

		new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle("请选择").setItems(selectItems, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int which) {
						switch (which) {
						case 0:
							SpaceRequest spaceRequest = new SpaceRequest(
									context,
									requestQueue,
									PrefUtils.getUserKey(context)) {

								@Override
								protected void onReady() {
									selectMoveToSpace(getSpaces());
								}

								@Override
								protected void onError(String message) {
									Toast.makeText(context,
											R.string.network_tip1,
											Toast.LENGTH_SHORT).show();
								}
							};
							// Spaces that are already loaded are used at once; otherwise sync
							// fetches them, and onReady opens the chooser.
							if (spaceRequest.isReady())
								selectMoveToSpace(spaceRequest.getSpaces());
							else
								spaceRequest.sync();
							break;
						case 1:// 分享
							// Sharing runs through the text dialog, then the target choice, then
							// the link request.
							Video v = (Video) getItem(selectedHolder.position);// 记住选的对象
							editShareText(v);
							
							break;
						case 2:
							// Deletion needs a second confirmation; the item is read at the
							// remembered position only when it is confirmed.
							new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
									.setTitle(R.string.sms_delete)
									.setMessage("确定要删除吗？")
									.setNegativeButton(R.string.upload_cacel,
											null)
									.setPositiveButton(R.string.sure,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													Video v = (Video) getItem(selectedHolder.position);// 记住选的对象
													doRemoveVideo(v);
												}
											}).show();
							break;

						}
					}
				}).show();
	}
}

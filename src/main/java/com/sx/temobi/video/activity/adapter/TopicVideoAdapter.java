/*
 * Lists the videos posted to an activity and handles play, report, delete and share for each row.
 * getView binds a row, stores its position in a Holder set as the row's tag, and attaches
 * listeners shared by all rows. Each listener finds its TopicVideo by climbing from the tapped
 * view to that Holder. Report and delete confirm in a dialog and then send a server request built
 * with the user key; a successful delete calls onRemove with the position captured at click time.
 * Sharing runs in steps that pass data through fields: the text dialog fills shareText, the
 * chooser sets selectedItemIndex and validDate, and the share-url request's callback reads them to
 * pick the target.
 */
package com.sx.temobi.video.activity.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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
import com.sx.temobi.video.activity.HdPlayerActivity;
import com.sx.temobi.video.db.Const;
import com.sx.temobi.video.dialog.SmsContentDialog;
import com.sx.temobi.video.model.TopicVideo;
import com.sx.temobi.video.net.TopicVideoRemoveRequest;
import com.sx.temobi.video.net.TopicVideoReportRequest;
import com.sx.temobi.video.net.VideoMessageFromVideoRequest;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;
import com.sx.temobi.video.widget.SystemShareSetting;
import com.sx.temobi.video.wxapi.ShareQQUtils;
import com.sx.temobi.video.wxapi.ShareWXUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TopicVideoAdapter extends BaseAdapter {

	private Context context;
	private List<TopicVideo> topicVideoList;
	private final RequestQueue requestQueue;
	private ShareQQUtils qqshare;
	private ShareWXUtils wxshare;
	/**
	 * Expiry sent with the share-url request; the chooser sets it just before each request, so it
	 * reflects the latest choice.
	 */
	private Date validDate;
	/**
	 * Index of the chosen share target, aligned with selectItems and icons; getShareUrl's callback
	 * reads it, so it must be set before the request is sent.
	 */
	private int selectedItemIndex;
	/**
	 * Text typed in the share dialog; every target uses it as the message body.
	 */
	private String shareText;

	public TopicVideoAdapter(Context context,
			RequestQueue requestQueue, List<TopicVideo> list) {
		this.context = context;
		this.topicVideoList = list;
		this.requestQueue = requestQueue;
	}

	@Override
	public int getCount() {
		return topicVideoList.size();
	}

	@Override
	public Object getItem(int position) {
		return topicVideoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's child views; position is rewritten on every bind, so a shared listener can
	 * tell which item the recycled row now shows.
	 */
	public class Holder {
		/** 头像 */
		private ImageView headImg;
		/** 预览图 */
		private ImageView previewImg;
		/** 用户名 */
		private TextView userName;
		/** 发布时间 */
		private TextView pubDate;
		/** 举报 */
		private TextView jubao;
		/** 删除 */
		private TextView delBtn;
		/** 分享 */
		private TextView share;
		private int position = 0;

		Holder(View convertView) {
			headImg = (ImageView) convertView.findViewById(R.id.headImg);
			previewImg = (ImageView) convertView.findViewById(R.id.previewImg);
			userName = (TextView) convertView.findViewById(R.id.userName);
			pubDate = (TextView) convertView.findViewById(R.id.pubDate);
			jubao = (TextView) convertView.findViewById(R.id.jubao);
			delBtn = (TextView) convertView.findViewById(R.id.delBtn);
			share = (TextView) convertView.findViewById(R.id.share);
		}
	}

	/**
	 * Climbs from the clicked child through its parents to the first view whose tag is a Holder,
	 * returning null if none carries one.
	 */
	Holder getHolder(View view) {
		View v = view;
		Holder h = null;
		while (v != null) {
			if (v.getTag() instanceof Holder) {
				h = (Holder) v.getTag();
				break;
			}
			v = (View) v.getParent();
		}
		return h;
	}

	/**
	 * Turns a tapped view into its TopicVideo using the holder's current position; returns null
	 * when no Holder is found.
	 */
	TopicVideo getItem(View view) {
		Holder h = getHolder(view);
		TopicVideo item = null;
		if (h != null) {
			item = (TopicVideo) getItem(h.position);
		}
		return item;
	}

	/**
	 * Opens the player with the video's play URL and ids; isShare is sent as the string "1" rather
	 * than as a boolean.
	 */
	View.OnClickListener onPlayClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			TopicVideo item = getItem(v);
			Intent intent = new Intent(context, HdPlayerActivity.class);
			intent.putExtra("url", item.getPlayUrl());
			intent.putExtra("isShare", "1");
			intent.putExtra("activityId", item.getActivityId());
			intent.putExtra("videoId", item.getVideoId());
			intent.putExtra("ownerId", item.getOwnerId());
			intent.putExtra("share_msg", "亲爱的，和你分享一段我在示例应用里发的视频，打开看看吧！");
			context.startActivity(intent);
		}
	};

	View.OnClickListener onJubaoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Final so that the dialog callback, which runs later, can still use the item.
			final TopicVideo item = getItem(v);
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(R.string.hd_title_tips)
					.setMessage(R.string.hd_detail_report)
					.setNegativeButton(R.string.upload_cacel, null)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									// With no video id, nothing is sent and an error toast is
									// shown instead.
									if (StringUtils.isNotEmpty(item
											.getVideoId())) {
										new TopicVideoReportRequest(context,
												requestQueue,
												PrefUtils
														.getUserKey(context),
												item.getActivityId(), item
														.getVideoId()) {

											@Override
											protected void onReady() {
												Toast.makeText(
														context,
														R.string.hd_detail_report_success,
														Toast.LENGTH_LONG)
														.show();
											}

											@Override
											protected void onError(
													String message) {
												Toast.makeText(
														context,
														R.string.error_reset,
														Toast.LENGTH_SHORT)
														.show();
											}
										}.sync();
									} else {
										Toast.makeText(context,
												R.string.error_share,
												Toast.LENGTH_LONG).show();
									}
								}
							}).show();
		}

	};

	/**
	 * The row's position is captured when the button is clicked, as the holder may be rebound to
	 * another row before the server confirms the delete.
	 */
	View.OnClickListener onDelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final TopicVideo item = getItem(v);
			final int position = getHolder(v).position;
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(R.string.hd_title_tips).setMessage("确定要删除吗？")
					.setNegativeButton(R.string.upload_cacel, null)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									if (StringUtils.isNotEmpty(item
											.getVideoId())) {
										new TopicVideoRemoveRequest(context,
												requestQueue,
												PrefUtils
														.getUserKey(context),
												item.getActivityId(), item
														.getVideoId()) {

											@Override
											protected void onReady() {
												Toast.makeText(
														context,
														R.string.ok_del,
														Toast.LENGTH_LONG)
														.show();
												// Only a successful delete reaches onRemove; on
												// error the list is left as it is.
												onRemove(position);
											}

											@Override
											protected void onError(
													String message) {
												Toast.makeText(
														context,
														R.string.error_reset,
														Toast.LENGTH_SHORT)
														.show();
											}
										}.sync();
									} else {
										Toast.makeText(context,
												R.string.error_share,
												Toast.LENGTH_LONG).show();
									}
								}
							}).show();
		}

	};

	View.OnClickListener onShareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final TopicVideo item = getItem(v);
			// Sharing starts with a text dialog, and nothing is sent until the user confirms it.
			editShareText(item);
		}
	};

	/**
	 * The dialog opens prefilled with a default message; onSend saves whatever the user typed into
	 * shareText before the target chooser opens, so later steps use the edited text.
	 */
	private void editShareText(final TopicVideo video) {
		new SmsContentDialog(context, "我分享的视频，赶紧看看吧！") {

			@Override
			protected void onSend() {
				shareText = getContent();
				videoShare(video);
			}

		}.setTitle(R.string.share_text_title).show();
	}

	/**
	 * Labels for the chooser, index-aligned with icons and with the case numbers in videoShare and
	 * getShareUrl; reordering one array means reordering all of them.
	 */
	String[] selectItems = new String[] { "分享到微信好友", "分享到微信朋友圈", "分享到QQ好友",
			"分享到QQ空间", "短信分享" };

	int[] icons = new int[] { R.drawable.logo_wechat,
			R.drawable.logo_wechatmoments, R.drawable.logo_qq,
			R.drawable.logo_qzone, R.drawable.logo_shortmessage };

	/**
	 * Creates fresh QQ and WeChat helpers on each share, so getShareUrl's callback uses this
	 * share's instances, then shows a list dialog of the five targets.
	 */
	protected void videoShare(final TopicVideo video) {

		qqshare = new ShareQQUtils();
		qqshare.init(context);
		wxshare = new ShareWXUtils();

		ListAdapter adapter = new ArrayAdapter<String>(context,
				R.layout.share_dialog_item, this.selectItems) {

			// Scratch slot reused across getView calls; it only carries the current row's views
			// between lookup and binding.
			ViewHolder holder;

			class ViewHolder {
				ImageView icon;
				TextView title;
			}

			public View getView(int position, View convertView,
					ViewGroup parent) {
				final LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.share_dialog_item,
							null);

					holder = new ViewHolder();
					holder.icon = (ImageView) convertView
							.findViewById(R.id.logo_image);
					holder.title = (TextView) convertView
							.findViewById(R.id.logo_title);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.title.setText(selectItems[position]);
				holder.icon.setImageResource(icons[position]);

				return convertView;
			}
		};

		new AlertDialog.Builder(this.context, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle("分享")
				.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Each case records the target and a validity a year ahead before
								// requesting the share URL. The two WeChat cases first check that
								// WeChat is installed, and if it is not they stop with a toast, so
								// no request is made.
								switch (which) {
								case 0: {
									// wxshare
									if (!wxshare.isWXAppInstalled(context)) {
										Toast.makeText(context,
												R.string.no_weixin,
												Toast.LENGTH_LONG).show();
										return;
									}
									selectedItemIndex = 0;
									validDate = getValidDate(365);
									getShareUrl(video);
								}
									break;
								case 1: {
									if (!wxshare.isWXAppInstalled(context)) {
										Toast.makeText(context,
												R.string.no_weixin,
												Toast.LENGTH_LONG).show();
										return;
									}
									selectedItemIndex = 1;
									validDate = getValidDate(365);
									getShareUrl(video);
								}
									break;
								case 2: {
									selectedItemIndex = 2;
									validDate = getValidDate(365);
									getShareUrl(video);
								}
									break;
								case 3: {
									selectedItemIndex = 3;
									validDate = getValidDate(365);
									getShareUrl(video);
								}
									break;
								case 4: {
									selectedItemIndex = 4;
									validDate = getValidDate(365);
									getShareUrl(video);
								}
									break;
								}

							}
						}).show();
	}

	/**
	 * Asks the server for a share message for the video, valid until validDate, and then in
	 * onReady sends it to the target saved in selectedItemIndex.
	 */
	private void getShareUrl(final TopicVideo item) {

		new VideoMessageFromVideoRequest(context, MyApplication.getRequestQueue(context),
				PrefUtils.getUserKey(context), item.getVideoId(), validDate) {

			@Override
			protected void onReady() {
				// The QQ targets need an Activity, so nothing is shared when the context is not
				// one.
				if (context instanceof Activity) {
					Activity act = (Activity) context;
					// The link is the share URL template filled with the message id returned by
					// the request.
					String url = String.format(Const.URL_SMS_SHARE,
							getNewMessageId());

					switch (selectedItemIndex) {
					case 0:
						wxshare.sendToWeb(context, false,
								context.getString(R.string.app_name),
								shareText, url, item.getPreviewImgUrl());
						break;
					case 1:
						// Unlike case 0, the shared text is used as the title as well as the body.
						wxshare.sendToWeb(context, true, shareText,
								shareText, url, item.getPreviewImgUrl());
						break;
					case 2:
						qqshare.doShareToQQ(act, context.getResources()
								.getText(R.string.app_name).toString(),
								shareText, url, item.getPreviewImgUrl());
						break;
					case 3:
						qqshare.doShareQzone(act, context.getResources()
								.getText(R.string.app_name).toString(),
								shareText, url, item.getPreviewImgUrl());
						break;
					case 4:
						// SMS sharing passes the message id and the raw play URL rather than the
						// formatted link.
						SystemShareSetting.shareVideoMessage(PrefUtils.getUserName(context), getNewMessageId(), item.getPlayUrl(), "","",shareText,context);
						break;
					}
				}
			}

			@Override
			protected void onError(String message) {
				Toast.makeText(context, R.string.error_reset,
						Toast.LENGTH_SHORT).show();
			}
		}.sync();
	}

	/**
	 * Relies on Calendar's lenient default, where a day-of-month past the month's end rolls into
	 * later months and years. For example, on the 10th, 10 + 365 = 375 becomes the date 365 days
	 * ahead.
	 */
	private Date getValidDate(int valid) {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH, day + valid);
		return c.getTime();
	}

	/**
	 * Does nothing here; a subclass can override it to drop the deleted row, and it receives the
	 * position captured when delete was clicked.
	 */
	protected void onRemove(int position) {

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TopicVideo hd = (TopicVideo) getItem(position);

		Holder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_video_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.position = position;

		holder.userName.setText(hd.getOwnerName());

		// A date that fails to parse is logged, and the rest of the row is still bound.
		try {
			holder.pubDate.setText(DateUtils.toLongDate(hd.getCreateDate()));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		PicUtils.loadAvatar(context, hd.getOwnerId(), holder.headImg);
		PicUtils.loadPoster(context, hd.getPreviewImgUrl(), holder.previewImg);

		holder.previewImg.setOnClickListener(onPlayClickListener);
		holder.jubao.setOnClickListener(onJubaoClickListener);
		holder.share.setOnClickListener(onShareClickListener);

		// Owners see delete instead of report; delete's listener is attached only on this branch,
		// since the button is hidden otherwise.
		if (hd.getOwnerId().equals(PrefUtils.getUserId(context))) {
			holder.delBtn.setVisibility(View.VISIBLE);
			holder.jubao.setVisibility(View.GONE);
			holder.delBtn.setOnClickListener(onDelClickListener);
		} else {
			holder.delBtn.setVisibility(View.GONE);
			holder.jubao.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
